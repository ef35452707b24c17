/*
 * Base presenter that holds its view and context weakly and, between bind and unbind, listens to
 * the TUTKP2P singleton as both client and device listener. bind stores the view, takes the
 * context from the view itself when it is an Activity or from the Fragment's getContext, and
 * registers this presenter. unbind clears both references and unregisters. Every P2P callback here
 * is empty, so subclasses override only the events they use, and getView and getContext return
 * null before bind, after unbind, or once the referent is collected.
 */
package com.tutk.mediasdk.base;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tutk.IOTC.St_AvStatus;
import com.tutk.IOTC.St_SInfo;
import com.tutk.p2p.TUTKP2P;
import com.tutk.p2p.inner.OnP2PClientListener;
import com.tutk.p2p.inner.OnP2PDeviceListener;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<T extends IBaseView> implements OnP2PClientListener, OnP2PDeviceListener, IBasePresenter {

    public final String TAG = getClass().getSimpleName();

    /**
     * Weak, so this presenter does not keep the view alive; read it through getView or isBindView,
     * either of which may give null.
     */
    protected WeakReference<T> mViewWeakReference;

    private WeakReference<Context> mContextWeakReference;

    protected void bind(T view) {
        mViewWeakReference = new WeakReference<T>(view);
        if (view instanceof Activity) {
            mContextWeakReference = new WeakReference<Context>((Context) view);
        } else if (view instanceof Fragment) {
            // Taken once at bind time; a Fragment that is not yet attached would store a null
            // context here.
            mContextWeakReference = new WeakReference<Context>(((Fragment) view).getContext());
        }
        // From here until unbind, the singleton can deliver P2P events to this presenter.
        TUTKP2P.TK_getInstance().TK_registerClientListener(this);
        TUTKP2P.TK_getInstance().TK_registerDeviceListener(this);
    }

    protected Context getContext() {
        if (mContextWeakReference == null) {
            return null;
        }
        return mContextWeakReference.get();
    }

    protected T getView() {
        if (mViewWeakReference == null) {
            return null;
        }
        return mViewWeakReference.get();
    }


    /**
     * False both after unbind and when the view has been collected while still bound.
     */
    protected boolean isBindView() {
        return mViewWeakReference != null && mViewWeakReference.get() != null;
    }

    /**
     * Must follow bind; a second call would throw on the null references. A view that is neither
     * an Activity nor a Fragment stored no context.
     */
    protected void unbind() {
        mViewWeakReference.clear();
        mViewWeakReference = null;
        if (mContextWeakReference != null) {
            mContextWeakReference.clear();
            mContextWeakReference = null;
        }
        TUTKP2P.TK_getInstance().TK_unRegisterClientListener(this);
        TUTKP2P.TK_getInstance().TK_unRegisterDeviceListener(this);
    }

    /**
     * Empty default for a P2P callback, like each one below; it does nothing unless a subclass
     * overrides it.
     */
    @Override
    public void receiveIOCtrlDataInfo(String uid, int channel, int type, byte[] data) {

    }

    @Override
    public void receiveIOCtrlDataInfo(int sid, int type, byte[] data) {

    }

    @Override
    public void receiveVideoInfo(String uid, int channel, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame) {

    }

    @Override
    public void receiveVideoInfo(int sid, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame) {

    }

    @Override
    public void receiveAudioInfo(String uid, int channel, byte[] data, long timestamp, int frameNo) {

    }

    @Override
    public void receiveAudioInfo(int sid, byte[] data, long timestamp, int frameNo) {

    }

    @Override
    public void receiveSessionCheckInfo(String uid, St_SInfo info, int result) {

    }

    @Override
    public void receiveSessionCheckInfo(int sid, St_SInfo info, int result) {

    }

    @Override
    public void receiveOnLineInfo(String uid, int result) {

    }

    @Override
    public void receiveConnectInfo(String uid, int sid, int state) {

    }

    @Override
    public void receiveStatusCheckInfo(String uid, St_AvStatus status, int result) {

    }

    @Override
    public void receiveStatusCheckInfo(int sid, St_AvStatus status, int result) {

    }

    @Override
    public void sendIOCtrlDataInfo(String uid, int channel, int type, int result, byte[] data) {

    }

    @Override
    public void sendIOCtrlDataInfo(int sid, int type, int result, byte[] data) {

    }

    @Override
    public void receiveIOTCListenInfo(int sid) {

    }

    @Override
    public void receiveClientStartInfo(String uid, int avIndex, int state) {

    }

    @Override
    public void receiveAvServerStart(int sid, int avIndex, int state) {

    }


}
