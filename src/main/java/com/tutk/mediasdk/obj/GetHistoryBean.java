/*
 * Holds a numeric code and a list of InfoBean entries, each carrying meeting text, a start time,
 * an int Answer value, a duration and a boolean calltype, all behind plain accessors.
 */
package com.tutk.mediasdk.obj;

import java.util.List;

public class GetHistoryBean {

    private int code;
    private List<InfoBean> info;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<InfoBean> getInfo() {
        return info;
    }

    public void setInfo(List<InfoBean> info) {
        this.info = info;
    }

    public static class InfoBean {

        private String mettingInfo;
        /**
         * startTime and duringTime are kept as raw strings; nothing here parses them.
         */
        private String startTime;
        /**
         * The field name starts with a capital letter, but its accessors are still getAnswer and
         * setAnswer.
         */
        private int Answer;
        private String duringTime;
        /**
         * Because the field is a boolean, its getter is isCalltype rather than getCalltype.
         */
        private boolean calltype;

        public String getMettingInfo() {
            return mettingInfo;
        }

        public void setMettingInfo(String mettingInfo) {
            this.mettingInfo = mettingInfo;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public int getAnswer() {
            return Answer;
        }

        public void setAnswer(int Answer) {
            this.Answer = Answer;
        }

        public String getDuringTime() {
            return duringTime;
        }

        public void setDuringTime(String duringTime) {
            this.duringTime = duringTime;
        }

        public boolean isCalltype() {
            return calltype;
        }

        public void setCalltype(boolean calltype) {
            this.calltype = calltype;
        }
    }
}
