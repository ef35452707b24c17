/*
 * Drives the create-contact screen against the server in this JVM. A shared helper registers the
 * user and a friend account and runs the start screen; each test then fills in a nickname and an
 * id, taps save and waits for the screen to finish. The first test reaches the screen from the
 * Contacts tab and passes its result back to the main screen by hand so the list reloads. The
 * second opens the screen directly, feeds an album pick back as a file URI, and then checks the
 * uploaded picture path both in the app and on the server.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.activity.friend.CreateContactsActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.fragment.FragmentFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Add a contact by its 6-digit account id, with or without a photo from the album. */
@RunWith(RobolectricTestRunner.class)
public class CreateContactsTest {

    @Test
    public void wrongIdShowsItsMessageThenAddsWithoutPhoto() throws Exception {
        // At this point the start screen has run but the activity it started is still pending, and
        // launchNext below opens it.
        String friendId = signInAndRegisterFriend("a");
        Activity main = AppTestSupport.launchNext("main screen");
        main.findViewById(R.id.tab_contacts).performClick();
        BaseFragment contacts = FragmentFactory.createFragment(FragmentFactory.CONTACTS);
        // The Contacts tab's right header button opens the create screen.
        contacts.btn_right.performClick();
        Activity create = AppTestSupport.launchNext("create contact");
        assertTrue(create instanceof CreateContactsActivity);

        ((EditText) create.findViewById(R.id.edit_nick_name)).setText("Ann");
        ((EditText) create.findViewById(R.id.edit_id)).setText("000000");
        // Saving with the id 000000 is expected to fail with the id-error toast while the screen
        // stays open for a second try.
        create.findViewById(R.id.tv_right).performClick();
        String idError = create.getString(R.string.tips_contacts_id_error);
        // The id check finishes in the background, so the test waits until its toast appears
        // rather than reading it at once.
        AppTestSupport.waitFor("id error", () -> idError.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) create.findViewById(R.id.edit_id)).setText(friendId);
        create.findViewById(R.id.tv_right).performClick();
        // A successful add finishes the screen, which is the point to check the toast, the result
        // code and the friend list.
        AppTestSupport.waitFor("added", create::isFinishing);
        assertEquals(create.getString(R.string.tips_contacts_add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The new contact is the only friend, so it sits at index 0 with the typed nickname and
        // the friend's id.
        assertEquals("Ann", App.sFriendList.get(0).mNickName);
        assertEquals(friendId, App.sFriendList.get(0).mAccountID);

        // Robolectric does not deliver results on its own, so the create screen's result is handed
        // to the main screen, which is expected to reload the list.
        shadowOf(main).receiveResult(create.getIntent(), Activity.RESULT_OK, null);
        RecyclerView list = contacts.getView().findViewById(R.id.recycler_view);
        AppTestSupport.waitFor("new contact listed", () -> list.getChildCount() == 1);
        ((EditText) contacts.getView().findViewById(R.id.edit_search)).setText("a");
        AppTestSupport.waitFor("search", () -> true);
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.tv_nick_name)).getText().toString());
    }

    @Test
    public void photoFromTheAlbumIsUploaded() throws Exception {
        String friendId = signInAndRegisterFriend("b");
        AppTestSupport.launchNext("main screen");
        // The create screen is opened directly here rather than from the Contacts tab.
        Activity create = Robolectric.buildActivity(CreateContactsActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.edit_nick_name)).setText("Bea");
        ((EditText) create.findViewById(R.id.edit_id)).setText(friendId);

        // Tapping the photo is expected to start an ACTION_PICK for a result, which is checked
        // below.
        create.findViewById(R.id.image_photo).performClick();
        File image = new File(create.getFilesDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 PNG is written into the app's files dir, and its file URI is what the
            // pick hands back.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick's result carries the file's URI as data, in the same form an album app returns
        // it.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        create.findViewById(R.id.tv_right).performClick();
        AppTestSupport.waitFor("added", create::isFinishing);
        String picurl = App.sFriendList.get(0).mImageUrl;
        // The uploaded picture is expected under /media/<own account id>/ and to keep its .png
        // extension.
        assertTrue(picurl, picurl.matches(".*/media/" + App.sSelfAccountID + "/.*\\.png"));
        JSONObject friend = AppTestSupport.call("GET", "/account/getfriend/" + App.sSelfAccountID + "?email="
                + AppTestSupport.enc(App.sSelfEmail) + "&token=" + App.sToken, null).getJSONArray("info").getJSONObject(0);
        assertEquals("Bea", friend.getString("nickname"));
        // The server's picurl is a suffix of the app's value, so the app holds the longer, full
        // address.
        assertTrue(picurl.endsWith(friend.getString("picurl")));
    }

    /** Registers the user and one other account, signs the user in through the start screen; the other's id. */
    private static String signInAndRegisterFriend(String name) throws Exception {
        // Both accounts use the password Passw0rd1, and only the friend's account id is needed,
        // read from its login answer.
        AppTestSupport.register(name + "@example.com", "Passw0rd1");
        AppTestSupport.register(name + "-friend@example.com", "Passw0rd1");
        String friendId = String.valueOf(AppTestSupport.login(name + "-friend@example.com", "Passw0rd1").getInt("account_id"));
        AppTestSupport.remember(name + "@example.com", "Passw0rd1");
        // This runs the start screen with the remembered credentials and leaves the activity it
        // starts for the caller to launch.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return friendId;
    }
}
