/*
 * Handler on the creating thread's looper that keeps its context weakly. It drops each message,
 * with a log line, once that context has been collected or is a finishing Activity. Subclasses
 * therefore handle only messages whose context was live at dispatch time.
 */
package com.tutk.mediasdk.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tutk.mediasdk.utils.LogUtils;

import java.lang.ref.WeakReference;

public class BaseWeakReferenceHandler extends Handler {

    public WeakReference<Context> mWeakReference;

    public BaseWeakReferenceHandler(Context context) {
        mWeakReference = new WeakReference<>(context);
    }

    /**
     * Returns true only when the context is still set and is not an Activity that is finishing;
     * any other Context passes.
     */
    private boolean isGetMessage() {
        Context context = mWeakReference.get();
        if (context == null) {
            LogUtils.e("WeakReferenceHandler", " WeakReference null !!");
            return false;
        } else {
            if (context instanceof Activity) {
                if (((Activity) context).isFinishing()) {
                    LogUtils.e("WeakReferenceHandler", " Activity isFinishing !!");
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public void dispatchMessage(@NonNull Message msg) {
        if (isGetMessage()) {
            super.dispatchMessage(msg);
        }
    }
}
