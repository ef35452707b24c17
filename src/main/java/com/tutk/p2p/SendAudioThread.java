/*
 * Queues audio frames handed in by the caller and sends them over one AV channel on a thread of
 * its own. addAudioData and the removal in run both synchronize on the thread object, so callers
 * and the sender share audioQueue in arrival order. For a client channel it queues type 848 on the
 * channel's IO control queue before sending and 849 on exit. The device-side ReceiveIOCtrlThread
 * maps those codes to starting and stopping its listener. The thread ends on terminate, or on send
 * results logged as a remote timeout, a remote close or an invalid SID.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.p2p.obj.AudioDataInfo;
import com.tutk.p2p.utils.AVIOCTRLDEFs;
import com.tutk.p2p.utils.P2PLogUtils;

import java.util.ArrayList;

class SendAudioThread extends Thread {

    private boolean running = true;
    private final Object lock = new Object();

    private P2PClient.ChannelInfo session = null;
    private P2PDeviceManager.DesSession device = null;

    private volatile ArrayList<AudioDataInfo> audioQueue = new ArrayList<>();

    public SendAudioThread(P2PClient.ChannelInfo session) {
        this.session = session;

    }

    public SendAudioThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    private int getAvIndex(){
        if (session == null){
            return device.avIndex;
        }
        return session.avIndex;
    }

    /**
     * The frame is dropped rather than queued once terminated or while the AV index is negative;
     * the byte array is stored by reference, so changes the caller makes before it is sent are
     * what gets sent.
     */
    protected synchronized void addAudioData(byte[] mDataBytes, int size, long timeStamp) {
        if (running && getAvIndex()>=0){

            AudioDataInfo audioDataInfo = new AudioDataInfo();
            audioDataInfo.mDataBytes = mDataBytes;
            audioDataInfo.size = size;
            audioDataInfo.timeStamp = timeStamp;

            audioQueue.add(audioDataInfo);
        }
    }

    public synchronized void terminate() {
        running = false;

        synchronized (lock) {
            lock.notify();
        }

        // Clears under the lock that addAudioData and the run loop's removal take; run()
        // clears again on exit.
        audioQueue.clear();
    }

    public void run() {
        super.run();
        P2PLogUtils.i("ThreadSendAudio", "===ThreadSendAudio start===");

        while (running && getAvIndex() < 0) {

            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (running && session != null && session.avIndex>=0) {
            session.ioCtrlQueue.enqueue(848, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avIndex));
        }

        while ( running ) {

            // The unlocked emptiness check only decides whether to sleep; the locked recheck below
            // covers terminate clearing the queue in between.
            if (audioQueue.isEmpty()) {
                synchronized (lock) {
                    try {
                        lock.wait(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            else {

                AudioDataInfo audioDataInfo;
                synchronized (this) {
                    audioDataInfo = audioQueue.isEmpty() ? null : audioQueue.remove(0);
                }

                if (audioDataInfo == null){
                    continue;
                }

                // Audio frame info carries only the timestamp; all the other fields passed are
                // zero.
                byte[] frameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((byte)0, (byte)0, (byte)0, (byte) 0, audioDataInfo.timeStamp);
                int result = AVAPIs.avSendAudioData(getAvIndex(), audioDataInfo.mDataBytes, audioDataInfo.size, frameInfo, frameInfo.length);

                // These three results call terminate, which ends the loop at its next check and
                // empties the queue.
                if (result == -20016) {

                    P2PLogUtils.e("ThreadSendAudio", "===ThreadSendAudio exit by avSendFrameData AV_ER_REMOTE_TIMEOUT_DISCONNECT ===");
                    terminate();

                } else if (result == -20015) {

                    P2PLogUtils.e("ThreadSendAudio", "===ThreadSendAudio exit by avSendFrameData AV_ER_SESSION_CLOSE_BY_REMOTE ===");
                    terminate();

                } else if (result == -14) {

                    P2PLogUtils.e("ThreadSendAudio", "===ThreadSendAudio exit by avSendFrameData IOTC_ER_INVALID_SID ===");
                    terminate();

                } else if ( result == -20006 ) {
                    // An oversize frame is logged and dropped, and sending goes on with the next
                    // one.
                    P2PLogUtils.e("ThreadSendAudio", "===ThreadSendAudio error by avSendFrameData AV_ER_EXCEED_MAX_SIZE ===");
                } else if (result < 0 && result != -20000) {
                    // A result of -20000 is not logged, and neither is any non-negative result.
                    P2PLogUtils.e("ThreadSendAudio", "===ThreadSendAudio avSendFrameData undefine error result === " + result + " checkAvIndex = " + getAvIndex());
                }
            }
        }

        // The stop request is queued however the loop ended, as long as the client channel's index
        // is still non-negative.
        if (session != null && session.avIndex>=0) {
            session.ioCtrlQueue.enqueue(849, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avIndex));
        }

        audioQueue.clear();

        P2PLogUtils.i("ThreadSendAudio", "===ThreadSendAudio exit===");
    }
}
