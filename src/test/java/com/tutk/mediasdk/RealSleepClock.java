package com.tutk.mediasdk;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep really waits, as on a phone (robolectric.properties applies it to every test): the app's
 * 200 ms pause after queueing a call message lets the P2P thread send it before the disconnect.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            // Blocks the calling thread for real, so the app's other threads run during the pause.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Also advances Robolectric's paused clock by the same amount.
        ShadowPausedSystemClock.sleep(millis);
    }
}
