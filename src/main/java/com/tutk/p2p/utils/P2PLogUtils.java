package com.tutk.p2p.utils;

import android.util.Log;

/**
 * Every level is written only in debug mode; the tag gets the TUTKP2P_ prefix.
 */
public final class P2PLogUtils {

    private static final String TAG = "TUTKP2P_";

    public static void e(String tag, String msg) {
        // Even errors are dropped when debug mode is off. The tag becomes, for example,
        // TUTKP2P_ThreadData.
        if (P2PSetting.isDebugMode()) {
            Log.e(TAG + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (P2PSetting.isDebugMode()) {
            Log.i(TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (P2PSetting.isDebugMode()) {
            Log.w(TAG + tag, msg);
        }
    }
}
