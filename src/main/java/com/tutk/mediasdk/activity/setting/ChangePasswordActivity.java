/*
 * Change-password form with old, new and confirm fields. One shared TextWatcher keeps the Save
 * action in the title bar disabled until all three fields hold at least 8 characters, and each
 * field is capped at 20 by its filters. Save hands the three strings, as typed, to
 * ChangePasswordPresenter.changePassword.
 */
package com.tutk.mediasdk.activity.setting;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;

public class ChangePasswordActivity extends BaseActivity<ChangePasswordPresenter> implements Contract.IChangePasswordActivityView, View.OnClickListener {

    private EditText edit_new_password, edit_confirm_password, edit_old_password;
    /**
     * One watcher is attached to all three fields, so a change in any of them rechecks the lengths
     * of every field.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String oldPassword = edit_old_password.getText().toString();
            String newPassword = edit_new_password.getText().toString();
            String confirmPassword = edit_confirm_password.getText().toString();
            // Save is enabled only when every length is at least 8. For example, lengths 8, 12 and
            // 7 keep it disabled; with the 20-character caps, the accepted range is 8 to 20.
            tv_right.setEnabled(!(oldPassword.length() < 8
                    || newPassword.length() < 8
                    || confirmPassword.length() < 8));//设置“保存”按钮是否可用
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void initActionBar() {
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.text_save);
        tv_right.setOnClickListener(this);
        tv_right.setTextColor(getResources().getColorStateList(R.color.bg_selector_white));
        // Starts disabled because all fields start empty; the watcher enables it later.
        tv_right.setEnabled(false);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.text_change_password);
    }

    @Override
    public void initView() {
        edit_old_password = findViewById(R.id.edit_old_password);
        // Each password field runs NULL_FILTER first, then the 20-character cap.
        edit_old_password.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER, new InputFilter.LengthFilter(20)});
        edit_old_password.addTextChangedListener(mWatcher);
        edit_new_password = findViewById(R.id.edit_new_password);
        edit_new_password.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER, new InputFilter.LengthFilter(20)});
        edit_new_password.addTextChangedListener(mWatcher);
        edit_confirm_password = findViewById(R.id.edit_confirm_password);
        edit_confirm_password.setFilters(new InputFilter[]{LoginActivity.NULL_FILTER, new InputFilter.LengthFilter(20)});
        edit_confirm_password.addTextChangedListener(mWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                /*提交密码*/
                String oldPassword = edit_old_password.getText().toString();
                String newPassword = edit_new_password.getText().toString();
                String confirmPassword = edit_confirm_password.getText().toString();
                // The screen never compares newPassword with confirmPassword itself; the only
                // check before sending is the minimum length that enables Save.
                mPresenter.changePassword(oldPassword, newPassword, confirmPassword);
                break;
        }
    }

    @Override
    public ChangePasswordPresenter initPresenter() {
        return new ChangePasswordPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.activity_change_password;
    }
}
