package com.tutk.mediasdk.base;

import android.provider.Settings;

/**
 * The app as Robolectric runs it (it picks this class by its name): the device has an ANDROID_ID, as
 * every real one does.
 */
public class TestMediaSDKApplication extends MediaSDKApplication {
    @Override
    public void onCreate() {
        // Written before super.onCreate so it is in place for everything the app does at start.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
