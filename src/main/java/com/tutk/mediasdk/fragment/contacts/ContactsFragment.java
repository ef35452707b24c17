/*
 * Contacts tab that shows a searchable list of friends backed by ContactsPresenter. The adapter
 * receives the presenter's own list object through initList. The presenter edits that list and
 * then calls notifyDataSetChanged or notifyItemRemoved here to redraw it. Typing in the search
 * box, returning from the create or edit screens, tapping a row and long-pressing a row each hand
 * control to the presenter or to another activity.
 */
package com.tutk.mediasdk.fragment.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.friend.CreateContactsActivity;
import com.tutk.mediasdk.activity.friend.UserContactsActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseFragment;
import com.tutk.mediasdk.base.BaseRecyclerViewAdapter;
import com.tutk.mediasdk.base.BaseViewHolder;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.manager.CustomLayoutManager;
import com.tutk.mediasdk.obj.FriendInfo;

import java.util.ArrayList;

public class ContactsFragment extends BaseFragment<ContactsPresenter>
        implements Contract.IContactsFragmentView, View.OnClickListener {
    private RecyclerView recycler_view;
    private EditText edit_search;
    private ImageView image_search;
    private ContactsAdapter mContactsAdapter;
    /**
     * Each edit hides the search icon while text is present and filters again through the
     * presenter. The presenter rebuilds the list from all friends every time, so deleting
     * characters widens the result again.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                image_search.setVisibility(View.GONE);
            } else {
                image_search.setVisibility(View.VISIBLE);
            }
            mPresenter.searchList(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(getString(R.string.text_contacts));
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setBackgroundResource(R.drawable.bg_selector_add_contacts);
        btn_right.setOnClickListener(this);
    }

    @Override
    public void initList(ArrayList<FriendInfo> list) {
        mContactsAdapter = new ContactsAdapter(getActivity(), R.layout.item_contacts, list);
        recycler_view.setAdapter(mContactsAdapter);
    }

    @Override
    public void initView() {
        recycler_view = getView().findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new CustomLayoutManager(1,
                RecyclerView.VERTICAL));
        edit_search = getView().findViewById(R.id.edit_search);
        edit_search.addTextChangedListener(mWatcher);
        image_search = getView().findViewById(R.id.image_search);
    }

    @Override
    public void notifyDataSetChanged() {
        // runOnUiThread lets callers on any thread use this method; it needs initList to have
        // created mContactsAdapter first.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContactsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void notifyItemRemoved(int pos, ArrayList<FriendInfo> list) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing only pos would leave the rows after it bound to their old positions, so
                // the range change rebinds them with their shifted positions.
                mContactsAdapter.notifyItemRemoved(pos);
                mContactsAdapter.notifyItemRangeChanged(pos, list.size());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new contact triggers a refresh only on RESULT_OK, while returning from the edit screen
        // refreshes on any result code; both re-sort the shared friend list and refill this one.
        if (requestCode == App.INTENT_REQUEST_ADD_CONTACTS && resultCode == Activity.RESULT_OK) {
            mPresenter.updateList();
        } else if (requestCode == App.INTENT_REQUEST_EDIT_CONTACTS) {
            mPresenter.updateList();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right) {
            startActivityForResult(new Intent(getContext(),
                    CreateContactsActivity.class), App.INTENT_REQUEST_ADD_CONTACTS);
        }
    }

    @Override
    public ContactsPresenter initPresenter() {
        return new ContactsPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.fragment_contacts;
    }

    /**
     * Binds a nickname and account ID to each row; a tap opens the contact's detail screen and a
     * long press asks the presenter to delete the contact.
     */
    private class ContactsAdapter extends BaseRecyclerViewAdapter {
        private ArrayList<FriendInfo> friends;

        public ContactsAdapter(Context context, int layoutId, ArrayList<FriendInfo> list) {
            super(context, layoutId, list);
            friends = list;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            FriendInfo friend = friends.get(position);
            TextView tv_nick_name = holder.getView(R.id.tv_nick_name);
            TextView tv_id = holder.getView(R.id.tv_id);
            tv_nick_name.setText(friend.mNickName);
            tv_id.setText(friend.mAccountID);
        }

        @Override
        public void onClick(int position) {
            super.onClick(position);
            FriendInfo friendInfo = friends.get(position);
            Bundle bundle = new Bundle();
            // Positions here index the filtered list, so the friend is found again in
            // App.sFriendList by a case-insensitive UID match; row 0 of a search result, for
            // example, may be index 3 there. friend_pos stays -1 when no UID matches.
            int friendPos = -1;
            for (int i = 0; i < App.sFriendList.size(); i++) {
                if (App.sFriendList.get(i).mUID.equalsIgnoreCase(friendInfo.mUID)) {
                    friendPos = i;
                    break;
                }
            }
            bundle.putInt("friend_pos", friendPos);
            Intent intent = new Intent(ContactsFragment.this.getContext(), UserContactsActivity.class);
            intent.putExtras(bundle);
            ContactsFragment.this.startActivityForResult(intent, App.INTENT_REQUEST_EDIT_CONTACTS);
        }

        @Override
        public void onLongClick(int position) {
            super.onLongClick(position);
            // The position refers to the presenter's filtered list, which is the same list object
            // this adapter shows.
            mPresenter.deleteContacts(position);
        }
    }
}
