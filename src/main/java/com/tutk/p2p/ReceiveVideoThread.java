/*
 * Pulls video frames from one AV channel and hands each to the client or device listeners, along
 * with fields read from the 16-byte frame info. As in the other threads here, it first waits for
 * the channel's AV index to become non-negative. For a client channel it queues type 511 on the
 * channel's IO control queue before receiving and 767 after. The device-side ReceiveIOCtrlThread
 * maps those codes to starting and stopping video sending. setKeyFrameOnly can be toggled from
 * another thread to drop non-key frames.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.p2p.utils.AVIOCTRLDEFs;
import com.tutk.p2p.utils.P2PLogUtils;
import com.tutk.p2p.utils.Packet;

class ReceiveVideoThread extends Thread {
    private P2PClient.ChannelInfo session = null;
    private P2PDeviceManager.DesSession device = null;

    private volatile boolean running = true;
    private final Object lock = new Object();

    /**
     * Volatile so that a call to setKeyFrameOnly from another thread takes effect on the next
     * frame read.
     */
    private volatile boolean keyFrameOnly = false;

    public ReceiveVideoThread(P2PClient.ChannelInfo session) {
        this.session = session;
    }

    public ReceiveVideoThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    private int getAvIndex(){
        if (session == null){
            return device.avIndex;
        }
        return session.avIndex;
    }

    public void setKeyFrameOnly(boolean isKeyFrameOnly){
        keyFrameOnly = isKeyFrameOnly;
    }

    public void terminate() {
        running = false;

        synchronized (lock) {
            lock.notify();
        }
    }

    public void run() {
        super.run();

        P2PLogUtils.i("ThreadReceiveVideo", "===ThreadReceiveVideo start===");

        while (running && getAvIndex() < 0) {

            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Starting size only; each AV_ER_BUFPARA_MAXSIZE_INSUFF result multiplies it by ten
        // (102400 becomes 1024000), and it never shrinks.
        int videoBufSize = 102400;

        byte[] videoBuffer = new byte[videoBufSize];
        int[] outBufSize = new int[1];
        int[] outFrameSize = new int[1];
        int[] outFrmInfoBufSize = new int[1];
        byte[] byFrmInfoBuf = new byte[16];
        int[] pnTimeStamp = new int[1];

        // Only the client side queues the start request, and only if terminate did not end the
        // wait for the index.
        if (running && session != null && session.avIndex >= 0){
            session.ioCtrlQueue.enqueue(511,
                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avIndex));
        }

        // Clears any buffered video before the first read, so delivery starts from frames received
        // from now on.
        if (getAvIndex()>=0){
            AVAPIs.avClientCleanVideoBuf(getAvIndex());
        }

        // Unlike the loops in the other threads, this one also ends when the AV index turns
        // negative.
        while (running && getAvIndex() >= 0) {

            int ret = AVAPIs.avRecvFrameData2(getAvIndex(), videoBuffer, videoBuffer.length, outBufSize, outFrameSize, byFrmInfoBuf, byFrmInfoBuf.length, outFrmInfoBufSize, pnTimeStamp);

            if (ret > 0) {

                // Frame info as read here: byte 2 equal to 1 marks a key frame, byte 4 is passed
                // on as quality, and the int at offset 12, read with Packet.byteArrayToInt_Little,
                // becomes ts; pnTimeStamp is forwarded separately.
                long ts = Packet.byteArrayToInt_Little(byFrmInfoBuf, 12);

                boolean isKeyFrame = byFrmInfoBuf[2] == 1;

                byte quality = byFrmInfoBuf[4];

                if (keyFrameOnly && !isKeyFrame){
                    continue;
                }

                // Only the first ret bytes are copied, so listeners get an array sized to the
                // frame rather than the whole buffer.
                byte[] data = new byte[ret];
                System.arraycopy(videoBuffer, 0, data, 0, ret);

                if (session != null) {
                    for (int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                        TUTKP2P.TK_getClientListeners().get(i).receiveVideoInfo(session.uid, session.index, data, ts, pnTimeStamp[0], quality, isKeyFrame);
                    }
                }

                if (device != null) {
                    for (int i = 0; i < TUTKP2P.TK_getDeviceListeners().size(); i++) {
                        TUTKP2P.TK_getDeviceListeners().get(i).receiveVideoInfo(device.sid, data, ts, pnTimeStamp[0], quality, isKeyFrame);
                    }
                }
            } else if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
                    // No frame ready: pause up to 4 ms, or until terminate, before reading again.
                    try {
                        synchronized (lock) {
                            lock.wait(4);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (ret == AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {	// Buffer is not sufficient
                    // Replaces the buffer with one ten times its current length; the next
                    // avRecvFrameData2 call passes the new length.
                    videoBuffer = new byte[videoBuffer.length * 10];			// Increase the size of the buffer
                    P2PLogUtils.e("ThreadReceiveVideo", " AV_ER_BUFPARA_MAXSIZE_INSUFF ");
                    try {
                        synchronized (lock) {
                            lock.wait(4);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other failure backs off 33 ms.
                    P2PLogUtils.e("ThreadReceiveVideo", " readSize error " + ret);
                    try {
                        synchronized (lock) {
                            lock.wait(33);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }

        // The stop request and the final buffer clean happen only for client channels whose index
        // is still valid.
        if (session != null && session.avIndex >= 0){
            session.ioCtrlQueue.enqueue(767,
                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avIndex));
            AVAPIs.avClientCleanVideoBuf(session.avIndex);
        }

        P2PLogUtils.i("ThreadReceiveVideo", "===ThreadReceiveVideo exit===");
    }
}
