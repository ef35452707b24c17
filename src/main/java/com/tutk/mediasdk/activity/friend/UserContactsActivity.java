/*
 * Read-only detail screen for the contact at the "friend_pos" index of App.sFriendList, with
 * single-call and double-call buttons and an edit button. Edit opens EditContactsActivity for a
 * result. On return, this screen either closes with the delete result, passing it on to its own
 * caller, or re-reads the name and photo from the cached entry that the edit screen may have
 * changed. Both call buttons start WaitCallActivity with the same extras, differing only in
 * is_double_call.
 */
package com.tutk.mediasdk.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.call.WaitCallActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.utils.WindowUtils;

public class UserContactsActivity extends BaseActivity<UserContactsPresenter> implements Contract.IUserContactsActivityView,
        View.OnClickListener {
    private TextView tv_nick_name;
    private TextView tv_id;
    private CustomCircleView image_photo;

    private int mFriendPos = -1;

    @Override
    public int inflateView() {
        return R.layout.activity_contacts_user;
    }

    @Override
    public void initView() {
        // The index is the only link to the contact; every later read goes through App.sFriendList
        // with it.
        mFriendPos = getIntent().getExtras().getInt("friend_pos");
        tv_nick_name = findViewById(R.id.tv_nick_name);
        tv_nick_name.setText(App.sFriendList.get(mFriendPos).mNickName);

        tv_id = findViewById(R.id.tv_account_id);
        tv_id.setText(App.sFriendList.get(mFriendPos).mAccountID);

        image_photo = findViewById(R.id.image_photo);
        // No listener is passed, so nothing reacts when the load finishes or fails.
        WindowUtils.setImage(this, App.sFriendList.get(mFriendPos).mImageUrl, image_photo, null);

        findViewById(R.id.tv_single_call).setOnClickListener(this);
        findViewById(R.id.tv_double_call).setOnClickListener(this);
    }

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.text_contacts_details);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.text_edit);
        tv_right.setOnClickListener(this);
    }

    @Override
    public UserContactsPresenter initPresenter() {
        return new UserContactsPresenter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == App.INTENT_REQUEST_EDIT_CONTACTS) {
            // 200: the contact was deleted on the edit screen
            if (resultCode == App.INTENT_RESULT_DELETE) {
                this.setResult(App.INTENT_RESULT_DELETE);
                this.finish();
            } else {
                WindowUtils.setImage(this, App.sFriendList.get(mFriendPos).mImageUrl, image_photo, null);
                tv_nick_name.setText(App.sFriendList.get(mFriendPos).mNickName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                // The same index is passed on, so both screens address the same cached entry.
                Intent intent = new Intent(this, EditContactsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("friend_pos", mFriendPos);
                intent.putExtras(bundle);
                startActivityForResult(intent, App.INTENT_REQUEST_EDIT_CONTACTS);
                break;
            case R.id.tv_single_call:
                intent = new Intent(this, WaitCallActivity.class);
                bundle = new Bundle();
                bundle.putBoolean("is_double_call", false);
                // The account ID is read from the displayed text, which initView set from the
                // cached entry.
                bundle.putString("account_id", tv_id.getText().toString());
                // is_call_to is set to true for both call types, and call_uid carries the friend's
                // cached UID.
                bundle.putBoolean("is_call_to", true);
                bundle.putString("call_uid", App.sFriendList.get(mFriendPos).mUID);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.tv_double_call:
                intent = new Intent(this, WaitCallActivity.class);
                bundle = new Bundle();
                // The only extra that differs from the single-call branch.
                bundle.putBoolean("is_double_call", true);
                bundle.putString("account_id", tv_id.getText().toString());
                bundle.putBoolean("is_call_to", true);
                bundle.putString("call_uid", App.sFriendList.get(mFriendPos).mUID);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }
}
