/*
 * Runs the forgot-password flow for its fragment. sendSms starts a 60-second countdown and
 * requests a verification code. resetPassword checks the new password locally, then submits it
 * with the code and the account. Network calls run on the io scheduler and report on the main
 * thread through AbstractCustomSubscribe callbacks, which turn results into view calls. The timer
 * field is shared by sendSms, the listener and unbind, and each of them tears it down in the same
 * order: detach the listener, stop the thread, then set the field to null.
 */
package com.tutk.mediasdk.activity.account;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.thread.ThreadTimerClock;
import com.tutk.mediasdk.obj.PostBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码业务
 */
public class ForgotPasswordPresenter extends BasePresenter<Contract.IForgotPasswordFragmentView> implements Contract.IForgotPasswordFragmentPresenter {

    /**
     * Null whenever no countdown is running.
     */
    private ThreadTimerClock mTimerClock;
    /**
     * Ignores the time string it is given and computes the remaining time from the clock itself.
     */
    private ThreadTimerClock.OnThreadListener mThreadListener = new ThreadTimerClock.OnThreadListener() {
        @Override
        public void onTime(String time) {
            // A null context means the presenter is no longer attached to a view, so nothing is
            // updated.
            if (getContext() == null) return;
            if (mTimerClock != null) {
                // 60 s countdown before a new code may be requested
                long now = 60000L - mTimerClock.getTime();
                if (now > 0)
                    getView().flushTime(now / 1000 + "s");
                else {
                    getView().flushTime(null);
                    if (mTimerClock != null) {
                        mTimerClock.setThreadListener(null);
                        mTimerClock.stopThread();
                        mTimerClock = null;
                    }
                }
            }
        }
    };

    @Override
    public void resetPassword(final String email, final String password, String code) {
        // A password that fails App.PASSWORD_PATTERN is rejected before any network call, and no
        // loading indicator is shown.
        if (!App.PASSWORD_PATTERN.matcher(password).matches()) {
            getView().codeError(getContext().getString(R.string.tips_password_error_rules));
            return;
        }
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // The arguments are passed in the order code, password, account.
        ServiceManager.getInstance().forgetPassword(code, password, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {

                    @Override
                    public void onSuccess(PostBean postBean) {
                        getView().toSignIn(email, password);
                    }

                    @Override
                    public void onResultError(ResultException e) {
                        getView().dismissLoading();
                        // The two known result codes map to localized messages. Any other code
                        // shows the "msg" field of the JSON error body. If that body can't be
                        // parsed or has no "msg", only a stack trace is printed and no message is
                        // shown.
                        switch (e.code) {
                            case ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST:
                                getView().codeError(getContext().getString(R.string.tips_not_register_error));
                                break;
                            case ApiHelp.HTTP_CODE_VERIFICATION_ERROR:
                                getView().codeError(getContext().getString(R.string.tips_verification_error));
                                break;
                            default:
                                try {
                                    JSONObject jsonObject = new JSONObject(e.jsonMessage);
                                    getView().codeError(jsonObject.getString("msg"));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                        }

                    }

                    // Transport failures always show the generic network error message.
                    @Override
                    public void onServerError(Throwable t) {
                        getView().dismissLoading();
                        getView().codeError(getContext().getString(R.string.tips_network_error));
                    }
                });
    }

    @Override
    public void sendSms(String email) {
        // Any running countdown is stopped first, so only one timer ever drives the listener.
        if (mTimerClock != null) {
            mTimerClock.setThreadListener(null);
            mTimerClock.stopThread();
            mTimerClock = null;
        }
        // The countdown starts before the request is sent, and it runs whether or not the request
        // succeeds.
        mTimerClock = new ThreadTimerClock();
        mTimerClock.setThreadListener(mThreadListener);
        mTimerClock.start();

        ServiceManager.getInstance().sendSms(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {

                    @Override
                    public void onSuccess(PostBean postBean) {
                        // Success is reported through codeError, so the notice appears in the same
                        // text view as errors.
                        getView().codeError(getContext().getString(R.string.tips_verification_already_send));
                    }

                    @Override
                    public void onResultError(ResultException e) {
                        try {
                            JSONObject jsonObject = new JSONObject(e.jsonMessage);
                            getView().codeError(jsonObject.getString("msg"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onServerError(Throwable t) {
                        // No loading indicator was shown for this request, so there is none to
                        // dismiss here.
                        getView().showNetWorkError();
                    }
                });
    }

    @Override
    public void initData() {

    }

    @Override
    protected void unbind() {
        super.unbind();
        if (mTimerClock != null) {
            mTimerClock.setThreadListener(null);
            mTimerClock.stopThread();
            mTimerClock = null;
        }
    }
}
