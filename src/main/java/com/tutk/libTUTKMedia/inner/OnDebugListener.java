package com.tutk.libTUTKMedia.inner;

/**
 * Receives decode statistics about once a second for each video preview and audio owner.
 */
public interface OnDebugListener {

    /**
     * Called per video preview; tag tells the previews apart.
     */
    void videoDecodeDebug(Object tag, int receivedCount, int errorOrDropCount, int decodeCountPerSec, int queueSize, long delayMs);

    /**
     * Called per audio owner; tag tells the owners apart.
     */
    void audioDecodeDebug(Object tag, int receivedCount, int dropFrameCount, int fpsPerSec, int queueSize, long lagMs);
}
