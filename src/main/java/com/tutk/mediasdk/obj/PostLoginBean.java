package com.tutk.mediasdk.obj;

/**
 * Server reply to login; msg holds the account and its new token.
 */
public class PostLoginBean {

    private MsgBean msg;

    public MsgBean getMsg() {
        return msg;
    }

    public static class MsgBean {

        private int account_id;
        private String accountUID;
        private String nickname;
        private String email;
        private String token;
        private String uuid;

        /**
         * Numeric account ID. accountUID is a separate string.
         */
        public int getAccount_id() {
            return account_id;
        }

        public String getAccountUID() {
            return accountUID;
        }

        public String getNickname() {
            return nickname;
        }

        public String getEmail() {
            return email;
        }

        /**
         * The token issued by this login.
         */
        public String getToken() {
            return token;
        }

        /**
         * @return the install the account last logged in from
         */
        public String getUuid() {
            return uuid;
        }
    }
}
