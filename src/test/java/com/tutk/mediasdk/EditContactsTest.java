/*
 * Seeds one friend, Bob, through the server API, signs the app in, and walks from the Contacts
 * list to the contact's details and on to its edit screen. The photo upload, the rename and the
 * delete are each checked against the server's friend list, read with the app's own token. After
 * each step, the edit screen's result is handed back to the details screen by hand. openEdit is
 * called twice because the rename finishes the first edit screen.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.fragment.FragmentFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A contact's nickname and photo are changed on the edit screen, and it is deleted from there. */
@RunWith(RobolectricTestRunner.class)
public class EditContactsTest {

    @Test
    public void editPhotoAndNicknameThenDelete() throws Exception {
        AppTestSupport.register("me@example.com", "Passw0rd1");
        AppTestSupport.register("bob@example.com", "Passw0rd1");
        // Bob's account id is needed for the addfriend call and for the text checks.
        String bobId = String.valueOf(AppTestSupport.login("bob@example.com", "Passw0rd1").getInt("account_id"));
        JSONObject me = AppTestSupport.login("me@example.com", "Passw0rd1");
        AppTestSupport.call("POST", "/account/addfriend/?email=me%40example.com&token=" + me.getString("token"),
                "account_id=" + me.getInt("account_id") + "&nickname=Bob&friend_account_id=" + bobId);
        AppTestSupport.remember("me@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity main = AppTestSupport.launchNext("main screen");
        main.findViewById(R.id.tab_contacts).performClick();
        Fragment contacts = FragmentFactory.createFragment(FragmentFactory.CONTACTS);
        RecyclerView list = contacts.getView().findViewById(R.id.recycler_view);
        // The friend list loads in the background, and one row means Bob's row is on screen.
        AppTestSupport.waitFor("contact row", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Activity user = AppTestSupport.launchNext("contact details");

        Activity edit = openEdit(user);
        // The edit screen is expected to show the contact's account id.
        assertTrue(AppTestSupport.screenText(edit).contains(bobId));
        edit.findViewById(R.id.image_photo).performClick();
        File image = new File(edit.getFilesDir(), "bob.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 JPEG at quality 90 is handed back from the album pick as a file URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        String uploaded = edit.getString(R.string.tips_upload_image_success);
        // The photo is uploaded as soon as it is picked, before saving, and its toast marks the
        // end of the upload.
        AppTestSupport.waitFor("photo uploaded", () -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the .jpg extension on the stored path.
        assertTrue(friends().getJSONObject(0).getString("picurl").endsWith(".jpg"));

        ((EditText) edit.findViewById(R.id.edit_nick_name)).setText("Bobby");
        edit.findViewById(R.id.tv_right).performClick();
        // Saving finishes the edit screen once the rename has been sent.
        AppTestSupport.waitFor("renamed", edit::isFinishing);
        assertEquals("Bobby", friends().getJSONObject(0).getString("nickname"));
        shadowOf(user).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        // After receiving the result, the details screen shows the new nickname followed by the
        // id.
        assertTrue(AppTestSupport.screenText(user).contains("Bobby\n" + bobId));

        Activity again = openEdit(user);
        // Deleting asks for confirmation, and btn_right confirms it.
        again.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        AppTestSupport.waitFor("deleted", again::isFinishing);
        assertEquals(0, friends().length());
        // Handing the delete's result to the details screen is expected to finish it too, with
        // result code 200 for its caller.
        shadowOf(user).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), null);
        assertTrue(user.isFinishing());
        assertEquals(200, shadowOf(user).getResultCode());
    }

    private static Activity openEdit(Activity user) {
        user.findViewById(R.id.tv_right).performClick();
        return AppTestSupport.launchNext("edit contact");
    }

    /**
     * The query uses App.sToken, the app's own session, so the check reads what the app's calls
     * wrote.
     */
    private static JSONArray friends() throws Exception {
        return AppTestSupport.call("GET", "/account/getfriend/" + App.sSelfAccountID
                + "?email=me%40example.com&token=" + App.sToken, null).getJSONArray("info");
    }
}
