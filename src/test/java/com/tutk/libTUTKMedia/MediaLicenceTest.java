/*
 * Runs the library's licence check with the key string shown and expects the listener to report
 * status -1 with a non-null message. A one-count latch holds the test until the callback fires or
 * 30 seconds pass.
 */
package com.tutk.libTUTKMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** TK_check as the app runs it at start: the licence stand-in refuses, the listener gets the failure. */
@RunWith(RobolectricTestRunner.class)
public class MediaLicenceTest {

    @Test
    public void licenceCheckIsRefused() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Slot 0 gets the status and slot 1 the message; an array lets the lambda write results
        // that the test thread then reads.
        Object[] answer = new Object[2];
        TUTKMedia.TK_getInstance().TK_check("YOUR_TUTK_LICENSE_KEY", (status, value, msg) -> {
            answer[0] = status;
            answer[1] = msg;
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(-1, answer[0]);
        assertNotNull(answer[1]);
    }
}
