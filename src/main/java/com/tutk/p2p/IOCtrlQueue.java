/*
 * A thread-safe first-in, first-out queue of control commands, each a type code paired with its
 * byte payload; every method locks on the queue object.
 */
package com.tutk.p2p;

import java.util.LinkedList;

/**
 * 控制命令队列
 */
class IOCtrlQueue {
    LinkedList<IOCtrlSet> queue = new LinkedList<>();

    /*
     * 从队列头部取数据
     */
    public synchronized IOCtrlSet poll() {
        // Returns null rather than throwing when the queue is empty, so callers can poll in a loop
        // and stop on null.
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    public synchronized void enqueue(int type, byte[] data) {
        queue.addLast(new IOCtrlSet(type, data));
    }

    public synchronized void clear() {
        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    /**
     * 命令类型+命令数据
     */
    public class IOCtrlSet {
        public int IOCtrlType;
        public byte[] IOCtrlBuf;

        public IOCtrlSet(int type, byte[] buf) {
            IOCtrlType = type;
            IOCtrlBuf = buf;
        }
    }

}
