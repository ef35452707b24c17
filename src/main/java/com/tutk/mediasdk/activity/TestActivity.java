/*
 * Sets up a two-way audio test with a single device UID on channel 0. onCreate starts audio
 * decoding and microphone capture, connects as a P2P client, and opens listening, speaking and
 * video receiving. Encoded microphone audio goes to the device through onAudioEncodeCallback, and
 * audio received from the device is fed into decoder 1 for playback. onDestroy stops capture and
 * decoding and disconnects.
 */
package com.tutk.mediasdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.tutk.IOTC.St_AvStatus;
import com.tutk.IOTC.St_SInfo;
import com.tutk.libTUTKMedia.BaseDecodePreview;
import com.tutk.libTUTKMedia.BaseEncodePreview;
import com.tutk.libTUTKMedia.TUTKMedia;
import com.tutk.libTUTKMedia.inner.OnMediaListener;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.p2p.TUTKP2P;
import com.tutk.p2p.inner.OnP2PClientListener;

public class TestActivity extends Activity {

    /**
     * The same UID is used for connecting, the listener, speaking, sending audio and
     * disconnecting, so changing it here moves every step to another device.
     */
    String uid = "YOUR_DEVICE_UID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        // 开始解码播放音频
        TUTKMedia.TK_getInstance().TK_decode_startDecodeAudio(1, App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC);
        // 获取编码数据
        TUTKMedia.TK_getInstance().TK_registerListener(mOnMediaListener);
        // 开始采集麦克风,编码后的音频由onAudioEncodeCallback送出
        TUTKMedia.TK_getInstance().TK_audio_startCapture(App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC, App.AUDIO_SIZE);

        // Every stream below uses channel 0, as does the send call in onAudioEncodeCallback.
        TUTKP2P.TK_getInstance().TK_client_connect(uid, "YOUR_PASSWORD", 0);
        // 开启监听
        TUTKP2P.TK_getInstance().TK_client_startListener(uid, 0);
        // 开启对讲,TK_client_onSendAudioData才有发送通道
        TUTKP2P.TK_getInstance().TK_client_startSpeaking(uid, 0);
        // 开启视频接收,根据UID,通道
        TUTKP2P.TK_getInstance().TK_client_startReceiveVideo(uid, 0, false);

        // 注册监听客户端的 所有回调
        TUTKP2P.TK_getInstance().TK_registerClientListener(mOnP2PClientListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The media listener is unregistered before capture stops, and the P2P listener before the
        // client disconnects. Decoder 1 is not stopped on its own; stopDecodeAllAudio stops it.
        TUTKMedia.TK_getInstance().TK_unRegisterListener(mOnMediaListener);
        TUTKMedia.TK_getInstance().TK_audio_stopCapture();
        TUTKMedia.TK_getInstance().TK_decode_stopDecodeAllAudio();

        TUTKP2P.TK_getInstance().TK_unRegisterClientListener(mOnP2PClientListener);
        TUTKP2P.TK_getInstance().TK_client_disConnect(uid);
    }

    /**
     * Only onAudioEncodeCallback does anything; every video and decode callback is left empty.
     */
    OnMediaListener mOnMediaListener = new OnMediaListener() {
        @Override
        public void onVideoEncodeUnSupport() {

        }

        @Override
        public void onVideoEncodeCallback(byte[] videoData, int width, int height, boolean isKeyFrame, long timestamp) {

        }

        // Sends the first encodeSize bytes with the capture timestamp. This only works once
        // TK_client_startSpeaking has opened the send path in onCreate.
        @Override
        public void onAudioEncodeCallback(byte[] audioBytes, int encodeSize, long timestamp) {
            // 编码成功的音频字节,直接将他送给P2P框架
            TUTKP2P.TK_getInstance().TK_client_onSendAudioData(uid, 0, audioBytes, encodeSize, timestamp);
        }

        @Override
        public void onAudioDecodeCallback(Object mObject, byte[] bytPCM, int size, int audioId, int sampleRate, int audioBit) {
        }

        @Override
        public void onVideoDecodeUnSupport(BaseDecodePreview baseDecodePreview) {

        }

        @Override
        public void onVideoDecodeCallback(Object mObject, byte[] out, int width, int height) {

        }

        @Override
        public void onVideoDecodeSnapshot(Object mObject, boolean isSuccess) {

        }

        @Override
        public void onVideoDecodeRecord(Object mObject, boolean isRecording) {

        }

        @Override
        public void onVideoEncodeSnapshot(boolean isSuccess) {

        }

        @Override
        public void onVideoEncodePreviewInit(BaseEncodePreview baseEncodePreview) {

        }

        @Override
        public void onVideoDecodePreviewInit(BaseDecodePreview baseDecodePreview) {

        }

    };

    /**
     * Only receiveAudioInfo acts; the other callbacks are left empty.
     */
    OnP2PClientListener mOnP2PClientListener = new OnP2PClientListener() {

        // 收到的音频数据直接解码播放
        @Override
        public void receiveAudioInfo(String deviceUid, int channel, byte[] data, long timestamp, int frameNo) {

            // Audio from any device or channel is played through decoder 1, the id started in
            // onCreate, and data.length is used as the frame size.
            TUTKMedia.TK_getInstance().TK_decode_onReceiveAndPlayAudio(1, data, data.length, timestamp);
        }

        @Override
        public void receiveVideoInfo(String deviceUid, int channel, byte[] videoData, long timestamp, int frameNo, int quality, boolean isKeyFrame) {
        }

        // 底层收到IOCTRL数据的回调
        @Override
        public void receiveIOCtrlDataInfo(String deviceUid, int channel, int type, byte[] data) {
        }

        @Override
        public void sendIOCtrlDataInfo(String deviceUid, int channel, int type, int result, byte[] data) {
        }

        @Override
        public void receiveClientStartInfo(String deviceUid, int avIndex, int state) {
        }

        @Override
        public void receiveConnectInfo(String deviceUid, int sid, int state) {

        }

        @Override
        public void receiveSessionCheckInfo(String deviceUid, St_SInfo st_sInfo, int state) {

        }

        @Override
        public void receiveStatusCheckInfo(String deviceUid, St_AvStatus st_AvStatus, int state) {

        }

    };



}
