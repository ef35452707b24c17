/*
 * One Robolectric test walks sign-up from the login screen. It opens the sign-up fragment and
 * requests a code for a new address. It then types the code that AppTestSupport.SERVER last
 * recorded for that address. A lowercase-only password must be refused with the rule message;
 * Passw0rd1 must lead to the main screen. Afterwards the fragment is gone, App.sSelfEmail holds
 * the address and the password is saved in the sp_settings preferences.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

/** Sign up with the mailed code and a strong password, then back to sign in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void signUpWithCodeAndPasswordRuleThenSignsIn() {
        AppCompatActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_sign_up).performClick();
        // The one-element array lets the lambda below store the view it found, since a lambda may
        // only capture effectively final locals.
        View[] screen = new View[1];
        // Switching to the fragment happens after the click, so this polls until the tagged
        // fragment has a view.
        AppTestSupport.waitFor("sign-up screen", () -> (screen[0] = login.getSupportFragmentManager()
                .findFragmentByTag(LoginActivity.FRAGMENT_TAG_SIGN_UP).getView()) != null);
        View signUp = screen[0];

        ((TextView) signUp.findViewById(R.id.edit_email)).setText("new@example.com");
        signUp.findViewById(R.id.btn_get_code).performClick();
        // The same view shows both the "code sent" notice and the password-rule error, which is
        // why both waits read it.
        TextView notice = signUp.findViewById(R.id.tv_error);
        AppTestSupport.waitFor("code sent", () -> notice.isShown()
                && notice.getText().toString().equals(login.getString(R.string.tips_verification_already_send)));
        ((TextView) signUp.findViewById(R.id.edit_code)).setText(AppTestSupport.SERVER.lastCode("new@example.com"));
        ((TextView) signUp.findViewById(R.id.edit_password)).setText("weakpassword");
        // The lowercase-only "weakpassword" must be refused with the rule message before the valid
        // one is tried.
        signUp.findViewById(R.id.btn_sign_up).performClick();
        AppTestSupport.waitFor("password rule", () -> notice.isShown()
                && notice.getText().toString().equals(login.getString(R.string.tips_password_error_rules)));

        ((TextView) signUp.findViewById(R.id.edit_password)).setText("Passw0rd1");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertTrue(AppTestSupport.launchNext("main screen") instanceof MainActivity);
        // After a successful sign-up the fragment must have been removed from the login activity's
        // manager.
        assertNull(login.getSupportFragmentManager().findFragmentByTag(LoginActivity.FRAGMENT_TAG_SIGN_UP));
        assertEquals("new@example.com", App.sSelfEmail);
        // The password is read back under sp_self_password from sp_settings, exactly as typed.
        assertEquals("Passw0rd1", login.getSharedPreferences("sp_settings", Context.MODE_PRIVATE)
                .getString("sp_self_password", null));
    }
}
