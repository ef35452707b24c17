/*
 * Holds a numeric code and a list of InfoBean entries, each with an id, the friend's account ID
 * and UID, a nickname and a picture URL, all behind plain accessors.
 */
package com.tutk.mediasdk.obj;

import java.util.List;

public class GetFriendBean {


    private int code;
    /**
     * Stays null until setInfo is called; getInfo returns the stored list itself, not a copy.
     */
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

    /**
     * One entry of the list; friend_account_id is a String here, while GetAccountBean keeps its
     * account ID as an int.
     */
    public static class InfoBean {

        private int id;
        private String friend_account_id;
        private String friendUID;
        private String nickname;
        private String picurl;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getFriend_account_id() {
            return friend_account_id;
        }

        public void setFriend_account_id(String friend_account_id) {
            this.friend_account_id = friend_account_id;
        }

        public String getFriendUID() {
            return friendUID;
        }

        public void setFriendUID(String friendUID) {
            this.friendUID = friendUID;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getPicurl() {
            return picurl;
        }

        public void setPicurl(String picurl) {
            this.picurl = picurl;
        }
    }
}
