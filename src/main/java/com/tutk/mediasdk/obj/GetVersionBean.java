package com.tutk.mediasdk.obj;

/**
 * Server reply with the newest app versions.
 */
public class GetVersionBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String android;

        /**
         * Newest Android version as given in the reply's data object.
         */
        public String getAndroid() {
            return android;
        }
    }
}
