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
 * 注册业务: verification code by mail with a 60 s countdown, then register.
 */
public class SignUpPresenter extends BasePresenter<Contract.ISignUpFragmentView> implements Contract.ISignUpFragmentPresenter {

    /**
     * Only one countdown exists at a time. Every path that drops it clears the listener and stops
     * the thread before nulling the field.
     */
    private ThreadTimerClock mTimerClock;
    private ThreadTimerClock.OnThreadListener mThreadListener = new ThreadTimerClock.OnThreadListener() {
        @Override
        public void onTime(String time) {
            // The timer may still tick after the view is gone; with no context there is nothing to
            // update.
            if (getContext() == null) return;
            if (mTimerClock != null) {
                // 60 s countdown before a new code may be requested
                long now = 60000L - mTimerClock.getTime();
                if (now > 0)
                    getView().flushTime(now / 1000 + "s");
                else {
                    getView().flushTime(null);
                    // Checked again because stopping here runs on the timer thread, while sendSms
                    // or unbind may also clear the field.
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
    public void signUp(final String email, String code, final String password) {
        // The password rule is checked locally before any request.
        if (!App.PASSWORD_PATTERN.matcher(password).matches()) {
            getView().codeError(getContext().getString(R.string.tips_password_error_rules));
            return;
        }
        getView().showLoading(getContext().getString(R.string.tips_loading));
        ServiceManager.getInstance().register(password, email, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {

                    @Override
                    public void onSuccess(PostBean postBean) {
                        getView().dismissLoading();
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
                        getView().dismissLoading();
                        getView().codeError(getContext().getString(R.string.tips_network_error));
                    }
                });
    }

    @Override
    public void sendSms(String email) {
        // Requesting again restarts the 60-second countdown from zero, even if the previous
        // request's reply is still pending.
        if (mTimerClock != null) {
            mTimerClock.setThreadListener(null);
            mTimerClock.stopThread();
            mTimerClock = null;
        }
        mTimerClock = new ThreadTimerClock();
        mTimerClock.setThreadListener(mThreadListener);
        // The countdown starts before the request is sent and keeps running even if the send
        // fails.
        mTimerClock.start();

        ServiceManager.getInstance().sendSms(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<PostBean>() {

                    @Override
                    public void onSuccess(PostBean postBean) {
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
                        // Network failure here does not end the countdown, so the button stays
                        // disabled until the timer runs out.
                        getView().showNetWorkError();
                    }
                });
    }

    @Override
    public void initData() {

    }

    /**
     * Stops the timer when the view detaches, so no further callbacks reach a view that is gone.
     */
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
