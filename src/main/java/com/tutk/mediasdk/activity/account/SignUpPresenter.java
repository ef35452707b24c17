/*
 * Validates the new password locally, then sends the register request off the main thread and
 * handles the reply on the main thread. The request takes the password, email and mailed code, in
 * that order. Success hands the email and password to the sign-in step. Every failure closes the
 * loading view and reports through codeError.
 */
package com.tutk.mediasdk.activity.account;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.obj.PostBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册业务: register with the mailed code; the code request and its 60 s countdown are
 * ForgotPasswordPresenter's.
 */
public class SignUpPresenter extends ForgotPasswordPresenter implements Contract.ISignUpFragmentPresenter {

    @Override
    public void signUp(final String email, String code, final String password) {
        // The password rule is checked locally before any request.
        if (!App.PASSWORD_PATTERN.matcher(password).matches()) {
            // The password error is shown through the same codeError slot as the server errors,
            // and no loading view has been opened yet.
            getView().codeError(getContext().getString(R.string.tips_password_error_rules));
            return;
        }
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // Argument order is password, email, code, not the order signUp receives them in.
        ServiceManager.getInstance().register(password, email, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {

                    @Override
                    public void onSuccess(PostBean postBean) {
                        getView().dismissLoading();
                        // Passes the credentials just registered so the sign-in screen can be
                        // pre-filled or used at once.
                        getView().toSignIn(email, password);
                    }

                    @Override
                    public void onResultError(ResultException e) {
                        getView().dismissLoading();
                        switch (e.code) {
                            case ApiHelp.HTTP_CODE_ACCOUNT_ALREADY_REGISTER:
                                getView().codeError(getContext().getString(R.string.tips_already_register_error));
                                break;
                            case ApiHelp.HTTP_CODE_VERIFICATION_ERROR:
                                getView().codeError(getContext().getString(R.string.tips_verification_error));
                                break;
                            default:
                                // Any other code is expected to carry a JSON body with a "msg"
                                // text. If the body is not JSON or lacks "msg", the exception is
                                // only printed, so the view is left with the loading closed and no
                                // message.
                                try {
                                    JSONObject jsonObject = new JSONObject(e.jsonMessage);
                                    getView().codeError(jsonObject.getString("msg"));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onServerError(Throwable t) {
                        // Covers failures with no server result code, such as no connection or a
                        // timeout, and shows the generic network text.
                        getView().dismissLoading();
                        getView().codeError(getContext().getString(R.string.tips_network_error));
                    }
                });
    }
}
