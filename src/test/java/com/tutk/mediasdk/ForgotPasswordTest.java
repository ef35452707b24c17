/*
 * Drives the forgot-password flow on a Robolectric login screen against the test server that
 * AppTestSupport sets up. The email typed on the login screen is carried into the reset fragment.
 * A code that the server recorded as mailed is entered with a new password, and a successful reset
 * lands on the main screen signed in. A direct login call with the old password then checks that
 * the server refuses it.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Forgot password: code by mail, new password, then signed in with it; the old one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void resetWithCodeThenSignsInWithTheNewPassword() throws Exception {
        AppTestSupport.register("me@example.com", "Passw0rd1");
        AppCompatActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_email)).setText("me@example.com");
        login.findViewById(R.id.tv_forgot_password).performClick();
        // One-element array so the waitFor lambda can hand out the fragment view it finds, since a
        // lambda captures only effectively final locals.
        View[] screen = new View[1];
        // The fragment appears after the click rather than at once, so its view is polled until it
        // is non-null instead of being read directly.
        AppTestSupport.waitFor("forgot-password screen", () -> (screen[0] = login.getSupportFragmentManager()
                .findFragmentByTag(LoginActivity.FRAGMENT_TAG_FORGOT_PASSWORD).getView()) != null);
        View forgot = screen[0];
        assertEquals("me@example.com", ((TextView) forgot.findViewById(R.id.edit_email)).getText().toString());

        forgot.findViewById(R.id.btn_get_code).performClick();
        TextView notice = forgot.findViewById(R.id.tv_error);
        // The wait passes only when the notice shows the sent tip, so the server has recorded a
        // code before lastCode reads it.
        AppTestSupport.waitFor("code sent", () -> notice.isShown()
                && notice.getText().toString().equals(login.getString(R.string.tips_verification_already_send)));
        ((TextView) forgot.findViewById(R.id.edit_code)).setText(AppTestSupport.SERVER.lastCode("me@example.com"));
        ((TextView) forgot.findViewById(R.id.edit_password)).setText("NewPassw0rd");
        forgot.findViewById(R.id.btn_reset).performClick();

        assertTrue(AppTestSupport.launchNext("main screen") instanceof MainActivity);
        assertEquals("me@example.com", App.sSelfEmail);
        // This goes straight to the server with its own uuid, outside the app's UI; the old
        // password must be refused with code -1108.
        assertEquals(-1108, AppTestSupport.call("POST", "/account/login/",
                "email=me%40example.com&password=Passw0rd1&uuid=other").getInt("code"));
    }
}
