package com.tutk.libTUTKMedia.obj;

/**
 * One video frame queued for decoding or encoding; number is the sender's frame sequence number.
 */
public class VideoDataInfo {
    public byte[] mDataBytes;
    public long timeStamp;
    public int number;
    /**
     * Marks a key frame, which decodes without earlier frames.
     */
    public boolean isIFrame;
}
