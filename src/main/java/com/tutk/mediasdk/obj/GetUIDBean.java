/*
 * Holds a numeric code and a nested MsgBean carrying one UID string, with plain getters and
 * setters and no checks.
 */
package com.tutk.mediasdk.obj;

public class GetUIDBean {

    private int code;
    private MsgBean msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public MsgBean getMsg() {
        return msg;
    }

    public void setMsg(MsgBean msg) {
        this.msg = msg;
    }

    public static class MsgBean {

        private String UID;

        public String getUID() {
            return UID;
        }

        public void setUID(String UID) {
            this.UID = UID;
        }
    }
}
