/*
 * Declares the calls of the P2P layer in two groups, plus setup calls. TK_client_* calls act on
 * connections this side opened to a device UID. TK_device_* calls act on this side as a logged-in
 * device and its client sessions. The remaining calls cover init, uninit, versions, debug output
 * and listener registration. Most calls return nothing; only init, uninit and login return an int,
 * and connection, stream and check events arrive through OnP2PClientListener and
 * OnP2PDeviceListener.
 */
package com.tutk.p2p.inner;

/**
 * Public API of the P2P layer: a client connects to a device by UID, a device logs in and serves the
 * clients that connect to it (by session id); both carry video, audio and IOCtrl messages.
 */
public interface ITUTKP2P {

    void TK_client_connect(String deviceUID, String password, int channel);

    void TK_client_disConnect(String deviceUID);

    void TK_client_disConnectAll();

    boolean TK_client_isConnected(String deviceUID, int channel);

    void TK_client_onSendAudioData(String deviceUID, int channel, byte[] data, int len, long timestamp);

    void TK_client_onSendVideoData(String deviceUID, int channel, byte[] data, boolean isIFrame, long timestamp);

    void TK_client_sendIOCtrl(String deviceUID, int channel, int type, byte[] data);

    void TK_client_startListener(String deviceUID, int channel);

    void TK_client_startReceiveVideo(String deviceUID, int channel, boolean isLowQuality);

    void TK_client_startSpeaking(String deviceUID, int channel);

    void TK_client_startSendVideo(String deviceUID, int channel);

    void TK_client_stopListener(String deviceUID, int channel);

    void TK_client_stopReceiveVideo(String deviceUID, int channel);

    void TK_client_stopSendVideo(String deviceUID, int channel);

    void TK_client_stopSpeaking(String deviceUID, int channel);

    /**
     * The device-side calls name a client by sid or address a channel; TK_device_checkOnLine is
     * the exception and takes a UID and a timeout.
     */
    void TK_device_checkOnLine(String curUid, long timeOut);

    void TK_device_disConnect(int sid);

    void TK_device_disConnectAll();

    boolean TK_device_isConnected(int channel);

    int TK_device_login(String uid, String authKey);

    void TK_device_logout();

    void TK_device_onSendAudioData(int channel, byte[] data, int len, long timestamp);

    void TK_device_onSendVideoData(int channel, byte[] data, boolean isIFrame, long timestamp);

    void TK_device_sendIOCtrl(int channel, int type, byte[] data);

    String TK_getAVAPIsVersion();

    String TK_getIOTCAPIsVersion();

    int TK_init();

    /**
     * Listeners are registered per side, client or device, and are removed with the matching
     * TK_unRegister call.
     */
    void TK_registerClientListener(OnP2PClientListener listener);

    void TK_registerDeviceListener(OnP2PDeviceListener listener);

    void TK_setDebug(boolean enable);

    int TK_unInit();

    void TK_unRegisterClientListener(OnP2PClientListener listener);

    void TK_unRegisterDeviceListener(OnP2PDeviceListener listener);

    String TK_getP2PVersion();
}
