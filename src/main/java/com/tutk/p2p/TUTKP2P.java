/*
 * A process-wide singleton that fronts the P2P library in two roles: as a client it keeps one
 * P2PClient per device UID, and as a device it forwards every call to a single P2PDeviceManager.
 * Client calls find their target with a case-insensitive UID scan of a copy-on-write list, then
 * act on one channel of that client. Listener lists live in a static holder so other classes in
 * the package can reach them. TK_init sets up the IOTC layer and then the AV layer, and TK_unInit
 * releases them in reverse order.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.p2p.inner.ITUTKP2P;
import com.tutk.p2p.inner.OnP2PClientListener;
import com.tutk.p2p.inner.OnP2PDeviceListener;
import com.tutk.p2p.permission.PermissionCheck;
import com.tutk.p2p.utils.P2PLogUtils;
import com.tutk.p2p.utils.P2PSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 入口类
 */
public final class TUTKP2P implements ITUTKP2P {

    /**
     * Defaults offered to callers; none of these four is read anywhere in this class.
     */
    public static final String DEFAULT_ACCOUNT = "admin";
    public static final String DEFAULT_PASSWORD = "888888ii";
    public static final int DEFAULT_CHANNEL = 0;
    public static final int DEFAULT_STREAM_SERVER = 0;

    /**
     * State codes 1 through 4; this class only declares them and never compares against them.
     */
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 3;
    public static final int CONNECTION_STATE_DISCONNECTED = 4;

    private static final String TAG = "TUTKP2P";

    /* P2P Client */
    private final List<P2PClient> mClientList = new CopyOnWriteArrayList<>();

    /* P2P Device */
    private final P2PDeviceManager mDevice = new P2PDeviceManager();

    /* P2P Client Listener */
    protected static List<OnP2PClientListener> TK_getClientListeners() {
        // Returns the shared static list itself. Because it is copy-on-write, it can be iterated
        // while listeners are being registered or removed, without a
        // ConcurrentModificationException.
        return InstanceHolder.clientListeners;
    }

    /* 多摄像机数 */
    private static final int MAX_CAMERA_LIMIT = 16;


    /* P2P Device Listener */
    protected static List<OnP2PDeviceListener> TK_getDeviceListeners() {
        return InstanceHolder.deviceListeners;
    }

    /**
     * Returns the one instance, typed as the interface. The holder is initialized on first access,
     * so the constructor's logging and permission check run at that moment and only once.
     */
    public static ITUTKP2P TK_getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: JVM class initialization makes creating the instance and both lists lazy and
     * thread-safe without explicit locking.
     */
    private static class InstanceHolder {
        private static final TUTKP2P instance = new TUTKP2P();
        private static final List<OnP2PClientListener> clientListeners = new CopyOnWriteArrayList<>();
        private static final List<OnP2PDeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    }

    /***********************************************Client****************************************************/

