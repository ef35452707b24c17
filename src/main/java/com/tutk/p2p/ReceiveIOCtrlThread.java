/*
 * Receives IO control messages on one AV channel and passes them on to registered listeners. A
 * thread is built for either a client channel (P2PClient.ChannelInfo) or a device session
 * (P2PDeviceManager.DesSession). getAvIndex reads the current AV index from whichever was given,
 * so receiving starts only once that index is set elsewhere. On the device side, some types also
 * drive TUTKP2P directly: starting or stopping speaking, video sending, the listener and video
 * receiving. These include the type codes the client-side send and receive threads queue when they
 * begin and end. terminate clears the running flag and wakes any wait on lock.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.p2p.utils.AVIOCTRLDEFs;
import com.tutk.p2p.utils.P2PLogUtils;
import com.tutk.p2p.utils.Packet;

class ReceiveIOCtrlThread extends Thread {

    /**
     * Only the object passed to the constructor is set; the other stays null, and the null checks
     * below pick the client or device path from that.
     */
    private P2PClient.ChannelInfo session = null;
    private P2PDeviceManager.DesSession device = null;

    /**
     * Volatile because terminate runs on another thread and both loops must see the change.
     */
    private volatile boolean running = true;
    private final Object lock = new Object();


    public ReceiveIOCtrlThread(P2PClient.ChannelInfo session) {
        this.session = session;
    }

    public ReceiveIOCtrlThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    private int getAvIndex(){
        if (session == null){
            return device.avIndex;
        }
        return session.avIndex;
    }

    public void terminate() {
        running = false;

        synchronized (lock) {
            lock.notify();
        }
    }

    public void run() {
        P2PLogUtils.i("ThreadReceiveIOCtrl", "===ThreadReceiveIOCtrl start===");

        // Checks the AV index once a second until it is non-negative; the notify in terminate cuts
        // the wait short so the thread can exit without ever connecting.
        while (running && getAvIndex() < 0) {

            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        while ( running ) {
            if (getAvIndex() < 0){
                continue ;
            }
            // A fresh 1024-byte buffer is used for each call; ret is the received length, so a
            // 6-byte message gives ret 6 and a 6-byte copy for the listeners.
            int[] ioctrlType = new int[1];
            byte[] ioctrlBuf = new byte[1024];
            int ret = AVAPIs.avRecvIOCtrl(getAvIndex(), ioctrlType, ioctrlBuf, ioctrlBuf.length, 0);

            if (ret >= 0) {

                P2PLogUtils.i("ThreadReceiveIOCtrl", "avReceiveIOCtrl(" + getAvIndex()+ ", 0x" + Integer.toHexString(ioctrlType[0]) + ", " + Packet.getHex(ioctrlBuf, ret) + ")" );

                byte[] data = new byte[ret];
                System.arraycopy(ioctrlBuf, 0, data, 0, ret);

                // For device sessions the known types act on TUTKP2P before any listener is
                // called; any other type only reaches the listeners.
                if (device != null){
                    switch (ioctrlType[0]) {
                        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_startSpeaking(device.sid);
                            break;
                        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_stopSpeaking(device.sid);
                            break;

                        case 511:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_startSendVideo(device.sid);
                            break;
                        case 767:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_stopSendVideo(device.sid);
                            break;

                        case 848:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_startListener(device.sid);
                            break;
                        case 849:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_stopListener(device.sid);
                            break;

                        case 1023:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_startReceiveVideo(device.sid, false);
                            break;
                        case 1279:
                            ((TUTKP2P)TUTKP2P.TK_getInstance()).TK_device_stopReceiveVideo(device.sid);
                            break;
                    }
                }

                if (session != null) {
                    for (int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                        TUTKP2P.TK_getClientListeners().get(i).receiveIOCtrlDataInfo(session.uid, session.index, ioctrlType[0], data);
                    }
                }

                if (device != null){
                    for (int i = 0; i < TUTKP2P.TK_getDeviceListeners().size(); i++) {
                        TUTKP2P.TK_getDeviceListeners().get(i).receiveIOCtrlDataInfo(device.sid, ioctrlType[0], data);
                    }

                }

            }
            else {
                // Any negative result waits up to 100 ms, or until terminate, before receiving
                // again.
                synchronized (lock) {
                    try {
                        lock.wait(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        P2PLogUtils.i("ThreadReceiveIOCtrl", "===ThreadReceiveIOCtrl exit===");
    }
}
