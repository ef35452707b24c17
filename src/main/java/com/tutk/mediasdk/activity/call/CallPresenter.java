/*
 * Validates a dialed account ID, looks up the callee's UID through ServiceManager, and then opens
 * WaitCallActivity as an outgoing call. The mIsRequest flag keeps a second lookup from starting
 * while one is in flight. It is cleared in each of the three outcome callbacks. The wait screen is
 * opened for result with App.INTENT_REQUEST_CALL_TO, which CallActivity watches so it can close
 * itself after a call is answered.
 */
package com.tutk.mediasdk.activity.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tutk.mediasdk.R;
import com.tutk.mediasdk.api.AbstractCustomSubscribe;
import com.tutk.mediasdk.api.ApiHelp;
import com.tutk.mediasdk.api.ResultException;
import com.tutk.mediasdk.api.ServiceManager;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.obj.GetUIDBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class CallPresenter extends BasePresenter<Contract.ICallActivityView> implements Contract.ICallActivityPresenter {

    /**
     * Set just before the lookup and reset in onSuccess, onResultError and onServerError. A
     * failure outside those callbacks would leave calling blocked.
     */
    private boolean mIsRequest = false;

    @Override
    public void initData() {

    }

    @Override
    public void callTo(String accountId) {

        // Only IDs of exactly 6 characters pass, so "12345" and "1234567" both get the error
        // toast. Dialing one's own App.sSelfAccountID is also refused. This check runs before the
        // in-flight guard, so bad input still gets a toast during a request.
        if (accountId.length() != 6 || accountId.equals(App.sSelfAccountID)) {
            getView().showToast(R.string.tips_contacts_id_error);
            return;
        }

        if (mIsRequest)
            return;

        mIsRequest = true;

        // Looks up the callee's UID; the request runs on the Schedulers.io() scheduler and the result
        // is delivered on AndroidSchedulers.mainThread().
        ServiceManager.getInstance().getUID(accountId, App.sSelfEmail, App.sToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractCustomSubscribe<GetUIDBean>() {
                    @Override
                    public void onSuccess(final GetUIDBean getUIDBean) {

                        Activity activity = (Activity) getContext();

                        // Reuses the extras that launched CallActivity, so anything it was started
                        // with is forwarded to WaitCallActivity along with the three keys added
                        // below.
                        Bundle bundle = activity.getIntent().getExtras();

                        Intent intent = new Intent(getContext(), WaitCallActivity.class);
                        bundle.putString("account_id", accountId);
                        // With is_call_to set to true, WaitCallPresenter takes the caller role. It
                        // sends a push event and starts ThreadAutoConnect to call_uid.
                        bundle.putBoolean("is_call_to", true);
                        bundle.putString("call_uid", getUIDBean.getMsg().getUID());
                        intent.putExtras(bundle);

                        // This request code is the one CallActivity.onActivityResult checks.
                        activity.startActivityForResult(intent, App.INTENT_REQUEST_CALL_TO);

                        mIsRequest = false;

                    }

                    @Override
                    public void onResultError(ResultException e) {

                        // An account-not-found code gets a local string. Any other code shows the
                        // server's jsonMessage text as is.
                        if (e.code == ApiHelp.HTTP_CODE_ACCOUNT_NOT_EXIST) {
                            //User not found
                            getView().showToast(R.string.tips_user_not_found);
                        } else {
                            getView().showToast(e.jsonMessage);
                        }

                        mIsRequest = false;

                    }

                    @Override
                    public void onServerError(Throwable t) {
                        getView().showNetWorkError();
                        mIsRequest = false;
                    }

                });

    }

}
