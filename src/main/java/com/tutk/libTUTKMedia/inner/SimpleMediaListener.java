/*
 * Gives every OnMediaListener callback an empty body, so a caller can extend it and override only
 * the events it needs, for example just onVideoDecodeCallback, instead of writing all eleven
 * methods.
 */
package com.tutk.libTUTKMedia.inner;

import com.tutk.libTUTKMedia.BaseDecodePreview;
import com.tutk.libTUTKMedia.BaseEncodePreview;

public class SimpleMediaListener implements OnMediaListener{
    @Override
    public void onVideoDecodeUnSupport(BaseDecodePreview mBaseDecodePreview) {

    }

    @Override
    public void onVideoDecodePreviewInit(BaseDecodePreview mBaseDecodePreview) {

    }

    @Override
    public void onVideoEncodePreviewInit(BaseEncodePreview baseEncodePreview) {

    }

    @Override
    public void onVideoDecodeCallback(Object NativeInfo, byte[] frameBuffer, int width, int height) {

    }

    @Override
    public void onVideoDecodeSnapshot(Object nativeInfo, boolean isSuc) {

    }

    @Override
    public void onVideoDecodeRecord(Object nativeInfo, boolean isStartRecord) {

    }

    @Override
    public void onAudioEncodeCallback(byte[] buffer, int size, long imgTsSecond) {

    }

    @Override
    public void onAudioDecodeCallback(Object nativeInfo, byte[] buffer, int size, int audioId, int sampleRate, int audioBit) {

    }

    /**
     * Left unoverridden, this callback ignores its arguments, so encoded frames delivered here are
     * simply dropped.
     */
    @Override
    public void onVideoEncodeCallback(byte[] buffer, int width, int height, boolean isKeyFrame, long imgTsSecond) {

    }

    @Override
    public void onVideoEncodeSnapshot(boolean isSuc) {

    }

    @Override
    public void onVideoEncodeUnSupport() {

    }
}
