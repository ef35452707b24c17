package com.tutk.mediasdk.activity.account;

import android.content.Context;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.obj.FriendInfo;
import com.tutk.mediasdk.obj.GetFriendBean;
import com.tutk.mediasdk.obj.GetImageBean;
import com.tutk.mediasdk.obj.PostLoginBean;
import com.tutk.mediasdk.push.TPNSManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

/**
 * 登录业务: the same login, friend list and own picture chain as SplashPresenter.login.
 */
public class SignInPresenter extends BasePresenter<Contract.ISignInFragmentView> implements Contract.ISignInFragmentPresenter {

    @Override
    public void initData() {

    }

    @Override
    public void login(final String email, final String password, final boolean remember) {
        getView().showLoading(getContext().getString(R.string.tips_loading));
        ServiceManager.getInstance().login(email, password, TPNSManager.getSerial())
                      .subscribeOn(Schedulers.io())
                      .observeOn(Schedulers.io())
                      .flatMap(new Function<PostLoginBean, Publisher<GetFriendBean>>() {
                          @Override
                          public Publisher<GetFriendBean> apply(PostLoginBean postLoginBean) throws Exception {
                              App.sSelfAccountID = String.valueOf(postLoginBean.getMsg().getAccount_id());
                              App.sSelfUID = postLoginBean.getMsg().getAccountUID();
                              App.sSelfNickName = postLoginBean.getMsg().getNickname();
                              App.sSelfEmail = postLoginBean.getMsg().getEmail();
                              App.sToken = postLoginBean.getMsg().getToken();
                              App.sLastLoginUUID = postLoginBean.getMsg().getUuid();
                              return ServiceManager.getInstance().getFriend(Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken);
                          }
                      })
                      .flatMap(new Function<GetFriendBean, Publisher<GetImageBean>>() {
                          @Override
                          public Publisher<GetImageBean> apply(GetFriendBean getFriendBean) throws Exception {
                              App.sFriendList.clear();
                              for (GetFriendBean.InfoBean infoBean : getFriendBean.getInfo()) {
                                  FriendInfo friendInfo = new FriendInfo();
                                  friendInfo.mAccountID = infoBean.getFriend_account_id();
                                  friendInfo.mNickName = infoBean.getNickname();
                                  friendInfo.mUID = infoBean.getFriendUID();
                                  friendInfo.mImageUrl = ApiHelp.MAIN_URL + infoBean.getPicurl();
                                  App.sFriendList.add(friendInfo);
                              }
                              return ServiceManager.getInstance().getSelfImage(Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken);
                          }
                      })
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new AbstractCustomSubscribe<GetImageBean>() {
                          @Override
                          public void onSuccess(GetImageBean getImageBean) {
                              App.sSelfImageURL = ApiHelp.MAIN_URL + getImageBean.getMsg().getUrl();
                              // Kept for SplashPresenter's automatic login.
                              if (remember) {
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
                              String errString = null;
                              switch (error.code) {
                                  case ApiHelp.HTTP_CODE_PASSWORD_ERROR:
                                      errString = getContext().getString(R.string.tips_password_error);
                                      break;
                                  case ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST:
                                      errString = getContext().getString(R.string.tips_not_register_error);
                                      break;
                                  default:
                                      try {
                                          JSONObject object = new JSONObject(error.jsonMessage);
                                          errString = object.getString(ApiHelp.JSON_MSG);
                                      } catch (JSONException e) {
                                          e.printStackTrace();
                                      }
                                      break;
                              }
                              getView().dismissLoading();
                              getView().flushLoginText(email, password);
                              getView().codeError(errString);
                          }

                          @Override
                          public void onServerError(Throwable error) {
                              getView().dismissLoading();
                              getView().codeError(getContext().getString(R.string.tips_network_error));
                          }
                      });
    }

}
