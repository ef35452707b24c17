package com.tutk.mediasdk;

import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVServStartInConfig;
import com.tutk.IOTC.St_AVServStartOutConfig;
import com.tutk.mediasdk.activity.TestActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * TestActivity connects as a P2P client to its device UID (a device this test plays, logged in
 * under the placeholder UID and taking the placeholder password), sends the microphone and plays the device's audio.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void connectsSendsMicrophoneAndPlaysDeviceAudio() throws Exception {
        AppTestSupport.register("tester@example.com", "Passw0rd1");
        AppTestSupport.remember("tester@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.launchNext("main screen");

        // the device: its own login and AV server, answering the placeholder password
        int[] av = {-1};
        // A thread of its own, as the device waits up to 15 s for a client that TestActivity only
        // starts below.
        Thread device = new Thread(() -> {
            IOTCAPIs.IOTC_Device_Login("YOUR_DEVICE_UID", "device", "YOUR_AUTH_KEY");
            St_AVServStartInConfig in = new St_AVServStartInConfig();
            in.iotc_session_id = IOTCAPIs.IOTC_Listen(15000);
            in.timeout_sec = 15;
            // The callback hands back the password the connecting client must match.
            in.password_auth = (account, password) -> {
                password[0] = "YOUR_PASSWORD";
                return 0;
            };
            // av[0] stays -1 if the server start fails, which the assertion below reports.
            av[0] = AVAPIs.avServStartEx(in, new St_AVServStartOutConfig());
        });
        device.start();

        ShadowAudioRecord.setSource(new SingleLiveViewTest.Mic());
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        Robolectric.buildActivity(TestActivity.class).setup();
        // Bounded like the listen, so a connect that never happens fails the test instead of
        // hanging it.
        device.join(15000);
        assertTrue("TestActivity connected", av[0] >= 0);

        // the device sends its voice and receives the app's microphone as G.711
        byte[] buf = new byte[1024];
        byte[] voice = SingleLiveViewTest.voice();
        int received = 0;
        // Up to 200 rounds, until at least one microphone frame has arrived and 320 bytes have
        // played.
        for (int i = 0; i < 200 && (received == 0 || played.get() < 320); i++) {
            AppTestSupport.waitFor("main looper", () -> true);
            AVAPIs.avSendAudioData(av[0], voice, voice.length, new byte[16], 16);
            if (AVAPIs.avRecvAudioData(av[0], buf, buf.length, new byte[16], 16, new int[1]) == 400) received++;
            Thread.sleep(50);
        }
        assertTrue("microphone frames at the device", received > 0);
        assertTrue("device audio played", played.get() >= 320);
    }
}
