package com.tutk.libTUTKMedia.obj;

/**
 * One audio frame queued between decoder and mixer: the bytes, their length and the sender's timestamp.
 */
public class AudioDataInfo {
    public byte[] mDataBytes;
    /**
     * Byte count of the frame in mDataBytes.
     */
    public int length;
    public long timeStamp;
}
