package com.tutk.mediasdk.utils;

import android.app.Activity;

/**
 * Receives the outcome of a runtime permission request; nothing in the app acts on it yet, so
 * the outcome is logged.
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    /**
     * Only logs the outcome. activity must not be null, since its class name goes into the
     * message.
     */
    public static void injectActivity(Activity activity, boolean granted, int requestCode) {
        LogUtils.i(TAG, activity.getClass().getSimpleName() + " request " + requestCode + (granted ? " granted" : " denied"));
    }
}
