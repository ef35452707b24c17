/*
 * Manages one peer-to-peer session to a device and the media channels opened on it. connect()
 * starts a ConnectThread and a KeepAliveThread once, then adds a channel. The ConnectThread gets a
 * session id, connects by UID and publishes the result in sessionId. Each channel's AvStartThread
 * polls sessionId until it is non-negative, then starts the AV client and stores avIndex. Callers
 * add audio and video threads per channel on demand and feed them through the deliver methods.
 * disconnect() releases every channel, stops and joins both session threads, closes the session
 * and resets the shared ids to -1.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.p2p.utils.P2PLogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class P2PClient {
    /**
     * Created only when null in connect() and set back to null by disconnect(), so repeated
     * connect() calls reuse the running thread.
     */
    private ConnectThread connectThread;
    private KeepAliveThread keepAliveThread;

    /**
     * -1 until IOTC_Connect_ByUID_Parallel returns a non-negative id. The AvStartThread of every
     * channel waits on this value, and disconnect() closes the session through it.
     */
    public volatile int sessionId = -1;
    /**
     * Holds the id from IOTC_Get_SessionID only while the connect call is in flight, so
     * stopConnecting() can cancel that attempt; -1 at all other times.
     */
    public volatile int pendingSid =-1;
    public String deviceUid;

    /**
     * Copy-on-write, so callers can iterate while addChannel() or disconnect() changes the list
     * without a ConcurrentModificationException. Every lookup matches on ChannelInfo.index and
     * acts on the first match.
     */
    public List<ChannelInfo> channels = new CopyOnWriteArrayList<>();

    /**
     * 尋找設備
     * @param uid 設備uid
     * @param password 視訊密碼
     * @param channel 通道
     */
    protected void connect(final String uid,String password,int channel){
        // Set before the threads start because ConnectThread.run() and addChannel() both read
        // deviceUid. The threads are created only when absent, so a later connect() call only adds
        // a channel.
        deviceUid = uid;
        //連綫
        if(connectThread == null){
            connectThread = new ConnectThread();
            connectThread.start();
        }
        if(keepAliveThread == null) {
            keepAliveThread = new KeepAliveThread(this);
            keepAliveThread.start();
        }
        //增加channel
        addChannel(password,channel);
    }

    /***
     * 停止連綫
     */
    protected void disconnect(){
        // Channels are released before the list is cleared. releaseChannel() calls the stop
        // methods, and they find the channel by searching this list by index.
        for (ChannelInfo ch : channels) {
            releaseChannel(ch);
        }
        channels.clear();

        // Both threads are signalled first and joined afterwards, so they wind down in parallel.
        // Each join waits at most 500 ms before the thread is interrupted.
        if(keepAliveThread != null)
            keepAliveThread.terminate();
        if(connectThread != null)
            connectThread.stopConnecting();

        if(keepAliveThread != null) {
            try {
                keepAliveThread.join(500);
                keepAliveThread.interrupt();
            } catch (NullPointerException | InterruptedException e) {
                P2PLogUtils.e("Client", e.toString());
            }
        }
        keepAliveThread = null;

        if(connectThread != null){
            try {
                connectThread.join(500);
                connectThread.interrupt();
            } catch (NullPointerException | InterruptedException e) {
                P2PLogUtils.e("Client",e.toString());
            }
        }
        connectThread = null;
        // Runs after the connect thread has been stopped. If that thread outlives the 500 ms join,
        // it sees stopped and closes its own session in run().
        if(sessionId >= 0){
            IOTCAPIs.IOTC_Session_Close(sessionId);
            P2PLogUtils.i("Client", "disconnect 3 IOTC_Session_Close(nSID = " + sessionId + ")");
        }
        this.sessionId = -1;
        this.pendingSid = -1;
        deviceUid = null;
    }

    /**
     * True only once the channel's AvStartThread has stored a non-negative avIndex. Returns false
     * for an unknown index or a channel that was released, since release sets the index to -1.
     */
    protected boolean isChannelConnected(int index){
        for (ChannelInfo ch : channels) {
            if (index == ch.index) {
                return ch.avIndex >= 0;
            }
        }
        return false;
    }

    /**
     * The frame is dropped without notice when no channel has this index or speaking has not been
     * started on it.
     */
    protected void deliverAudioFrame(int channel, byte[] audioData, int length, long timestamp) {
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                SendAudioThread audioThread = ch.sendAudioThread;
                if(audioThread != null){
                    audioThread.addAudioData(audioData, length, timestamp);
                    break;
                }
            }
        }
    }

    /**
     * Commands are queued whether or not the AV client has started yet. The queue is cleared when
     * the channel is released.
     */
    protected void deliverIOCtrl(int index,int type, byte[] data){
        for (ChannelInfo ch : channels) {
            if(index == ch.index){
                ch.ioCtrlQueue.enqueue(type, data);
                break;
            }
        }
    }

    /**
     * The frame is dropped when no channel matches or startSendVideo() has not been called for
     * this channel.
     */
    protected void deliverVideoFrame(int channel, byte[] videoData, boolean isKeyFrame, long timestamp) {
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                SendVideoThread videoThread = ch.sendVideoThread;
                if(videoThread != null){
                    videoThread.addVideoData(videoData, isKeyFrame, timestamp);
                    break;
                }
            }
        }
    }

    /**
     * A second call with an existing index does nothing, so the first password stays in use. For
     * example, connect(uid, "a", 0) followed by connect(uid, "b", 0) keeps "a".
     */
    protected void addChannel(String password,int channel){
        boolean isExist = false;
        for (ChannelInfo c : channels) {
            if(c.index == channel) {
                isExist = true;
                break;
            }
        }
        if(!isExist){
            ChannelInfo ch = new ChannelInfo();
            // Copies the uid that connect() stored just before this call.
            ch.uid = deviceUid;
            ch.index=channel;
            ch.password=password;
            ch.avStartThread = new AvStartThread(ch);
            ch.avStartThread.start();

            ch.ioctrlThread = new SendIOCtrlThread(ch);
            ch.ioctrlThread.start();

            ch.receiveThread = new ReceiveIOCtrlThread(ch);
            ch.receiveThread.start();

            ch.dataThread = new DataThread(ch);
            ch.dataThread.start();

            // The channel is added only after its four threads are started. Until then, the
            // deliver and start methods cannot find it.
            channels.add(ch);
        }
    }

    /**
     * Idempotent: the receive-audio thread is created once per channel until stopListener() clears
     * it.
     */
    protected void startListener(final int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if(ch.receiveAudioThread == null) {
                    ch.receiveAudioThread = new AudioReceiveThread(ch);
                    ch.receiveAudioThread.start();
                }
                break;
            }
        }
    }

    /**
     * The key-frame-only flag is applied only when the thread is first created. Calling again with
     * a different value has no effect until stopReceiveVideo().
     */
    protected void startReceiveVideo(int channel, boolean recvOnlyIFrame){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if (ch.receiveVideoThread == null) {
                    ch.receiveVideoThread = new ReceiveVideoThread(ch);
                    ch.receiveVideoThread.setKeyFrameOnly(recvOnlyIFrame);
                    ch.receiveVideoThread.start();
                }

                break;
            }
        }
    }

    /**
     * Idempotent: the thread is created once per channel until stopSendVideo() clears it.
     */
    protected void startSendVideo(int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if (ch.sendVideoThread == null) {
                    ch.sendVideoThread = new SendVideoThread(ch);
                    ch.sendVideoThread.start();
                }

                break;
            }
        }
    }

    /**
     * Idempotent: the thread is created once per channel until stopSpeaking() clears it.
     */
    protected void startSpeaking(int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if(ch.sendAudioThread == null) {
                    ch.sendAudioThread = new SendAudioThread(ch);
                    ch.sendAudioThread.start();
                }
                break;
            }
        }
    }

    /**
     * Media threads stop first, while ch.index still matches. Then the four channel threads are
     * signalled, then joined, and avClientStop runs only after they have finished.
     */
    protected void releaseChannel(ChannelInfo ch){
        stopSpeaking(ch.index);
        stopListener(ch.index);
        stopSendVideo(ch.index);
        stopReceiveVideo(ch.index);

        // stopClientStart() calls avClientExit when a session exists, to end a start still in
        // progress, and wakes the thread if it is polling for a session.
        if(ch.avStartThread != null)
            ch.avStartThread.stopClientStart();
        if(ch.receiveThread != null)
            ch.receiveThread.terminate();
        if(ch.ioctrlThread != null)
            ch.ioctrlThread.terminate();
        if(ch.dataThread != null)
            ch.dataThread.terminate();

        if(ch.avStartThread != null){
            try {
                // This join has no timeout. It relies on stopClientStart() having ended the start
                // call or the wait.
                ch.avStartThread.join();
            } catch (NullPointerException | InterruptedException e) {
                P2PLogUtils.e("Client",e.toString());
            }
        }
        ch.avStartThread = null;

        if(ch.receiveThread != null){
            try {
                ch.receiveThread.join(500);
                ch.receiveThread.interrupt();
            } catch (NullPointerException | InterruptedException e) {
                P2PLogUtils.e("Client",e.toString());
            }
        }
        ch.receiveThread = null;

        if(ch.ioctrlThread != null){
            try {
                ch.ioctrlThread.join(500);
                ch.ioctrlThread.interrupt();
            } catch (NullPointerException | InterruptedException e) {
                P2PLogUtils.e("Client",e.toString());
            }
        }
        ch.ioctrlThread = null;

        // Like avStartThread, the data thread is joined without a timeout. The receive and
        // IO-control threads get 500 ms each and are then interrupted.
        if(ch.dataThread != null){
            try {
                ch.dataThread.join();
            } catch (NullPointerException | InterruptedException e) {
                P2PLogUtils.e("Client",e.toString());
            }
        }
        ch.dataThread = null;

        // Drops commands that were never sent, so they are not replayed later.
        ch.ioCtrlQueue.clear();
        if(ch.avIndex >= 0){
            AVAPIs.avClientStop(ch.avIndex);
            P2PLogUtils.i("Client", "disconnect 2 avClientStop(avIndex = " + ch.avIndex + ")");
        }
        // Set to -1 so that no later lookup by index matches this released channel.
        ch.index = -1;
        ch.avIndex = -1;
    }

    protected void stopListener(final int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if (ch.receiveAudioThread != null) {
                    // Unlike the video stops, the join below has no timeout, so this call returns
                    // only once the thread has ended.
                    ch.receiveAudioThread.stopReceiving();
                    try {
                        ch.receiveAudioThread.join();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Client",e.toString());
                    }
                }
                ch.receiveAudioThread = null;
                break;
            }
        }
    }

    /**
     * Waits up to 500 ms for the thread, then interrupts it. The field is cleared either way, so a
     * later startReceiveVideo() creates a new thread.
     */
    protected void stopReceiveVideo(final int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if (ch.receiveVideoThread != null) {
                    ch.receiveVideoThread.terminate();
                    try {
                        ch.receiveVideoThread.join(500);
                        ch.receiveVideoThread.interrupt();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Client",e.toString());
                    }
                }
                ch.receiveVideoThread = null;
                break;
            }
        }
    }

    protected void stopSendVideo(final int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if (ch.sendVideoThread != null) {
                    ch.sendVideoThread.terminate();
                    try {
                        ch.sendVideoThread.join(500);
                        ch.sendVideoThread.interrupt();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Client",e.toString());
                    }
                }
                ch.sendVideoThread = null;
                break;
            }
        }
    }

    /**
     * The join has no timeout. Once the field is cleared, deliverAudioFrame() drops frames for
     * this channel.
     */
    protected void stopSpeaking(final int channel){
        for (ChannelInfo ch : channels) {
            if(channel == ch.index){
                if (ch.sendAudioThread != null) {
                    ch.sendAudioThread.terminate();
                    try {
                        ch.sendAudioThread.join();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Client",e.toString());
                    }
                }
                ch.sendAudioThread = null;
                break;
            }
        }
    }

    /**
     * Per-channel state shared between the client and that channel's threads.
     */
    class ChannelInfo{
        public int index = -1;
        public String uid;
        public String password;

        /**
         * Stays -1 until avClientStartEx succeeds. isChannelConnected() and avClientStop both
         * depend on this value.
         */
        public int avIndex = -1;
        
        public AvStartThread avStartThread;
        public ReceiveIOCtrlThread receiveThread;
        public SendIOCtrlThread ioctrlThread;
        public DataThread dataThread;

        public AudioReceiveThread receiveAudioThread;
        public ReceiveVideoThread receiveVideoThread;

        public SendVideoThread sendVideoThread;

        public SendAudioThread sendAudioThread;

        /**
         * Filled by deliverIOCtrl() and cleared in releaseChannel().
         */
        public IOCtrlQueue ioCtrlQueue = new IOCtrlQueue();
    }

    /**
     * 搜尋設備link狀態
     */
    private class ConnectThread extends Thread{
        /**
         * Volatile because disconnect() sets it from another thread while run() is blocked in the
         * connect call.
         */
        private volatile boolean stopped;

        public ConnectThread() {
        }

        public void stopConnecting(){
            stopped = true;
            // Only an attempt still in flight has pendingSid >= 0. Once the connect returns,
            // pendingSid is -1 and this does nothing, and the session is closed through sessionId
            // in disconnect() instead. An attempt that has not published its id yet, or that
            // outlives disconnect(), sees stopped in run().
            if(pendingSid >= 0){
                IOTCAPIs.IOTC_Connect_Stop_BySID(pendingSid);
                P2PLogUtils.i("Client", "disconnect 4 IOTC_Connect_Stop_BySID(nGet_SID = " + pendingSid + ")");
            }
        }

        @Override
        public void run(){
            P2PLogUtils.i("Client","===ThreadConnect start=== mDeviceUID " + deviceUid);
            // Reports CONNECTING with the current sessionId, which is -1 on a first connect.
            for(int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                TUTKP2P.TK_getClientListeners().get(i).receiveConnectInfo(deviceUid, sessionId, TUTKP2P.CONNECTION_STATE_CONNECTING);
            }

            // A negative id means no session slot could be allocated. Listeners get CONNECT_FAILED
            // with that code and no connect is tried.
            pendingSid = IOTCAPIs.IOTC_Get_SessionID();
            if(pendingSid < 0){
                P2PLogUtils.e("Client","===ThreadConnect exit=== IOTC_Get_SessionID " + pendingSid);
                for(int i = 0; i < TUTKP2P.TK_getClientListeners().size();i++) {
                    TUTKP2P.TK_getClientListeners().get(i).receiveConnectInfo(deviceUid,pendingSid,TUTKP2P.CONNECTION_STATE_CONNECT_FAILED);
                }
                return;
            }
            // Covers a stop that arrived before pendingSid was published. Calling stopConnecting()
            // now cancels the id the connect below is about to use.
            if(stopped) stopConnecting();
            // Blocks until the connect ends. Writing straight into sessionId is what releases the
            // polling AvStartThreads.
            sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(deviceUid, pendingSid);
            // From here on stopConnecting() has nothing to cancel, and the session is owned
            // through sessionId.
            pendingSid = -1;
            // disconnect() may have finished before this session was set, so it is closed here
            // and reported as a failed connect.
            if(stopped && sessionId >= 0){
                IOTCAPIs.IOTC_Session_Close(sessionId);
                sessionId = -1;
            }
            P2PLogUtils.i("Client","IOTC_Connect_ByUID_Parallel " + deviceUid + " == " + sessionId);

            // A non-negative id means CONNECTED. Any other value, including a session closed above
            // because of a stop, is reported as CONNECT_FAILED.
            if(sessionId >= 0){
                for(int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                    TUTKP2P.TK_getClientListeners().get(i).receiveConnectInfo(deviceUid,sessionId,TUTKP2P.CONNECTION_STATE_CONNECTED);
                }
            }else{
                for(int i = 0; i < TUTKP2P.TK_getClientListeners().size();i++) {
                    TUTKP2P.TK_getClientListeners().get(i).receiveConnectInfo(deviceUid,sessionId,TUTKP2P.CONNECTION_STATE_CONNECT_FAILED);
                }
            }
            P2PLogUtils.i("Client", "===ThreadConnect exit===");
        }
    }

    /**
     * 視訊連接
     */
    private class AvStartThread extends Thread {
        /**
         * Cleared by stopClientStart() to end the polling loop.
         */
        private boolean running = true;
        /**
         * Used only for the timed wait, so that stopClientStart() can wake the thread before the
         * 100 ms is up.
         */
        private final Object lock = new Object();
        private ChannelInfo channel;

        public AvStartThread(ChannelInfo channel) {
            this.channel = channel;
        }

        /**
         * Called from releaseChannel(). avClientExit targets this channel's index on the current
         * session.
         */
        public void stopClientStart(){
            running = false;
            if(sessionId >= 0){
                AVAPIs.avClientExit(sessionId, channel.index);
                P2PLogUtils.i("Client", "disconnect 1 avClientExit(" + sessionId + ", " + channel.index + ")");
            }
            synchronized (lock){
                lock.notify();
            }
        }

        @Override
        public void run(){
            P2PLogUtils.i("Client","===ThreadAVClientStart start===");
            // Checks every 100 ms until a session exists or the thread is stopped.
            while(running) {
                if(sessionId < 0){
                    //等待連綫sid>=0
                    synchronized (lock){
                        try {
                            lock.wait(100);
                        } catch (NullPointerException | InterruptedException e) {
                            P2PLogUtils.e("Client", e.toString());
                        }
                    }
                    continue;
                }
                for(int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                    // The last argument is the start state: 1 before the attempt with avIndex -1,
                    // 2 on success, 3 on failure with the error code.
                    TUTKP2P.TK_getClientListeners().get(i).receiveClientStartInfo(deviceUid, -1, 1);
                }

                St_AVClientStartInConfig inConfig = new St_AVClientStartInConfig();
                St_AVClientStartOutConfig outConfig = new St_AVClientStartOutConfig();
                inConfig.iotc_session_id = sessionId;
                inConfig.iotc_channel_id = channel.index;
                // The start call is given up to 30 seconds to finish.
                inConfig.timeout_sec = 30;
                inConfig.account_or_identity = TUTKP2P.DEFAULT_ACCOUNT;
                inConfig.password_or_token = channel.password;
                inConfig.resend = 1;
                inConfig.security_mode = 0;
                inConfig.auth_type = 0;
                int avIndex = AVAPIs.avClientStartEx(inConfig, outConfig);
                P2PLogUtils.i("Client", "avNewClientStart( account = admin password = *** channel = "+ channel.index +") in mSID(" + sessionId + ") returns " + avIndex);
                if(avIndex >= 0){
                    // Publishing avIndex marks the channel as connected for isChannelConnected()
                    // and lets releaseChannel() call avClientStop.
                    channel.avIndex = avIndex;
                    for(int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                        TUTKP2P.TK_getClientListeners().get(i).receiveClientStartInfo(deviceUid, avIndex, 2);
                    }
                }else{
                    for(int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                        TUTKP2P.TK_getClientListeners().get(i).receiveClientStartInfo(deviceUid, avIndex, 3);
                    }
                }
                // Only one start is tried. After a failure, avIndex stays -1 and the thread ends
                // without retrying.
                break;
            }
            P2PLogUtils.i("Client", "===ThreadAVClientStart exit===");
        }
    }

}
