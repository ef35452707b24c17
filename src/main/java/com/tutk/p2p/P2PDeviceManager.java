/*
 * Runs the device side of the connection. A listen thread accepts incoming IOTC sessions, and each
 * new session id becomes a DesSession with its own AV-server, keep-alive, IO-control send and
 * receive, and data threads. The protected methods find a session by sid in a copy-on-write list,
 * start or stop its optional media threads, or queue IO-control messages for it. releaseSession
 * stops the media threads, signals the core threads, joins each with a timeout, clears the queue
 * and closes the IOTC session. Results are reported to the listeners returned by
 * TUTKP2P.TK_getDeviceListeners().
 */
package com.tutk.p2p;

import android.text.TextUtils;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.OnLineResultCBListener;
import com.tutk.IOTC.St_AVServStartInConfig;
import com.tutk.IOTC.St_AVServStartOutConfig;
import com.tutk.IOTC.St_AvIdentity;
import com.tutk.p2p.utils.P2PLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class P2PDeviceManager {
    /**
     * A CopyOnWriteArrayList lets lookups iterate while ListenThread adds sessions.
     * disconnectClient can also remove while iterating, because each for-each walks a snapshot and
     * never throws ConcurrentModificationException.
     */
    private List<DesSession> sessions = new CopyOnWriteArrayList<>();
    private ListenThread listenThread;

    /**
     * Shares the lock on this with releaseSession. A sid already in the list is ignored, so a
     * repeated listen result cannot start a second set of threads for the same session.
     */
    private void addSession(int sid, int channel){
        synchronized (this){
            for(DesSession mDesSession : sessions){
                if(mDesSession.sid == sid){
                    return;
                }
            }
            DesSession mDesSession = new DesSession();
            mDesSession.sid = sid;
            mDesSession.channel = channel;
            // The AV server thread fills in avIndex asynchronously; until it does, avIndex stays
            // -1 and isConnectedClient reports false.
            mDesSession.serverThread = new AvServerStartThread(mDesSession);
            mDesSession.serverThread.start();
            mDesSession.keepAliveThread = new KeepAliveThread(mDesSession);
            mDesSession.keepAliveThread.start();
            mDesSession.sendIOCtrlThread = new SendIOCtrlThread(mDesSession);
            mDesSession.sendIOCtrlThread.start();
            mDesSession.receiveIOCtrlThread = new ReceiveIOCtrlThread(mDesSession);
            mDesSession.receiveIOCtrlThread.start();
            mDesSession.dataThread = new DataThread(mDesSession);
            mDesSession.dataThread.start();
            // The session is added only after all five threads have started, so a lookup by sid
            // never sees one that is half set up.
            sessions.add(mDesSession);
        }
    }

    /**
     * Must run while the session is still in the list, because the stop* calls below look it up
     * again by sid. Every core thread is signalled before any is joined, so they wind down in
     * parallel. Each join waits at most 500 ms, and a thread still alive after that is
     * interrupted. Finally the IOTC session is closed and avIndex is reset.
     */
    private void releaseSession(final DesSession session){
        synchronized (this) {
            // stop audio thread
            stopSpeaking(session.sid);
            stopListener(session.sid);
            // stop video thread
            stopSendVideo(session.sid);
            stopReceiveVideo(session.sid);
            // close AV
            if(session.keepAliveThread != null){
                session.keepAliveThread.terminate();
            }
            if(session.serverThread != null){
                // Ends the AV server, or aborts a start that has not finished, depending on
                // whether avIndex is already set.
                session.serverThread.stopServer();
            }
            if(session.sendIOCtrlThread != null){
                session.sendIOCtrlThread.terminate();
            }
            if(session.receiveIOCtrlThread != null){
                session.receiveIOCtrlThread.terminate();
            }
            if(session.dataThread != null){
                session.dataThread.terminate();
            }
            if(session.keepAliveThread != null){
                try {
                    session.keepAliveThread.join(500);
                    // Interrupting after the timed join only matters when the thread is still
                    // running after 500 ms; for a finished thread it has no effect.
                    session.keepAliveThread.interrupt();
                } catch (InterruptedException e) {
                    P2PLogUtils.e("Device",e.toString());
                }
            }
            session.keepAliveThread = null;
            if(session.serverThread != null){
                try {
                    session.serverThread.join(500);
                    session.serverThread.interrupt();
                } catch (InterruptedException e) {
                    P2PLogUtils.e("Device",e.toString());
                }
            }
            session.serverThread = null;
            if(session.sendIOCtrlThread != null){
                try {
                    session.sendIOCtrlThread.join(500);
                    session.sendIOCtrlThread.interrupt();
                } catch (InterruptedException e) {
                    P2PLogUtils.e("Device",e.toString());
                }
            }
            session.sendIOCtrlThread = null;
            if(session.receiveIOCtrlThread != null){
                try {
                    session.receiveIOCtrlThread.join(500);
                    session.receiveIOCtrlThread.interrupt();
                } catch (NullPointerException | InterruptedException e) {
                    P2PLogUtils.e("Device",e.toString());
                }
            }
            session.receiveIOCtrlThread = null;
            if(session.dataThread != null){
                try {
                    session.dataThread.join(500);
                    session.dataThread.interrupt();
                } catch (NullPointerException | InterruptedException e) {
                    P2PLogUtils.e("Device",e.toString());
                }
            }
            session.dataThread = null;
            // Drops any IO-control messages that were queued but never sent, so they are not kept
            // with a closed session.
            session.mIOCtrlQueue.clear();

            // close the session
            if(session.sid >= 0){
                IOTCAPIs.IOTC_Session_Close(session.sid);
                P2PLogUtils.i("Device", "IOTC_Session_Close(nSID = " + session.sid + ")");
            }
            // A negative avIndex makes isConnectedClient return false for this session object from
            // here on.
            session.avIndex = -1;
        }
    }

    /**
     * Without an active listen thread, every listener at once gets the target id with result -1.
     * Otherwise the check goes to IOTC, and the callback gives each listener the status bytes as a
     * string together with the result code.
     */
    protected void checkDeviceOnline(final String targetID, long timeOut){
        if(listenThread == null){
            for(int j = 0; j< TUTKP2P.TK_getDeviceListeners().size(); ++j){
                TUTKP2P.TK_getDeviceListeners().get(j).receiveOnLineInfo(targetID,-1);
            }
        }else {
            IOTCAPIs iotcApIs = new IOTCAPIs();
            IOTCAPIs.IOTC_Check_Device_On_Line(targetID, (int)timeOut, targetID.getBytes(), iotcApIs);
            iotcApIs.setOnLineResultCBListener(new OnLineResultCBListener() {
                @Override
                public void onLineResultCB(int result, byte[] deviceOnlineStatus) {
                    for(int i = 0; i< TUTKP2P.TK_getDeviceListeners().size(); ++i){
                        TUTKP2P.TK_getDeviceListeners().get(i).receiveOnLineInfo(new String(deviceOnlineStatus),result);
                    }
                }
            });
        }
    }

    /**
     * Releases every session before clearing the list, so each releaseSession can still find its
     * own session by sid.
     */
    protected void disconnectAll(){
        for(DesSession session : sessions){
            releaseSession(session);
        }
        sessions.clear();
    }

    /**
     * The release comes before the removal because the stop* helpers inside releaseSession look
     * the session up by sid. An unknown sid is only logged.
     */
    protected void disconnectClient(final int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                releaseSession(session);
                sessions.remove(session);
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " disConnectClient error ! not found this sid " + sid);
        }
    }

    /**
     * True only after avServStartEx has given this sid a non-negative AV index and before
     * releaseSession resets it.
     */
    protected boolean isConnectedClient(final int sid){
        for(DesSession session : sessions){
            if(sid == session.sid){
                return session.avIndex >= 0;
            }
        }
        P2PLogUtils.e("Device", " isConnectedClient error not found this sid " + sid);
        return false;
    }

    /**
     * The frame is dropped without any log when the sid is unknown or startSpeaking has not
     * created a send thread.
     */
    protected void sendAudioData(final int sid,final byte[] data,final int len, final long sTime){
        for(DesSession session : sessions){
            if(sid == session.sid){
                if(session.sendAudioThread != null){
                    session.sendAudioThread.addAudioData(data, len, sTime);
                    break;
                }
            }
        }
    }

    /**
     * The message is only enqueued on the session's queue; releaseSession clears whatever is still
     * waiting there.
     */
    protected void sendIOCtrl(int sid, int type, byte[] data){
        boolean found = false;
        for(DesSession session : sessions){
            if(sid == session.sid){
                found = true;
                session.mIOCtrlQueue.enqueue(type, data);
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " sendIOCtrl error not found this sid " + sid);
        }
    }

    /**
     * As with audio, the frame is dropped without any log when the sid is unknown or
     * startSendVideo has not run.
     */
    protected void sendVideoData(final int sid, final byte[] data, boolean isIFrame, long frameStamp){
        for(DesSession session : sessions){
            if(sid == session.sid){
                if(session.sendVideoThread != null){
                    session.sendVideoThread.addVideoData(data, isIFrame, frameStamp);
                    break;
                }
            }
        }
    }

    /**
     * Idempotent: a second call while a listen thread exists does nothing.
     */
    protected void startListen(){
        if(listenThread == null){
            listenThread = new ListenThread();
            listenThread.start();
        }
    }

    /**
     * Each session has at most one receive-audio thread; a second start logs and keeps the
     * existing thread.
     */
    protected void startListener(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.receiveAudioThread == null){
                    session.receiveAudioThread = new AudioReceiveThread(session);
                    session.receiveAudioThread.start();
                }else {
                    P2PLogUtils.e("Device", " startListener error ! this sid " + sid + " has already start listener");
                }
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " startListener error not found this sid " + sid);
        }
    }

    protected void startReceiveVideo(int sid, boolean isLowQuality){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.receiveVideoThread == null){
                    session.receiveVideoThread =  new ReceiveVideoThread(session);
                    // The isLowQuality flag is passed on as the key-frame-only setting of the
                    // receive thread.
                    session.receiveVideoThread.setKeyFrameOnly(isLowQuality);
                    session.receiveVideoThread.start();
                }else {
                    P2PLogUtils.e("Device", " startReceiveVideo error ! this sid " + sid + " has already start show");
                }
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " startReceiveVideo error not found this sid " + sid);
        }
    }

    protected void startSendVideo(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.sendVideoThread == null){
                    session.sendVideoThread = new SendVideoThread(session);
                    session.sendVideoThread.start();
                }else {
                    P2PLogUtils.e("Device", " startSendVideo error ! this sid " + sid + " has already start send video");
                }
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " startSendVideo error not found this sid " + sid);
        }
    }

    protected void startSpeaking(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.sendAudioThread == null){
                    session.sendAudioThread = new SendAudioThread(session);
                    session.sendAudioThread.start();
                }else {
                    P2PLogUtils.e("Device", " startSpeaking error ! this sid " + sid + " has already start speaking");
                }
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " startSpeaking error not found this sid " + sid);
        }
    }

    /**
     * stopListening sets the flag and breaks a blocked IOTC_Listen, so this join has no timeout.
     * The field is nulled even when no thread was running, which lets startListen create a fresh
     * one.
     */
    protected void stopListen(){
        if(listenThread != null){
            listenThread.stopListening();
            try {
                listenThread.join();
            } catch (InterruptedException e) {
                P2PLogUtils.e("Device",e.toString());
            }
        }
        listenThread = null;
    }

    /**
     * After a 500 ms join the thread is interrupted. The field is nulled in every case, so a later
     * startListener can create a new thread.
     */
    protected void stopListener(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.receiveAudioThread != null){
                    session.receiveAudioThread.stopReceiving();
                    try {
                        session.receiveAudioThread.join(500);
                        session.receiveAudioThread.interrupt();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Device",e.toString());
                    }
                }else {
                    P2PLogUtils.e("Device", " stopListener error ! this sid " + sid + " has already stop listener");
                }
                session.receiveAudioThread = null;
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " stopListener error not found this sid " + sid);
        }
    }

    protected void stopReceiveVideo(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.receiveVideoThread != null){
                    session.receiveVideoThread.terminate();
                    try {
                        session.receiveVideoThread.join(500);
                        session.receiveVideoThread.interrupt();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Device",e.toString());
                    }
                }else {
                    P2PLogUtils.e("Device", " stopReceiveVideo error ! this sid " + sid + " has already stop show");
                }
                session.receiveVideoThread = null;
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " stopReceiveVideo error not found this sid " + sid);
        }
    }

    /**
     * Unlike the receive side, this join has no timeout, so the caller blocks until the send-video
     * thread ends.
     */
    protected void stopSendVideo(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.sendVideoThread != null){
                    session.sendVideoThread.terminate();
                    try {
                        session.sendVideoThread.join();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Device",e.toString());
                    }
                }else {
                    P2PLogUtils.e("Device", " stopSendVideo error ! this sid " + sid + " has already stop send video");
                }
                session.sendVideoThread = null;
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " stopSendVideo error not found this sid " + sid);
        }
    }

    /**
     * Also joins without a timeout; the field is nulled afterwards so startSpeaking can create a
     * new send thread.
     */
    protected void stopSpeaking(int sid){
        boolean found = false;
        for(DesSession session : sessions){
            if(session.sid == sid){
                found = true;
                if(session.sendAudioThread != null){
                    session.sendAudioThread.terminate();
                    try {
                        session.sendAudioThread.join();
                    } catch (NullPointerException | InterruptedException e) {
                        P2PLogUtils.e("Device",e.toString());
                    }
                }else {
                    P2PLogUtils.e("Device", " stopSpeaking error ! this sid " + sid + " has already stop speaking");
                }
                session.sendAudioThread = null;
                break;
            }
        }
        if(!found){
            P2PLogUtils.e("Device", " stopSpeaking error not found this sid " + sid);
        }
    }

    /**
     * Accepts sessions in a loop on channel 0. Every listen result, negative codes included, goes
     * to the listeners, and only non-negative ids become sessions.
     */
    private class ListenThread extends Thread {
        private volatile boolean running = true;
        private final Object lock = new Object();

        public void stopListening() {
            running = false;
            synchronized (lock) {
                lock.notify();
            }
            // Called after the flag is cleared, so when the blocked IOTC_Listen returns the loop
            // sees running false and exits.
            IOTCAPIs.IOTC_Listen_Exit();
        }

        @Override
        public void run() {
            super.run();
            P2PLogUtils.i("Device", "===ThreadListen startConnectClient===");
            while (running) {
                int sid = IOTCAPIs.IOTC_Listen(0);
                P2PLogUtils.i("Device", " IOTCAPIs.IOTC_Listen mSID " + sid);
                for(int i = 0; i< TUTKP2P.TK_getDeviceListeners().size(); ++i){
                    TUTKP2P.TK_getDeviceListeners().get(i).receiveIOTCListenInfo(sid);
                }
                if (sid >= 0) {
                    addSession(sid, 0);
                }
            }
            P2PLogUtils.i("Device", "===ThreadListen exit===");
        }
    }

    /**
     * Starts the AV server for one session with fixed settings, stores the resulting index or
     * error code in the session, and reports the outcome to the listeners.
     */
    private class AvServerStartThread extends Thread {
        private DesSession session;
        private final Object lock = new Object();

        public AvServerStartThread(DesSession session) {
            this.session = session;
        }

        public void stopServer() {
            synchronized (lock) {
                lock.notify();
            }
            // A non-negative avIndex means the server started and is stopped by its index;
            // otherwise the start is aborted through the session id and channel.
            if (session.avIndex >= 0) {
                AVAPIs.avServStop(session.avIndex);
                P2PLogUtils.i("Device", "===ThreadAVServerStart avServStop===");
            } else {
                AVAPIs.avServExit(session.sid, session.channel);
                P2PLogUtils.i("Device", "===ThreadAVServerStart avServExit===");
            }
        }

        @Override
        public void run() {
            super.run();
            P2PLogUtils.i("Device", "===ThreadAVServerStart startConnectClient===");
            St_AVServStartInConfig inConfig = new St_AVServStartInConfig();
            St_AVServStartOutConfig outConfig = new St_AVServStartOutConfig();
            inConfig.iotc_session_id = session.sid;
            inConfig.iotc_channel_id = session.channel;
            inConfig.timeout_sec = 30;
            inConfig.server_type = 0;
            inConfig.resend = 1;
            inConfig.security_mode = 0;
            inConfig.password_auth = new PasswordAuthHandler();
            inConfig.token_auth = new TokenAuthHandler();
            inConfig.token_request = new TokenRequestHandler();
            inConfig.token_delete = new TokenDeleteHandler();
            inConfig.identity_array_request = new IdentityArrayRequestHandler();
            inConfig.ability_request = new AbilityRequestHandler();
            inConfig.change_password_request = new ChangePasswordHandler();
            // The return value goes into session.avIndex as it is, so an error code leaves the
            // index negative and the session unconnected.
            int ret = AVAPIs.avServStartEx(inConfig, outConfig);
            P2PLogUtils.i("Device", "===avNewServStart avIndex === " + ret);
            session.avIndex = ret;
            if (ret >= 0) {
                // The resend size of 128 is set only on a valid index; listeners get status 2 on
                // success and 3 on failure.
                AVAPIs.avServSetResendSize(ret, 128);
                for(int i = 0; i< TUTKP2P.TK_getDeviceListeners().size(); ++i){
                    TUTKP2P.TK_getDeviceListeners().get(i).receiveAvServerStart(session.sid,ret, 2);
                }
            } else {
                for(int i = 0; i< TUTKP2P.TK_getDeviceListeners().size(); ++i){
                    TUTKP2P.TK_getDeviceListeners().get(i).receiveAvServerStart(session.sid,ret, 3);
                }
            }
            P2PLogUtils.i("Device", "===ThreadAVServerStart exit===");
        }
    }

    /**
     * Per-connection state. sid and channel start at -1 until addSession sets them. avIndex is
     * volatile because the AV server thread writes it while the media threads and lookups read it.
     */
    class DesSession {
        public int sid = -1;
        public int channel = -1;
        public volatile int avIndex = -1;
        /**
         * Holds outgoing IO-control messages for this session; sendIOCtrl fills it and
         * releaseSession clears it.
         */
        public IOCtrlQueue mIOCtrlQueue =  new IOCtrlQueue();

        public SendAudioThread sendAudioThread;
        public SendVideoThread sendVideoThread;
        public AudioReceiveThread receiveAudioThread;
        public ReceiveVideoThread receiveVideoThread;
        public KeepAliveThread keepAliveThread;
        public AvServerStartThread serverThread;
        public SendIOCtrlThread sendIOCtrlThread;
        public ReceiveIOCtrlThread receiveIOCtrlThread;
        public DataThread dataThread;
    }

    /**
     * Writes the password through viewPwd[0]: TUTKP2P.DEFAULT_PASSWORD when an account name is
     * given, the empty string otherwise. Returns 0 either way and writes nothing when viewPwd is
     * null.
     */
    private class PasswordAuthHandler implements AVAPIs.avPasswordAuthFn {
        @Override
        public int password_auth(String viewAcc, String[] viewPwd) {
            if (!TextUtils.isEmpty(viewAcc) && viewPwd != null) {
                viewPwd[0] = TUTKP2P.DEFAULT_PASSWORD;
            } else if (viewPwd != null) {
                viewPwd[0] = "";
            }
            return 0;
        }
    }

    /**
     * Writes TUTKP2P.DEFAULT_PASSWORD into deviceToken[0] whatever the client token is, and
     * returns 0.
     */
    private class TokenAuthHandler implements AVAPIs.avTokenAuthFn {
        @Override
        public int token_auth(String clientToken, String[] deviceToken) {
            deviceToken[0] = TUTKP2P.DEFAULT_PASSWORD;
            return 0;
        }
    }

    /**
     * Returns 1 and leaves viewToken untouched.
     */
    private class TokenRequestHandler implements AVAPIs.avTokenRequestFn {
        @Override
        public int token_request(int avIndex, String reqAcc, String reqPwd, String[] viewToken) {
            return 1;
        }
    }

    /**
     * Returns 1 for every token.
     */
    private class TokenDeleteHandler implements AVAPIs.avTokenDeleteFn {
        @Override
        public int token_delete(int avIndex, String viewToken) {
            return 1;
        }
    }

    private class IdentityArrayRequestHandler implements AVAPIs.avIdentityArrayRequestFn {
        @Override
        public void identity_array_request(int avIndex, ArrayList<St_AvIdentity> stAvIdentityList, int[] maxCnt) {

        }
    }

    private class AbilityRequestHandler implements AVAPIs.avAbilityRequestFn {
        @Override
        public void ability_request(int avIndex, String[] result) {

        }
    }

    /**
     * Returns 1 for every request and takes no other action.
     */
    private class ChangePasswordHandler implements AVAPIs.avChangePasswordRequestFn {
        @Override
        public int change_password_request(int avIndex, String viewAcc, String oldPwd, String newPwd, String viewToken) {
            return 1;
        }
    }
}
