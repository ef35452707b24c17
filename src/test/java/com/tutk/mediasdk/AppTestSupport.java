package com.tutk.mediasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.server.ApiServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/**
 * For the app's tests and the start command: the server stand-in in this JVM with the app pointed at it,
 * the main looper run while background work finishes, and started activities launched as Android would.
 */
public final class AppTestSupport {
    /** Started before any app class reads mediasdk.server / mediasdk.push (each test class runs in its own JVM). */
    public static final ApiServer SERVER = startServer();

    private AppTestSupport() {
    }

    private static ApiServer startServer() {
        try {
            // Port 0 makes the OS pick a free port, so test JVMs running side by side never share
            // one; the real address is read back through url().
            ApiServer server = ApiServer.start(0);
            System.setProperty("mediasdk.server", server.url());
            System.setProperty("mediasdk.push", server.url() + "/tpns?");
            return server;
        } catch (Exception e) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
            // first use of the class, and every later use fails with NoClassDefFoundError.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 15000 ms deadline is checked only after an idle and a check, so the condition is
        // always tried at least once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs main-thread callbacks posted by background work before the
            // condition reads their effects. With () -> true this just drains the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The pause gives worker threads time between idles. An interrupt fails the test.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the activity the app started last, with its intent, through create/start/resume. */
    public static Activity launchNext(String what) {
        return launchNextController(what).get();
    }

    /** As launchNext, keeping the controller (for a test that takes its screens down afterwards). */
    public static ActivityController<? extends Activity> launchNextController(String what) {
        // The lambda may only capture effectively final locals, so the polled intent is kept in
        // this array. getNextStartedActivity removes it from the queue, so it can't be fetched
        // again.
        Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            // The intent is passed on so its extras reach the activity. setup() runs create,
            // start, post-create, resume and makes the activity visible.
            return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible TextViews (buttons and edit fields included), one a line. */
    public static String screenText(Activity activity) {
        StringBuilder builder = new StringBuilder();
        collect(activity.getWindow().getDecorView(), builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        // isShown is false when this view or any ancestor is not VISIBLE, so the whole hidden
        // subtree is skipped.
        if (!view.isShown()) return;
        // Empty texts are skipped so the result holds no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    /** Registers an account on the server (send_sms, then register with the code it printed). */
    public static void register(String email, String password) throws Exception {
        // send_sms makes the server create a code, and lastCode reads it back for register.
        call("GET", "/account/send_sms/?email=" + enc(email), null);
        call("POST", "/account/register/", "email=" + enc(email) + "&password=" + enc(password)
                + "&code=" + SERVER.lastCode(email));
    }

    /** Logs in on the server as another phone would and returns the answer's msg object. */
    public static JSONObject login(String email, String password) throws Exception {
        return call("POST", "/account/login/", "email=" + enc(email) + "&password=" + enc(password) + "&uuid=other")
                .getJSONObject("msg");
    }

    /** Registers the account (password Passw0rd1), signs in from the start screen and launches Main. */
    public static Activity signIn(String email) throws Exception {
        register(email, "Passw0rd1");
        remember(email, "Passw0rd1");
        // The splash screen signs in with the remembered credentials and starts Main, which
        // launchNext then launches.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return launchNext("main screen");
    }

    /** Saves the credentials as a remembered sign-in does. */
    public static void remember(String email, String password) {
        // commit() writes synchronously, so the values are stored before the splash screen reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_settings", Context.MODE_PRIVATE).edit()
                .putString("sp_self_email", email).putString("sp_self_password", password).commit();
    }

    /** One request to the server stand-in; the JSON answer. */
    public static JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.url() + path).openConnection();
        connection.setRequestMethod(method);
        // Without a form no body is written. setDoOutput(true) would turn a GET into a POST.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // getInputStream throws for an HTTP error status, so such an answer fails the test instead
        // of being parsed. The bytes are decoded in one piece, so multi-byte UTF-8 characters are
        // never split.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    public static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
