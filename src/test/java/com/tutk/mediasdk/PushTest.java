/*
 * Checks the app's push traffic against the TPNS requests the test server records. Sign-in sends
 * client, mapsync and device requests. A call, or signing in after the account was logged in from
 * another phone, sends an event request. Logout sends rm_mapping and replaces the FCM token. It
 * also feeds data messages to GoogleFirebaseMessagingService with no activity left, checking that
 * only a recent event of the right type becomes a notification. MediaSDKService is run through one
 * start command.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.activity.setting.AccountSettingActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.push.GoogleFirebaseMessagingService;
import com.tutk.mediasdk.push.TPNSManager;
import com.tutk.mediasdk.service.MediaSDKService;
import com.tutk.mediasdk.utils.WindowUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/** Push registration, call events and logout reach TPNS; FCM messages; MediaSDKService runs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void signInRegistersTokenMappingAndDeviceAndStartsService() throws Exception {
        Activity main = signIn("push1@example.com", false);
        // The app's current FCM token, used to find the matching client request.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The serial the app is expected to send as udid.
        String udid = TPNSManager.getSerial();
        Map<String, String> client = tpns("client", "token", token);
        assertEquals(token, client.get("token"));
        assertEquals("android", client.get("os"));
        assertEquals("com.tutk.mediasdk.fcm(Android)", client.get("appid"));
        assertEquals(udid, client.get("udid"));
        assertEquals(Locale.getDefault().getLanguage(), client.get("lang"));
        assertEquals(Build.MODEL, client.get("model"));
        assertEquals("0", client.get("dev"));
        // Expected map value: the Base64 of a JSON array holding the own UID with interval 0. The
        // lookup compares it exactly, so any change in spacing or key order fails the match.
        String map = Base64.getEncoder().encodeToString(
                ("[{\"uid\":\"" + App.sSelfUID + "\",\"interval\":0}]").getBytes(StandardCharsets.UTF_8));
        Map<String, String> mapsync = tpns("mapsync", "map", map);
        assertEquals(udid, mapsync.get("udid"));
        assertEquals(App.sSelfUID, tpns("device", "uid", App.sSelfUID).get("uid"));

        // Sign-in started MediaSDKService. The recorded intent is replayed through a
        // ServiceController for create, one start command and destroy.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaSDKService.class.getName(), started.getComponent().getClassName());
        ServiceController<MediaSDKService> service = Robolectric.buildService(MediaSDKService.class, started);
        service.create().startCommand(0, 1).destroy();
        assertTrue(main instanceof MainActivity);
    }

    @Test
    public void callEventsReachTpns() throws Exception {
        // Logging the same account in first makes this sign-in send an event of type 103 for the
        // own UID, without a dev_name.
        signIn("push2@example.com", true);
        Map<String, String> logout = tpns("event", "uid", App.sSelfUID);
        assertEquals("103", logout.get("event_type"));
        assertEquals(TPNSManager.getSerial(), logout.get("uuid"));
        assertFalse(logout.containsKey("dev_name"));

        AppTestSupport.register("callee@example.com", "Passw0rd1");
        JSONObject callee = AppTestSupport.login("callee@example.com", "Passw0rd1");
        // WaitCallActivity built with is_call_to set dials the callee directly, without the dial
        // pad.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitCallActivity.class);
        intent.putExtra("account_id", callee.getString("account_id"));
        intent.putExtra("is_call_to", true);
        intent.putExtra("call_uid", callee.getString("accountUID"));
        ActivityController<WaitCallActivity> call =
                Robolectric.buildActivity(WaitCallActivity.class, intent).setup();
        // Found by the callee's UID: event type 101, the caller's account id as dev_name, and
        // event_time in seconds.
        Map<String, String> single = tpns("event", "uid", callee.getString("accountUID"));
        call.pause().stop().destroy();
        assertEquals("101", single.get("event_type"));
        assertEquals(App.sSelfAccountID, single.get("dev_name"));
        long now = System.currentTimeMillis() / 1000;
        // event_time must lie within 60 s of now, in seconds.
        assertTrue(Math.abs(now - Long.parseLong(single.get("event_time"))) < 60);
    }

    @Test
    public void logoutUnmapsUidAndStopsPush() throws Exception {
        signIn("push3@example.com", false);
        String uid = App.sSelfUID;
        // Read before logout so the later wait can see the token change.
        String token = tpns("client", "token", FirebaseMessaging.getInstance().getToken().getResult()).get("token");
        Activity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Map<String, String> rm = tpns("rm_mapping", "uid", uid);
        assertEquals(TPNSManager.getSerial(), rm.get("udid"));
        assertEquals("0", rm.get("interval"));
        // Logout deletes the FCM token, so a later getToken result must differ from the one read
        // before.
        AppTestSupport.waitFor("token deleted", () -> !token.equals(FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test
    public void fcmMessageNotifiesOnlyRecentCallsInBackground() {
        Context app = RuntimeEnvironment.getApplication();
        WindowUtils.getMediaSDKApplication().finishAll(); // the app in the background: no activity left
        long now = System.currentTimeMillis() / 1000;
        // Neither type 103 nor a 101 that is sixty seconds old posts anything.
        deliver("103", now);
        deliver("101", now - 60);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification after the first two messages.
        assertEquals(0, shadowOf(nm).size());
        deliver("101", now);
        // The notification id 123456 matches the dev_name sent, which also appears as the caller
        // in the text.
        Notification n = shadowOf(nm).getNotification(123456);
        assertEquals(app.getString(R.string.text_user_wait_notification, "123456", app.getString(R.string.text_call_single)),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Starts the FCM service with a data message as FCM delivers it. */
    private static void deliver(String type, long time) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "sender");
        intent.putExtra("uid", "UID-OF-CALLEE");
        intent.putExtra("event_type", type);
        intent.putExtra("event_time", String.valueOf(time));
        intent.putExtra("dev_name", "123456");
        intent.putExtra("uuid", "caller-phone");
        // Each call creates the service, runs one start command with the message intent and
        // destroys it.
        Robolectric.buildService(GoogleFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    /** Registers, remembers and starts the app: the main screen with the user signed in (after another phone). */
    private static Activity signIn(String email, boolean otherPhoneFirst) throws Exception {
        AppTestSupport.register(email, "Passw0rd1");
        if (otherPhoneFirst) AppTestSupport.login(email, "Passw0rd1");
        AppTestSupport.remember(email, "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        return AppTestSupport.launchNext("main screen");
    }

    /** Waits for the TPNS call with this cmd (and uid when given) and returns its query. */
    private static Map<String, String> tpns(String cmd, String key, String value) {
        // One-element array so the lambda can store the match; it is unchecked because generic
        // arrays cannot be created.
        @SuppressWarnings("unchecked") Map<String, String>[] found = new Map[1];
        AppTestSupport.waitFor("tpns " + cmd, () -> {
            for (Map<String, String> q : AppTestSupport.SERVER.tpnsCalls()) {
                // Scans every recorded request and keeps the last match, so the newest one with
                // this cmd and value wins.
                if (cmd.equals(q.get("cmd")) && value.equals(q.get(key))) found[0] = q;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
