/*
 * Queues encoded video frames handed in by the caller and sends them over one AV channel on a
 * thread of its own, starting only at a key frame. addVideoData and the removal in run synchronize
 * on the thread object and share videoQueue in arrival order. For a client channel it queues type
 * 1023 on the IO control queue before sending and 1279 on exit. The device-side
 * ReceiveIOCtrlThread maps those codes to starting and stopping video receiving. The thread ends
 * on terminate, or on send results logged as a remote timeout, a remote close or an invalid SID.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.p2p.obj.VideoDataInfo;
import com.tutk.p2p.utils.AVIOCTRLDEFs;
import com.tutk.p2p.utils.P2PLogUtils;

import java.util.ArrayList;

class SendVideoThread extends Thread {

    private boolean running = true;
    private final Object lock = new Object();

    private P2PClient.ChannelInfo session = null;
    private P2PDeviceManager.DesSession device = null;

    private volatile ArrayList<VideoDataInfo> videoQueue = new ArrayList<>();

    public SendVideoThread(P2PClient.ChannelInfo session) {
        this.session = session;
    }

    public SendVideoThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    private int getAvIndex(){
        if (session == null){
            return device.avIndex;
        }
        return session.avIndex;
    }

    /**
     * keyFrame becomes flag 1, otherwise 0; the flag gates sending in run and is written into the
     * frame info. Frames are ignored once terminated or while the AV index is negative.
     */
    protected synchronized void addVideoData(byte[] mDataBytes, boolean keyFrame, long timeStamp) {
        if (running && getAvIndex()>=0) {
            VideoDataInfo videoDataInfo = new VideoDataInfo();
            videoDataInfo.mDataBytes = mDataBytes;
            if (keyFrame) {
                videoDataInfo.flag = 1;
            } else {
                videoDataInfo.flag = 0;
            }
            videoDataInfo.timeStamp = timeStamp;

            videoQueue.add(videoDataInfo);
        }
    }

    public synchronized void terminate() {
        running = false;

        synchronized (lock) {
            lock.notify();
        }

        videoQueue.clear();
    }

    public void run() {
        super.run();
        P2PLogUtils.i("ThreadSendVideo", "===ThreadSendVideo start===");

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
            session.ioCtrlQueue.enqueue(1023, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avIndex));
        }

        // Frames are skipped until a key frame arrives; for a queue of P, P, K, P only K and the
        // last P are sent.
        boolean waitKeyFrame = true;

        while ( running ) {

            if (videoQueue.isEmpty()) {
                synchronized (lock) {
                    try {
                        lock.wait(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {

                VideoDataInfo videoDataInfo;
                synchronized (this) {
                    // Rechecked under the lock because terminate may clear the queue between the
                    // unlocked isEmpty check and this removal.
                    videoDataInfo = videoQueue.isEmpty() ? null : videoQueue.remove(0);
                }

                if (videoDataInfo == null){
                    continue ;
                }

                if (waitKeyFrame && videoDataInfo.flag != 1){
                    continue ;
                }

                waitKeyFrame = false;

                // The frame info carries the flag, the AV index cast to a byte and the timestamp;
                // the whole mDataBytes array is sent, whereas the audio path passes a separate
                // size.
                byte[] frameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((byte)0, videoDataInfo.flag, (byte)getAvIndex(), (byte) 0, videoDataInfo.timeStamp);
                int result = AVAPIs.avSendFrameData(getAvIndex(), videoDataInfo.mDataBytes, videoDataInfo.mDataBytes.length, frameInfo, frameInfo.length);

                // These three results call terminate, which ends the loop at its next check and
                // empties the queue.
                if (result == -20016) {

                    P2PLogUtils.e("ThreadSendVideo", "===ThreadSendVideo exit by avSendFrameData AV_ER_REMOTE_TIMEOUT_DISCONNECT ===");
                    terminate();

                } else if (result == -20015) {

                    P2PLogUtils.e("ThreadSendVideo", "===ThreadSendVideo exit by avSendFrameData AV_ER_SESSION_CLOSE_BY_REMOTE ===");
                    terminate();

                } else if (result == -14){

                    P2PLogUtils.e("ThreadSendVideo", "===ThreadSendVideo exit by avSendFrameData IOTC_ER_INVALID_SID ===");
                    terminate();

                } else if( result == -20006 ) {
                    // After -20006 the send buffer is reset, and the following frames are skipped
                    // again until the next key frame.
                    AVAPIs.avServResetBuffer(getAvIndex(), 0, 0);
                    waitKeyFrame = true;
                    P2PLogUtils.e("ThreadSendVideo", "===ThreadSendVideo error by avSendFrameData AV_ER_EXCEED_MAX_SIZE ===");
                }
                else if (result < 0 && result != -20006){
                    P2PLogUtils.e("ThreadSendVideo", "===ThreadSendVideo avSendFrameData undefine error result === " + result + " checkAvIndex = " + getAvIndex());
                }
            }
        }

        // The stop request is queued however the loop ended, as long as the client channel's index
        // is still non-negative.
        if (session != null && session.avIndex>=0) {
            session.ioCtrlQueue.enqueue(1279, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(session.avIndex));
        }

        videoQueue.clear();

        P2PLogUtils.i("ThreadSendVideo", "===ThreadSendVideo exit===");
    }
}
