/*
 * Checks the History tab of a signed-in main screen against records placed both on the test server
 * and in the local database. Rows show newest first, and a local-only record is uploaded. A group
 * call expands into its member list. Row actions start a call back, open contact creation, and
 * delete one record or all of them on both sides. Each poll first measures and lays out the
 * RecyclerView at a fixed 1080x1920 size, so child counts reflect the rows bound at that moment.
 */
package com.tutk.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.activity.friend.CreateContactsActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.fragment.FragmentFactory;
import com.tutk.mediasdk.fragment.history.HistoryFragment;
import com.tutk.mediasdk.fragment.history.HistoryPresenter;
import com.tutk.mediasdk.obj.GetHistoryBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The History tab merges server and local records, calls back, adds a contact, deletes one and all. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Base start time in epoch milliseconds; the other records are offset from it by whole minutes
     * so their order is known.
     */
    private static final long T = 1700000000000L;

    /** The next test's main screen makes its own tabs. */
    @After
    public void tearDown() {
        // openHistory gets the tab's fragment back through createFragment, so fragments left from
        // an earlier test would be returned instead of the new activity's.
        FragmentFactory.removeFragmentAll();
    }

    @Test
    public void historyTabMergesCallsBackAddsContactAndDeletes() throws Exception {
        Activity main = AppTestSupport.signIn("history@example.com");
        // On the server: a missed single call, then a group call; locally only: a newer outgoing call.
        addOnServer(T, 3, 0, "{\"654321\":\"UIDMISSED\"}");
        // Group record one minute after the missed one: answerType 1, callType 1 and two members,
        // each account id mapped to its UID.
        addOnServer(T + 60000, 1, 1, "{\"111111\":\"UIDONE\",\"222222\":\"UIDTWO\"}");
        // Exists only locally, two minutes after the base, so it is the newest record.
        DatabaseManager.addHistory(T + 120000, 30000, 4, 0, Collections.singletonMap("333333", "UIDOUT"));

        HistoryFragment history = openHistory(main);
        RecyclerView rows = history.getView().findViewById(R.id.recycler_view);
        // Expected order, newest start first: T+120000 (333333) in row 0, T+60000 (the group) in
        // row 1, T (654321) in row 2.
        waitForRows(rows, 3);
        assertEquals("333333", name(rows, 0).getText().toString());
        // The group label joins member ids, is cut short, and ends with the member count of 2.
        assertEquals("111111,222...(2)people", name(rows, 1).getText().toString());
        assertEquals("654321", name(rows, 2).getText().toString());
        // The record posted with answerType 3 is drawn red; the answered group call keeps black
        // text.
        assertEquals(Color.RED, name(rows, 2).getCurrentTextColor());
        assertEquals(Color.BLACK, name(rows, 1).getCurrentTextColor());
        // Merging pushes the local-only record to the server, raising its count from 2 to 3.
        AppTestSupport.waitFor("local record uploaded", () -> serverHistory() == 3);

        // The group call opens to list its members.
        rows.getChildAt(1).performClick();
        // The member list is the RecyclerView nested in row 1. It is laid out again on each poll
        // because it gains children only after the row expands.
        AppTestSupport.waitFor("members", () -> layout(members(rows)).isShown() && layout(members(rows)).getChildCount() == 2);
        RecyclerView members = members(rows);
        assertEquals("222222", ((TextView) members.getChildAt(1).findViewById(R.id.tv_nick_name)).getText().toString());

        // Call back the missed caller as a single call.
        rows.getChildAt(2).performClick();
        // btn_first picks the single call. The started intent is then read from the shadow's
        // record of activities started for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_first).performClick();
        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WaitCallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("is_call_to", false));
        assertEquals("654321", call.getStringExtra("account_id"));
        assertEquals("UIDMISSED", call.getStringExtra("call_uid"));

        // Add the missed caller as a contact.
        rows.getChildAt(2).findViewById(R.id.layout_add_contacts).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CreateContactsActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("654321", add.getStringExtra("account_id"));

        // Long press deletes one record after the confirm dialog.
        rows.getChildAt(0).performLongClick();
        // btn_right confirms the dialog. Removing row 0 leaves 2 of 3 records, both on the server
        // and in the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitForRows(rows, 2);
        assertEquals(2, serverHistory());
        assertEquals(2, DatabaseManager.queryAllHistory().size());

        // Edit, then "Delete all" after the confirm dialog.
        history.tv_right.performClick();
        history.tv_left.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitForRows(rows, 0);
        assertEquals(0, serverHistory());
        assertEquals(0, DatabaseManager.queryAllHistory().size());
    }

    @Test
    public void localRecordsStayWhenTheServerHasNoneAndEqualStartTimesCompareEqual() throws Exception {
        Activity main = AppTestSupport.signIn("history2@example.com");
        DatabaseManager.addHistory(T, 30000, 4, 0, Collections.singletonMap("333333", "UIDOUT"));

        // With an empty server list, the local record must still show as one row, be uploaded, and
        // stay in the database.
        waitForRows(openHistory(main).getView().findViewById(R.id.recycler_view), 1);
        AppTestSupport.waitFor("local record uploaded", () -> serverHistory() == 1);
        assertEquals(1, DatabaseManager.queryAllHistory().size());

        // Two records with the same start time must compare as 0, so sorting treats neither as
        // newer.
        GetHistoryBean.InfoBean one = new GetHistoryBean.InfoBean(), other = new GetHistoryBean.InfoBean();
        one.setStartTime(String.valueOf(T));
        other.setStartTime(String.valueOf(T));
        assertEquals(0, new HistoryPresenter.SortComparator().compare(one, other));
    }

    private static HistoryFragment openHistory(Activity main) {
        main.findViewById(R.id.tab_history).performClick();
        HistoryFragment history = (HistoryFragment) FragmentFactory.createFragment(FragmentFactory.HISTORY);
        ((RecyclerView) history.getView().findViewById(R.id.recycler_view)).setItemAnimator(null); // animations off, as on a test device
        return history;
    }

    private static void addOnServer(long start, int answer, int callType, String meeting) throws Exception {
        // Posts to addhistory with the signed-in user's email and token. meetingInfo maps each
        // member's account id to a UID and is URL-encoded.
        AppTestSupport.call("POST", "/account/addhistory/?email=" + AppTestSupport.enc(App.sSelfEmail) + "&token=" + App.sToken,
                "account_id=" + App.sSelfAccountID + "&startTime=" + start + "&duringTime=30000&answerType=" + answer
                        + "&callType=" + callType + "&meetingInfo=" + AppTestSupport.enc(meeting));
    }

    private static int serverHistory() {
        try {
            // Returns the length of the info array for the signed-in account.
            return AppTestSupport.call("GET", "/account/gethistory/" + App.sSelfAccountID + "?email="
                + AppTestSupport.enc(App.sSelfEmail) + "&token=" + App.sToken, null).getJSONArray("info").length();
        } catch (Exception e) {
            // Checked exceptions are rethrown as AssertionError so the helper can be called inside
            // waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    private static void waitForRows(RecyclerView rows, int count) {
        AppTestSupport.waitFor(count + " history rows", () -> layout(rows).getChildCount() == count);
    }

    private static RecyclerView layout(RecyclerView view) {
        // Exact 1080x1920 measure specs make the RecyclerView bind as many rows as fit. The view
        // is returned so calls can chain.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static RecyclerView members(RecyclerView rows) {
        // Row 1 is the group call in the main test; its nested list holds the members once the row
        // is expanded.
        return layout(rows).getChildAt(1).findViewById(R.id.recycler_view);
    }

    private static TextView name(RecyclerView rows, int index) {
        return rows.getChildAt(index).findViewById(R.id.tv_nick_name);
    }
}
