package com.tutk.libTUTKMedia.obj;

/**
 * Per-owner counters of the audio mixer, reported about once a second to debug listeners.
 */
public class AudioDebugInfo {
    public int receivedCount;
    public int dropFrameCount;
    public int fps;
    public long sizeTime;
    public long lastTimeStamp;
    public long currentTimeStamp;
}
