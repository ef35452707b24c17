/*
 * Four tests start SplashActivity and check where it leads. With no saved credentials it opens
 * LoginActivity; with a registered and remembered account it opens MainActivity and sets
 * App.sSelfEmail. Two tests set the version AppTestSupport.SERVER reports, either higher or lower
 * than the default 2.0.10. They check whether the update tip dialog appears on the login screen.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start screen checks the version, then signs in with saved credentials or opens Login. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void withoutSavedCredentialsOpensLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity next = AppTestSupport.launchNext("login screen");
        assertTrue(next instanceof LoginActivity);
    }

    @Test
    public void savedCredentialsSignInAndOpenMain() throws Exception {
        AppTestSupport.register("splash@example.com", "Passw0rd1");
        AppTestSupport.remember("splash@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppTestSupport.launchNext("main screen") instanceof MainActivity);
        assertEquals("splash@example.com", App.sSelfEmail);
    }

    @Test
    public void newerServerVersionShowsTheUpdateTip() {
        // Only the last part differs from the default 2.0.10 (11 against 10), and this case must
        // show the tip.
        AppTestSupport.SERVER.setVersion("2.0.11");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Activity login = AppTestSupport.launchNext("login screen");
            // The dialog appears after the login screen opens, so this polls until ShadowDialog
            // has one.
            AppTestSupport.waitFor("update tip", () -> ShadowDialog.getLatestDialog() != null);
            assertEquals(login.getString(R.string.tips_update_version),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        } finally {
            // This runs in finally because SERVER is a shared static field. A failed assertion
            // would otherwise leave later tests seeing another version.
            AppTestSupport.SERVER.setVersion("2.0.10");
        }
    }

    @Test
    public void olderServerVersionWithAShorterPartShowsNoTip() {
        // As text, "9" sorts after "10", so expecting no tip for 2.0.9 against 2.0.10 means the
        // parts must be compared as numbers.
        AppTestSupport.SERVER.setVersion("2.0.9");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Activity login = AppTestSupport.launchNext("login screen");
            assertTrue(login instanceof LoginActivity);
            // Besides showing no dialog, the Login intent must carry no server_string extra.
            assertNull(login.getIntent().getStringExtra("server_string"));
        } finally {
            AppTestSupport.SERVER.setVersion("2.0.10");
        }
    }
}
