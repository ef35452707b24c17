/*
 * Signs in a fresh account, dials a second account's id on the dial pad and follows the calling
 * screen. When the peer is to be online, a background thread logs that account's UID in as an IOTC
 * device, accepts the session and AV channel, and waits for the call request. It hands out the
 * session id and channel through the phone FutureTask. The tests then answer over that channel,
 * leave the call unanswered until it times out, or close the session. They check the screen, the
 * connect list, toasts and server history.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVServStartInConfig;
import com.tutk.IOTC.St_AVServStartOutConfig;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.activity.liveview.DoubleLiveViewActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.p2p.TUTKP2P;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Dial an account id, the other phone (a device on the IOTC stand-in) answers, stays away or vanishes. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * Screens launched in start order; tearDown closes them newest first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The peer's login response, which supplies its account_id and accountUID.
     */
    private JSONObject other;
    /** The other phone's session id and AV channel once it has the call request. */
    private FutureTask<int[]> phone;

    @After
    public void tearDown() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    /** Signs in (a fresh account), opens the dial pad from Home and dials the other phone's account id. */
    private Activity dial(String name, boolean otherOnline) throws Exception {
        AppTestSupport.register(name + "@example.com", "Passw0rd1");
        AppTestSupport.register(name + "-peer@example.com", "Passw0rd1");
        other = AppTestSupport.login(name + "-peer@example.com", "Passw0rd1");
        AppTestSupport.remember(name + "@example.com", "Passw0rd1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity main = launch("main screen");
        // The device thread starts before dialing so that it is listening when the call arrives.
        if (otherOnline) otherPhone();
        AppTestSupport.waitFor("home", () -> main.findViewById(R.id.btn_single_call) != null);
        main.findViewById(R.id.btn_single_call).performClick();
        Activity dialPad = launch("dial pad");
        View pad = dialPad.findViewById(R.id.custom_dialing_view);
        // Each digit key has its number as an Integer tag; digit - '0' turns, for example, '7'
        // into 7.
        for (char digit : other.getString("account_id").toCharArray()) pad.findViewWithTag(digit - '0').performClick();
        // The key tagged -1 is pressed after the digits, and the calling screen is expected next.
        pad.findViewWithTag(-1).performClick();
        return launch("calling screen");
    }

    private Activity launch(String what) {
        ActivityController<? extends Activity> c = AppTestSupport.launchNextController(what);
        screens.add(c);
        return c.get();
    }

    /** The other phone online as a device (own thread): takes the call's session and AV channel, checks the 2305 request. */
    private void otherPhone() throws Exception {
        String uid = other.getString("accountUID");
        // The FutureTask runs on its own thread, so get with a timeout both waits for the peer and
        // rethrows any failure in it, assertions included, as ExecutionException.
        new Thread(phone = new FutureTask<>(() -> {
            IOTCAPIs.IOTC_Device_Login(uid, null, null);
            St_AVServStartInConfig in = new St_AVServStartInConfig();
            in.iotc_session_id = IOTCAPIs.IOTC_Listen(10000);
            in.timeout_sec = 10;
            // Accepts any account by filling in the default password and returning 0.
            in.password_auth = (account, password) -> {
                password[0] = TUTKP2P.DEFAULT_PASSWORD;
                return 0;
            };
            int av = AVAPIs.avServStartEx(in, new St_AVServStartOutConfig());
            int[] type = new int[1];
            byte[] buf = new byte[1024];
            while (type[0] != 2305) AVAPIs.avRecvIOCtrl(av, type, buf, buf.length, 10000);
            // The request's myID must be the dialing account's id.
            assertEquals(App.sSelfAccountID, CustomCommand.SMsgAVIoctrlCallReq.parseToStruct(buf).myID);
            return new int[]{in.iotc_session_id, av};
        })).start();
    }

    @Test
    public void answeredCallOpensTheLiveView() throws Exception {
        Activity calling = dial("caller1", true);
        assertTrue(calling instanceof WaitCallActivity);
        // Index 1 is the AV channel; the test waits at most 15 s for the peer to receive the
        // request.
        int av = phone.get(15, TimeUnit.SECONDS)[1];
        // Replies 1, the value the incoming-call tests see for an answer, together with the peer's
        // account id.
        byte[] answer = CustomCommand.SMsgAVIoctrlCallResp.parseContent(1, other.getString("account_id"));
        AVAPIs.avSendIOCtrl(av, 2306, answer, answer.length);
        Intent[] live = new Intent[1];
        AppTestSupport.waitFor("live view", () -> (live[0] = shadowOf(calling).getNextStartedActivity()) != null);
        assertEquals(DoubleLiveViewActivity.class.getName(), live[0].getComponent().getClassName());
        // Polled because the connect list fills up after the live view has started.
        AppTestSupport.waitFor("peer in the call", () -> !App.sConnectList.isEmpty());
        assertEquals(other.getString("account_id"), App.sConnectList.get(0).mAccountID);
    }

    @Test
    public void unansweredCallTimesOutAsMissed() throws Exception {
        Activity calling = dial("caller2", false);
        // ThreadAutoConnect gives up after 20 s
        for (long end = System.currentTimeMillis() + 25000; !calling.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            AppTestSupport.waitFor("tick", () -> true);
        }
        AppTestSupport.waitFor("missed toast", () -> calling.getString(R.string.text_history_missed).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject history = AppTestSupport.call("GET", "/account/gethistory/" + App.sSelfAccountID + "?email="
                + AppTestSupport.enc(App.sSelfEmail) + "&token=" + App.sToken, null);
        // The first server record must show Answer 4 for the unanswered call.
        assertEquals(4, history.getJSONArray("info").getJSONObject(0).getInt("Answer"));
    }

    @Test
    public void otherPhoneVanishingEndsTheCall() throws Exception {
        Activity calling = dial("caller3", true);
        // Index 0 is the session id; closing it from the peer side must make the app end the call.
        IOTCAPIs.IOTC_Session_Close(phone.get(15, TimeUnit.SECONDS)[0]);
        AppTestSupport.waitFor("call ended", calling::isFinishing);
        AppTestSupport.waitFor("toast", () -> calling.getString(R.string.text_history_missed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
