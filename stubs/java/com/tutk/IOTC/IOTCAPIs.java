// Stand-in for the IOTC API of the P2P SDK's native library (device login by UID, listen, connect,
// sessions). Pure Java, loads no native library: one in-process network shared by everything in this
// JVM, so a device and its clients (the app and a test playing the other phone) meet here.
package com.tutk.IOTC;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IOTCAPIs {
    private static final int ER_ALREADY_INITIALIZED = -3, ER_NOT_LOGGED_IN = -10, ER_NOT_INITIALIZED = -12,
            ER_TIMEOUT = -13, ER_INVALID_SID = -14, ER_EXCEED_MAX_SESSION = -18, ER_SESSION_CLOSE_BY_REMOTE = -22,
            ER_REMOTE_TIMEOUT_DISCONNECT = -23, ER_CONNECT_STOPPED = -27, ER_EXIT_LISTEN = -39, ER_DEVICE_OFFLINE = -90;
    private static final int VERSION = 0x01000002; // this stand-in's own version, 1.0.0.2

    /** One lock for the whole network; every blocking call waits on it and every change notifies it. */
    static final Object NET = new Object();
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    private static final Map<String, Device> DEVICES = new HashMap<>();
    /** The UID this thread (or the thread that started it) logged in as a device: the one IOTC_Listen serves. */
    private static final InheritableThreadLocal<String> LOGGED_IN = new InheritableThreadLocal<>();
    private static boolean initialized;
    private static int aliveTimeoutSec = 10, maxSessions = 16, nextSid;

    private volatile OnLineResultCBListener onLineListener;

    static class Session {
        final int sid;
        Session peer;
        boolean pending, aborted, closed, remoteClosed;
        long lastSeen = System.currentTimeMillis();
        final Set<Thread> users = new HashSet<>();
        /** AV starts aborted per channel (avClientExit / avServExit), kept until a start sees them. */
        final Set<Integer> clientExit = new HashSet<>(), serverExit = new HashSet<>();
        /** Client AV starts waiting on this (device) side, by channel. */
        final Map<Integer, AVAPIs.Request> requests = new HashMap<>();

        Session(int sid) {
            this.sid = sid;
        }

        void touch() {
            lastSeen = System.currentTimeMillis();
            users.add(Thread.currentThread());
        }

        /** Gone silent: every thread that used it ended without closing it, longer ago than the alive timeout. */
        boolean silent() {
            return System.currentTimeMillis() - lastSeen > aliveTimeoutSec * 1000L
                    && users.stream().noneMatch(Thread::isAlive);
        }
    }

    private static class Device {
        final ArrayDeque<Integer> incoming = new ArrayDeque<>();
        boolean exit;
    }

    private static String key(String uid) {
        return uid == null ? null : uid.toUpperCase(Locale.ROOT);
    }

    /** The open session with this id (touched as used by the calling thread), or null. */
    static Session session(int sid) {
        Session s = SESSIONS.get(sid);
        if (s != null) s.touch();
        return s;
    }

    /** Waits on NET until notified or the deadline passes; false once it has passed (or on interrupt). */
    static boolean waitUntil(long deadline) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) return false;
        try {
            NET.wait(left);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static Session newSession() {
        if (SESSIONS.size() >= maxSessions) return null;
        Session s = new Session(nextSid++);
        SESSIONS.put(s.sid, s);
        return s;
    }

    private static void close(Session s) {
        SESSIONS.remove(s.sid);
        s.closed = true;
        if (s.peer != null) s.peer.remoteClosed = true;
        AVAPIs.closeEnds(s);
        NET.notifyAll();
    }

    private static boolean accepting(Device d) {
        return initialized && d != null && !d.exit;
    }

    public static void IOTC_Setup_Session_Alive_Timeout(int sec) {
        synchronized (NET) {
            aliveTimeoutSec = sec;
        }
    }

    public static void IOTC_Set_Max_Session_Number(int n) {
        synchronized (NET) {
            maxSessions = n;
        }
    }

    /** No UDP port is opened: the network lives in this JVM. */
    public static int IOTC_Initialize2(int udpPort) {
        synchronized (NET) {
            if (initialized) return ER_ALREADY_INITIALIZED;
            initialized = true;
            return 0;
        }
    }

    /** Closes every session; logged-in devices stay registered until they log in again. */
    public static int IOTC_DeInitialize() {
        synchronized (NET) {
            if (!initialized) return ER_NOT_INITIALIZED;
            initialized = false;
            for (Session s : new ArrayList<>(SESSIONS.values())) close(s);
            return 0;
        }
    }

    public static int IOTC_Get_Version(int[] version) {
        version[0] = VERSION;
        return 0;
    }

    /** Any auth key is taken; the calling thread and the threads it starts then listen for this UID. */
    public static int IOTC_Device_Login(String uid, String name, String authKey) {
        synchronized (NET) {
            if (!initialized) return ER_NOT_INITIALIZED;
            Device d = DEVICES.computeIfAbsent(key(uid), k -> new Device());
            d.exit = false;
            d.incoming.clear();
            LOGGED_IN.set(key(uid));
            NET.notifyAll();
            return 0;
        }
    }

    /** Blocks until a client connects to this thread's device (timeout 0 = no limit) or IOTC_Listen_Exit. */
    public static int IOTC_Listen(int timeoutMs) {
        synchronized (NET) {
            Device d = DEVICES.get(LOGGED_IN.get());
            if (d == null) return ER_NOT_LOGGED_IN;
            long deadline = timeoutMs == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
            while (!d.exit && d.incoming.isEmpty()) {
                if (!waitUntil(deadline)) return ER_TIMEOUT;
            }
            if (d.exit) return ER_EXIT_LISTEN;
            int sid = d.incoming.poll();
            session(sid);
            return sid;
        }
    }

    /** Ends listening for this thread's device, or for every device when this thread logged none in. */
    public static void IOTC_Listen_Exit() {
        synchronized (NET) {
            Device own = DEVICES.get(LOGGED_IN.get());
            for (Device d : DEVICES.values()) {
                if (own == null || d == own) d.exit = true;
            }
            NET.notifyAll();
        }
    }

    public static int IOTC_Get_SessionID() {
        synchronized (NET) {
            if (!initialized) return ER_NOT_INITIALIZED;
            Session s = newSession();
            if (s == null) return ER_EXCEED_MAX_SESSION;
            s.pending = true;
            return s.sid;
        }
    }

    /** Waits up to a second for the device to be online, then opens the session pair; returns sid. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        synchronized (NET) {
            Session s = session(sid);
            if (s == null || !s.pending) return ER_INVALID_SID;
            long deadline = System.currentTimeMillis() + 1000;
            while (!s.aborted && !s.closed && !accepting(DEVICES.get(key(uid)))) {
                if (!waitUntil(deadline)) break;
            }
            Device d = DEVICES.get(key(uid));
            Session other = s.aborted || s.closed || !accepting(d) ? null : newSession();
            if (other == null) {
                int ret = s.aborted || s.closed ? ER_CONNECT_STOPPED : accepting(d) ? ER_EXCEED_MAX_SESSION : ER_DEVICE_OFFLINE;
                SESSIONS.remove(sid);
                return ret;
            }
            s.pending = false;
            s.peer = other;
            other.peer = s;
            d.incoming.add(other.sid);
            NET.notifyAll();
            return sid;
        }
    }

    public static void IOTC_Connect_Stop_BySID(int sid) {
        synchronized (NET) {
            Session s = SESSIONS.get(sid);
            if (s != null && s.pending) {
                s.aborted = true;
                NET.notifyAll();
            }
        }
    }

    public static void IOTC_Session_Close(int sid) {
        synchronized (NET) {
            Session s = SESSIONS.get(sid);
            if (s != null) close(s);
        }
    }

    /** 0 alive, -22 closed by the peer, -23 the peer went silent, -14 no such session. */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        // info is never filled here; the SDK writes the session's details into it.
        synchronized (NET) {
            Session s = session(sid);
            if (s == null) return ER_INVALID_SID;
            if (s.remoteClosed) return ER_SESSION_CLOSE_BY_REMOTE;
            if (s.peer != null && s.peer.silent()) return ER_REMOTE_TIMEOUT_DISCONNECT;
            return 0;
        }
    }

    /** Answers later on its own thread, once a listener is set on target: 0 online, -90 offline. */
    public static void IOTC_Check_Device_On_Line(String uid, int timeoutMs, byte[] userData, IOTCAPIs target) {
        new Thread(() -> {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (target.onLineListener == null && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            boolean online;
            synchronized (NET) {
                online = accepting(DEVICES.get(key(uid)));
            }
            OnLineResultCBListener l = target.onLineListener;
            if (l != null) l.onLineResultCB(online ? 0 : ER_DEVICE_OFFLINE, userData);
        }).start();
    }

    public void setOnLineResultCBListener(OnLineResultCBListener listener) {
        onLineListener = listener;
    }
}
