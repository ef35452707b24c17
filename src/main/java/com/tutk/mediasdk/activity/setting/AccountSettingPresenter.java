/*
 * Drives the account settings screen. It reads the account ID and nickname from the launching
 * Intent, uploads a new photo, saves a changed nickname, and logs out after confirmation. Each
 * network call goes through ServiceManager and reports back through AbstractCustomSubscribe's
 * onSuccess or onServerError, updating App's static account fields on success. Both the nickname
 * path and the logout path finish the hosting Activity, so updateNickName is how the Back key
 * leaves the screen.
 */
package com.tutk.mediasdk.activity.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.api.UploadFileRequestBody;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.base.MediaSDKApplication;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.obj.PostBean;
import com.tutk.mediasdk.utils.WindowUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class AccountSettingPresenter extends BasePresenter<Contract.IAccountSettingActivityView> implements Contract.IAccountSettingActivityPresenter {

    /**
     * The nickname at screen start. updateNickName compares against it to skip sending an
     * unchanged name.
     */
    private String mNickName;

    private void logout() {
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // Both subscribeOn and observeOn use the io scheduler, so these callbacks run off the main
        // thread. The other two requests in this class observe on the main thread instead.
        ServiceManager.getInstance().logout(App.sSelfUID).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onSuccess(PostBean value) {
                getView().dismissLoading();
                MediaSDKApplication application = WindowUtils.getMediaSDKApplication();
                if (null != application) {
                    // Stored account info is cleared before RESULT_OK is set, so the caller
                    // receives the result with the account already cleared.
                    application.clearAccountInfo();
                }
                // Blocks the io thread for 500 ms between clearing account info and finishing the
                // Activity.
                SystemClock.sleep(500);
                ((Activity) getContext()).setResult(Activity.RESULT_OK);
                ((Activity) getContext()).finish();
            }

            @Override
            public void onServerError(Throwable socketError) {
                getView().dismissLoading();
                getView().showNetWorkError();
            }
        });
    }

    @Override
    public void initData() {
        // mNickName stays null without extras; updateNickName then treats any typed name as new.
        Intent data = ((Activity) getContext()).getIntent();
        Bundle bundle = data.getExtras();
        if (null != bundle) {
            String accountID = bundle.getString("account_id");
            mNickName = bundle.getString("nick_name");
            getView().setAccountID(accountID);
            getView().setNickName(mNickName);
        }
    }

    @Override
    public void showLogoutDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(getContext(), null,
                getContext().getString(R.string.tips_log_out_confirm),
                getContext().getString(R.string.text_cancel),
                getContext().getString(R.string.text_ok));
        dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickLister() {
            @Override
            public void leftClick(DialogInterface dialog) {
            }

            @Override
            public void rightClick(DialogInterface dialog) {
                // Logout runs only after the user confirms with the right button; the left button
                // just closes the dialog.
                logout();
            }
        });
        dialog.show();
    }

    @Override
    public void updateImage(String path) {
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // The compressed bytes are uploaded under the original file's name; for example, a path
        // ending in /a.jpg is sent as a.jpg.
        byte[] bytes = WindowUtils.compressImage(path);
        UploadFileRequestBody body = new UploadFileRequestBody<>(null, bytes, new File(path).getName());
        // App.sSelfAccountID must hold a decimal integer, because Integer.parseInt throws on
        // anything else.
        ServiceManager.getInstance().addSelfImage(body.getPart(),
                Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onSuccess(PostBean value) {
                // The returned picurl is appended to ApiHelp.MAIN_URL. The result is the URL that
                // AccountSettingActivity checks and loads the next time initView runs.
                App.sSelfImageURL = ApiHelp.MAIN_URL + value.getPicurl();
                getView().dismissLoading();
                getView().showToast(R.string.tips_upload_image_success);
            }

            @Override
            public void onServerError(Throwable socketError) {
                getView().dismissLoading();
                getView().showNetWorkError();
            }
        });
    }

    @Override
    public void updateNickName(final String nickName) {
        // An empty name, or one exactly equal to mNickName, closes the screen without sending a
        // request.
        if ("".equalsIgnoreCase(nickName) || nickName.equals(mNickName)) {
            ((Activity) getContext()).finish();
            return;
        }
        ServiceManager.getInstance().updateAccount(Integer.parseInt(App.sSelfAccountID), nickName,
                App.sSelfEmail, App.sToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new AbstractCustomSubscribe<PostBean>() {
            @Override
            public void onSuccess(PostBean value) {
                // App.sSelfNickName is updated only after the server accepts the name.
                App.sSelfNickName = nickName;
                getView().showFinishToast(R.string.tips_update_nickname_success);
                ((Activity) getContext()).finish();
            }

            @Override
            public void onServerError(Throwable socketError) {
                // Failure also finishes the screen, so a Back press always ends with the screen
                // closing once the request returns.
                getView().showFinishToast(R.string.tips_update_nickname_failed);
                ((Activity) getContext()).finish();
            }
        });
    }
}
