package com.tutk.mediasdk.custom.thread;

import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.p2p.TUTKP2P;

import java.util.ArrayList;

/**
 * Calls a device: connects to it as P2P client on channel 0 and queues the 2305 call request,
 * which goes out once the AV channel is up. A connection that is not up is retried until the
 * thread is stopped. Nobody answering (no stopThread) within TIME_OUT ends the call with 2304,
 * a disconnect and timeOut(). The 2306 answer itself arrives through the P2P listeners.
 */
public class ThreadAutoConnect extends Thread {
    private static final String TAG = ThreadAutoConnect.class.getSimpleName();
    /**
     * Measured from the start of run(), not from the connection, so an answered-but-unstopped call
     * still ends at 20 s.
     */
    private final static long TIME_OUT = 20 * 1000;
    /**
     * tryTime starts at 0, so the first attempt is made at once. Later attempts follow every 5 s
     * while not connected, including one at the 20 s mark just before the timeout.
     */
    private final static long TIME_RETRY = 5 * 1000;
    /**
     * Loop tick. stopThread cuts the wait short.
     */
    private final static long TIME_DELAY = 200;

    private final String mDeviceUID;
    private final String mSelfAccountID;
    private final String mSelfUID;
    private final boolean mIsDoubleCall;
    private final ArrayList<CustomCommand.StructAccountInfo> mOtherList;

    private final Object mLock = new Object();
    private volatile boolean isRunning = true;
    private volatile OnThreadListener mListener;

    public ThreadAutoConnect(String deviceUID, String selfAccountID, String selfUID, boolean isDoubleCall, ArrayList<CustomCommand.StructAccountInfo> otherList) {
        mDeviceUID = deviceUID;
        mSelfAccountID = selfAccountID;
        mSelfUID = selfUID;
        mIsDoubleCall = isDoubleCall;
        mOtherList = otherList;
    }

    @Override
    public void run() {
        LogUtils.i(TAG, " ThreadAutoConnect start " + mDeviceUID);
        // callType 1 marks a double call. invited is 0, so this call is not a join.
        byte[] request = CustomCommand.SMsgAVIoctrlCallReq.parseContent(mSelfAccountID, mSelfUID, mIsDoubleCall ? 1 : 0, 0, mOtherList);
        long startTime = System.currentTimeMillis();
        long tryTime = 0;
        boolean connected = false;
        while (isRunning) {
            long now = System.currentTimeMillis();
            // tryTime > 0 skips the check before the first attempt. Once true, connected is never
            // re-checked.
            if (!connected && tryTime > 0 && TUTKP2P.TK_getInstance().TK_client_isConnected(mDeviceUID, 0)) {
                connected = true;
            }
            if (!connected && now - tryTime >= TIME_RETRY) {
                // A channel that is registered but not up is dropped first, or connect refuses it.
                if (tryTime > 0) TUTKP2P.TK_getInstance().TK_client_disConnect(mDeviceUID);
                TUTKP2P.TK_getInstance().TK_client_connect(mDeviceUID, TUTKP2P.DEFAULT_PASSWORD, 0);
                // Every attempt sends the 2305 request again along with the connect.
                TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(mDeviceUID, 0, 2305, request);
                tryTime = now;
            }
            if (now - startTime >= TIME_OUT) {
                if (connected) {
                    TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(mDeviceUID, 0, 2304, CustomCommand.SMsgAVIoctrlCallEnd.parseContent(mSelfAccountID));
                    try {
                        // Gives the end message time to go out before the connection closes.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A stopThread during the 200 ms pause skips the disconnect and timeOut().
                if (!isRunning) break;
                TUTKP2P.TK_getInstance().TK_client_disConnect(mDeviceUID);
                // Read once into a local, so a concurrent setThreadListener(null) cannot null it
                // between the check and the call.
                OnThreadListener listener = mListener;
                if (listener != null) listener.timeOut();
                break;
            }
            synchronized (mLock) {
                try {
                    mLock.wait(TIME_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.i(TAG, " ThreadAutoConnect stop " + mDeviceUID);
    }

    public void setThreadListener(OnThreadListener listener) {
        mListener = listener;
    }

    /**
     * Ends the loop only; the connection stays for the call that was answered.
     */
    public void stopThread() {
        isRunning = false;
        synchronized (mLock) {
            mLock.notify();
        }
    }

    public interface OnThreadListener {
        void timeOut();
    }
}
