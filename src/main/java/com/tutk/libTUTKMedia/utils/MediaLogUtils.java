/*
 * Debug-gated wrappers over android.util.Log: each method logs only when
 * MediaCodecSetting.isDebugMode() is true, and prefixes the tag, so MediaCodecUtils logs under
 * TUTKMedia_MediaCodecUtils.
 */
package com.tutk.libTUTKMedia.utils;

import android.util.Log;

public class MediaLogUtils {

    private static final String TAG = "TUTKMedia_";

    public static void d(String tag, String msg) {
        if (MediaCodecSetting.isDebugMode()) {
            Log.d(TAG+tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (MediaCodecSetting.isDebugMode()) {
            Log.e(TAG+tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (MediaCodecSetting.isDebugMode()) {
            Log.i(TAG+tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (MediaCodecSetting.isDebugMode()) {
            Log.w(TAG+tag, msg);
        }
    }
}
