/*
 * Adapts Reactive Streams callbacks to OnSubscriber: each item goes to onSuccess, a
 * ResultException carrying the server's code goes to onResultError, and any other Throwable goes
 * to onServerError. Subclasses must supply onSuccess and onServerError; onResultError and
 * onProgressChange default to doing nothing.
 */
package com.tutk.mediasdk.api;

import com.tutk.mediasdk.base.MediaSDKApplication;
import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.mediasdk.utils.WindowUtils;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public abstract class AbstractCustomSubscribe<T> implements Subscriber<T>, OnSubscriber<T> {

    private static final String TAG = "AbstractCustomSubscribe";

    @Override
    public void onError(Throwable t) {
        if (t instanceof ResultException) {
            ResultException error = (ResultException) t;
            LogUtils.e(TAG, " onResultError message = " + error.jsonMessage + "    code =" + error.code);
            // Token errors (-1110) skip every callback; account data is cleared and login shown
            // only if finishAll returns true.
            if (error.code == ApiHelp.HTTP_CODE_TOKEN_ERROR) {
                MediaSDKApplication mediaSDKApplication = WindowUtils.getMediaSDKApplication();
                if (mediaSDKApplication != null && mediaSDKApplication.finishAll()) {
                    mediaSDKApplication.clearAccountInfo();
                    mediaSDKApplication.toLoginActivity();
                }
            } else {
                onResultError(error);
            }
        } else {
            LogUtils.e(TAG, " onServerError message = " + t.getMessage() + "     toString = " + t.toString());
            onServerError(t);
        }

    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onSubscribe(Subscription s) {
        // Requests a single item, so onSuccess runs at most once per subscription.
        s.request(1);
    }

    @Override
    public void onComplete() {
    }


    @Override
    public void onProgressChange(int progress) {

    }

    @Override
    public void onResultError(ResultException error) {

    }
}
