package com.tutk.p2p.obj;

/**
 * One audio frame waiting to be sent.
 */
public class AudioDataInfo {
    public byte[] mDataBytes;
    /**
     * Number of bytes of mDataBytes to send.
     */
    public int size;
    public long timeStamp;
}
