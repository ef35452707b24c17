/*
 * Shows the call history list and lets the user call back, add unknown callers as contacts, and
 * delete records. HistoryPresenter hands over its record list through initList, and HistoryAdapter
 * keeps that same list object, so the presenter's in-place refills appear after
 * notifyDataSetChanged. Each record's DB_MEETING_INFO is a JSON object mapping account IDs to call
 * UIDs. Tapping a row with one member opens a call dialog, and tapping a row with several members
 * expands or collapses a nested MemberAdapter list. The mIsEdit flag is flipped by the right
 * action-bar button and cleared by resetState; it controls the per-row delete icons and the
 * delete-all button.
 */
package com.tutk.mediasdk.fragment.history;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.activity.friend.CreateContactsActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.BaseRecyclerViewAdapter;
import com.tutk.mediasdk.base.BaseViewHolder;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.dialog.CustomBottomDialog;
import com.tutk.mediasdk.custom.manager.CustomLayoutManager;
import com.tutk.mediasdk.db.DatabaseManager.DatabaseInfo;
import com.tutk.mediasdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment<HistoryPresenter> implements Contract.IHistoryFragmentView {
    private RecyclerView recycler_view;
    private HistoryAdapter mHistoryAdapter;
    /**
     * True while in edit mode; read at bind time to show or hide each row's select icon, which
     * deletes that row.
     */
    private boolean mIsEdit;

    /**
     * One member of a call record, built during binding from one JSON entry; showAddContacts is
     * true when no nickname is known for the account, and nickName then falls back to the account
     * ID.
     */
    private class MemberInfo {
        boolean showAddContacts;
        String nickName;
        String accountId;
        String callUid;
    }

    private class HistoryAdapter extends BaseRecyclerViewAdapter<DatabaseInfo> {
        /**
         * The same list object given to the base adapter, which is the presenter's list, so size
         * checks in the action-bar handlers see its refills.
         */
        private ArrayList<DatabaseInfo> items;

        public HistoryAdapter(Context context, int itemLayoutId, ArrayList<DatabaseInfo> items) {
            super(context, itemLayoutId, items);
            this.items = items;
        }

        /**
         * A row with more than one member flips isOpen and rebinds only that row. A one-member row
         * opens the call dialog for its only key and UID. An empty object makes iterator.next()
         * throw, and the catch logs it, so nothing happens; parse errors end the same way.
         */
        @Override
        public void onClick(int index) {
            super.onClick(index);
            try {
                JSONObject jsonObject = new JSONObject(items.get(index).DB_MEETING_INFO);
                if (jsonObject.length() > 1) {
                    items.get(index).isOpen = !items.get(index).isOpen;
                    notifyItemChanged(index);
                } else {
                    Iterator<String> iterator = jsonObject.keys();
                    String accountId = iterator.next();
                    String callUid = jsonObject.getString(accountId);
                    showDialog(accountId, callUid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A long press asks the presenter to confirm and then delete the record at this index.
         */
        @Override
        public void onLongClick(int index) {
            super.onLongClick(index);
            mPresenter.deleteHistory(index);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            DatabaseInfo info = items.get(position);
            int count = 0;
            LinearLayout layout_add_contacts = holder.getView(R.id.layout_add_contacts);

            ImageView image_type = holder.getView(R.id.image_type);
            ImageView image_next = holder.getView(R.id.image_next);
            ImageView image_select = holder.getView(R.id.image_select);
            RecyclerView recycler_view = holder.getView(R.id.recycler_view);

            // 1: double call  0: single call
            if (info.DB_CALL_TYPE == 1) {
                // call out
                if (info.DB_ANSWER_TYPE == 4) {
                    image_type.setBackgroundResource(R.drawable.ic_doublecall_out);
                } else {
                    // Every answer type other than 4 gets the incoming icon.
                    image_type.setBackgroundResource(R.drawable.ic_doublecall_in);
                }
            } else {
                // call out
                if (info.DB_ANSWER_TYPE == 4) {
                    image_type.setBackgroundResource(R.drawable.ic_singelcall_out);
                } else {
                    image_type.setBackgroundResource(R.drawable.ic_singelcall_in);
                }
            }

            // The select icon shows only in edit mode; its listener carries this row's position
            // for deletion.
            image_select.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
            image_select.setOnClickListener(new OnActionClickListener(position));

            TextView tvNickName = holder.getView(R.id.tv_nick_name);
            final StringBuilder sb = new StringBuilder();
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject(info.DB_MEETING_INFO);
                String accountID = null;
                String nickName = null;
                // count is the number of members. The loop walks the keys in iterator order,
                // building the comma-separated names and one MemberInfo for each member.
                count = jsonObject.length();
                Iterator<String> iterator = jsonObject.keys();
                ArrayList<MemberInfo> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    accountID = iterator.next();
                    String callUID = jsonObject.getString(accountID);
                    nickName = StringUtils.getNickNameByID(accountID);
                    // Unknown accounts show their raw ID in place of a nickname.
                    sb.append(nickName == null ? accountID : nickName);
                    if (i != count - 1) {
                        sb.append(",");
                    }
                    MemberInfo memberInfo = new MemberInfo();
                    memberInfo.showAddContacts = nickName == null;
                    memberInfo.nickName = nickName == null ? accountID : nickName;
                    memberInfo.accountId = accountID;
                    memberInfo.callUid = callUID;
                    list.add(memberInfo);
                }
                // Group rows get a member-count suffix. Joined names longer than 10 chars are cut
                // to the first 10: "alice,bob,carol" (15 chars, 3 members) becomes
                // "alice,bob,...(3)" plus text_people. A short "al,bo" becomes "al,bo(2)" plus
                // text_people. Single-member rows keep the name unchanged.
                if (count > 1) {
                    if (sb.length() > 10) {
                        sb.delete(10, sb.length()).append("...(").append(count).append(")").append(getString(R.string.text_people));
                    } else {
                        sb.append("(");
                        sb.append(count);
                        sb.append(")");
                        sb.append(getString(R.string.text_people));
                    }
                }
                tvNickName.setText(sb.toString());

                boolean isOpen = info.isOpen;

                // A new member adapter is built on every bind, so the nested list always matches
                // this row's record; the list is visible only while the row is open.
                MemberAdapter memberAdapter = new MemberAdapter(getActivity(), R.layout.item_history_details, list);
                recycler_view.setLayoutManager(new CustomLayoutManager(1, RecyclerView.VERTICAL));
                recycler_view.setAdapter(memberAdapter);
                recycler_view.setVisibility(isOpen ? View.VISIBLE : View.GONE);

                // accountID and nickName hold the last member from the loop. With one member that
                // is the only member, which is the only case where this button can become visible.
                layout_add_contacts.setOnClickListener(new OnActionClickListener(accountID));
                // Group rows show an arrow that reflects isOpen and hide the row-level add button,
                // because each member row has its own.
                if (count > 1) {
                    image_next.setVisibility(View.VISIBLE);
                    if (isOpen) {
                        image_next.setBackgroundResource(R.drawable.btn_recents_packup);
                    } else {
                        image_next.setBackgroundResource(R.drawable.btn_recents_dropdown);
                    }
                    layout_add_contacts.setVisibility(View.INVISIBLE);
                } else {
                    image_next.setVisibility(View.INVISIBLE);
                    // Single-member rows offer add-contact only when the account has no nickname.
                    if (nickName == null) {
                        layout_add_contacts.setVisibility(View.VISIBLE);
                    } else {
                        layout_add_contacts.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                // On a parse failure the name, nested list and buttons keep whatever the recycled
                // view last showed; the color and times below are still set.
                e.printStackTrace();
            }
            if (info.DB_ANSWER_TYPE == 3) {
                tvNickName.setTextColor(Color.RED);
            } else {
                tvNickName.setTextColor(Color.BLACK);
            }
            // DB_START_TIME is read as epoch milliseconds in the device's default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(info.DB_START_TIME);

            StringBuilder dateBuilder = new StringBuilder();
            // The date reads yy/MM/dd. Only the last two digits of the year are kept, and Calendar
            // months are 0-based, hence the +1. For example, month index 2 and day 7 give "03" and
            // "07".
            dateBuilder.append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2));
            dateBuilder.append("/");
            int month = calendar.get(Calendar.MONTH) + 1;
            if (month < 10) {
                dateBuilder.append("0");
            }
            dateBuilder.append(month);
            dateBuilder.append("/");
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                dateBuilder.append("0");
            }
            dateBuilder.append(day);
            String dateStr = dateBuilder.toString();
            TextView tv_time_day = holder.getView(R.id.tv_time_day);
            tv_time_day.setText(dateStr);

            StringBuilder timeBuilder = new StringBuilder();
            // The time reads HH:mm in 24-hour form, zero-padded, so 9:05 gives "09:05".
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                timeBuilder.append("0");
            }
            timeBuilder.append(hour);
            timeBuilder.append(":");
            int minute = calendar.get(Calendar.MINUTE);
            if (minute < 10) {
                timeBuilder.append("0");
            }
            timeBuilder.append(minute);
            String time = timeBuilder.toString();
            TextView tv_time_hour = holder.getView(R.id.tv_time_hour);
            tv_time_hour.setText(time);
        }
    }

    /**
     * Bottom sheet offering cancel, single call and double call to one account. Both call choices
     * open WaitCallActivity as an outgoing call and differ only in is_double_call. The request
     * code makes onActivityResult reload the history when the call screen returns.
     */
    private void showDialog(String accountId, String callUid) {
        CustomBottomDialog alertDialog = new CustomBottomDialog(getContext(), getString(R.string.text_cancel), getString(R.string.text_call_single), getString(R.string.text_call_double));
        alertDialog.setOnDialogClickListener(new CustomBottomDialog.OnDialogClickLister() {
            // The cancel option adds no action here.
            @Override
            public void titleClick(DialogInterface dialog) {
            }

            @Override
            public void firstClick(DialogInterface dialog) {
                // 呼叫
                Intent intent = new Intent(getContext(), WaitCallActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_call_to", true);
                bundle.putBoolean("is_double_call", false);
                bundle.putString("account_id", accountId);
                bundle.putString("call_uid", callUid);
                intent.putExtras(bundle);
                startActivityForResult(intent, App.INTENT_REQUEST_CALL_TO);
            }

            @Override
            public void secondClick(DialogInterface dialog) {
                // 呼叫
                Intent intent = new Intent(getContext(), WaitCallActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_call_to", true);
                bundle.putBoolean("is_double_call", true);
                bundle.putString("account_id", accountId);
                bundle.putString("call_uid", callUid);
                intent.putExtras(bundle);
                startActivityForResult(intent, App.INTENT_REQUEST_CALL_TO);
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Lists the members of an expanded group row. Tapping a member opens the call dialog for that
     * member, and its add-contact button appears only for accounts without a nickname.
     */
    private class MemberAdapter extends BaseRecyclerViewAdapter<MemberInfo> {
        ArrayList<MemberInfo> members;

        public MemberAdapter(Context context, int itemLayoutId, ArrayList<MemberInfo> items) {
            super(context, itemLayoutId, items);
            this.members = items;
        }

        @Override
        public void onClick(int index) {
            super.onClick(index);
            showDialog(members.get(index).accountId, members.get(index).callUid);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            MemberInfo info = members.get(position);
            TextView tvNickName = holder.getView(R.id.tv_nick_name);
            tvNickName.setText(info.nickName);
            LinearLayout layout_add_contacts = holder.getView(R.id.layout_add_contacts);
            layout_add_contacts.setOnClickListener(new OnActionClickListener(info.accountId));
            if (info.showAddContacts) {
                layout_add_contacts.setVisibility(View.VISIBLE);
            } else {
                layout_add_contacts.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One listener class serves the add-contact buttons, the two action-bar buttons and the row
     * select icons, told apart by the clicked view's id. Only the field set by the constructor
     * used is meaningful for that case.
     */
    private class OnActionClickListener implements View.OnClickListener {
        String accountId;

        public OnActionClickListener(String accountId) {
            this.accountId = accountId;
        }

        int position;

        public OnActionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_add_contacts:
                    Intent intent = new Intent(getContext(), CreateContactsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("account_id", accountId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, App.INTENT_REQUEST_ADD_CONTACTS);
                    break;
                case R.id.tv_right:
                    // These branches read mIsEdit before it flips. Leaving edit mode hides
                    // delete-all. Entering edit mode shows delete-all, enabled only when there are
                    // records.
                    if (mIsEdit) {
                        tv_left.setVisibility(View.GONE);
                        tv_right.setText(R.string.text_edit);
                    } else {
                        tv_left.setVisibility(View.VISIBLE);
                        tv_left.setText(R.string.text_delete_all);
                        tv_left.setEnabled(mHistoryAdapter.items.size() != 0);
                        tv_right.setText(R.string.text_cancel);
                    }
                    // notifyDataSetChanged only schedules the rebind, so the rows read mIsEdit
                    // after the flip on the next line.
                    mHistoryAdapter.notifyDataSetChanged();
                    mIsEdit = !mIsEdit;
                    break;
                case R.id.tv_left:
                    mPresenter.deleteAllHistory();
                    break;
                case R.id.image_select:
                    // position is the row index captured when this row was bound.
                    mPresenter.deleteHistory(position);
                    break;
            }
        }
    }

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(getString(R.string.text_history));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(getString(R.string.text_edit));
        // Passing null selects the String constructor, because null cannot be an int; accountId
        // stays null, and these two buttons never read it.
        tv_right.setOnClickListener(new OnActionClickListener(null));
        tv_left.setText(R.string.text_delete_all);
        tv_left.setOnClickListener(new OnActionClickListener(null));
        tv_left.setTextColor(getResources().getColorStateList(R.color.bg_selector_white));
    }

    @Override
    public void initList(ArrayList<DatabaseInfo> list) {
        // The adapter keeps the presenter's list object, so later in-place refills need only a
        // notify; recycler_view must already be set by initView.
        mHistoryAdapter = new HistoryAdapter(getActivity(), R.layout.item_history, list);
        recycler_view.setAdapter(mHistoryAdapter);
    }

    @Override
    public void initView() {
        recycler_view = getView().findViewById(R.id.recycler_view);
        CustomLayoutManager layoutManager = new CustomLayoutManager(1, RecyclerView.VERTICAL);
        recycler_view.setLayoutManager(layoutManager);
    }

    @Override
    public void notifyDataSetChanged() {
        // Posts the update to the UI thread whatever thread calls this; delete-all is enabled only
        // when the list has records.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_left.setEnabled(mHistoryAdapter.items.size() != 0);
                mHistoryAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Edit mode is cleared on every return from a started screen. Returning from a call in
        // either direction reloads the list from the server. An added contact needs only a rebind,
        // which looks the names up again.
        resetState();
        if (requestCode == App.INTENT_REQUEST_CALL_TO || requestCode == App.INTENT_REQUEST_CALL_BY) {
            mPresenter.updateList();
        } else if (requestCode == App.INTENT_REQUEST_ADD_CONTACTS && resultCode == Activity.RESULT_OK) {
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void resetState() {
        // Leaves edit mode and hides delete-all; it is called from onActivityResult, so
        // mHistoryAdapter must exist by then.
        mIsEdit = false;
        tv_left.setVisibility(View.GONE);
        tv_right.setText(R.string.text_edit);
        // Rows drop their delete icons.
        mHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public HistoryPresenter initPresenter() {
        return new HistoryPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.fragment_history;
    }
}
