/*
 * Plain holder for one friend's UID, nickname, account ID, pinyin and image URL.
 */
package com.tutk.mediasdk.obj;

public class FriendInfo {
    public String mUID;
    public String mNickName;
    public String mAccountID;
    public String mPinyin;
    public String mImageUrl;

}
