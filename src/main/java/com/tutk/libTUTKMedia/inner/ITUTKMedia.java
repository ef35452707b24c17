package com.tutk.libTUTKMedia.inner;

import com.tutk.libTUTKMedia.BaseDecodePreview;
import com.tutk.libTUTKMedia.BaseEncodePreview;
import com.tutk.libTUTKMedia.magicfilter.filter.helper.MagicFilterType;

/**
 * Media facade: audio capture and playback, per-session video decoding, camera encode preview,
 * recording and listener registration. Session arguments are plain Objects identifying a P2P
 * session.
 */
public interface ITUTKMedia {

    /**
     * 设置播放AudioTack的音量
     *
     * @param volume 音量大小
     * @return bool 是否设置成功
     */
    boolean TK_audio_setPlayVolume(int volume);

    /**
     * 设置AecGain
     *
     * @param speakerLevel 系统音量
     * @param micLevel     麦克风音量
     */
    void TK_audio_setAecGain(int speakerLevel, int micLevel);

    /**
     * 设置播放数据丢弃时间
     *
     * @param time 时间
     */
    void TK_audio_setPlayDropTime(long time);

    /**
     * 设置切换喇叭与听筒播放模式
     *
     * @param enable true :  喇叭播放  false : 听筒播放
     */
    void TK_audio_setSpeakerphoneOn(boolean enable);

    /**
     * 开启audio采集
     *
     * @param sampleRate 音频采样频率
     * @param audioBit   音频采集位宽
     * @param audioId    音频编码 codec id
     * @param bufferSize 每次读取的字节数, -1 由编码器决定
     */
    void TK_audio_startCapture(int sampleRate, int audioBit, int audioId, int bufferSize);

    /**
     * 开启audio采集
     * 需要实现 {@link OnMediaListener#onAudioEncodeCallback(byte[], int, long)}
     *
     * @param sampleRate 采样频率
     * @param audioBit   位宽
     * @param audioId    音频编码 codec id
     */
    void TK_audio_startCapture(int sampleRate, int audioBit, int audioId);

    /**
     * 停止audio采集
     */
    void TK_audio_stopCapture();

    /**
     * 开始视频解码
     *
     * @param previewView  预览View
     * @param session      P2P Session
     * @param mimeType     视频编码类型, 如 video/avc
     * @param isSoftDecode true: 软解码
     */
    void TK_decode_startDecodeVideo(BaseDecodePreview previewView, Object session, String mimeType, boolean isSoftDecode);

    /**
     * 开始Audio解码
     * 解码播放
     *
     * @param session
     * @param sampleRate
     * @param audioBit
     * @param audioId
     */
    void TK_decode_startDecodeAudio(Object session, int sampleRate, int audioBit, int audioId);

    /**
     * Attaches a caller-defined tag to this session's video decoder.
     */
    void TK_decode_setDecodeVideoTag(Object session, Object tag);

    void TK_decode_setDecodeAudioTag(Object session, Object tag);

    /**
     * P2P Media 解码 根据P2P的 session
     *
     * @param session        P2P  Session Object
     * @param videoData      Video Data
     * @param videoTimeStamp Video TimeStamp
     * @param frameNumber    Video Frame Number
     * @param isKeyFrame     是否是关键帧
     */
    void TK_decode_onReceiveVideoData(Object session, byte[] videoData,
                                      long videoTimeStamp, int frameNumber,
                                      boolean isKeyFrame);

    /**
     * P2P Media Audio 解码
     *
     * @param session     P2P Session Object
     * @param frameBuffer Media Audio Object
     * @param length
     * @param timestamp
     */
    void TK_decode_onReceiveAndPlayAudio(Object session, byte[] frameBuffer,
                                         int length, long timestamp);

    /**
     * 停止所有视频解码
     */
    void TK_decode_stopDecodeAllVideo();

    /**
     * 停止所有声音解码
     */
    void TK_decode_stopDecodeAllAudio();

    /**
     * 停止视频解码
     *
     * @param session
     */
    void TK_decode_stopDecodeVideo(Object session);

    void TK_decode_stopDecodeAudio(Object session);

    /**
     * 绑定摄像头采集画面
     *
     * @param encodePreview BaseEncodePreview
     */
    void TK_encode_bindView(BaseEncodePreview encodePreview);

    /**
     * 解绑摄像头
     */
    void TK_encode_unBindView();

    /**
     * 快照
     *
     * @param filePath 快照指定路径
     */
    void TK_preview_snapshot(String filePath);

    /**
     * 开始视频采集
     *
     * @param encodeType 视频编码类型, 如 video/avc
     * @param softEncode true: 软编码
     */
    boolean TK_preview_startCapture(String encodeType, boolean softEncode);

    /**
     * 开始录制
     */
    void TK_preview_startRecord(String filePath);

    /**
     * 停止视频采集
     */
    void TK_preview_stopCapture();

    void TK_preview_stopRecord();

    /**
     * 画面切换
     *
     * @param typeMode 需要切换的 画面的类型
     */
    void TK_preview_changeFilterType(MagicFilterType typeMode);

    /**
     * 切换摄像头
     *
     * @param facing 摄像头的id
     */
    void TK_preview_switchCamera(int facing);

    /**
     * 开启 水印 & Doodle
     *
     * @param drawEnable
     */
    boolean TK_preview_openFilter(boolean drawEnable);

    /**
     * 修改采集质量分辨率
     *
     * @param res     分辨率 w/h
     * @param bitrate 编码率
     * @param fps     帧率
     * @param gop     gop
     */
    void TK_preview_changeQuality(int[] res, float bitrate, int fps, int gop);

    /**
     * 获取编码率
     */
    float TK_preview_getBitrate();

    int TK_preview_getFPS();

    int TK_preview_getGOP();

    int[] TK_preview_getResolution();

    int TK_preview_getCamera();

    void TK_preview_setScaleType(int scaleType);


    /**
     * 监听 Video Audio Codec
     *
     * @param mediaListener
     */
    void TK_registerListener(OnMediaListener mediaListener);

    /**
     * An overload taking an int level alongside the listener.
     */
    void TK_registerListener(int level, OnMediaListener mediaListener);

    void TK_unRegisterListener(OnMediaListener mediaListener);

    /**
     * Log Debug Enable
     *
     * @param debug 是否开启日志
     */
    void TK_setDebug(boolean debug);

    /**
     * 监听 日志&分析打印
     *
     * @param debugListener
     */
    void TK_registerDebugListener(OnDebugListener debugListener);

    void TK_unRegisterDebugListener(OnDebugListener debugListener);

    /**
     * 渲染 变换类型
     */
    void TK_video_setScaleType(Object session, int scaleType);

    /**
     * 获得Media 版本号
     *
     * @return SDK Version
     */
    String TK_getMediaVersion();

    /**
     * 获取P2P Session 连接状态
     *
     * @param p2pShare
     * @param listener
     */
    void TK_check(String p2pShare, OnCheckListener listener);

    /**
     * 快照
     *
     * @param session
     * @param filePath
     */
    void TK_video_snapShot(Object session, String filePath);

    /**
     * 开始录制
     *
     * @param session
     * @param filePath
     * @param withAudio 同时录制音频
     */
    void TK_video_startRecord(Object session, String filePath, boolean withAudio);

    void TK_video_stopRecord(Object session);

}
