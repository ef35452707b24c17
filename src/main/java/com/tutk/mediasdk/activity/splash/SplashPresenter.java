/*
 * Decides at launch whether the user goes to the login screen or straight to the main screen.
 * initData asks the server for the current app version; a newer Android version sends the user to
 * login with an update notice, otherwise a saved password in "sp_settings" triggers automatic
 * sign-in. signIn chains three requests, login then friend list then own picture, and stores the
 * results in App's static fields as it goes. Every failure ends on the login screen with a
 * message, built by errorText when the server refused the request.
 */
package com.tutk.mediasdk.activity.splash;

import android.content.Context;
import android.content.SharedPreferences;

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
import com.tutk.mediasdk.obj.GetVersionBean;
import com.tutk.mediasdk.obj.PostLoginBean;
import com.tutk.mediasdk.push.TPNSManager;
import com.tutk.mediasdk.utils.LogUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashPresenter extends BasePresenter<Contract.ISplashActivityView> implements Contract.ISplashActivityPresenter {
    @Override
    public void initData() {
        ServiceManager.getInstance().getAppVersion()
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new AbstractCustomSubscribe<GetVersionBean>() {
                          @Override
                          public void onSuccess(GetVersionBean getVersionBean) {
                              // The server reports a newer Android version than this build
                              if (compareVersion("2.0.10", getVersionBean.getData().getAndroid()) < 0) {
                                  // compareVersion returns a negative value when this build's
                                  // version is lower, e.g. 2.0.10 against 2.1.0 gives -1 at the
                                  // second part.
                                  getView().toLoginActivity(null, null, getContext().getString(R.string.tips_update_version));
                              } else {
                                  SharedPreferences preferences = getContext().getSharedPreferences("sp_settings", Context.MODE_PRIVATE);
                                  String email = preferences.getString("sp_self_email", null);
                                  String password = preferences.getString("sp_self_password", null);
                                  // Only the saved password decides; ChangePasswordPresenter
                                  // writes this same key, and the email is not checked, so it may
                                  // be null when passed to login.
                                  if (password == null) {
                                      getView().toLoginActivity(null, null, null);
                                  } else {
                                      login(email, password);
                                  }
                              }
                          }

                          @Override
                          public void onResultError(ResultException error) {
                              getView().toLoginActivity(null, null, getContext().getString(R.string.tips_network_error));
                          }

                          @Override
                          public void onServerError(Throwable error) {
                              getView().toLoginActivity(null, null, getContext().getString(R.string.tips_network_error));
                          }
                      });
    }

    /** Compares dotted version numbers part by part as numbers, e.g. 2.0.9 is older than 2.0.10. */
    private static int compareVersion(String version, String other) {
        // split takes a regex, so the dot is escaped; a part that isn't a plain integer makes
        // parseInt throw NumberFormatException.
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Missing trailing parts count as 0, so "2.0" equals "2.0.0"; for "2.0.9" against
            // "2.0.10" the first two parts tie and 9 < 10 returns -1.
            int result = Integer.compare(i < parts.length ? Integer.parseInt(parts[i]) : 0,
                    i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0);
            if (result != 0) return result;
        }
        return 0;
    }

    @Override
    public void login(final String email, final String password) {
        signIn(email, password)
                      .subscribe(new AbstractCustomSubscribe<GetImageBean>() {
                          @Override
                          public void onSuccess(GetImageBean getImageBean) {
                              // The returned picture path is appended to MAIN_URL.
                              App.sSelfImageURL = ApiHelp.MAIN_URL + getImageBean.getMsg().getUrl();
                              getView().toMainActivity();
                          }

                          @Override
                          public void onResultError(ResultException error) {
                              // A refused sign-in sends the same email and password back to the
                              // login screen with the reason, which can be null when errorText
                              // can't parse the body.
                              getView().toLoginActivity(email, password, errorText(getContext(), error));
                          }

                          @Override
                          public void onServerError(Throwable error) {
                              getView().toLoginActivity(email, password, getContext().getString(R.string.tips_network_error));
                          }
                      });
    }

    /**
     * Signs in, then fills App with the account, its friend list and, as the result, its own picture;
     * SignInPresenter signs in through it too.
     */
    public static Flowable<GetImageBean> signIn(final String email, final String password) {
        // observeOn(Schedulers.io()) keeps both flatMap steps and the subscriber's callbacks on an
        // io thread; no main-thread switch is added here.
        return ServiceManager.getInstance().login(email, password, TPNSManager.getSerial())
                      .subscribeOn(Schedulers.io())
                      .observeOn(Schedulers.io())
                      .flatMap(new Function<PostLoginBean, Publisher<GetFriendBean>>() {
                          @Override
                          public Publisher<GetFriendBean> apply(PostLoginBean postLoginBean) throws Exception {
                              // These App fields must be set before the next request, which is
                              // built from the account id, email and token just stored; the id is
                              // kept as a String and parsed back to int.
                              App.sSelfAccountID = String.valueOf(postLoginBean.getMsg().getAccount_id());
                              App.sSelfUID = postLoginBean.getMsg().getAccountUID();
                              App.sSelfNickName = postLoginBean.getMsg().getNickname();
                              App.sSelfEmail = postLoginBean.getMsg().getEmail();
                              App.sToken = postLoginBean.getMsg().getToken();
                              App.sLastLoginUUID = postLoginBean.getMsg().getUuid();
                              LogUtils.debug("TPNSManager.getSerial() = " + TPNSManager.getSerial() + " App.sLastLoginUUID = " + App.sLastLoginUUID);
                              return ServiceManager.getInstance().getFriend(Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken);
                          }
                      })
                      .flatMap(new Function<GetFriendBean, Publisher<GetImageBean>>() {
                          @Override
                          public Publisher<GetImageBean> apply(GetFriendBean getFriendBean) throws Exception {
                              // Clearing first keeps repeated sign-ins from piling up duplicate
                              // friends.
                              App.sFriendList.clear();
                              for(GetFriendBean.InfoBean infoBean : getFriendBean.getInfo()) {
                                  FriendInfo friendInfo = new FriendInfo();
                                  friendInfo.mAccountID = infoBean.getFriend_account_id();
                                  friendInfo.mNickName = infoBean.getNickname();
                                  friendInfo.mUID = infoBean.getFriendUID();
                                  // Each friend's picture path is appended to MAIN_URL, like the
                                  // user's own.
                                  friendInfo.mImageUrl = ApiHelp.MAIN_URL + infoBean.getPicurl();
                                  App.sFriendList.add(friendInfo);
                              }
                              // The picture response is the Flowable's only result, so subscribers
                              // see success only after all three requests succeed; a failure at
                              // any step goes to onError.
                              return ServiceManager.getInstance().getSelfImage(Integer.parseInt(App.sSelfAccountID), App.sSelfEmail, App.sToken);
                          }
                      });
    }

    /** The message for a refused sign-in. */
    public static String errorText(Context context, ResultException error) {
        // Returns null if the default branch fails to parse the body or find its "msg" field.
        String errString = null;
        switch (error.code) {
            // -1108 and -1107 get local messages; any other code shows the server's own "msg"
            // text.
            case ApiHelp.HTTP_CODE_PASSWORD_ERROR:
                errString = context.getString(R.string.tips_password_error);
                break;
            case ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST:
                errString = context.getString(R.string.tips_not_register_error);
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
        return errString;
    }

}
