/*
 * Checks the Contacts tab against the server that AppTestSupport starts in this JVM. One test
 * seeds four friends through the server's HTTP API, signs the app in through the start screen, and
 * drives the list, search, details and delete on screen. The other test calls the sort comparator
 * directly. The row helpers read the RecyclerView's laid-out children, so every list read sees
 * only rows on screen, and shown idles the main looper once so that a search typed into the field
 * is applied before the rows are read.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.activity.friend.UserContactsActivity;
import com.tutk.mediasdk.activity.splash.SplashActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.fragment.FragmentFactory;
import com.tutk.mediasdk.fragment.contacts.ContactsPresenter;
import com.tutk.mediasdk.obj.FriendInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Contacts tab sorts by pinyin, searches, opens a contact and deletes one after confirming. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void listSearchOpenAndDelete() throws Exception {
        // The names cover two Chinese nicknames, one Latin name with a space and one all-digit
        // name, so the sort and search are exercised on pinyin, Latin letters and digits.
        String[] names = {"王小明", "李四", "Tom Li", "9527"};
        String[] ids = new String[names.length];
        AppTestSupport.register("me@example.com", "Passw0rd1");
        JSONObject me = AppTestSupport.login("me@example.com", "Passw0rd1");
        for (int i = 0; i < names.length; i++) {
            AppTestSupport.register("f" + i + "@example.com", "Passw0rd1");
            // The friend's server account id is kept at the same index as its nickname, so the
            // search and detail checks can match rows to ids.
            ids[i] = String.valueOf(AppTestSupport.login("f" + i + "@example.com", "Passw0rd1").getInt("account_id"));
            // The friend is added with the token from a login made as another phone (uuid other),
            // and the app later loads this list from the server after its own sign-in.
            AppTestSupport.call("POST", "/account/addfriend/?email=me%40example.com&token=" + me.getString("token"),
                    "account_id=" + me.getInt("account_id") + "&nickname=" + AppTestSupport.enc(names[i])
                            + "&friend_account_id=" + ids[i]);
        }
        AppTestSupport.remember("me@example.com", "Passw0rd1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity main = AppTestSupport.launchNext("main screen");
        main.findViewById(R.id.tab_contacts).performClick();
        // Rows are read from the fragment this returns, so the test takes it to be the instance
        // the tab just showed.
        Fragment contacts = FragmentFactory.createFragment(FragmentFactory.CONTACTS);
        // The list loads in the background, and four rows on screen is the point where it is
        // complete and sorted.
        AppTestSupport.waitFor("sorted list", () -> rows(contacts).size() == 4);
        // The all-digit name comes first, then the pinyin order: 李四 (li) before Tom Li before 王小明
        // (wang).
        assertEquals(Arrays.asList("9527", "李四", "Tom Li", "王小明"), rows(contacts));

        EditText search = contacts.getView().findViewById(R.id.edit_search);
        search.setText("小");
        assertEquals(Arrays.asList("王小明"), shown(contacts));
        // Lower-case initials match a Latin name here, and in the next step they match the pinyin
        // initials of 李四.
        search.setText("tl");
        assertEquals(Arrays.asList("Tom Li"), shown(contacts));
        search.setText("ls");
        assertEquals(Arrays.asList("李四"), shown(contacts));
        // When searching by digits, a contact is expected to show exactly when its id holds every
        // digit of 李四's id, so 李四 always matches itself.
        search.setText(ids[1]);
        List<String> byDigits = shown(contacts);
        assertTrue(byDigits.contains("李四"));
        for (int i = 0; i < names.length; i++) {
            // For example, with ids[1] = 100002, an id 100020 holds 1, 0 and 2 and must be shown,
            // while 100003 lacks the 2 and must not.
            assertEquals(names[i], hasDigits(ids[i], ids[1]), byDigits.contains(names[i]));
        }
        // An empty search brings all four rows back.
        search.setText("");
        assertEquals(4, shown(contacts).size());

        // Child 1 is 李四 in the sorted order checked above.
        row(contacts, 1).performClick();
        Activity user = AppTestSupport.launchNext("contact details");
        assertTrue(user instanceof UserContactsActivity);
        // The details screen lays out the nickname's TextView directly before the id's, so the two
        // texts appear on consecutive lines.
        assertTrue(AppTestSupport.screenText(user).contains("李四\n" + ids[1]));

        // A long click asks for confirmation, and btn_right on that dialog confirms the delete.
        row(contacts, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        AppTestSupport.waitFor("deleted", () -> rows(contacts).size() == 3);
        assertEquals(Arrays.asList("9527", "Tom Li", "王小明"), rows(contacts));
        assertEquals(main.getString(R.string.tips_delete_success), ShadowToast.getTextOfLatestToast());
        // The server is queried with the app's own session token, so this check reads the server's
        // list rather than the app's copy.
        String friends = AppTestSupport.call("GET", "/account/getfriend/" + App.sSelfAccountID
                + "?email=me%40example.com&token=" + App.sToken, null).getJSONArray("info").toString();
        assertTrue(friends.contains("王小明") && !friends.contains("李四"));
    }

    @Test
    public void sortOrderIsAConsistentOrder() {
        // Two empty nicknames and two numeric nicknames that share a first digit probe ties and
        // the reversal of sign between compare(a, b) and compare(b, a).
        FriendInfo empty = friend(""), otherEmpty = friend(""), anna = friend("Anna"), first = friend("12"), second = friend("19");
        // The friends are also put into the app's shared friend list before comparing.
        App.sFriendList.addAll(Arrays.asList(empty, otherEmpty, anna, first, second));
        ContactsPresenter.SortComparator order = new ContactsPresenter.SortComparator();
        assertEquals(0, order.compare(empty, otherEmpty));
        assertEquals(-Integer.signum(order.compare(empty, anna)), Integer.signum(order.compare(anna, empty)));
        assertEquals(0, order.compare(first, second)); // the same first digit
    }

    private static FriendInfo friend(String nickname) {
        FriendInfo friend = new FriendInfo();
        friend.mNickName = nickname;
        return friend;
    }

    /**
     * Returns true when every char of digits occurs somewhere in text; order and repeats are
     * ignored, so "11" is satisfied by a single 1.
     */
    private static boolean hasDigits(String text, String digits) {
        for (char digit : digits.toCharArray()) {
            if (text.indexOf(digit) < 0) return false;
        }
        return true;
    }

    private static List<String> shown(Fragment contacts) {
        // A condition that is already true still idles the main looper once, which runs the filter
        // the text change posted.
        AppTestSupport.waitFor("search", () -> true);
        return rows(contacts);
    }

    /**
     * The position is a child index among the laid-out rows, not an adapter position.
     */
    private static View row(Fragment contacts, int position) {
        return ((RecyclerView) contacts.getView().findViewById(R.id.recycler_view)).getChildAt(position);
    }

    /** The nicknames of the rows on screen, top to bottom. */
    private static List<String> rows(Fragment contacts) {
        RecyclerView list = contacts.getView().findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_nick_name)).getText().toString());
        }
        return names;
    }
}
