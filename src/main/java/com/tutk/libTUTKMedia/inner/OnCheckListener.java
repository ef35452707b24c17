package com.tutk.libTUTKMedia.inner;

/**
 * Receives the outcome of TK_check for a P2P share string.
 */
public interface OnCheckListener{

    /**
     * p2p状态回调，不同的状态需要区别处理
     *
     * @param status p2p连接的结果
     * @param value
     * @param msg
     */
    void result(int status, long value, String msg);
}
