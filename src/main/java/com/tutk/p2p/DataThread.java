/*
 * Polls AVAPIs.avStatusCheck for one AV channel about once a second and hands the result code and
 * the shared St_AvStatus to every listener in TUTKP2P's client or device list. The owner starts
 * the thread, and terminate() ends the loop without waiting out the current second.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.St_AvStatus;
import com.tutk.p2p.utils.P2PLogUtils;

/**
 * Thread that checks one AV channel every second, once it is open, and reports each answer to the
 * listeners. Built with either a client channel or a device session; terminate() wakes it at once.
 */
class DataThread extends Thread {

    /**
     * Exactly one of these two is set, by whichever constructor is used; the other stays null, and
     * that choice decides both where the avIndex comes from and which listener list gets the
     * reports.
     */
    private P2PClient.ChannelInfo session = null;
    private P2PDeviceManager.DesSession device = null;

    private boolean running = true;
    private final Object lock = new Object();

    public DataThread(P2PClient.ChannelInfo session) {
        this.session = session;
    }

    public DataThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    private int getAvIndex(){
        if (session == null){
            return device.avIndex;
        }
        return session.avIndex;
    }

    public void terminate() {
        // running is cleared before the notify, so the woken loop skips the status call and leaves
        // at once.
        running = false;

        synchronized (lock) {
            lock.notify();
        }
    }

    public void run() {
        P2PLogUtils.i("ThreadData", "===ThreadData start===");
        St_AvStatus status = new St_AvStatus();

        while (running) {
            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int avIndex = getAvIndex();
            // A negative avIndex means the channel is not open yet, so the thread keeps waiting
            // instead of checking it.
            if (!running || avIndex < 0) {
                continue;
            }
            int ret = AVAPIs.avStatusCheck(avIndex, status);

            if (session != null) {
                for (int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                    TUTKP2P.TK_getClientListeners().get(i).receiveStatusCheckInfo(session.uid, status, ret);
                }
            }

            if (device != null) {
                for (int i = 0; i < TUTKP2P.TK_getDeviceListeners().size(); i++) {
                    TUTKP2P.TK_getDeviceListeners().get(i).receiveStatusCheckInfo(device.sid, status, ret);
                }
            }
        }

        P2PLogUtils.i("ThreadData", "===ThreadData exit===");
    }
}
