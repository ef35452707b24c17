package com.tutk.libTUTKMedia.inner;

/**
 * Callbacks from the camera video encoder.
 */
public interface OnEncodeListener {
    /**
     * 编码数据的回调
     *
     * @param buffer      数据
     * @param width       视频宽度
     * @param height      视频高度
     * @param isKeyFrame  关键帧
     * @param imgTsSecond 数据的时间戳
     */
    void onVideoEncodeCallback(byte[] buffer, int width, int height, boolean isKeyFrame, long imgTsSecond);

    /**
     * 不支持本机型的硬编码
     */
    void onVideoEncodeUnSupport();

}
