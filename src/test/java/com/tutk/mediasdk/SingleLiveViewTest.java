package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.libTUTKMedia.CameraEncodePreview;
import com.tutk.mediasdk.activity.liveview.SingleLiveViewActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.p2p.TUTKP2P;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * The other phone calls the app (2305 to App.sSelfUID); the answered single live view sends the
 * camera (H.264) and microphone (G.711) to it, plays its audio, and hanging up sends 2304 and logs the call.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleLiveViewTest {

    @Test
    public void cameraAndMicGoOutPeerAudioPlaysHangUpEndsAndLogs() throws Exception {
        AppTestSupport.register("single@example.com", "Passw0rd1");
        AppTestSupport.register("caller@example.com", "Passw0rd1");
        JSONObject caller = AppTestSupport.login("caller@example.com", "Passw0rd1");
        AppTestSupport.remember("single@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.launchNext("main screen");

        // the other phone connects to the app's UID and calls; MainPresenter takes the call (2305)
        int av = connect(App.sSelfUID);
        byte[] request = CustomCommand.SMsgAVIoctrlCallReq.parseContent(caller.getString("account_id"),
                caller.getString("accountUID"), 0, 0, null);
        AVAPIs.avSendIOCtrl(av, 2305, request, request.length);
        AppTestSupport.waitFor("incoming call", () -> App.sConnectList.size() == 1);
        // The app's first message (255) shows its sending side is open, as it is long before a person hangs up.
        int[] first = new int[1];
        while (first[0] != 255) assertTrue(AVAPIs.avRecvIOCtrl(av, first, new byte[1024], 1024, 10000) >= 0);

        // answered: the screen WaitCallPresenter.answer opens; the caller starts its streams
        for (int i = 0; i < 2; i++) {
            // Two cameras, facing equal to their index (0 back, 1 front), so both kinds exist.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        ShadowAudioRecord.setSource(new Mic());
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), SingleLiveViewActivity.class)
                .putExtra("is_double_call", false);
        SingleLiveViewActivity screen = Robolectric.buildActivity(SingleLiveViewActivity.class, answer).setup().get();
        for (int type : new int[]{511, 768, 848}) {
            AVAPIs.avSendIOCtrl(av, type, new byte[8], 8);
        }
        CameraEncodePreview preview = find(screen.getWindow().getDecorView());
        // Robolectric does not make the preview's surface available by itself, so the test hands
        // in a 320x240 texture; the frames below use the same size.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.onSurfaceTextureAvailable(texture, 320, 240);

        // camera frames go out as H.264 (software after the hardware encoder is refused), the mic as G.711
        byte[] buf = new byte[200000];
        int[] no = new int[1];
        boolean video = false, audio = false;
        byte[] g711 = voice();
        // At most 200 rounds; 320 played bytes are one 160-byte G.711 frame decoded to 160 16-bit
        // samples.
        for (int i = 0; i < 200 && !(video && audio && played.size() >= 320); i++) {
            // The predicate is already true, so this only lets the main looper run its pending
            // work once.
            AppTestSupport.waitFor("main looper", () -> true);
            // Read again every round, as the camera may not be open yet; until then no frame is
            // fed.
            Camera camera = ReflectionHelpers.getField(preview, "mCamera");
            // 320 * 240 * 3 / 2 = 115200 bytes, the 4:2:0 frame size for 320x240.
            if (camera != null) shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            int n = AVAPIs.avRecvFrameData2(av, buf, buf.length, new int[1], new int[1], new byte[16], 16, new int[1], no);
            video |= sps(buf, n);
            n = AVAPIs.avRecvAudioData(av, buf, buf.length, new byte[16], 16, no);
            // Only a full 400-byte frame with a loud byte counts, the same size TestActivityTest
            // expects.
            audio |= n == 400 && loud(buf, n);
            AVAPIs.avSendAudioData(av, g711, g711.length, new byte[16], 16);
            Thread.sleep(50);
        }
        assertTrue("H.264 key frame at the other phone", video);
        assertTrue("G.711 voice at the other phone", audio);
        assertTrue("other phone's voice played", played.size() >= 320);

        // hang up: 2304 to the other phone, the call in the server's history
        screen.finish(); // Back on a device (Robolectric's back press does not reach finish())
        // Reads messages until 2304; the 2-second timeout ends the loop, leaving the assertion
        // below to report a miss.
        int[] type = new int[1];
        while (AVAPIs.avRecvIOCtrl(av, type, buf, buf.length, 2000) >= 0 && type[0] != 2304) ;
        assertEquals(2304, type[0]);
        AppTestSupport.waitFor("history on the server", () -> history().contains(caller.optString("account_id")));
        assertTrue(App.sConnectList.isEmpty());
    }

    /** The other phone's AV client on the device UID (retried until the device has logged in). */
    static int connect(String uid) throws Exception {
        // Up to 50 attempts, each letting the main looper run once so the app can finish logging
        // in.
        for (int i = 0; i < 50; i++) {
            int sid = IOTCAPIs.IOTC_Get_SessionID();
            if (IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, sid) >= 0) {
                St_AVClientStartInConfig in = new St_AVClientStartInConfig();
                in.iotc_session_id = sid;
                in.timeout_sec = 10;
                in.account_or_identity = "admin";
                in.password_or_token = TUTKP2P.DEFAULT_PASSWORD;
                return AVAPIs.avClientStartEx(in, new St_AVClientStartOutConfig());
            }
            AppTestSupport.waitFor("main looper", () -> true);
        }
        throw new AssertionError("device " + uid + " not online");
    }

    private static String history() {
        try {
            return AppTestSupport.call("GET", "/account/gethistory/" + App.sSelfAccountID + "?email="
                    + AppTestSupport.enc(App.sSelfEmail) + "&token=" + App.sToken, null).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Annex-B H.264 with a sequence parameter set (a key frame's start). */
    static boolean sps(byte[] au, int n) {
        // i + 3 < n keeps the 4-byte window inside n; a negative n, when no frame came, returns
        // false.
        for (int i = 0; i + 3 < n; i++) {
            // The 3-byte start code 00 00 01 also matches the tail of a 4-byte one; the NAL type
            // is the low 5 bits, 7 for a sequence parameter set.
            if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1f) == 7) return true;
        }
        return false;
    }

    private static CameraEncodePreview find(View view) {
        if (view instanceof CameraEncodePreview) return (CameraEncodePreview) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CameraEncodePreview found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The microphone's 400 Hz tone (amplitude 8000) came through: some mu-law bytes decode loud. */
    private static boolean loud(byte[] g711, int n) {
        for (int i = 0; i < n; i++) {
            // Mu-law bytes are stored complemented; after inverting and dropping the sign bit,
            // bits 4 to 6 are the segment.
            int u = ~g711[i] & 0x7f;
            if (u >= 0x50) return true; // segment 5 and up: |pcm| >= 4092
        }
        return false;
    }

    /** 20 ms of the other phone's G.711 voice. */
    static byte[] voice() {
        byte[] g711 = new byte[160];
        // i * 37 wraps at 256, giving changing bytes rather than a constant.
        for (int i = 0; i < g711.length; i++) g711[i] = (byte) (i * 37);
        return g711;
    }

    /** A device microphone: a 400 Hz tone, 16-bit little-endian, in real time. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private int n;

        @Override
        public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
            try {
                // 16-bit samples at 8000 per second are 16 bytes per millisecond: 640 bytes take
                // 40 ms.
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                return 0;
            }
            // n runs on across calls so the tone stays continuous from one read to the next.
            for (int i = 0; i + 1 < size; i += 2, n++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0));
                b[offset + i] = (byte) s;
                b[offset + i + 1] = (byte) (s >> 8);
            }
            return size;
        }
    }
}
