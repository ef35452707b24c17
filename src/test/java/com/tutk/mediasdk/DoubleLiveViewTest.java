/*
 * Plays a two-party call inside the JVM on the TUTK P2P and AV APIs. The device helper sets up
 * another phone's device end on a background thread, answer waits there for the app's call request
 * and accepts it, and the test then drives DoubleLiveViewActivity. JCodec-encoded video and audio
 * are pushed from the peer's AV channel while the main looper is idled, until a TUTKMedia listener
 * has seen a decoded frame and the shadow audio track has played enough bytes. The int array that
 * device returns is shared with its thread and filled once the AV server starts, and answer waits
 * on it before reading.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVServStartInConfig;
import com.tutk.IOTC.St_AVServStartOutConfig;
import com.tutk.libTUTKMedia.CameraDecodePreview;
import com.tutk.libTUTKMedia.TUTKMedia;
import com.tutk.libTUTKMedia.inner.SimpleMediaListener;
import com.tutk.mediasdk.activity.liveview.DoubleLiveViewActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.custom.view.CustomDialingView;
import com.tutk.p2p.TUTKP2P;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A double call the app placed to another phone: its H.264 video is decoded into the big preview and
 * its voice played; a third phone is invited from the InviteFragment dial pad; the landscape tiles swap
 * with the big preview.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubleLiveViewTest {

    @Test
    public void remoteVideoAndAudioInviteThirdAndSwap() throws Exception {
        // Three accounts are registered: the app's own, the peer in the call and the third phone
        // invited later.
        AppTestSupport.register("double@example.com", "Passw0rd1");
        AppTestSupport.register("peer@example.com", "Passw0rd1");
        AppTestSupport.register("third@example.com", "Passw0rd1");
        JSONObject peer = AppTestSupport.login("peer@example.com", "Passw0rd1");
        JSONObject third = AppTestSupport.login("third@example.com", "Passw0rd1");
        AppTestSupport.remember("double@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.launchNext("main screen");

        // the call was placed (client connect + 2305) and answered (2306): the peer is in App.sConnectList
        String peerUID = peer.getString("accountUID");
        // The peer's device end must already be listening before the client connects below.
        int[] peerAv = device(peerUID);
        TUTKP2P.TK_getInstance().TK_client_connect(peerUID, TUTKP2P.DEFAULT_PASSWORD, 0);
        // The request carries the app's own account id and UID; the third's request is later
        // parsed to check the same account id.
        TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(peerUID, 0, 2305, CustomCommand.SMsgAVIoctrlCallReq
                .parseContent(App.sSelfAccountID, App.sSelfUID, 1, 0, null));
        answer(peerAv, peer.getString("account_id"));
        // The peer appears in App.sConnectList only after the app reads the 2306 answer, so the
        // test waits until that list holds one entry.
        AppTestSupport.waitFor("peer added", () -> App.sConnectList.size() == 1);
        // as WaitCallPresenter does on the answer: all four streams with the peer
        TUTKP2P.TK_getInstance().TK_client_startReceiveVideo(peerUID, 0, false);
        TUTKP2P.TK_getInstance().TK_client_startListener(peerUID, 0);
        TUTKP2P.TK_getInstance().TK_client_startSendVideo(peerUID, 0);
        TUTKP2P.TK_getInstance().TK_client_startSpeaking(peerUID, 0);
        // The is_double_call and is_call_to extras open the screen as the caller's side of a
        // double call.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoubleLiveViewActivity.class)
                .putExtra("is_double_call", true).putExtra("is_call_to", true);
        ActivityController<DoubleLiveViewActivity> controller = Robolectric.buildActivity(DoubleLiveViewActivity.class, intent).setup();
        DoubleLiveViewActivity screen = controller.get();

        // rotate (btn_change_config): the big preview shows the peer once its surface is there
        screen.findViewById(R.id.btn_change_config).performClick();
        // Switching the qualifiers and delivering the configuration change puts the screen in
        // landscape, where the tiles and the invite slot are laid out.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        List<Object> decoded = new CopyOnWriteArrayList<>();
        // The listener records the tag of each decoded frame, and the first tag is expected to be
        // the peer's account id.
        TUTKMedia.TK_getInstance().TK_registerListener(new SimpleMediaListener() {
            @Override
            public void onVideoDecodeCallback(Object tag, byte[] frame, int width, int height) {
                decoded.add(tag);
            }
        });
        CameraDecodePreview big = screen.findViewById(R.id.decode_preview_big);
        // Robolectric gives the TextureView no surface of its own, so one is set and its
        // availability callback is called by hand at 640 by 360.
        SurfaceTexture texture = new SurfaceTexture(0);
        big.setSurfaceTexture(texture);
        big.onSurfaceTextureAvailable(texture, 640, 360);

        AtomicInteger played = new AtomicInteger();
        // The listener sums the bytes the app writes to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(176, 144, ColorSpace.YUV420J);
        byte[] voice = SingleLiveViewTest.voice();
        // The loop runs up to 100 rounds of at least 40 ms each and stops once a frame has been
        // decoded and at least 320 audio bytes have played.
        for (int i = 0; i < 100 && (decoded.isEmpty() || played.get() < 320); i++) {
            // Each round encodes the same blank 176 by 144 picture into a fresh 100000-byte
            // buffer.
            ByteBuffer au = encoder.encodeFrame(picture, ByteBuffer.allocate(100000)).getData();
            byte[] info = new byte[16];
            // Byte 2 of the 16-byte frame info is 1 on rounds 0, 25, 50 and 75 and 0 otherwise, so
            // the first frame sent has it set.
            info[2] = (byte) (i % 25 == 0 ? 1 : 0);
            AVAPIs.avSendFrameData(peerAv[0], au.array(), au.remaining(), info, 16);
            AVAPIs.avSendAudioData(peerAv[0], voice, voice.length, new byte[16], 16);
            // Idling the main looper lets the app's posted work run, and the sleep gives the
            // receive threads time.
            AppTestSupport.waitFor("main looper", () -> true);
            Thread.sleep(40);
        }
        assertEquals(peer.getString("account_id"), decoded.get(0));
        // The call's loading dialog must be dismissed by the time video has arrived.
        assertTrue("loading dismissed", !ShadowDialog.getLatestDialog().isShowing());
        assertTrue("peer's voice played", played.get() >= 320);

        // invite: the landscape invite slot, then the third account's id on the dial pad
        RecyclerView tiles = screen.findViewById(R.id.recycler_view);
        // In landscape, tile 1 is the invite slot, and tapping it brings up the dial pad.
        tile(tiles, 1).performClick();
        // The third phone's device end starts listening before its number is dialed.
        int[] thirdAv = device(third.getString("accountUID"));
        CustomDialingView dial = screen.findViewById(R.id.custom_dialing_view);
        for (char digit : third.getString("account_id").toCharArray()) {
            // Each key is tagged with its digit as an int, so '7' - '0' finds the key tagged 7.
            dial.findViewWithTag(digit - '0').performClick();
        }
        // The key tagged -1 sends the call, which answer then receives as the 2305 request.
        dial.findViewWithTag(-1).performClick();
        byte[] request = answer(thirdAv, third.getString("account_id"));
        // The invite is expected to carry the app's own account id as myID.
        assertEquals(App.sSelfAccountID, CustomCommand.SMsgAVIoctrlCallReq.parseToStruct(request).myID);
        AppTestSupport.waitFor("third added", () -> App.sConnectList.size() == 2);

        // swap: tapping the third's tile brings it into the big preview, the peer into the tile
        tile(tiles, 1).performClick();
        AppTestSupport.waitFor("swapped", () -> App.sConnectList.get(0).mAccountID.equals(third.optString("account_id")));
        // After the swap, the tile's nickname field holds the peer's account id.
        assertEquals(peer.getString("account_id"), ((TextView) tile(tiles, 1).findViewById(R.id.tv_nick_name)).getText().toString());

        // a screen made again from this one's saved state takes back its invite panel
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // setup(saved) creates, starts, restores and resumes the new screen with the bundle taken
        // from the first one, using the same intent.
        DoubleLiveViewActivity restored = Robolectric.buildActivity(DoubleLiveViewActivity.class, intent).setup(saved).get();
        assertFalse(restored.hideFragment());
        restored.finish();
        screen.finish();
    }

    /** Another phone's device end: logs in its UID and starts the AV server for the first client. */
    private static int[] device(String uid) {
        // The value stays -1 until the AV server starts, and answer waits for a value of 0 or
        // more.
        int[] av = {-1};
        new Thread(() -> {
            // This runs on its own thread because IOTC_Listen waits up to 15000 ms for the app's
            // client to connect before the AV server can start.
            IOTCAPIs.IOTC_Device_Login(uid, "phone", "YOUR_AUTH_KEY");
            St_AVServStartInConfig in = new St_AVServStartInConfig();
            in.iotc_session_id = IOTCAPIs.IOTC_Listen(15000);
            in.timeout_sec = 15;
            // The auth callback hands back TUTKP2P.DEFAULT_PASSWORD, the password the client side
            // connects with.
            in.password_auth = (account, password) -> {
                password[0] = TUTKP2P.DEFAULT_PASSWORD;
                return 0;
            };
            av[0] = AVAPIs.avServStartEx(in, new St_AVServStartOutConfig());
        }).start();
        // The array is returned at once and filled in later by the thread.
        return av;
    }

    /** Waits for the 2305 call request on that phone, answers it with 2306 (accept) and returns the request. */
    private static byte[] answer(int[] av, String accountId) {
        byte[] buf = new byte[1024];
        int[] type = new int[1];
        int n = -1;
        // This fails after AppTestSupport's 15 s limit if the app never connects.
        AppTestSupport.waitFor("phone connected", () -> av[0] >= 0);
        // The loop polls up to 100 times with a 100 ms receive timeout, idling the main looper
        // before each poll so the app's posted send can run, and skips other control types.
        for (int i = 0; i < 100 && type[0] != 2305; i++) {
            AppTestSupport.waitFor("main looper", () -> true);
            n = AVAPIs.avRecvIOCtrl(av[0], type, buf, buf.length, 100);
        }
        assertEquals(2305, type[0]);
        byte[] response = CustomCommand.SMsgAVIoctrlCallResp.parseContent(1, accountId);
        AVAPIs.avSendIOCtrl(av[0], 2306, response, response.length);
        // n is the length of the last read, which delivered the 2305 request, so the copy holds
        // just that request.
        return Arrays.copyOf(buf, n);
    }

    /** The tile at this adapter position, once laid out. */
    private static View tile(RecyclerView tiles, int position) {
        // Running 100 ms of main-looper time finishes pending layout and adapter updates before
        // the view holder is looked up by adapter position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return tiles.findViewHolderForAdapterPosition(position).itemView;
    }
}
