/*
 * Two Robolectric tests drive LoginActivity through its email and password fields and login
 * button, using the signIn helper for each attempt. The first test creates two accounts through
 * AppTestSupport and links them as friends before any screen runs. It then checks the activity the
 * login starts and the static App fields filled after sign-in. The second test reuses one login
 * screen for a wrong password, then an unknown email, then an empty password.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tutk.mediasdk.activity.MainActivity;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.base.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign in with email + password; success opens Main with friends and photo, failures show their message. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensMainWithFriendsAndPhoto() throws Exception {
        AppTestSupport.register("me@example.com", "Passw0rd1");
        AppTestSupport.register("bob@example.com", "Passw0rd1");
        JSONObject me = AppTestSupport.login("me@example.com", "Passw0rd1");
        JSONObject bob = AppTestSupport.login("bob@example.com", "Passw0rd1");
        // The email in the query is URL-encoded (%40 for @) and the token comes from me's login.
        // The form body names me's account_id as the owner, Bob as the nickname and bob's
        // account_id as the friend, so me's list should hold exactly one entry.
        AppTestSupport.call("POST", "/account/addfriend/?email=me%40example.com&token=" + me.getString("token"),
                "account_id=" + me.getInt("account_id") + "&nickname=Bob&friend_account_id=" + bob.getInt("account_id"));

        // setup() takes the activity through create, start and resume, so its views exist and the
        // button's click handling is in place before signIn.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "me@example.com", "Passw0rd1");
        assertTrue(AppTestSupport.launchNext("main screen") instanceof MainActivity);
        assertEquals(1, App.sFriendList.size());
        assertEquals("Bob", App.sFriendList.get(0).mNickName);
        // Comparing mUID with the accountUID from bob's own login ties the friend entry to that
        // account, not just to the nickname.
        assertEquals(bob.getString("accountUID"), App.sFriendList.get(0).mUID);
        // No photo is set for this account anywhere in the test, and the expected value is
        // ApiHelp.MAIN_URL itself.
        assertEquals(ApiHelp.MAIN_URL, App.sSelfImageURL);
    }

    @Test
    public void wrongPasswordUnknownAccountAndEmptyFieldShowTheirMessage() throws Exception {
        AppTestSupport.register("me@example.com", "Passw0rd1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same error view serves both failed attempts. The sign-in answers after the click, so
        // waitFor polls until the view is shown with the expected text.
        TextView error = login.findViewById(R.id.tv_error);

        signIn(login, "me@example.com", "Wrong0pass");
        AppTestSupport.waitFor("wrong password", () -> error.isShown()
                && error.getText().toString().equals(login.getString(R.string.tips_password_error)));

        // The wait below matches on the text, not only visibility, so it holds until the message
        // changes from the one the wrong-password attempt left showing.
        signIn(login, "nobody@example.com", "Passw0rd1");
        AppTestSupport.waitFor("unknown account", () -> error.isShown()
                && error.getText().toString().equals(login.getString(R.string.tips_not_register_error)));

        ((TextView) login.findViewById(R.id.edit_password)).setText("");
        // This is checked right after setText with no wait, so it passes only if the button's
        // enabled state updates as the text changes.
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
    }

    /**
     * Both fields are filled before the click, because the click is what reads them.
     */
    private static void signIn(Activity login, String email, String password) {
        ((TextView) login.findViewById(R.id.edit_email)).setText(email);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }
}
