/*
 * Changes the signed-in user's password. changePassword rejects bad input with a toast before any
 * request is sent. It then sends the change on an io thread and handles the outcome on the main
 * thread. On success the new password replaces the one saved under "sp_self_password" in
 * "sp_settings", which SplashPresenter reads for automatic sign-in, and the screen closes. Token
 * errors are handled by AbstractCustomSubscribe and never reach these callbacks.
 */
package com.tutk.mediasdk.activity.setting;

import android.app.Activity;
import android.content.Context;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.obj.PostBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordPresenter extends BasePresenter<Contract.IChangePasswordActivityView> implements Contract.IChangePasswordActivityPresenter {

    @Override
    public void changePassword(final String oldPassword, final String newPassword, String confirmPassword) {

        // Checks run in this order and stop at the first failure: with old "abc123", new "abc123"
        // and confirm "xyz" the user sees the same-password toast, not the mismatch one.
        // oldPassword and newPassword must not be null; a null confirmPassword just fails the
        // match.
        if (oldPassword.equals(newPassword)) {
            getView().showToast(R.string.tips_same_password_error);
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            getView().showToast(R.string.tips_confirm_password_error);
            return;
        }

        // matches() requires the whole new password to fit App.PASSWORD_PATTERN, not just a part
        // of it.
        if(!App.PASSWORD_PATTERN.matcher(newPassword).matches()){
            getView().showToast(R.string.tips_password_error_rules);
            return;
        }

        getView().showLoading(getContext().getString(R.string.tips_loading));
        // The request relies on the email and token that SplashPresenter.signIn stores in App;
        // observeOn puts every callback below on the main thread, where the view is touched.
        ServiceManager.getInstance().changePassword(oldPassword, newPassword, App.sSelfEmail, App.sSelfEmail, App.sToken)
                                     .subscribeOn(Schedulers.io())
                                     .observeOn(AndroidSchedulers.mainThread())
                                     .subscribe(new AbstractCustomSubscribe<PostBean>() {
                                         @Override
                                         public void onSuccess(PostBean postBean) {
                                             // Saving the new password keeps the next launch's
                                             // automatic sign-in from using the old one; apply()
                                             // writes in the background.
                                             getContext().getSharedPreferences("sp_settings", Context.MODE_PRIVATE)
                                                         .edit()
                                                         .putString("sp_self_password", newPassword)
                                                         .apply();
                                             getView().dismissLoading();
                                             // getContext() must be an Activity here, since it is
                                             // cast to close the screen.
                                             getView().showFinishToast(R.string.tips_change_password_success);
                                             ((Activity)getContext()).finish();
                                         }

                                         @Override
                                         public void onResultError(ResultException error) {
                                             getView().dismissLoading();
                                             // Here -1108 means the server rejected the old
                                             // password.
                                             if(error.code == ApiHelp.HTTP_CODE_PASSWORD_ERROR)
                                             {
                                                 getView().showToast(R.string.tips_old_password_error);
                                             }
                                             else
                                             {
                                                 try
                                                 {
                                                     // Other refusals show the server's "msg" text from
                                                     // the raw body; if the body isn't JSON or lacks
                                                     // "msg", only a stack trace is printed and no toast
                                                     // appears, though loading was already dismissed.
                                                     JSONObject object = new JSONObject(error.jsonMessage);
                                                     getView().showToast(object.getString(ApiHelp.JSON_MSG));
                                                 }
                                                 catch (JSONException e)
                                                 {
                                                     e.printStackTrace();
                                                 }
                                             }
                                         }

                                         @Override
                                         public void onServerError(Throwable error) {
                                             getView().dismissLoading();
                                             getView().showNetWorkError();
                                         }
                                     });
    }

    @Override
    public void initData() {

    }
}
