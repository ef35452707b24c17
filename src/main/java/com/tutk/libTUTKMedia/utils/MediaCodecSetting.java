package com.tutk.libTUTKMedia.utils;

/**
 * Process-wide media settings; debug mode turns on MediaLogUtils output.
 */
public class MediaCodecSetting {

    /**
     * Volatile so a change on one thread is seen on codec threads without locking.
     */
    private static volatile boolean sDebugMode = false;

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }
}
