/*
 * Mutable holder for one connection; the session and channel numbers start at -1, and it also
 * holds a timer.
 */
package com.tutk.mediasdk.obj;

import com.tutk.mediasdk.custom.thread.ThreadTimerClock;

public class ConnectInfo {
    public String mAccountID;
    public String mDeviceUID;
    public String mNickName;
    public int mClientSID = -1;
    public int mDeviceChannel = -1;
    public boolean mByClientConnect;

    public ThreadTimerClock mThreadTimer;

}
