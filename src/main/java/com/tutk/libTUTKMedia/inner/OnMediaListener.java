package com.tutk.libTUTKMedia.inner;

import com.tutk.libTUTKMedia.BaseDecodePreview;
import com.tutk.libTUTKMedia.BaseEncodePreview;

/**
 * Single listener for decode, encode, snapshot, record and audio events. SimpleMediaListener gives
 * empty defaults.
 */
public interface OnMediaListener {
    /**
     * 不支持硬解码
     *
     * @param mBaseDecodePreview  当前的预览
     */
    void onVideoDecodeUnSupport(BaseDecodePreview mBaseDecodePreview);

    /**
     *  解码预览初始化
     *
     * @param mBaseDecodePreview
     */
    void onVideoDecodePreviewInit(BaseDecodePreview mBaseDecodePreview);

    /**
     * 编码摄像头时 编码得到的data 回调
     *
     * @param buffer 视频数据
     * @param width  视频宽度
     * @param height 视频高度
     * @param isKeyFrame 关键帧
     * @param imgTsSecond 时间戳
     */
    void onVideoEncodeCallback(byte[] buffer, int width, int height, boolean isKeyFrame, long imgTsSecond);

    /**
     * 快照图片保存 API 执行快照结果回调
     *
     * @param isSuc
     */
    void onVideoEncodeSnapshot(boolean isSuc);

    /**
     * 视频编码，不支持硬编码
     */
    void onVideoEncodeUnSupport();

    /**
     * Called once the camera encode preview is ready.
     */
    void onVideoEncodePreviewInit(BaseEncodePreview baseEncodePreview);

    /**
     * 解码得到的YUV回调
     *
     * @param frameBuffer YUV 数据存储
     * @param width YUV width
     * @param height YUV height
     */
    void onVideoDecodeCallback(Object NativeInfo, byte[] frameBuffer, int width, int height);

    /**
     * 解码画面快照结果回调
     *
     * @param nativeInfo
     * @param isSuc
     */
    void onVideoDecodeSnapshot(Object nativeInfo, boolean isSuc);

    /**
     * 录像时 保存文件的回调
     *
     * @param nativeInfo
     * @param isStartRecord  : true 录像准备好了 可以写入
     *                          false 录像停止 文件保存
     */
    void onVideoDecodeRecord(Object nativeInfo, boolean isStartRecord);

    /**
     * 编码采集的音频数据回调
     *
     * @param buffer 音频数据
     * @param size   音频数据长度
     * @param imgTsSecond 时间戳
     */

    void onAudioEncodeCallback(byte[] buffer, int size, long imgTsSecond);

    /**
     * 解码得到的音频数据回调
     *
     * @param nativeInfo
     * @param buffer
     * @param size       音频数据长度
     * @param audioId    音频编码 codec id
     * @param sampleRate 采样率
     * @param audioBit   位宽
     */
    void onAudioDecodeCallback(Object nativeInfo, byte[] buffer, int size, int audioId, int sampleRate, int audioBit);
}
