package com.tutk.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tutk.p2p.inner.ITUTKP2P;
import com.tutk.p2p.inner.OnP2PClientListener;
import com.tutk.p2p.inner.OnP2PDeviceListener;
import com.tutk.p2p.permission.PermissionCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

/**
 * The P2P layer through TUTKP2P on the IOTC stand-in: this JVM is both the device (TK_device_login)
 * and the client that connects to its UID, so every event of both sides reaches the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TUTKP2PTest {
    private static final String UID = "P2PTESTDEVICE0000001";

    /**
     * One shared instance; setUp and tearDown init and uninit it around every test.
     */
    private final ITUTKP2P p2p = TUTKP2P.TK_getInstance();
    /** Every listener call: {method name, its arguments...}; client calls carry the UID first, device calls the sid. */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /** How long the listener takes over a client's "connecting" report (state 1), on the connect thread. */
    private volatile long connectingDelay;
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{OnP2PClientListener.class, OnP2PDeviceListener.class}, (proxy, m, args) -> {
                // A proxy passes these to the handler too; answered here, they are not recorded as
                // events and never return null for a primitive result.
                if (m.getName().equals("equals")) return proxy == args[0];
                if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                Object[] e = new Object[args.length + 1];
                e[0] = m.getName();
                System.arraycopy(args, 0, e, 1, args.length);
                events.add(e);
                // Holds the connect thread, which is what lets a disconnect overtake the attempt.
                if (m.getName().equals("receiveConnectInfo") && args[2].equals(1)) Thread.sleep(connectingDelay);
                return null;
            });

    @Before
    public void setUp() {
        assertEquals(0, p2p.TK_init());
        p2p.TK_registerClientListener((OnP2PClientListener) listener);
        p2p.TK_registerDeviceListener((OnP2PDeviceListener) listener);
    }

    @After
    public void tearDown() {
        p2p.TK_client_disConnectAll();
        p2p.TK_device_disConnectAll();
        p2p.TK_device_logout();
        p2p.TK_unRegisterClientListener((OnP2PClientListener) listener);
        p2p.TK_unRegisterDeviceListener((OnP2PDeviceListener) listener);
        p2p.TK_unInit();
    }

    private Object[] await(String name, Predicate<Object[]> match) throws InterruptedException {
        // Polls every 20 ms for up to 10 s; the earliest matching event in the list wins.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Object[] e : events) {
                if (e[0].equals(name) && match.test(e)) return e;
            }
        }
        fail("no " + name + " in " + events.size() + " events");
        return null;
    }

    /**
     * Logs the device in, connects a client to it, and returns the device-side session id; with the right password,
     * once the device lists the session (its listen thread starts the session's threads first, and on this in-memory
     * network a stream or IOCtrl that the client sends at once could arrive before it does).
     */
    private int connect(String password) throws InterruptedException {
        assertEquals(0, p2p.TK_device_login(UID, "YOUR_AUTH_KEY"));
        p2p.TK_client_connect(UID, password, 0);
        // Listen reports with a negative sid are skipped.
        int sid = (int) await("receiveIOTCListenInfo", e -> (int) e[1] >= 0)[1];
        // Only the right password waits; a refused client never connects, and waiting would cost
        // the full 10 s.
        for (long end = System.currentTimeMillis() + 10000; password.equals(TUTKP2P.DEFAULT_PASSWORD)
                && !p2p.TK_device_isConnected(sid) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return sid;
    }

    @Test
    public void ioCtrlGoesBothWays() throws InterruptedException {
        int sid = connect(TUTKP2P.DEFAULT_PASSWORD);
        p2p.TK_client_sendIOCtrl(UID, 0, 2305, new byte[]{1, 2, 3});
        // Device events are {name, sid, type, data}.
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) await("receiveIOCtrlDataInfo", e -> e[1].equals(sid) && e[2].equals(2305))[3]);

        p2p.TK_device_sendIOCtrl(sid, 2306, new byte[]{1, 9});
        // Client events carry the UID at index 1, the type at 3 and the data at 4.
        assertArrayEquals(new byte[]{1, 9}, (byte[]) await("receiveIOCtrlDataInfo", e -> UID.equals(e[1]) && e[3].equals(2306))[4]);
    }

    @Test
    public void mediaStreamsStartTheDeviceSideAndCarryFrames() throws InterruptedException {
        int sid = connect(TUTKP2P.DEFAULT_PASSWORD);
        p2p.TK_client_startReceiveVideo(UID, 0, false);
        p2p.TK_client_startListener(UID, 0);
        p2p.TK_client_startSendVideo(UID, 0);
        p2p.TK_client_startSpeaking(UID, 0);
        // Each start call sends one of these to the device; frames go out only once all four have
        // arrived.
        for (int type : new int[]{511, 768, 1023, 848}) {
            await("receiveIOCtrlDataInfo", e -> e[1].equals(sid) && e[2].equals(type));
        }

        stream(n -> p2p.TK_device_onSendVideoData(sid, new byte[]{(byte) n, 7}, n % 2 == 0, 1000 + n), "receiveVideoInfo", true);
        stream(n -> p2p.TK_device_onSendAudioData(sid, new byte[]{(byte) n, 7}, 2, 1000 + n), "receiveAudioInfo", true);
        stream(n -> p2p.TK_client_onSendVideoData(UID, 0, new byte[]{(byte) n, 7}, n % 2 == 0, 1000 + n), "receiveVideoInfo", false);
        stream(n -> p2p.TK_client_onSendAudioData(UID, 0, new byte[]{(byte) n, 7}, 2, 1000 + n), "receiveAudioInfo", false);
    }

    /**
     * Sends frame n ({n, 7}, timestamp 1000 + n, key frame when n is even) until two arrive on the other
     * side, then checks the frames that arrived: timestamp, consecutive frame numbers, key-frame flag.
     */
    private void stream(IntConsumer send, String name, boolean toClient) throws InterruptedException {
        // Client events lead with the UID and one more argument, device events with the sid alone,
        // so data sits one later.
        int d = toClient ? 3 : 2; // where the data argument is
        List<Object[]> got = new ArrayList<>();
        for (int n = 0; got.size() < 2 && n < 100; n++) {
            send.accept(n);
            Thread.sleep(30);
            // Recounted from the whole list each round, since events only grows.
            got.clear();
            for (Object[] e : events) {
                // A String first argument marks a client event, an Integer sid a device event.
                if (e[0].equals(name) && e[1] instanceof String == toClient) got.add(e);
            }
        }
        assertTrue(name + " arrived " + got.size(), got.size() >= 2);
        for (int i = 0; i < got.size(); i++) {
            byte[] data = (byte[]) got.get(i)[d];
            assertEquals(7, data[1]);
            // n stays below 100, so data[0] holds it as a positive byte and 1000 + data[0] is its
            // timestamp.
            assertEquals(1000L + data[0], got.get(i)[d + 1]);
            // Consecutive frame numbers show nothing was lost between the frames that arrived.
            if (i > 0) assertEquals((int) got.get(i - 1)[d + 2] + 1, got.get(i)[d + 2]);
            if (name.equals("receiveVideoInfo")) assertEquals(data[0] % 2 == 0, got.get(i)[d + 4]);
        }
    }

    @Test
    public void disconnectIsSeenByThePeerAsClosedSession() throws InterruptedException {
        int sid = connect(TUTKP2P.DEFAULT_PASSWORD);
        // Waits for the report 0 first, so the -22 below can only follow the disconnect.
        await("receiveSessionCheckInfo", e -> e[1].equals(sid) && e[3].equals(0));
        p2p.TK_client_disConnect(UID);
        await("receiveSessionCheckInfo", e -> e[1].equals(sid) && e[3].equals(-22));
    }

    /**
     * The listener takes 600 ms over the connecting report, so the disconnect comes before the attempt has its
     * session id (the wait before it lets the channel threads settle); the device comes online once it is done.
     */
    @Test
    public void disconnectSoonAfterConnectEndsTheAttempt() throws InterruptedException {
        connectingDelay = 600;
        p2p.TK_client_connect(UID, TUTKP2P.DEFAULT_PASSWORD, 0);
        await("receiveConnectInfo", e -> e[3].equals(1));
        // 300 ms lands inside the 600 ms delay, so the attempt is still held in its connecting
        // report.
        Thread.sleep(300);
        p2p.TK_client_disConnect(UID);
        // The device comes online only now, after the disconnect.
        assertEquals(0, p2p.TK_device_login(UID, "YOUR_AUTH_KEY"));
        await("receiveConnectInfo", e -> e[3].equals(3));
        assertTrue(events.stream().noneMatch(e -> e[0].equals("receiveConnectInfo") && e[3].equals(2)));
    }

    @Test
    public void wrongPasswordIsRefused() throws InterruptedException {
        int sid = connect("wrong");
        assertTrue((int) await("receiveClientStartInfo", e -> e[3].equals(3))[2] < 0);
        await("receiveAvServerStart", e -> e[1].equals(sid) && e[3].equals(3));
    }

    @Test
    public void initUnInitAndVersions() throws InterruptedException {
        assertEquals("1.1.0.4", p2p.TK_getP2PVersion());
        assertEquals("1.0.0.2", p2p.TK_getIOTCAPIsVersion());
        assertEquals("1.0.0.1", p2p.TK_getAVAPIsVersion());
        // setUp already initialised, so a second init is refused.
        assertTrue(p2p.TK_init() < 0);

        assertEquals(0, p2p.TK_unInit());
        // Without init, login fails and a connect ends with state 3.
        assertTrue(p2p.TK_device_login(UID, "YOUR_AUTH_KEY") < 0);
        p2p.TK_client_connect(UID, TUTKP2P.DEFAULT_PASSWORD, 0);
        await("receiveConnectInfo", e -> e[3].equals(3));
        assertEquals(0, p2p.TK_init());
    }

    @Test
    public void licenceCheckRunsAndIsRefused() throws InterruptedException {
        // Debug on so the check writes its result under the tag below.
        p2p.TK_setDebug(true);
        PermissionCheck.check();
        String tag = "TUTKP2P_PermissionCheck";
        // Polls up to 10 s for the first log line, as the check reports on another thread.
        for (long end = System.currentTimeMillis() + 10000; ShadowLog.getLogsForTag(tag).isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        p2p.TK_setDebug(false);
        assertTrue(ShadowLog.getLogsForTag(tag).get(0).msg.startsWith("check returns -1 "));
        assertEquals(-1, com.tutk.libTUTKMedia.permission.PermissionCheck.getChecked());
    }
}
