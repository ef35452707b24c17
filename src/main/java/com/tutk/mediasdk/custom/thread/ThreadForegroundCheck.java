/*
 * Runs a background loop that wakes every 3000 ms and tells an optional listener whether
 * WindowUtils.getActivity() currently returns non-null. The loop runs until stopThread clears the
 * running flag and wakes the waiting loop.
 */
package com.tutk.mediasdk.custom.thread;

import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.mediasdk.utils.WindowUtils;

public class ThreadForegroundCheck extends Thread {
    private static final String TAG = ThreadForegroundCheck.class.getSimpleName();
    private final static long TIME_DELAY = 3 * 1000;

    private final Object m_ThreadBackCheck = new Object();
    /**
     * This flag is volatile so that a stopThread call from another thread is seen by the loop.
     */
    private volatile boolean isRunning = true;

    @Override
    public void run() {
        super.run();
        LogUtils.i(TAG, " ThreadForegroundCheck start thread ");
        while (isRunning) {
            synchronized (m_ThreadBackCheck) {
                try {
                    // The timed wait doubles as the polling interval. An interrupt only ends the
                    // current wait early, and the loop keeps running.
                    m_ThreadBackCheck.wait(TIME_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Running is checked again after waking, so a stop that cut the wait short does not
            // fire one last check.
            if (mListener != null && isRunning)
                mListener.onCheck(WindowUtils.getActivity() != null);
        }
        LogUtils.i(TAG, " ThreadForegroundCheck stop thread ");
    }

    private OnCheckListener mListener;

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        mListener = onCheckListener;
    }

    public void stopThread() {
        // The flag is cleared before notify, so the woken loop sees it and exits. If the loop is
        // not waiting at that moment, it exits after at most one more 3000 ms wait.
        isRunning = false;
        synchronized (m_ThreadBackCheck) {
            m_ThreadBackCheck.notify();
        }
    }

    public interface OnCheckListener {
        void onCheck(boolean isForeground);
    }
}
