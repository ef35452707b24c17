/*
 * The setters are called first: audio format, picture size, last key frame and skipAudio. Then
 * startRecording opens the file, the stream threads feed recordVideoFrame and recordAudioFrame,
 * and stopRecording finishes the MP4. The methods that touch the muxer are synchronized, so frames
 * from different threads pass through one lock. Video is kept one frame behind, so each frame's
 * duration is known when it is written.
 */
package com.tutk.record;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Records a decoded stream into an MP4 file: its H.264 access units (Annex-B) as the video track and
 * the mixed PCM audio as a PCM track, through jcodec's MP4 muxer. Video timestamps are the
 * milliseconds since the recording started.
 */
public class LocalRecording {
    /**
     * startRecording accepts only this codec id and returns false for any other.
     */
    private static final int VIDEO_H264 = 78;

    /**
     * This format is used unless setAudioEnvironment runs before startRecording; calls made after
     * that leave the open track unchanged.
     */
    private int sampleRate = 8000;
    private int channels = 1;
    private int bitsPerSample = 16;
    private int width;
    private int height;
    private boolean skipAudio;
    /** Last key frame seen; its SPS gives the picture size when none was set. */
    private byte[] parserBuffer;

    /**
     * Volatile because isRecording reads it without taking the lock.
     */
    private volatile boolean recording;
    private FileChannelWrapper channel;
    private MP4Muxer muxer;
    private MuxerTrack videoTrack;
    private PCMMP4MuxerTrack audioTrack;
    private long startTime;
    private Packet pending;
    private int frameNo;

    public void setAudioEnvironment(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setParserBuffer(byte[] keyFrame) {
        parserBuffer = keyFrame;
    }

    public void setRecorderVideoTrack(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSkipAudio(boolean skipAudio) {
        this.skipAudio = skipAudio;
    }

    public synchronized boolean startRecording(int videoCodecId, String path, boolean b) {
        if (recording || videoCodecId != VIDEO_H264) {
            return false;
        }
        // When no size was set, it is read from the first SPS in the last key frame given to
        // setParserBuffer.
        if ((width == 0 || height == 0) && parserBuffer != null) {
            List<ByteBuffer> sps = H264Utils.getRawSPS(ByteBuffer.wrap(parserBuffer));
            if (!sps.isEmpty()) {
                Size size = H264Utils.getPicSize(H264Utils.readSPS(sps.get(0)));
                width = size.getWidth();
                height = size.getHeight();
            }
        }
        // The size is still unknown when no key frame was given or the key frame holds no SPS, so
        // recording is refused.
        if (width == 0 || height == 0) {
            return false;
        }
        try {
            channel = NIOUtils.writableChannel(new File(path));
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            videoTrack = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
            // With skipAudio the audio track stays null, and recordAudioFrame then returns without
            // doing anything.
            audioTrack = skipAudio ? null : muxer.addPCMAudioTrack(new AudioFormat(sampleRate, bitsPerSample, channels, true, false));
        } catch (IOException e) {
            // recording is still false here, so a later startRecording can try again.
            NIOUtils.closeQuietly(channel);
            return false;
        }
        // Timestamps are milliseconds from here, which matches the timescale of 1000 given to each
        // packet.
        startTime = System.currentTimeMillis();
        pending = null;
        frameNo = 0;
        recording = true;
        return true;
    }

    /** Frames before the first key frame are skipped; each frame is written once the next one gives its duration. */
    public synchronized void recordVideoFrame(byte[] frame, int len, boolean keyFrame) {
        // Frames are skipped until the first key frame, so the file opens with a frame that
        // decodes on its own.
        if (!recording || (pending == null && !keyFrame)) {
            return;
        }
        long pts = System.currentTimeMillis() - startTime;
        // Frames arriving at 0, 33 and 70 ms: the call at 33 writes the 0 ms frame with duration
        // 33, and the call at 70 writes the 33 ms frame with duration 37.
        writePending(pts);
        // The copy keeps the pending frame intact even if the caller reuses its buffer before the
        // next call.
        pending = Packet.createPacket(ByteBuffer.wrap(Arrays.copyOf(frame, len)), pts, 1000, 0, frameNo++,
                keyFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    public synchronized void recordAudioFrame(byte[] pcm, int len) {
        if (!recording || audioTrack == null) {
            return;
        }
        try {
            audioTrack.addSamples(ByteBuffer.wrap(Arrays.copyOf(pcm, len)));
        } catch (IOException e) {
            // An audio write failure ends the recording and still finishes the file with what was
            // written.
            stopRecording();
        }
    }

    public synchronized void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // The last frame has no successor, so it gets 1000 / 30 = 33 ms in integer math.
            writePending(pending == null ? 0 : pending.getPts() + 1000 / 30);
            muxer.finish();
        } catch (IOException e) {
            // the file stays incomplete
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    private void writePending(long nextPts) {
        if (pending == null) {
            return;
        }
        // Two frames in the same millisecond would give a duration of 0, so the minimum is 1.
        pending.setDuration(Math.max(1, nextPts - pending.getPts()));
        try {
            videoTrack.addFrame(pending);
        } catch (IOException e) {
            // After a failed write, recording is false, so later frames and stopRecording return
            // at once.
            recording = false;
            NIOUtils.closeQuietly(channel);
        }
        pending = null;
    }
}
