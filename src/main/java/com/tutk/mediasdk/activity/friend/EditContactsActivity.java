/*
 * Shows one cached contact, chosen by its index in App.sFriendList, and lets the user rename it,
 * replace its photo or delete it through EditContactsPresenter. The index arrives as the
 * "friend_pos" extra and is passed with every request, so the list must keep its order while this
 * screen is open. A picked photo goes from the system picker through onActivityResult straight
 * into an upload. The presenter then calls setImage with the new URL.
 */
package com.tutk.mediasdk.activity.friend;

import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.utils.WindowUtils;

public class EditContactsActivity extends BaseActivity<EditContactsPresenter> implements Contract.IEditContactsActivityView,
        View.OnClickListener {
    private CustomCircleView image_photo;
    private TextView tv_add_picture;
    private EditText edit_nick_name;
    private TextView tv_id;
    private TextView tv_delete;

    /**
     * Index into App.sFriendList; it is -1 only until initView reads the extra.
     */
    private int mFriendPos = -1;

    @Override
    public int inflateView() {
        return R.layout.activity_contacts_edit;
    }

    @Override
    public void initView() {
        mFriendPos = getIntent().getExtras().getInt("friend_pos");
        edit_nick_name = findViewById(R.id.edit_nick_name);
        edit_nick_name.setText(App.sFriendList.get(mFriendPos).mNickName);
        // Places the cursor after the prefilled name so typing appends to it.
        edit_nick_name.setSelection(edit_nick_name.getText().length());
        edit_nick_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), LoginActivity.NULL_FILTER});
        tv_id = findViewById(R.id.tv_id);
        tv_id.setText(App.sFriendList.get(mFriendPos).mAccountID);
        image_photo = findViewById(R.id.image_photo);
        image_photo.setOnClickListener(this);
        tv_add_picture = findViewById(R.id.tv_add_picture);
        String url = App.sFriendList.get(mFriendPos).mImageUrl;
        if (url != null) {
            // Takes the text after the last dot; for example "pic/12.JPG" gives "JPG", which
            // matches because the comparison ignores case. A URL with no dot yields the whole
            // string, which matches none of the three suffixes, so no image is loaded.
            String suffix = url.substring(url.lastIndexOf(".") + 1, url.length());
            if (suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("png")
                    || suffix.equalsIgnoreCase("jpg")) {
                // false marks a plain load, so no loading dialog is dismissed and no upload toast
                // is shown.
                setImage(url, false);
            }
        }

        tv_delete = findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(this);
    }

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.text_contacts_details);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(getString(R.string.text_done));
        tv_right.setOnClickListener(this);
    }

    @Override
    public EditContactsPresenter initPresenter() {
        return new EditContactsPresenter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the album request starts an upload; a cancelled pick does nothing.
        if (requestCode == App.INTENT_REQUEST_ALBUM) {
            if (resultCode == RESULT_OK) {
                String picturePath = WindowUtils.getSystemImagePath(this, data.getData());
                mPresenter.uploadFriendImage(picturePath, mFriendPos);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_photo:
                WindowUtils.openSystemImage(this, App.INTENT_REQUEST_ALBUM);
                break;
            case R.id.tv_right:
                // Not trimmed, unlike the create screen, so the presenter compares the raw text
                // with the stored nickname.
                String nickName = edit_nick_name.getText().toString();
                mPresenter.updateFriendNickName(mFriendPos, nickName);
                break;
            case R.id.tv_delete:
                mPresenter.deleteFriend(mFriendPos);
                break;
        }
    }

    @Override
    public void setImage(String url, boolean isUpload) {
        WindowUtils.setImage(this, url, image_photo, new com.bumptech.glide.request.RequestListener() {
            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (isUpload) {
                    dismissLoading();
                    showToast(R.string.tips_upload_image_success);
                }
                tv_add_picture.setVisibility(View.GONE);
                // Returning false leaves Glide to put the image into the view itself.
                return false;
            }

            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                // On a failed load the hint label stays visible.
                return false;
            }
        });
    }
}
