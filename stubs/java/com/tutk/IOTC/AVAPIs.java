// Stand-in for the AV API of the P2P SDK's native library (AV channels over IOTC sessions: server and
// client start with password auth, video frames, audio, IOCtrl). Pure Java, loads no native library:
// each AV end has inbound queues that the peer end's sends fill, on the network of IOTCAPIs.
package com.tutk.IOTC;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVAPIs {
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    public static final int AV_ER_DATA_NOREADY = -20012;
    private static final int ER_INVALID_ARG = -20000, ER_EXCEED_MAX_CHANNEL = -20002, ER_EXCEED_MAX_SIZE = -20006,
            ER_WRONG_VIEWACCorPWD = -20009, ER_INVALID_SID = -20010, ER_TIMEOUT = -20011,
            ER_SESSION_CLOSE_BY_REMOTE = -20015, ER_SERVER_EXIT = -20017, ER_CLIENT_EXIT = -20018,
            ER_NOT_INITIALIZED = -20019;
    private static final int VERSION = 0x01000001; // this stand-in's own version, 1.0.0.1
    private static final int VIDEO = 0, AUDIO = 1, IOCTRL = 2, MAX_QUEUED = 64;

    private static final Map<Integer, End> ENDS = new HashMap<>();
    private static int maxChannels, nextAvIndex;

    /** A client's AV start waiting for the server: result stays 1 until the server answers. */
    static class Request {
        final IOTCAPIs.Session session;
        final String account, password;
        int result = 1;

        Request(IOTCAPIs.Session session, String account, String password) {
            this.session = session;
            this.account = account;
            this.password = password;
        }
    }

    private static class Frame {
        final byte[] data, info;
        final int no; // frame number, or the IOCtrl type

        Frame(byte[] data, byte[] info, int no) {
            this.data = data;
            this.info = info;
            this.no = no;
        }
    }

    private static class End {
        final int avIndex;
        final IOTCAPIs.Session session;
        End peer;
        boolean remoteClosed;
        final List<ArrayDeque<Frame>> in = List.of(new ArrayDeque<>(), new ArrayDeque<>(), new ArrayDeque<>());
        final int[] sent = new int[2];

        End(IOTCAPIs.Session session) {
            this.avIndex = nextAvIndex++;
            this.session = session;
            ENDS.put(avIndex, this);
        }
    }

    private static End end(int avIndex) {
        End e = ENDS.get(avIndex);
        if (e != null) e.session.touch();
        return e;
    }

    private static void closeEnd(End e) {
        ENDS.remove(e.avIndex);
        if (e.peer != null) e.peer.remoteClosed = true;
        IOTCAPIs.NET.notifyAll();
    }

    /** Closes the ends on session s (every end when s is null). */
    static void closeEnds(IOTCAPIs.Session s) {
        for (End e : new ArrayList<>(ENDS.values())) {
            if (s == null || e.session == s) closeEnd(e);
        }
    }

    public static int avInitialize(int maxChannelNum) {
        synchronized (IOTCAPIs.NET) {
            maxChannels = maxChannelNum;
            return 0;
        }
    }

    public static int avDeInitialize() {
        synchronized (IOTCAPIs.NET) {
            if (maxChannels == 0) return ER_NOT_INITIALIZED;
            closeEnds(null);
            maxChannels = 0;
            return 0;
        }
    }

    public static int avGetAVApiVer() {
        return VERSION;
    }

    /**
     * Blocks until a client starts on this session and channel (or timeout_sec, avServExit, close), checks its
     * password against what in.password_auth gives for its account, and returns the server's avIndex.
     */
    public static int avServStartEx(St_AVServStartInConfig in, St_AVServStartOutConfig out) {
        synchronized (IOTCAPIs.NET) {
            long deadline = System.currentTimeMillis() + in.timeout_sec * 1000L;
            while (true) {
                IOTCAPIs.Session s = IOTCAPIs.session(in.iotc_session_id);
                if (maxChannels == 0) return ER_NOT_INITIALIZED;
                if (s == null) return ER_INVALID_SID;
                if (s.serverExit.remove(in.iotc_channel_id)) return ER_SERVER_EXIT;
                if (s.remoteClosed) return ER_SESSION_CLOSE_BY_REMOTE;
                Request r = s.requests.remove(in.iotc_channel_id);
                if (r != null) {
                    String[] password = new String[1];
                    if (in.password_auth.password_auth(r.account, password) != 0 || password[0] == null || !password[0].equals(r.password)) {
                        r.result = ER_WRONG_VIEWACCorPWD;
                    } else if (ENDS.size() + 2 > maxChannels) {
                        r.result = ER_EXCEED_MAX_CHANNEL;
                    } else {
                        End server = new End(s), client = new End(r.session);
                        server.peer = client;
                        client.peer = server;
                        r.result = client.avIndex;
                        IOTCAPIs.NET.notifyAll();
                        return server.avIndex;
                    }
                    IOTCAPIs.NET.notifyAll();
                    return r.result;
                }
                if (!IOTCAPIs.waitUntil(deadline)) return ER_TIMEOUT;
            }
        }
    }

    /** Blocks until the server on the peer session answers (or timeout_sec, avClientExit, close). */
    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        synchronized (IOTCAPIs.NET) {
            IOTCAPIs.Session s = IOTCAPIs.session(in.iotc_session_id);
            if (maxChannels == 0) return ER_NOT_INITIALIZED;
            if (s == null || s.peer == null) return ER_INVALID_SID;
            int ch = in.iotc_channel_id;
            Request r = new Request(s, in.account_or_identity, in.password_or_token);
            s.peer.requests.put(ch, r);
            IOTCAPIs.NET.notifyAll();
            long deadline = System.currentTimeMillis() + in.timeout_sec * 1000L;
            while (r.result == 1) {
                int error = 0;
                if (s.clientExit.remove(ch)) error = ER_CLIENT_EXIT;
                else if (s.closed || s.remoteClosed) error = ER_SESSION_CLOSE_BY_REMOTE;
                else if (!IOTCAPIs.waitUntil(deadline)) error = ER_TIMEOUT;
                if (error != 0 && r.result == 1) {
                    s.peer.requests.remove(ch, r);
                    return error;
                }
            }
            return r.result;
        }
    }

    public static void avServExit(int sid, int channel) {
        synchronized (IOTCAPIs.NET) {
            IOTCAPIs.Session s = IOTCAPIs.session(sid);
            if (s != null) s.serverExit.add(channel);
            IOTCAPIs.NET.notifyAll();
        }
    }

    public static void avClientExit(int sid, int channel) {
        synchronized (IOTCAPIs.NET) {
            IOTCAPIs.Session s = IOTCAPIs.session(sid);
            if (s != null) s.clientExit.add(channel);
            IOTCAPIs.NET.notifyAll();
        }
    }

    public static void avServStop(int avIndex) {
        avClientStop(avIndex);
    }

    public static void avClientStop(int avIndex) {
        synchronized (IOTCAPIs.NET) {
            End e = ENDS.get(avIndex);
            if (e != null) closeEnd(e);
        }
    }

    /** Frames are carried in memory without loss, so there is no resend buffer to size. */
    public static void avServSetResendSize(int avIndex, int sizeKB) {
    }

    /** Drops the video this end has sent that the peer has not read yet. */
    public static void avServResetBuffer(int avIndex, int type, int timeoutMs) {
        synchronized (IOTCAPIs.NET) {
            End e = end(avIndex);
            if (e != null && e.peer != null) e.peer.in.get(VIDEO).clear();
        }
    }

    public static void avClientCleanAudioBuf(int avIndex) {
        clean(avIndex, AUDIO);
    }

    public static void avClientCleanVideoBuf(int avIndex) {
        clean(avIndex, VIDEO);
    }

    private static void clean(int avIndex, int kind) {
        synchronized (IOTCAPIs.NET) {
            End e = end(avIndex);
            if (e != null) e.in.get(kind).clear();
        }
    }

    public static int avSendFrameData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        return send(avIndex, VIDEO, data, size, Arrays.copyOf(frameInfo, frameInfoSize), 0);
    }

    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        return send(avIndex, AUDIO, data, size, Arrays.copyOf(frameInfo, frameInfoSize), 0);
    }

    /** Queues at once on the peer, never blocking. */
    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
        return send(avIndex, IOCTRL, data, size, null, type);
    }

    /** avSendIOCtrl never blocks here, so there is no waiting send to release. */
    public static void avSendIOCtrlExit(int avIndex) {
    }

    private static int send(int avIndex, int kind, byte[] data, int size, byte[] info, int type) {
        synchronized (IOTCAPIs.NET) {
            End e = end(avIndex);
            if (e == null) return ER_INVALID_ARG;
            if (e.remoteClosed) return ER_SESSION_CLOSE_BY_REMOTE;
            ArrayDeque<Frame> q = e.peer.in.get(kind);
            if (q.size() >= MAX_QUEUED) return ER_EXCEED_MAX_SIZE;
            q.add(new Frame(Arrays.copyOf(data, size), info, kind == IOCTRL ? type : e.sent[kind]++));
            IOTCAPIs.NET.notifyAll();
            return 0;
        }
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMax, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoMax, int[] outFrameInfoSize, int[] outFrameNo) {
        int ret = recv(avIndex, VIDEO, buf, bufMax, frameInfo, frameInfoMax, outFrameNo, 0);
        outBufSize[0] = outFrameSize[0] = Math.max(ret, 0);
        outFrameInfoSize[0] = Math.min(16, frameInfoMax);
        return ret;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufMax, byte[] frameInfo, int frameInfoMax, int[] outFrameNo) {
        return recv(avIndex, AUDIO, buf, bufMax, frameInfo, frameInfoMax, outFrameNo, 0);
    }

    public static int avRecvIOCtrl(int avIndex, int[] outType, byte[] buf, int bufMax, int timeoutMs) {
        return recv(avIndex, IOCTRL, buf, bufMax, null, 0, outType, timeoutMs);
    }

    /** Takes the next inbound item of one kind into buf; one larger than bufMax is dropped. */
    private static int recv(int avIndex, int kind, byte[] buf, int bufMax, byte[] info, int infoMax, int[] outNo, int timeoutMs) {
        synchronized (IOTCAPIs.NET) {
            End e = end(avIndex);
            if (e == null) return ER_INVALID_ARG;
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (e.in.get(kind).isEmpty()) {
                if (e.remoteClosed) return ER_SESSION_CLOSE_BY_REMOTE;
                if (!IOTCAPIs.waitUntil(deadline)) return kind == IOCTRL ? ER_TIMEOUT : AV_ER_DATA_NOREADY;
            }
            Frame f = e.in.get(kind).poll();
            if (f.data.length > bufMax) return AV_ER_BUFPARA_MAXSIZE_INSUFF;
            System.arraycopy(f.data, 0, buf, 0, f.data.length);
            if (info != null) System.arraycopy(f.info, 0, info, 0, Math.min(f.info.length, infoMax));
            outNo[0] = f.no;
            return f.data.length;
        }
    }

    /** 0 while the channel is open, -20015 once the peer closed it, -20000 for an unknown avIndex. */
    public static int avStatusCheck(int avIndex, St_AvStatus status) {
        synchronized (IOTCAPIs.NET) {
            End e = end(avIndex);
            return e == null ? ER_INVALID_ARG : e.remoteClosed ? ER_SESSION_CLOSE_BY_REMOTE : 0;
        }
    }

    public interface avPasswordAuthFn {
        int password_auth(String account, String[] password);
    }

    public interface avTokenAuthFn {
        int token_auth(String clientToken, String[] deviceToken);
    }

    public interface avTokenRequestFn {
        int token_request(int avIndex, String account, String password, String[] token);
    }

    public interface avTokenDeleteFn {
        int token_delete(int avIndex, String token);
    }

    public interface avIdentityArrayRequestFn {
        void identity_array_request(int avIndex, java.util.ArrayList<St_AvIdentity> identities, int[] maxCount);
    }

    public interface avAbilityRequestFn {
        void ability_request(int avIndex, String[] result);
    }

    public interface avChangePasswordRequestFn {
        int change_password_request(int avIndex, String account, String oldPassword, String newPassword, String token);
    }
}
