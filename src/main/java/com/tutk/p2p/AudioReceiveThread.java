/*
 * Pulls audio frames from one AV channel on a background thread and passes a copy of each frame,
 * with its timestamp and frame index, to every registered listener. A thread serves either a
 * client-side channel or a device-side session. Whichever object the constructor received supplies
 * the AV index, and the other field stays null. The thread waits for that index to become
 * non-negative, drains old audio and then reads frames until stopReceiving clears the flag or the
 * index drops below zero. stopReceiving notifies the shared lock so a pending timed wait ends
 * early.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.p2p.utils.AVIOCTRLDEFs;
import com.tutk.p2p.utils.P2PLogUtils;
import com.tutk.p2p.utils.Packet;

class AudioReceiveThread extends Thread {
    /**
     * Volatile so that a value cleared by stopReceiving on another thread is seen by both loops in
     * run.
     */
    private volatile boolean running = true;
    private P2PClient.ChannelInfo clientSession;
    private P2PDeviceManager.DesSession deviceSession;
    private final Object lock = new Object();

    public AudioReceiveThread(P2PClient.ChannelInfo session) {
        this.clientSession = session;
    }

    public AudioReceiveThread(P2PDeviceManager.DesSession session) {
        this.deviceSession = session;
    }

    /**
     * The index is read fresh on every call, so the loops in run notice when the session owner
     * resets it to -1 (as releaseSession does) and end.
     */
    private int getAvIndex(){
        return clientSession == null ? deviceSession.avIndex : clientSession.avIndex;
    }

    /**
     * The flag is cleared before the notify so that a woken thread re-checks its loop condition
     * and exits, instead of sleeping out its timeout of up to 1000 ms.
     */
    public void stopReceiving() {
        running = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        super.run();
        P2PLogUtils.i("ThreadReceiveAudio", "===ThreadReceiveAudio start===");
        // Polls once a second until the AV channel exists; if stopReceiving comes first, the
        // thread falls through with running false.
        while (running && getAvIndex() < 0) {
            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Frames larger than 1024 bytes are not truncated; avRecvAudioData reports
        // AV_ER_BUFPARA_MAXSIZE_INSUFF for them instead.
        byte[] buf = new byte[1024];
        byte[] frameInfo = new byte[16];
        int[] frameIndex = new int[1];

        // Only the client side asks the peer to start audio, and only if the wait above ended with
        // a valid index rather than a stop.
        if(running && clientSession != null && clientSession.avIndex >= 0){
            clientSession.ioCtrlQueue.enqueue(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART,
                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(clientSession.avIndex));
        }

        if(getAvIndex() >= 0){
            // Drops audio buffered before this thread started, so the first frame delivered is a
            // current one.
            AVAPIs.avClientCleanAudioBuf(getAvIndex());
        }
        while (running && getAvIndex() >= 0) {
            int ret = AVAPIs.avRecvAudioData(getAvIndex(), buf, buf.length, frameInfo, frameInfo.length, frameIndex);
            if (ret > 0) {
                // buf is reused on the next read, so each listener gets its own copy of exactly
                // ret bytes.
                byte[] audio = new byte[ret];
                System.arraycopy(buf, 0, audio, 0, ret);
                // The timestamp is the int held in bytes 12 to 15 of the 16-byte frame info.
                long timestamp = Packet.byteArrayToInt_Little(frameInfo, 12);
                if(clientSession != null){
                    for(int i=0; i< TUTKP2P.TK_getClientListeners().size(); ++i){
                        TUTKP2P.TK_getClientListeners().get(i).receiveAudioInfo(clientSession.uid, clientSession.index, audio, timestamp, frameIndex[0]);
                    }
                }
                if(deviceSession != null){
                    for(int i=0; i< TUTKP2P.TK_getDeviceListeners().size(); ++i){
                        TUTKP2P.TK_getDeviceListeners().get(i).receiveAudioInfo(deviceSession.sid, audio, timestamp, frameIndex[0]);
                    }
                }
            } else if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
                // A short 4 ms back-off before polling again; stopReceiving can cut it short
                // through the same lock.
                try {
                    synchronized (lock) {
                        lock.wait(4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ret == AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {
                P2PLogUtils.e("ThreadReceiveAudio", " AV_ER_BUFPARA_MAXSIZE_INSUFF ");
                try {
                    synchronized (lock) {
                        lock.wait(4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other error only slows polling to every 33 ms; the loop ends only through
                // the running flag or a negative AV index.
                P2PLogUtils.e("ThreadReceiveAudio", " avRecvAudioData error " + ret);
                try {
                    synchronized (lock) {
                        lock.wait(33);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Tells the peer to stop audio and clears the buffer only while the client channel still
        // has a valid index.
        if(clientSession != null && clientSession.avIndex >= 0){
            clientSession.ioCtrlQueue.enqueue(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP,
                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(clientSession.avIndex));
            AVAPIs.avClientCleanAudioBuf(clientSession.avIndex);
        }
        P2PLogUtils.i("ThreadReceiveAudio", "===ThreadReceiveAudio exit===");
    }
}
