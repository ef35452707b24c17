/*
 * Abstract contract for previews that show received video: subclasses take incoming frames, start,
 * restart and stop decoding, take snapshots and record to a file, while view setup and scaling
 * come from BasePreview.
 */
package com.tutk.libTUTKMedia;

import android.content.Context;
import android.util.AttributeSet;

import com.tutk.libTUTKMedia.base.BasePreview;

public abstract class BaseDecodePreview extends BasePreview {

    public BaseDecodePreview(Context context) {
        super(context);
    }

    public BaseDecodePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseDecodePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setScaleType(int type) {
        super.setScaleType(type);
    }

    /**
     * Each call carries one frame's bytes with its timestamp, a number and an intra flag for the
     * subclass to use when decoding.
     */
    protected abstract void onReceiveVideoData(byte[] data, long timestamp, int number, boolean intra);

    protected abstract void restartDecode();

    protected abstract void snapShot(String dir);

    protected abstract void startDecodeVideo(String type, boolean soft);

    protected abstract void startRecord(String path, boolean skipAudio);

    protected abstract void stopDecodeVideo();

    protected abstract void stopRecord();
}
