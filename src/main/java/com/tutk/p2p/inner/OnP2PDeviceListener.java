package com.tutk.p2p.inner;

import com.tutk.IOTC.St_AvStatus;
import com.tutk.IOTC.St_SInfo;

/**
 * Events of the clients connected to this device, by session id.
 */
public interface OnP2PDeviceListener {

    void receiveOnLineInfo(String uid, int result);

    void receiveIOTCListenInfo(int sid);

    /** state 2 started, 3 failed (avIndex is the error) */
    void receiveAvServerStart(int sid, int avIndex, int state);

    void receiveIOCtrlDataInfo(int sid, int type, byte[] data);

    void sendIOCtrlDataInfo(int sid, int type, int result, byte[] data);

    void receiveVideoInfo(int sid, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame);

    void receiveAudioInfo(int sid, byte[] data, long timestamp, int frameNo);

    /** result -22: session closed by the client, -23: client timed out */
    void receiveSessionCheckInfo(int sid, St_SInfo info, int result);

    /**
     * result is the return of avStatusCheck. status is reused on each check, so copy what you
     * keep.
     */
    void receiveStatusCheckInfo(int sid, St_AvStatus status, int result);
}
