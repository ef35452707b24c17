/*
 * Splits captured audio into 320-byte frames stamped with the time they arrived and queues them.
 * Play walks its own buffer in the same 320-byte steps and pairs each step with the oldest queued
 * frame, or with silence when none is queued. The queued frame goes to the native far-end buffer
 * and the own frame is processed natively as near end. The processed samples are written back into
 * the caller's buffer in place.
 */
package com.tutk.aecm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class AECM {
    static {
        System.loadLibrary("tutk_aecm");
    }

    /**
     * Frame size in bytes: 320 bytes hold 160 little-endian 16-bit samples, the unit both Capture
     * and Play work in.
     */
    private static final int MIN_BUFFER_SIZE = 320;

    private final LinkedList<TimedFrame> mCaptureQueue = new LinkedList<>();

    public AECM() {
    }

    public void Capture(byte[] data) {
        // Once more than 100 frames are waiting, the whole backlog is dropped rather than trimmed.
        if (mCaptureQueue.size() > 100) {
            mCaptureQueue.clear();
        }
        // Only whole frames are queued: a 1000-byte buffer yields three frames and its last 40
        // bytes are discarded.
        for (int i = 0; i < data.length / MIN_BUFFER_SIZE; i++) {
            byte[] frame = new byte[MIN_BUFFER_SIZE];
            System.arraycopy(data, i * MIN_BUFFER_SIZE, frame, 0, MIN_BUFFER_SIZE);
            TimedFrame timedFrame = new TimedFrame(frame, System.currentTimeMillis());
            mCaptureQueue.offer(timedFrame);
        }
    }

    public void Play(byte[] data) {
        // Bytes past the last whole frame are left untouched in data.
        for (int i = 0; i < data.length / MIN_BUFFER_SIZE; i++) {
            TimedFrame timedFrame = null;
            try {
                timedFrame = mCaptureQueue.removeFirst();
            } catch (NoSuchElementException ex) {
            }
            // No captured frame available: feed silence as the far end
            if (timedFrame == null) {
                timedFrame = new TimedFrame(new byte[MIN_BUFFER_SIZE], System.currentTimeMillis());
            }

            short[] farend = new short[timedFrame.data.length / 2];
            ByteBuffer.wrap(timedFrame.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(farend);
            nativeBufferFarend(farend, farend.length);

            short[] nearend = new short[MIN_BUFFER_SIZE / 2];
            ByteBuffer.wrap(data, i * MIN_BUFFER_SIZE, MIN_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(nearend);

            short[] nsInspeech = new short[MIN_BUFFER_SIZE / 2];
            // The delay passed on is the time since the far-end frame was queued, scaled by 1.2
            // (50 ms gives 60); a silence frame built just above gives about 0.
            nativeAecmProcess(nearend, null, nsInspeech, nsInspeech.length, (short) ((System.currentTimeMillis() - timedFrame.timestamp) * 1.2));

            // The processed samples overwrite the same 320-byte slice of data that supplied the
            // near end.
            ByteBuffer.wrap(data, i * MIN_BUFFER_SIZE, MIN_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(nsInspeech);
        }
    }

    private native int nativeAecmProcess(short[] nearend, short[] nearendH, short[] out, int samples, short msInSndCardBuf);

    private native int nativeBufferFarend(short[] farend, int samples);

    public native void init(int sampleRate);

    public native void unInit();

    private class TimedFrame {
        byte[] data;
        long timestamp;

        TimedFrame(byte[] d, long t) {
            this.data = d;
            this.timestamp = t;
        }
    }
}
