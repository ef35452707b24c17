/*
 * Collects a new contact's nickname, six-character account ID and optional photo, and hands them
 * to CreateContactsPresenter when the right-hand action-bar button is tapped. Tapping the circular
 * image opens the system image picker. The chosen file's path is kept in mPicturePath and its
 * decoded bitmap is shown, so the path passed to the presenter stays null unless a picture was
 * picked. The presenter may prefill the ID field through showAccountID.
 */
package com.tutk.mediasdk.activity.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.utils.WindowUtils;

public class CreateContactsActivity extends BaseActivity<CreateContactsPresenter> implements View.OnClickListener,
        Contract.ICreateContactsActivityView {
    private CustomCircleView image_photo;
    private TextView tv_add_picture;
    private EditText edit_nick_name;
    private EditText edit_id;

    /**
     * Decoded preview of the picked picture, held so onDestroy can recycle it; only the path, not
     * this bitmap, is passed to the presenter.
     */
    private Bitmap mBitmap;
    private String mPicturePath;

    @Override
    public int inflateView() {
        return R.layout.activity_contacts_create;
    }

    @Override
    public void initView() {
        image_photo = findViewById(R.id.image_photo);
        image_photo.setOnClickListener(this);
        tv_add_picture = findViewById(R.id.tv_add_picture);

        edit_nick_name = findViewById(R.id.edit_nick_name);
        // The nickname is capped at 12 characters and also passes through the filter shared from
        // LoginActivity. The ID field below is capped at 6, matching the exact-length check the
        // presenter applies.
        edit_nick_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), LoginActivity.NULL_FILTER});
        edit_id = findViewById(R.id.edit_id);
        edit_id.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), LoginActivity.NULL_FILTER});
    }

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.text_contacts_create);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(getString(R.string.text_done));
        tv_right.setOnClickListener(this);
    }

    @Override
    public CreateContactsPresenter initPresenter() {
        return new CreateContactsPresenter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the same request code handed to openSystemImage in onClick, so changing one
        // without the other stops the picked image from arriving here. A cancelled pick leaves the
        // earlier path and preview unchanged.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                mPicturePath = WindowUtils.getSystemImagePath(this, data.getData());
                mBitmap = BitmapFactory.decodeFile(mPicturePath);
                image_photo.setImageBitmap(mBitmap);
                // Hiding the hint label lets the chosen photo show in the circle on its own.
                tv_add_picture.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_photo:
                WindowUtils.openSystemImage(this, 102);
                break;
            case R.id.tv_right:
                // Both values are trimmed, so input made only of spaces reaches the presenter as
                // an empty string and is rejected there.
                String nickName = edit_nick_name.getText().toString().trim();
                String accountID = edit_id.getText().toString().trim();

                mPresenter.addContacts(nickName, accountID, mPicturePath);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checking for null and isRecycled keeps destroy harmless when no picture was chosen.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void showAccountID(String accountID) {
        edit_id.setText(accountID);
    }
}
