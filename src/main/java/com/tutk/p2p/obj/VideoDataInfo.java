package com.tutk.p2p.obj;

/**
 * One video frame waiting to be sent; flag 1 marks a key frame.
 */
public class VideoDataInfo {
    public byte[] mDataBytes;
    /**
     * 1 for a key frame, matching the flags byte of SFrameInfo.
     */
    public byte flag;
    public long timeStamp;
}
