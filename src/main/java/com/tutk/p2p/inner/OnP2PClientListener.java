package com.tutk.p2p.inner;

import com.tutk.IOTC.St_AvStatus;
import com.tutk.IOTC.St_SInfo;

/**
 * Events of the connections this side made as a client, by device UID and channel.
 */
public interface OnP2PClientListener {

    /** state 1 connecting, 2 connected (sid >= 0), 3 failed (sid is the error) */
    void receiveConnectInfo(String uid, int sid, int state);

    /** AV start: state 1 starting, 2 started (avIndex >= 0), 3 failed (avIndex is the error) */
    void receiveClientStartInfo(String uid, int avIndex, int state);

    void receiveIOCtrlDataInfo(String uid, int channel, int type, byte[] data);

    void sendIOCtrlDataInfo(String uid, int channel, int type, int result, byte[] data);

    void receiveVideoInfo(String uid, int channel, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame);

    void receiveAudioInfo(String uid, int channel, byte[] data, long timestamp, int frameNo);

    /** result -22: session closed by the device, -23: device timed out */
    void receiveSessionCheckInfo(String uid, St_SInfo info, int result);

    /**
     * result is the return of avStatusCheck for the channel. status is the object that call
     * filled, reused on each check.
     */
    void receiveStatusCheckInfo(String uid, St_AvStatus status, int result);
}
