/*
 * Signs in, opens account settings from the Home tab and runs the screen's actions one after
 * another. A photo is picked from the album, uploaded and checked on the server, and a nickname is
 * saved with Back and shown on Home. A wrong old password is refused before the change is
 * accepted, and logging out returns to Login. Screen results go back to the main screen by hand,
 * so its result handling runs. Album answers the picker's content Uri with the path of a JPEG the
 * test writes, and sPhoto is the only link between them. Two shorter tests cover a screen opened
 * without extras and a loading dialog closed with its screen.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.activity.setting.AccountSettingActivity;
import com.tutk.mediasdk.activity.setting.ChangePasswordActivity;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.custom.dialog.CustomProgressDialog;
import com.tutk.mediasdk.fragment.FragmentFactory;
import com.tutk.mediasdk.fragment.home.HomeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Account settings from the Home tab: nickname, photo from the album, password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {
    /**
     * Static because the provider is built by Robolectric and has no other way to learn the path.
     * It must be set before the picked Uri is queried.
     */
    private static File sPhoto;

    /** The album's media store: the picked image's row holds its file path. */
    public static class Album extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sPhoto.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports as a JPEG, matching the file written at sPhoto.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The next test's main screen makes its own tabs. */
    @After
    public void tearDown() {
        FragmentFactory.removeFragmentAll();
    }

    @Test
    public void photoNicknamePasswordAndLogOut() throws Exception {
        // Returns the main screen of the signed-in account; later results are delivered to it.
        Activity main = AppTestSupport.signIn("settings@example.com");
        HomeFragment home = (HomeFragment) FragmentFactory.createFragment(FragmentFactory.HOME);
        AccountSettingActivity settings = openSettings(home);

        // A photo picked in the album is uploaded.
        settings.findViewById(R.id.image_photo).performClick();
        // The photo click must have started an activity for a result; its intent is reused to send
        // that result back.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        sPhoto = new File(settings.getCacheDir(), "IMG_0001.jpg");
        // A 1600x1200 JPEG is written with desktop ImageIO, so a real image file exists at the
        // path Album reports.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", sPhoto);
        Robolectric.buildContentProvider(Album.class).create(MediaStore.AUTHORITY);
        // Sends the picker's answer as though an album image was chosen; its Uri leads to Album
        // and from there to sPhoto.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        AppTestSupport.waitFor("photo uploaded", () -> settings.getString(R.string.tips_upload_image_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Asks the server directly for the account's picture, using the email (URL-encoded) and
        // token of the signed-in session.
        String picUrl = AppTestSupport.call("GET", "/account/getpic/" + App.sSelfAccountID + "?email="
                + AppTestSupport.enc(App.sSelfEmail) + "&token=" + App.sToken, null).getJSONObject("msg").getString("url");
        assertTrue(picUrl.endsWith(".jpg"));
        // The app stores the server's relative path with ApiHelp.MAIN_URL in front.
        assertEquals(ApiHelp.MAIN_URL + picUrl, App.sSelfImageURL);

        // A new nickname is saved by Back and shown on Home.
        ((EditText) settings.findViewById(R.id.edit_nick_name)).setText("Neo");
        // Back is what saves the nickname; the test waits for the screen to finish before going
        // on.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.waitFor("settings closed", settings::isFinishing);
        // The settings screen's own intent and result code are delivered to the main screen, whose
        // handling updates the Home view checked next.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertEquals("Neo", ((TextView) home.getView().findViewById(R.id.tv_nick_name)).getText().toString());

        // The password: a wrong old one is refused, then the change is made.
        AccountSettingActivity again = openSettings(home);
        again.findViewById(R.id.tv_change_password).performClick();
        ChangePasswordActivity change = (ChangePasswordActivity) AppTestSupport.launchNext("change password");
        ((EditText) change.findViewById(R.id.edit_old_password)).setText("Wrong0000");
        ((EditText) change.findViewById(R.id.edit_new_password)).setText("Newpass123");
        ((EditText) change.findViewById(R.id.edit_confirm_password)).setText("Newpass123");
        // tv_right submits the form; with a wrong old password, the refusal is expected as a
        // toast.
        change.tv_right.performClick();
        AppTestSupport.waitFor("old password message", () -> change.getString(R.string.tips_old_password_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) change.findViewById(R.id.edit_old_password)).setText("Passw0rd1");
        // This time the old password is correct, and the screen finishes once the change is
        // accepted.
        change.tv_right.performClick();
        AppTestSupport.waitFor("password changed", change::isFinishing);
        // The new password is stored in the app's settings preferences under sp_self_password.
        assertEquals("Newpass123", prefs().getString("sp_self_password", null));
        // A separate login with the new password proves the server took the change and returns the
        // saved nickname. Its token is checked after logout.
        JSONObject other = AppTestSupport.login("settings@example.com", "Newpass123");
        assertEquals("Neo", other.getString("nickname"));

        // Log out after the confirm dialog: back to Login, saved password gone, server tokens ended.
        again.findViewById(R.id.btn_logout).performClick();
        // btn_right on the confirm dialog is the button that goes ahead with logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        AppTestSupport.waitFor("logged out", again::isFinishing);
        shadowOf(main).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), null);
        assertTrue(AppTestSupport.launchNext("login screen") instanceof LoginActivity);
        assertTrue(main.isFinishing());
        // Logout removes the stored password.
        assertNull(prefs().getString("sp_self_password", null));
        // The token from the separate login is refused as well, so logout ended that session too,
        // not only the app's own.
        assertEquals(ApiHelp.HTTP_CODE_TOKEN_ERROR, AppTestSupport.call("GET", "/account/getfriend/" + other.getInt("account_id")
                + "?email=settings%40example.com&token=" + other.getString("token"), null).getInt("code"));
    }

    @Test
    public void openedWithoutExtrasATypedNicknameIsSaved() throws Exception {
        AppTestSupport.signIn("bare@example.com");
        // Built without an intent carrying extras, unlike the one the Home tab opens.
        AccountSettingActivity settings = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.edit_nick_name)).setText("Trinity");
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.waitFor("settings closed", settings::isFinishing);
        // The nickname must reach the server; a new login reads it back.
        assertEquals("Trinity", AppTestSupport.login("bare@example.com", "Passw0rd1").getString("nickname"));
    }

    @Test
    public void aLoadingDialogClosesWithItsScreen() throws Exception {
        AppTestSupport.signIn("loading@example.com");
        ActivityController<AccountSettingActivity> screen = Robolectric.buildActivity(AccountSettingActivity.class).setup();
        // A loading dialog is shown on a fully started screen, then the screen is torn down.
        screen.get().showLoading(screen.get().getString(R.string.tips_loading));
        AppTestSupport.waitFor("loading shown", () -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        screen.pause().stop().destroy();
        // Destroying the screen must also close the dialog it showed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static AccountSettingActivity openSettings(HomeFragment home) {
        // The click on Home's settings entry must launch AccountSettingActivity as the next
        // activity.
        home.getView().findViewById(R.id.tv_setting).performClick();
        return (AccountSettingActivity) AppTestSupport.launchNext("account settings");
    }

    private static SharedPreferences prefs() {
        // The same preferences file the app keeps the stored password in, read here after the
        // change and after logout.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_settings", Context.MODE_PRIVATE);
    }
}
