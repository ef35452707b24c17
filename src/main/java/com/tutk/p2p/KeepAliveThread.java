package com.tutk.p2p;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.p2p.utils.P2PLogUtils;

/**
 * Thread that checks one IOTC session every second, once its id is known, and reports each answer to
 * the listeners (-22 closed by the peer, -23 peer timed out). Built with either a client or a device
 * session; a listener may disconnect from inside the report, so the loop rechecks running after it.
 */
class KeepAliveThread extends Thread {

    private P2PClient client = null;
    private P2PDeviceManager.DesSession device = null;

    private boolean running = true;
    private final Object lock = new Object();

    public KeepAliveThread(P2PClient client) {
        this.client = client;
    }

    public KeepAliveThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    /**
     * Read on every pass, so the client's session id may be set after the thread starts.
     */
    private int getSid(){
        if (client == null){
            return device.sid;
        }
        return client.sessionId;
    }

    public void terminate() {
        running = false;

        synchronized (lock) {
            lock.notify();
        }
    }

    public void run() {
        P2PLogUtils.i("ThreadKeepAlive", "===ThreadKeepAlive start===");
        St_SInfo info = new St_SInfo();

        while (running) {
            synchronized (lock) {
                try {
                    // Up to one second between checks; terminate() ends the wait early.
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int sid = getSid();
            // Checked after the wait, since a listener may have terminated the thread during the
            // last report. A negative sid means the session is not open yet.
            if (!running || sid < 0) {
                continue;
            }
            // info is reused for every check and passed on to listeners, so they must copy what
            // they keep.
            int ret = IOTCAPIs.IOTC_Session_Check(sid, info);

            if (client != null) {
                // Read once, so every listener gets the same UID for this check.
                String uid = client.deviceUid;
                for (int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                    TUTKP2P.TK_getClientListeners().get(i).receiveSessionCheckInfo(uid, info, ret);
                }
            }

            if (device != null) {
                for (int i = 0; i < TUTKP2P.TK_getDeviceListeners().size(); i++) {
                    TUTKP2P.TK_getDeviceListeners().get(i).receiveSessionCheckInfo(sid, info, ret);
                }
            }
        }

        P2PLogUtils.i("ThreadKeepAlive", "===ThreadKeepAlive exit===");
    }
}
