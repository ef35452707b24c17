package com.tutk.mediasdk.utils;

import android.util.Log;

/**
 * App log helpers; every level is written only while debug output is on (the default until
 * setIsDebug(false)).
 */
public class LogUtils {

    private static final String TAG = "MediaSDK";

    /**
     * Volatile, so a setIsDebug call is seen by all threads. Logging is on until it is turned off.
     */
    private static volatile boolean isDebug = true;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Uses the fixed "MediaSDK" tag. The other levels take the caller's tag.
     */
    public static void debug(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }
}
