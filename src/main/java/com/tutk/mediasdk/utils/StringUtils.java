package com.tutk.mediasdk.utils;

import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.obj.FriendInfo;

/**
 * String checks and nickname look-ups; each look-up returns null when nothing matches.
 */
public class StringUtils {

    /**
     * Null and the empty string both count; a string of spaces does not.
     */
    public static boolean isNullString(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Nickname of the friend with this account ID.
     */
    public static String getNickNameByID(String accountID) {
        for (FriendInfo friendInfo : App.sFriendList) {
            // Account IDs match exactly and case matters, unlike getNickNameByUID. The first match
            // in list order wins, and entries with a null ID are skipped.
            if (friendInfo.mAccountID != null && friendInfo.mAccountID.equals(accountID)) {
                return friendInfo.mNickName;
            }
        }
        return null;
    }

    /**
     * Nickname of the caller connected to this device session.
     */
    public static String getNickNameBySID(int sid) {
        for (ConnectInfo connectInfo : App.sConnectList) {
            // Entries whose mByClientConnect is false are skipped even when their mClientSID
            // equals sid. The first match wins.
            if (connectInfo.mByClientConnect && connectInfo.mClientSID == sid) {
                return connectInfo.mNickName;
            }
        }
        return null;
    }

    /**
     * Nickname of the friend with this P2P UID, ignoring case.
     */
    public static String getNickNameByUID(String uid) {
        for (FriendInfo friendInfo : App.sFriendList) {
            if (friendInfo.mUID != null && friendInfo.mUID.equalsIgnoreCase(uid)) {
                return friendInfo.mNickName;
            }
        }
        return null;
    }
}
