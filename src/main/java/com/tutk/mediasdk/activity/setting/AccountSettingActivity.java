/*
 * Account settings screen showing the photo, email, account ID and editable nickname; user actions
 * are forwarded to AccountSettingPresenter. The presenter fills the account ID and nickname
 * through setAccountID and setNickName, so initView must have bound those views first. A new photo
 * is picked from the system gallery and returns through onActivityResult. Pressing Back hands the
 * typed nickname to the presenter, which decides whether to save it before the screen closes.
 */
package com.tutk.mediasdk.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.account.LoginActivity;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BaseActivity;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.view.CustomCircleView;
import com.tutk.mediasdk.utils.WindowUtils;

public class AccountSettingActivity extends BaseActivity<AccountSettingPresenter> implements Contract.IAccountSettingActivityView, View.OnClickListener {

    private CustomCircleView image_photo;
    private TextView tv_account_id;
    private EditText edit_nick_name;
    /**
     * Bitmap decoded from the picked gallery image. It is kept so onDestroy can recycle it.
     */
    private Bitmap mBitmap;

    @Override
    public void initActionBar() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(getString(R.string.text_account_setting));
    }

    /*用户头像，修改密码，退出登录*/
    @Override
    public void initView() {
        image_photo = findViewById(R.id.image_photo);
        image_photo.setOnClickListener(this);
        if (null != App.sSelfImageURL) {
            // Only URLs whose text after the last dot is jpeg, png or jpg, in any case, are
            // loaded. "x/b.PNG" gives the suffix PNG and loads; a URL with no dot gives
            // lastIndexOf -1, so the suffix is the whole string and the image is skipped.
            String suffix = App.sSelfImageURL.substring(App.sSelfImageURL.lastIndexOf(".") + 1, App.sSelfImageURL.length());
            if (!(suffix.equalsIgnoreCase("jpeg")
                    || suffix.equalsIgnoreCase("png")
                    || suffix.equalsIgnoreCase("jpg"))) {
                /*图片格式非图片,不做配置*/
            } else {
                WindowUtils.setImage(this, App.sSelfImageURL, image_photo, null);
            }
        }
        /*用户邮件地址*/
        TextView tv_email = findViewById(R.id.tv_email);
        tv_email.setText(App.sSelfEmail);
        tv_account_id = findViewById(R.id.tv_account_id);
        /*修改密码*/
        TextView tv_change_password = findViewById(R.id.tv_change_password);
        tv_change_password.setOnClickListener(this);
        /*退出登录*/
        Button btn_logout = findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
        edit_nick_name = findViewById(R.id.edit_nick_name);
        // Nicknames are capped at 12 characters and also pass through the login screen's
        // NULL_FILTER.
        edit_nick_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), LoginActivity.NULL_FILTER});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == App.INTENT_REQUEST_ALBUM && resultCode == RESULT_OK) {
            // The same path feeds both the local preview and the upload, so the new photo shows
            // before the server answers.
            String imagePath = WindowUtils.getSystemImagePath(this, data.getData());
            mBitmap = BitmapFactory.decodeFile(imagePath);
            image_photo.setImageBitmap(mBitmap);
            mPresenter.updateImage(imagePath);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                mPresenter.showLogoutDialog();
                break;
            case R.id.tv_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.image_photo:
                /*打开图库*/
                WindowUtils.openSystemImage(this, App.INTENT_REQUEST_ALBUM);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled only if it is still alive, so a repeated destroy or one with no
        // picked image does nothing.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default Back handling. The screen
        // therefore closes only when the presenter finishes it in updateNickName.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mPresenter.updateNickName(edit_nick_name.getText().toString());
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setAccountID(String account_id) {
        tv_account_id.setText(account_id);
    }

    @Override
    public void setNickName(String nickName) {
        edit_nick_name.setText(nickName);
        // Moves the cursor to the end of the filled-in name.
        edit_nick_name.setSelection(edit_nick_name.getText().length());
    }

    @Override
    public AccountSettingPresenter initPresenter() {
        return new AccountSettingPresenter();
    }

    @Override
    public int inflateView() {
        return R.layout.activity_account_setting;
    }

}
