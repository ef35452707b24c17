/*
 * Sleeps about one second per loop, then formats the time elapsed since start() and passes it to
 * the listener. stopThread ends the loop and wakes the wait early.
 */
package com.tutk.mediasdk.custom.thread;

import java.util.Locale;

/**
 * Counts the time since start() and reports it about once a second as "mm:ss" (or "h:mm:ss").
 */
public class ThreadTimerClock extends Thread {
    private final static long TIME_DELAY = 1000;

    private final Object mLock = new Object();
    private volatile boolean isRunning = true;
    /**
     * Set at construction and reset in start(), so getTime() before start() counts from
     * construction.
     */
    private volatile long mStartTime = System.currentTimeMillis();
    private volatile OnThreadListener mListener;

    @Override
    public synchronized void start() {
        mStartTime = System.currentTimeMillis();
        super.start();
    }

    @Override
    public void run() {
        while (isRunning) {
            synchronized (mLock) {
                try {
                    // Ends after one second, or at once when stopThread notifies.
                    mLock.wait(TIME_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            OnThreadListener listener = mListener;
            // isRunning is checked again after the wait, so no tick is reported after stopThread.
            // Each value is read from the clock, so the wait's drift does not add up. For example,
            // 125 s gives "02:05" and 3725 s gives "1:02:05".
            if (listener != null && isRunning) {
                long seconds = getTime() / 1000;
                String time = seconds >= 3600
                        ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                        : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
                listener.onTime(time);
            }
        }
    }

    /**
     * Milliseconds elapsed since start().
     */
    public long getTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    public void setThreadListener(OnThreadListener listener) {
        mListener = listener;
    }

    public void stopThread() {
        isRunning = false;
        synchronized (mLock) {
            mLock.notify();
        }
    }

    public interface OnThreadListener {
        void onTime(String time);
    }
}