    @Override
    public void TK_client_connect(String deviceUID, String password, int channel) {

        //遍历已经存在的列表查看该通道是否已经连接 有则直接返回
        for (P2PClient p2PClient : mClientList) {
            // Matching ignores case, so UIDs that differ only in letter case share one P2PClient.
            // A null deviceUID throws NullPointerException once the list holds any client.
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                for (P2PClient.ChannelInfo item : p2PClient.channels) {
                    // A channel already in the client's channel list is refused with an error log,
                    // so it must be disconnected before it can be connected again.
                    if (item.index == channel) {
                        P2PLogUtils.e(TAG, "TK_client_connect error ! this uid " + deviceUID + " channel is " + channel + " has already connect please call TK_client_disConnectDevice");

                        return;
                    }
                }
                // Known UID but new channel: the existing client opens the extra channel instead
                // of a second client being created.
                p2PClient.connect(deviceUID, password, channel);
                return;
            }
        }
        //如果没有存在 只能就连接
        P2PClient p2PClient = new P2PClient();
        // The client is added to the list only after connect returns; if connect throws, the
        // client is never tracked.
        p2PClient.connect(deviceUID, password, channel);
        mClientList.add(p2PClient);

    }

    /**
     * Calls disconnect on the first client whose UID matches and then drops it from the list; an
     * unknown UID only logs an error.
     */
    @Override
    public void TK_client_disConnect(String deviceUID) {
        P2PClient target = null;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                target = p2PClient;
                break;
            }
        }

        if (target != null) {
            target.disconnect();
            mClientList.remove(target);
        } else {
            P2PLogUtils.e(TAG, " TK_client_disConnect error ! not found this uid " + deviceUID);
        }
    }

    /**
     * 释放所有连接
     */
    @Override
    public void TK_client_disConnectAll() {
        // Each client in the list's snapshot is disconnected before the list is emptied.
        for (P2PClient p2PClient : mClientList) {
            p2PClient.disconnect();
        }
        mClientList.clear();
    }

    /**
     * Only the first UID match is asked. An unknown UID yields false, the same answer as a known
     * UID whose channel is not connected, but it also logs an error.
     */
    @Override
    public boolean TK_client_isConnected(String deviceUID, int channel) {
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                return p2PClient.isChannelConnected(channel);
            }
        }

        P2PLogUtils.e(TAG, " TK_client_isConnected error ! not found this uid " + deviceUID);
        return false;
    }

    /**
     * 发送音频数据
     */
    @Override
    public void TK_client_onSendAudioData(String deviceUID, int channel, byte[] data, int len, long timestamp) {
        // Unlike the control and start/stop calls, an unknown UID here drops the frame without any
        // log, and the frame goes only to the first matching client.
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.deliverAudioFrame(channel, data, len, timestamp);
                break;
            }
        }

    }

    @Override
    public void TK_client_onSendVideoData(String deviceUID, int channel, byte[] data, boolean isIFrame, long timestamp) {
        // Same lookup as the audio path: frames for an unknown UID are discarded silently.
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.deliverVideoFrame(channel, data, isIFrame, timestamp);
                break;
            }
        }
    }

    /**
     * Routes a control command of the given type to the matching client's channel; the byte array
     * is handed on as is and is not copied here.
     */
    @Override
    public void TK_client_sendIOCtrl(String deviceUID, int channel, int type, byte[] data) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.deliverIOCtrl(channel, type, data);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_sendIOCtrl error ! not found this uid " + deviceUID);
        }
    }

    /**
     * The start and stop methods from here through stopSpeaking share one pattern: find the first
     * client whose UID matches case-insensitively, act on the channel, and log an error if no
     * client matched.
     */
    @Override
    public void TK_client_startListener(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.startListener(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_startListener error ! not found this uid " + deviceUID);
        }
    }

    @Override
    public void TK_client_startReceiveVideo(String deviceUID, int channel, boolean isLowQuality) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.startReceiveVideo(channel, isLowQuality);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_startReceiveVideo error ! not found this uid " + deviceUID);
        }
    }

    @Override
    public void TK_client_startSpeaking(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.startSpeaking(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_stopListener error ! not found this uid " + deviceUID);
        }

    }

    @Override
    public void TK_client_startSendVideo(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.startSendVideo(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_startSendVideo error ! not found this uid " + deviceUID);
        }
    }

    @Override
    public void TK_client_stopListener(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.stopListener(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_stopListener error ! not found this uid " + deviceUID);
        }
    }

    @Override
    public void TK_client_stopReceiveVideo(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.stopReceiveVideo(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_stopReceiveVideo error ! not found this uid " + deviceUID);
        }
    }

    @Override
    public void TK_client_stopSendVideo(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.stopSendVideo(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_stopSendVideo error ! not found this uid " + deviceUID);
        }
    }

    @Override
    public void TK_client_stopSpeaking(String deviceUID, int channel) {
        boolean found = false;
        for (P2PClient p2PClient : mClientList) {
            if (deviceUID.equalsIgnoreCase(p2PClient.deviceUid)) {
                p2PClient.stopSpeaking(channel);
                found = true;
                break;
            }
        }
        if (!found) {
            P2PLogUtils.e(TAG, " TK_client_stopListener error ! not found this uid " + deviceUID);
        }
    }


    /***********************************************Device****************************************************/


    @Override
    public void TK_device_checkOnLine(String curUid, long timeOut) {
        // Device-side calls do no UID lookup; there is a single device manager, and each call is
        // forwarded to it unchanged.
        mDevice.checkDeviceOnline(curUid, timeOut);

    }

    @Override
    public void TK_device_disConnect(int sid) {
        mDevice.disconnectClient(sid);
    }

    @Override
    public void TK_device_disConnectAll() {
        mDevice.disconnectAll();
    }

    /**
     * 此设备是否和channel对应通道已连接着
     *
     * @param channel 通道
     * @return 是否已连接
     */
    @Override
    public boolean TK_device_isConnected(int channel) {
        return mDevice.isConnectedClient(channel);
    }

    /**
     * Returns -1 without calling the library when uid is null; otherwise returns the library's
     * login result, and only a non-negative result starts the device manager's listening.
     */
    @Override
    public int TK_device_login(String uid, String authKey) {
        int ret = -1;
        if (uid != null) {
            ret = IOTCAPIs.IOTC_Device_Login(uid, null, authKey);
            P2PLogUtils.i(TAG, "TK_device_login returns " + ret);
            if (ret >= 0) {
                mDevice.startListen();
            }
        }
        return ret;
    }

    /**
     * Only stops the manager's listening; this method itself calls no IOTC function.
     */
    @Override
    public void TK_device_logout() {
        mDevice.stopListen();
    }

    @Override
    public void TK_device_onSendAudioData(int channel, byte[] data, int len, long timestamp) {
        mDevice.sendAudioData(channel, data, len, timestamp);
    }

    @Override
    public void TK_device_onSendVideoData(int channel, byte[] data, boolean isIFrame, long timestamp) {
        mDevice.sendVideoData(channel, data, isIFrame, timestamp);

    }

    @Override
    public void TK_device_sendIOCtrl(int channel, int type, byte[] data) {
        mDevice.sendIOCtrl(channel, type, data);
    }

    void TK_device_startListener(int channel) {
        mDevice.startListener(channel);
    }

    void TK_device_startReceiveVideo(int channel, boolean isLowQuality) {
        mDevice.startReceiveVideo(channel, isLowQuality);
    }

    void TK_device_startSpeaking(int channel) {
        mDevice.startSpeaking(channel);
    }

    void TK_device_startSendVideo(int channel) {
        mDevice.startSendVideo(channel);
    }

    void TK_device_stopListener(int channel) {
        mDevice.stopListener(channel);
    }

    void TK_device_stopReceiveVideo(int channel) {
        mDevice.stopReceiveVideo(channel);
    }

    void TK_device_stopSpeaking(int channel) {
        mDevice.stopSpeaking(channel);
    }

    void TK_device_stopSendVideo(int channel) {
        mDevice.stopSendVideo(channel);
    }


    @Override
    public String TK_getAVAPIsVersion() {
        byte[] array = new byte[4];
        int ver = AVAPIs.avGetAVApiVer();
        StringBuilder sb = new StringBuilder();
        array[3] = (byte) ver;
        array[2] = (byte) (ver >>> 8);
        array[1] = (byte) (ver >>> 16);
        array[0] = (byte) (ver >>> 24);
        // The & 0xff undoes sign extension, so a byte of 0xC8 prints as 200 rather than -56.
        sb.append(array[0] & 0xff);
        sb.append('.').append(array[1] & 0xff);
        sb.append('.').append(array[2] & 0xff);
        sb.append('.').append(array[3] & 0xff);

        return sb.toString();
    }

    /**
     * Uses the same byte split as the AV version, but the library writes the value into a
     * one-element out array instead of returning it.
     */
    @Override
    public String TK_getIOTCAPIsVersion() {
        byte[] array = new byte[4];
        int ver[] = new int[1];
        IOTCAPIs.IOTC_Get_Version(ver);

        int version = ver[0];

        StringBuilder sb = new StringBuilder();
        array[3] = (byte) version;
        array[2] = (byte) (version >>> 8);
        array[1] = (byte) (version >>> 16);
        array[0] = (byte) (version >>> 24);
        sb.append(array[0] & 0xff);
        sb.append('.').append(array[1] & 0xff);
        sb.append('.').append(array[2] & 0xff);
        sb.append('.').append(array[3] & 0xff);

        return sb.toString();
    }

    @Override
    public int TK_init() {
        // The session timeout and the session limit are applied before IOTC_Initialize2; the limit
        // passed is MAX_CAMERA_LIMIT, which is 16.
        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(10);

        //设置支持的最大摄像头数
        IOTCAPIs.IOTC_Set_Max_Session_Number(MAX_CAMERA_LIMIT);


        // The argument is derived from the clock and always lies in the range 10000 to 19999; for
        // example, 123456789 ms gives 6789 + 10000 = 16789.
        int iotcInitRet = IOTCAPIs.IOTC_Initialize2((int) ((System.currentTimeMillis() % 10000) + 10000));

        P2PLogUtils.i(TAG, "init IOTCAPIs returns " + iotcInitRet + " version " + TK_getIOTCAPIsVersion());
        // AV setup is skipped when IOTC setup fails, and that negative IOTC code is returned;
        // otherwise the AV result is returned.
        if (iotcInitRet < 0) return iotcInitRet;

        int avInitRet = AVAPIs.avInitialize(256);
        P2PLogUtils.i(TAG, "init AVAPIs returns " + avInitRet + " version " + TK_getAVAPIsVersion());

        return avInitRet;
    }

    /**
     * Rejects a listener that is already present, judged by equals, and inserts new ones at index
     * 0, so the most recently registered listener comes first in iteration order.
     */
    @Override
    public void TK_registerClientListener(OnP2PClientListener listener) {
        if (!TK_getClientListeners().contains(listener)) {
            TK_getClientListeners().add(0, listener);
        } else {
            P2PLogUtils.e(TAG, " TK_registerClientListener error ! this listener already register");
        }

    }

    /**
     * Same rules as for client listeners: duplicates are refused, and the newest listener is
     * placed first.
     */
    @Override
    public void TK_registerDeviceListener(OnP2PDeviceListener listener) {
        if (!TK_getDeviceListeners().contains(listener)) {
            TK_getDeviceListeners().add(0, listener);
        } else {
            P2PLogUtils.e(TAG, " TK_registerDeviceListener error ! this listener already register");
        }


    }

    @Override
    public void TK_setDebug(boolean enable) {
        P2PSetting.setDebugMode(enable);
    }

    /**
     * AV is released before IOTC, the reverse of TK_init; only the IOTC result is returned, while
     * the AV result is only logged.
     */
    @Override
    public int TK_unInit() {
        int avRet = AVAPIs.avDeInitialize();
        P2PLogUtils.i(TAG, "unInit AVAPIs returns " + avRet);

        int iotcRet = IOTCAPIs.IOTC_DeInitialize();
        P2PLogUtils.i(TAG, "unInit IOTCAPIs returns " + iotcRet);

        return iotcRet;
    }

    /**
     * Removal uses equals, as contains does; a listener that is not present only logs an error.
     */
    @Override
    public void TK_unRegisterClientListener(OnP2PClientListener listener) {
        if (TK_getClientListeners().contains(listener)) {
            TK_getClientListeners().remove(listener);
        } else {
            P2PLogUtils.e(TAG, " TK_unRegisterClientListener error ! not found this listener");
        }

    }

    @Override
    public void TK_unRegisterDeviceListener(OnP2PDeviceListener listener) {
        if (TK_getDeviceListeners().contains(listener)) {
            TK_getDeviceListeners().remove(listener);
        } else {
            P2PLogUtils.e(TAG, " TK_unRegisterDeviceListener error ! not found this listener");
        }

    }

    /**
     * Private, so TK_getInstance is the only way to reach the instance. It runs once, when the
     * holder is first initialized, logging the version and calling PermissionCheck.check.
     */
    private TUTKP2P() {
        P2PLogUtils.i(TAG, " VERSION :" + TK_getP2PVersion());
        PermissionCheck.check();
    }

    @Override
    public String TK_getP2PVersion() {
        // A fixed string that does not depend on the AV and IOTC versions reported above.
        return "1.1.0.4";
    }

}
