/*
 * Holds a numeric code and a nested MsgBean with an account UID, a numeric account ID, an email
 * and a nickname. Each field has a plain getter and setter, with no logic or validation.
 */
package com.tutk.mediasdk.obj;

public class GetAccountBean {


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

    /**
     * Static nested class, so it can be created without an outer instance; account_id is an int
     * here, while the friend and connection holders keep account IDs as strings.
     */
    public static class MsgBean {

        private String accountUID;
        private int account_id;
        private String email;
        private String nickname;

        public String getAccountUID() {
            return accountUID;
        }

        public void setAccountUID(String accountUID) {
            this.accountUID = accountUID;
        }

        public int getAccount_id() {
            return account_id;
        }

        public void setAccount_id(int account_id) {
            this.account_id = account_id;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
    }
}
