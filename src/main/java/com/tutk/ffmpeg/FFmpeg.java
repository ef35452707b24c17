/*
 * Thin wrapper over a native media library that keeps one opaque handle each for video decode,
 * video encode, audio decode and audio encode. A start method stores the native handle and reports
 * success when it is not -1. The per-frame and stop methods pass the stored handle back to native
 * code, so they act on whatever session the matching start method opened. Encoded video is not
 * returned; it is pushed to the registered OnEncodeListener together with the size recorded at
 * start and a key-frame flag. decodeOneVideoToBitmap opens and closes its own decoder and does not
 * touch the stored handles.
 */
package com.tutk.ffmpeg;

import android.graphics.Bitmap;
import android.view.Surface;

import com.tutk.libTUTKMedia.inner.OnEncodeListener;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;

import java.nio.ByteBuffer;

public class FFmpeg {
    static {
        System.loadLibrary("tutk_media");
    }

    /* Video Decode */
    private long mVideoDecodeInstance = -1;
    /* Video Encode */
    private long mVideoEncodeInstance = -1;
    /* Audio Decode */
    private long mAudioDecodeInstance = -1;
    /* Audio Encode */
    private long mAudioEncodeInstance = -1;

    /**
     * Size reported with each encoded video frame; set by startEncodeVideo.
     */
    private int encodeWidth;
    private int encodeHeight;
    /**
     * One-element out-parameter the native encoder fills on each call; a value of 1 marks a key
     * frame.
     */
    private int[] encodeFlag = new int[1];

    private OnEncodeListener listener;


    public static native void printInfo();

    /**
     * Uses the handle stored by startEncodeAudio, which is -1 if that was never called or failed.
     */
    public byte[] EncodeOneAudio(byte[] data, int data_size) {
        return nativeEncodeOneAudio(mAudioEncodeInstance, data, data_size);
    }

    public byte[] decodeOneAudio(byte[] data, int data_size) {
        return nativeDecodeOneAudio(mAudioDecodeInstance, data, data_size);
    }

    /**
     * wh is an out-parameter that receives the decoded width and height.
     */
    public byte[] decodeOneVideo(byte[] data, int data_size, int[] wh) {
        return nativeDecodeOneVideo(mVideoDecodeInstance, data, data_size, wh);
    }

    public Bitmap decodeOneVideoToBitmap(int videoID, byte[] data, int data_size) {
        // Uses its own short-lived decoder, separate from the one startDecodeVideo opens, and
        // stops it before returning.
        long instance = nativeStartDecodeVideo(videoID);
        nativeOpenDecodeCallback(instance, 3);

        byte[] video_data = null;
        int[] wh = new int[2];
        // The same packet is fed up to four times, stopping at the first non-null frame; if all
        // four return null the result is null.
        int try_count = 4;
        while (try_count > 0) {
            try_count--;

            video_data = nativeDecodeOneVideo(instance, data, data_size, wh);
            if (video_data != null) {
                break;
            }
        }

        nativeStopDecodeVideo(instance);
        if (video_data == null) {
            return null;
        }

        ByteBuffer buf = ByteBuffer.wrap(video_data);
        // RGB_565 uses 2 bytes per pixel, so copyPixelsFromBuffer needs at least wh[0] * wh[1] * 2
        // bytes, e.g. 640x480 needs 614400.
        Bitmap bitmap = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(buf);
        return bitmap;
    }

    public void encodeOneVideo(byte[] data) {
        // encodeFlag is refilled by this call, so the key-frame flag read below belongs to this
        // frame.
        byte[] outData = nativeEncodeOneVideo(mVideoEncodeInstance, data, encodeFlag);
        // Null output or no listener means nothing is reported for this frame.
        if (outData != null && listener != null) {
            listener.onVideoEncodeCallback(outData, encodeWidth, encodeHeight, encodeFlag[0] == 1, System.currentTimeMillis());
        }
    }

    public void openDecodeCallback(int type) {
        nativeOpenDecodeCallback(mVideoDecodeInstance, type);
    }

    public void setOnEncodeListener(OnEncodeListener listener) {
        this.listener = listener;
    }

    public void setSurface(Surface surface) {
        nativeSetSurface(mVideoDecodeInstance, surface);
    }

    public boolean startDecodeAudio(int codeID, int sampleRate, int channels, int bit) {
        mAudioDecodeInstance = nativeStartDecodeAudio(codeID, sampleRate, channels, bit);
        // Any value other than -1 is kept as the handle used by decodeOneAudio and
        // stopDecodeAudio.
        return mAudioDecodeInstance != -1;
    }

    public boolean startDecodeVideo(String type) {
        // The codec name is mapped to a native codec id by MediaCodecUtils.
        int videoID = MediaCodecUtils.getVideoID(type);
        mVideoDecodeInstance = nativeStartDecodeVideo(videoID);
        return mVideoDecodeInstance != -1;
    }

    public boolean startEncodeAudio(int codeID, int sampleRate, int channels, int bit) {
        mAudioEncodeInstance = nativeStartEncodeAudio(codeID, sampleRate, channels, bit);
        return mAudioEncodeInstance != -1;
    }

    public boolean startEncodeVideo(String type, int orientation, int width, int height, int fps, long bit_rate, int i_frame_ratio) {
        // Stored here because encodeOneVideo reports this size with every frame, while native code
        // only receives it at start.
        encodeWidth = width;
        encodeHeight = height;
        int videoID = MediaCodecUtils.getVideoID(type);
        mVideoEncodeInstance = nativeStartEncodeVideo(videoID, orientation, width, height, fps, bit_rate, i_frame_ratio);
        return mVideoEncodeInstance != -1;
    }

    public void stopDecodeAudio() {
        nativeStopDecodeAudio(mAudioDecodeInstance);
    }

    public void stopDecodeVideo() {
        nativeStopDecodeVideo(mVideoDecodeInstance);
    }

    public void stopEncodeAudio() {
        nativeStopEncodeAudio(mAudioEncodeInstance);
    }

    public void stopEncodeVideo() {
        nativeStopEncodeVideo(mVideoEncodeInstance);
    }

    private native byte[] nativeEncodeOneVideo(long instance, byte[] data, int[] keyFrame);

    private native byte[] nativeDecodeOneVideo(long instance, byte[] data, int data_size, int[] wh);

    private native byte[] nativeEncodeOneAudio(long instance, byte[] data, int data_size);

    private native byte[] nativeDecodeOneAudio(long instance, byte[] data, int data_size);

    private native void nativeOpenDecodeCallback(long instance, int rgb_format);

    private native void nativeSetSurface(long instance, Surface surface);

    private native long nativeStartEncodeAudio(int codeID, int sampleRate, int channels, int bit);

    private native long nativeStartDecodeAudio(int codeID, int sampleRate, int channels, int bit);

    private native long nativeStartEncodeVideo(int id, int orientation, int width, int height, int fps, long bit_rate, int i_frame_ratio);

    private native long nativeStartDecodeVideo(int codeID);

    private native void nativeStopEncodeVideo(long instance);

    private native void nativeStopEncodeAudio(long instance);

    private native void nativeStopDecodeVideo(long instance);

    private native void nativeStopDecodeAudio(long instance);
}
