/*
 * Signs the app in through the splash screen and then plays the calling phone inside the test. A
 * second account connects to the app's UID as an AV client, waits for the app's first control
 * message, and sends a call request. Each test then drives the ringing WaitCallActivity, or the
 * notification posted while a call is already ringing, and reads the app's reply on the same AV
 * channel. Each screen opened through launch is kept in screens so that tearDown can close them in
 * reverse order. The av field carries the caller's channel from ringing to the test body.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.activity.liveview.SingleLiveViewActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.p2p.TUTKP2P;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The other phone (a P2P client of the app's UID on the IOTC stand-in) calls with 2305; the
 * ringing screen answers or rejects; in the background it posts the ongoing notification and floating window;
 * a second call while ringing is a notification whose actions (LiveViewReceiver) answer or reject it.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Controllers of the screens opened through launch, kept in the order they started.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Activity main;

    @After
    public void tearDown() {
        // Reverse order closes the newest screen first, so ringing screens end before the main
        // screen beneath them.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    private void signIn(String name) throws Exception {
        AppTestSupport.register(name + "@example.com", "Passw0rd1");
        AppTestSupport.remember(name + "@example.com", "Passw0rd1");
        // Granted in advance so that camera, microphone, storage and notification checks pass
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = launch("main screen");
        // Waits for the toast the app shows after its UID logs in over P2P, so the caller below
        // connects to a logged-in UID.
        AppTestSupport.waitFor("P2P login", () -> main.getString(R.string.tips_uid_login_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity launch(String what) {
        // Takes the activity that the previous screen started and keeps its controller for
        // tearDown.
        ActivityController<? extends Activity> c = AppTestSupport.launchNextController(what);
        screens.add(c);
        return c.get();
    }

    /** Another phone (a second account) connects to the app's UID and sends a single-call request; its AV channel. */
    private int call(String name) throws Exception {
        // Invited flag 0 makes a plain single call.
        return call(name, 0);
    }

    /** As call, with the request's invited flag (1: an invitation into the group call the app is in). */
    private int call(String name, int invited) throws Exception {
        AppTestSupport.register(name + "@example.com", "Passw0rd1");
        JSONObject other = AppTestSupport.login(name + "@example.com", "Passw0rd1");
        St_AVClientStartInConfig in = new St_AVClientStartInConfig();
        // A new session id is taken and connected in parallel to the app's UID, and the AV client
        // then starts on that session.
        in.iotc_session_id = IOTCAPIs.IOTC_Get_SessionID();
        IOTCAPIs.IOTC_Connect_ByUID_Parallel(App.sSelfUID, in.iotc_session_id);
        in.timeout_sec = 10;
        in.account_or_identity = "admin";
        in.password_or_token = TUTKP2P.DEFAULT_PASSWORD;
        int av = AVAPIs.avClientStartEx(in, new St_AVClientStartOutConfig());
        // avClientStartEx returns a negative code on failure and the channel id otherwise.
        assertTrue("AV channel " + av, av >= 0);
        // The app's first message (255) shows its sending side is open, as it is long before a person can answer.
        int[] type = new int[1];
        while (type[0] != 255) assertTrue(AVAPIs.avRecvIOCtrl(av, type, new byte[1024], 1024, 10000) >= 0);
        // The request carries the caller's account id and UID and the invited flag.
        byte[] request = CustomCommand.SMsgAVIoctrlCallReq.parseContent(other.getString("account_id"), other.getString("accountUID"), 0, invited, null);
        // Sent only after 255 has arrived, so the app can already reply on this channel.
        AVAPIs.avSendIOCtrl(av, 2305, request, request.length);
        return av;
    }

    /** The answer (byte 0 of the 2306 the app sends back), or -1 when the app closed the channel first. */
    private static int answer(int av) {
        int[] type = new int[1];
        byte[] buf = new byte[1024];
        while (type[0] != 2306) {
            // Other control types are skipped; any negative receive result returns -1 at once.
            if (AVAPIs.avRecvIOCtrl(av, type, buf, buf.length, 10000) < 0) return -1;
        }
        // Reads as 1 after the answer button and 0 after reject or a refused invitation, as the
        // tests assert.
        return buf[0];
    }

    private WaitCallActivity ringing(String name) throws Exception {
        signIn(name);
        int av = call(name + "-caller");
        // The call request makes the app start WaitCallActivity; a visible answer button marks it
        // as an incoming ring.
        Activity ringing = launch("ringing screen");
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.btn_ok).getVisibility());
        // Stored so the test bodies read the reply on the channel that sent the request.
        this.av = av;
        return (WaitCallActivity) ringing;
    }

    private int av;

    @Test
    public void answerSendsYesAndOpensTheLiveView() throws Exception {
        WaitCallActivity ringing = ringing("callee1");
        ringing.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, answer(av));
        // Answering starts SingleLiveViewActivity, which the shadow records as started.
        assertEquals(SingleLiveViewActivity.class.getName(), shadowOf(ringing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectSendsNo() throws Exception {
        WaitCallActivity ringing = ringing("callee2");
        ringing.findViewById(R.id.btn_cancel).performClick();
        assertEquals(0, answer(av));
        // After sending 0 the ringing screen is finishing.
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void invitationWithNoGroupCallIsRefused() throws Exception {
        signIn("callee5");
        // Invited flag 1 while the app is in no group call gets 0 back.
        assertEquals(0, answer(call("callee5-inviter", 1)));
    }

    @Test
    public void ringingInTheBackgroundPostsTheOngoingNotificationAndWindow() throws Exception {
        // Overlay permission and landscape are set before ringing, so the floating window can be
        // added and the snap check runs in landscape.
        ShadowSettings.setCanDrawOverlays(true);
        RuntimeEnvironment.setQualifiers("+land");
        WaitCallActivity ringing = ringing("callee3");
        shadowOf(ringing.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Pausing and stopping the top controller sends the ringing screen to the background,
        // which should post the notification and the window.
        screens.get(screens.size() - 1).pause().stop();
        NotificationManager nm = (NotificationManager) ringing.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.waitFor("ongoing notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ringing.getString(R.string.text_user_wait_answer), n.extras.getString(Notification.EXTRA_TITLE));
        ShadowWindowManagerImpl windows = Shadow.extract(ringing.getSystemService(Context.WINDOW_SERVICE));
        View[] window = new View[1];
        // Picks the first view held by the window manager whose layout type is
        // TYPE_APPLICATION_OVERLAY.
        AppTestSupport.waitFor("floating window", () -> (window[0] = windows.getViews().stream().filter(v -> ((WindowManager.LayoutParams)
                v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).findFirst().orElse(null)) != null);
        assertEquals(ringing.getString(R.string.text_user_wait_answer), ((TextView) window[0].findViewById(R.id.tv_text)).getText().toString());
        // dragged in landscape and let go on the right half: the window snaps to the right edge
        int width = ringing.getWindowManager().getDefaultDisplay().getWidth();
        window[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Trace with display width W: the finger moves from x=10 to 3W/4, which is past the
        // middle.
        window[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width * 3 / 4, 10, 0));
        window[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width * 3 / 4, 10, 0));
        // On release the window's x must equal W minus its own width, so its right edge is flush
        // with the screen's.
        assertEquals(width - window[0].getWidth(), ((WindowManager.LayoutParams) window[0].getLayoutParams()).x);
    }

    @Test
    public void secondCallerNotificationActions() throws Exception {
        ringing("callee4");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // accept: the notification's content intent opens its ringing screen
        call("callee4-second");
        // With callee4's ring still open, the second request arrives as one notification instead
        // of another screen.
        AppTestSupport.waitFor("call notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        Activity second = launch("second ringing screen");
        assertTrue(second instanceof WaitCallActivity);
        // Opening it through the content intent must also clear the notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // remove: the delete intent rejects the call and closes the session
        int third = call("callee4-third");
        AppTestSupport.waitFor("call notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        assertNotNull(shadowOf(nm).getAllNotifications().get(0).deleteIntent);
        shadowOf(nm).getAllNotifications().get(0).deleteIntent.send();
        // An always-true wait only lets pending main-looper work, such as the delete broadcast,
        // run.
        AppTestSupport.waitFor("broadcast", () -> true);
        // The call is rejected with 0. The next read then fails, giving -1, because the session
        // was closed.
        assertEquals(0, answer(third));
        assertEquals(-1, answer(third));
    }
}
