/*
 * Runs the sign-in request for the login view and shows a loading state until one of three
 * outcomes arrives: success, a result error from the server, or a transport failure. On success it
 * stores the user's image URL in App, saves the email and password when asked, and opens the main
 * screen. Each failure hides the loading state and shows a message.
 */
package com.tutk.mediasdk.activity.account;

import android.content.Context;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.activity.splash.SplashPresenter;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.obj.GetImageBean;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 登录业务: signs in through SplashPresenter.signIn, as the start screen does, and keeps the credentials when asked.
 */
public class SignInPresenter extends BasePresenter<Contract.ISignInFragmentView> implements Contract.ISignInFragmentPresenter {

    @Override
    public void initData() {

    }

    @Override
    public void login(final String email, final String password, final boolean remember) {
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // Results are observed on the main thread, so the view callbacks below run on the UI
        // thread.
        SplashPresenter.signIn(email, password)
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new AbstractCustomSubscribe<GetImageBean>() {
                          @Override
                          public void onSuccess(GetImageBean getImageBean) {
                              // The bean carries a path relative to ApiHelp.MAIN_URL, which is
                              // prepended to form the full image URL.
                              App.sSelfImageURL = ApiHelp.MAIN_URL + getImageBean.getMsg().getUrl();
                              // Kept for SplashPresenter's automatic login.
                              if (remember) {
                                  // apply() writes in the background, so opening the main screen
                                  // does not wait for the disk.
                                  getContext().getSharedPreferences("sp_settings", Context.MODE_PRIVATE)
                                              .edit()
                                              .putString("sp_self_email", email)
                                              .putString("sp_self_password", password)
                                              .apply();
                              }
                              getView().dismissLoading();
                              getView().toMainActivity();
                          }

                          @Override
                          public void onResultError(ResultException error) {
                              getView().dismissLoading();
                              // Passes the entered email and password back to the view before the
                              // mapped error text is shown.
                              getView().flushLoginText(email, password);
                              getView().codeError(SplashPresenter.errorText(getContext(), error));
                          }

                          @Override
                          public void onServerError(Throwable error) {
                              getView().dismissLoading();
                              // Transport failures get a generic network message instead of server
                              // error text.
                              getView().codeError(getContext().getString(R.string.tips_network_error));
                          }
                      });
    }

}
