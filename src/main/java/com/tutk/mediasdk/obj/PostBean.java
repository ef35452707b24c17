/*
 * Flat holder for a numeric code, a msg string, a friend UID and a picture URL. Unlike the Get
 * beans, msg here is a plain string and not a nested object.
 */
package com.tutk.mediasdk.obj;

public class PostBean {


    private int code;
    private String msg;
    private String friendUID;
    private String picurl;

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFriendUID() {
        return friendUID;
    }

    public void setFriendUID(String friendUID) {
        this.friendUID = friendUID;
    }
}
