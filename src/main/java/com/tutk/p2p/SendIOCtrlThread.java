/*
 * Drains the IO control queue of one client channel or device session and sends each entry over
 * the AV channel, so other threads only enqueue while this thread does the sending. Once the AV
 * index is known it first sends type 255 with a 4-byte zero payload, then polls the queue in a
 * loop. A successful send is reported to listeners along with its result. Two specific failure
 * codes put the entry back and retry after a pause; any other failure drops the entry after
 * logging it. terminate calls avSendIOCtrlExit for a valid index before waking the thread.
 */
package com.tutk.p2p;

import com.tutk.IOTC.AVAPIs;
import com.tutk.p2p.utils.P2PLogUtils;
import com.tutk.p2p.utils.Packet;

class SendIOCtrlThread extends Thread {

    private P2PClient.ChannelInfo session = null;
    private P2PDeviceManager.DesSession device = null;

    private boolean running = true;
    private final Object lock = new Object();

    public SendIOCtrlThread(P2PClient.ChannelInfo session) {
        this.session = session;
    }

    public SendIOCtrlThread(P2PDeviceManager.DesSession session) {
        this.device = session;
    }

    private int getAvIndex(){
        if (session == null){
            return device.avIndex;
        }
        return session.avIndex;
    }

    public void terminate() {
        running = false;
        // avSendIOCtrlExit is called only for a valid index; the notify afterwards wakes either of
        // the waits in run.
        if (getAvIndex()>=0) {
            P2PLogUtils.i("ThreadSendIOCtrl", "avSendIOCtrlExit("+getAvIndex()+")");
            AVAPIs.avSendIOCtrlExit(getAvIndex());
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    public void run() {
        P2PLogUtils.i("ThreadSendIOCtrl", "===ThreadSendIOCtrl start===");
        running = true;

        while (running && getAvIndex() < 0) {
            synchronized (lock) {
                try {
                    lock.wait(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (running && getAvIndex()>=0) {
            // The payload comes from Packet.intToByteArray_Little(0), and a length of 4 is passed
            // with it.
            int result = AVAPIs.avSendIOCtrl(getAvIndex(), 255, Packet.intToByteArray_Little(0), 4);
            P2PLogUtils.i("ThreadSendIOCtrl", "avSendIOCtrl(" + getAvIndex() + ", 0x" + Integer.toHexString(255) + ", " + Packet.getHex(Packet.intToByteArray_Little(0),4) + ")" + " result = " + result);
        }

        while ( running ) {
            // While the index is negative, sleep 100 ms and check again instead of polling the
            // queue.
            if (getAvIndex()<0){
                synchronized (lock) {
                    try {
                        lock.wait(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            IOCtrlQueue.IOCtrlSet ioctrlSet;
            // Client channels poll ioCtrlQueue, which the client-side ReceiveVideoThread,
            // SendAudioThread and SendVideoThread fill with their start and stop types; device
            // sessions poll mIOCtrlQueue.
            if (session != null){
                ioctrlSet = session.ioCtrlQueue.poll();
            }
            else {
                ioctrlSet = device.mIOCtrlQueue.poll();
            }

            // Checked after poll, so an entry taken while terminate runs is dropped without being
            // sent.
            if (!running) break;
            // A null from poll simply loops around again.
            if(ioctrlSet != null) {

                int result = AVAPIs.avSendIOCtrl(getAvIndex(), ioctrlSet.IOCtrlType, ioctrlSet.IOCtrlBuf, ioctrlSet.IOCtrlBuf.length);

                // A non-negative result goes to every listener on the matching side before the log
                // line.
                if (result >= 0) {

                    if (session != null) {
                        for (int i = 0; i < TUTKP2P.TK_getClientListeners().size(); i++) {
                            TUTKP2P.TK_getClientListeners().get(i).sendIOCtrlDataInfo(session.uid, session.index, ioctrlSet.IOCtrlType, result, ioctrlSet.IOCtrlBuf);
                        }
                    }

                    if (device != null) {
                        for (int i = 0; i < TUTKP2P.TK_getDeviceListeners().size(); i++) {
                            TUTKP2P.TK_getDeviceListeners().get(i).sendIOCtrlDataInfo(device.sid, ioctrlSet.IOCtrlType, result, ioctrlSet.IOCtrlBuf);
                        }
                    }

                    P2PLogUtils.i("ThreadSendIOCtrl", "avSendIOCtrl(" + getAvIndex() + ", 0x" + Integer.toHexString(ioctrlSet.IOCtrlType) + ", " + Packet.getHex(ioctrlSet.IOCtrlBuf,ioctrlSet.IOCtrlBuf.length) + ")  return " + result);
                }
                else if( result == -20029 || result == -20021) {
                    // For -20029 and -20021 the entry is enqueued again and the thread pauses 100
                    // ms, so it is retried until it succeeds, fails with another code, or the
                    // thread stops.
                    P2PLogUtils.w("ThreadSendIOCtrl", "avSendIOCtrl(" + getAvIndex() + ", 0x" + Integer.toHexString(ioctrlSet.IOCtrlType) + ", " + Packet.getHex(ioctrlSet.IOCtrlBuf,ioctrlSet.IOCtrlBuf.length) + ")  failed " + result);

                    if (session != null){
                        session.ioCtrlQueue.enqueue(ioctrlSet.IOCtrlType, ioctrlSet.IOCtrlBuf);
                    }
                    else {
                        device.mIOCtrlQueue.enqueue(ioctrlSet.IOCtrlType, ioctrlSet.IOCtrlBuf);
                    }

                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {

                    // Any other negative result drops the entry after this log line.
                    P2PLogUtils.e("ThreadSendIOCtrl", "avSendIOCtrl(" + getAvIndex() + ", 0x" + Integer.toHexString(ioctrlSet.IOCtrlType) + ", " + Packet.getHex(ioctrlSet.IOCtrlBuf,ioctrlSet.IOCtrlBuf.length) + ")  failed " + result );
                }
            }
        }

        P2PLogUtils.i("ThreadSendIOCtrl", "===ThreadSendIOCtrl exit===");
    }
}
