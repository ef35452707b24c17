/*
 * Holds the process-wide debug switch, off by default, that P2PLogUtils checks before logging.
 */
package com.tutk.p2p.utils;

/**
 * Settings of the P2P layer.
 */
public class P2PSetting {

    private static boolean sDebugMode = false;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }
}
