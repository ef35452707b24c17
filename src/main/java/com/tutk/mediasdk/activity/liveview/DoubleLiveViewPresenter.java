/*
 * Runs a multi-party call screen: it reads call flags and invitees from the launching Intent,
 * starts local audio capture and per-account decoding, and routes media between the local encoder
 * and the peers held in App.sConnectList. Incoming audio and video are matched to a list entry by
 * client session ID or device UID, and that entry's account ID is the key the decoder uses. Each
 * encoded local frame is sent to every entry, either as device or as client depending on
 * mByClientConnect. The list listener reacts to peers joining and leaving, the timer pushes
 * elapsed-time text to the view, and callOff undoes what initData sets up.
 */
package com.tutk.mediasdk.activity.liveview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.view.Surface;

import com.tutk.libTUTKMedia.BaseDecodePreview;
import com.tutk.libTUTKMedia.BaseEncodePreview;
import com.tutk.libTUTKMedia.TUTKMedia;
import com.tutk.libTUTKMedia.inner.OnMediaListener;
import com.tutk.libTUTKMedia.inner.SimpleMediaListener;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.custom.list.CustomArrayList;
import com.tutk.mediasdk.custom.thread.ThreadTimerClock;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.mediasdk.utils.LogUtils;
import com.tutk.p2p.TUTKP2P;

import java.util.Collections;
import java.util.List;

public class DoubleLiveViewPresenter extends BasePresenter<Contract.ILandscapeLiveViewActivityView>
        implements Contract.ILandscapeLiveViewActivityPresenter {


    /**
     * Gates playback of received audio in both receiveAudioInfo overloads; set by startListener
     * and stopListener.
     */
    public boolean mIsListener = true;
    /**
     * Gates sending of captured audio in onAudioEncodeCallback; capture itself keeps running while
     * this is false.
     */
    public boolean mIsSpeak = true;
    /**
     * Both call flags come from Intent extras in initData; they feed the history record in callOff
     * and the choice of App.sInviteAccountID.
     */
    public boolean mIsCallTo = false;
    public boolean mIsDoubleCall = false;

    private ThreadTimerClock mThreadTotalTimer;
    /**
     * Account ID to device UID of each participant seen during the call: seeded with entry 0 in
     * initData and extended in onAdd. Leaving peers are not removed, so the whole set is sent with
     * the history record.
     */
    private ArrayMap<String, String> mHistoryList = new ArrayMap<>();
    /**
     * Camera index passed to TK_preview_switchCamera; starts at 1 and only ever toggles between 0
     * and 1.
     */
    public int mSwitchPos = 1;

    @Override
    public void callOff() {
        // Stays 0 if the timer was never started or callOff already ran, because the timer
        // reference is nulled below.
        long duration = 0;
        if (mThreadTotalTimer != null) {
            duration = mThreadTotalTimer.getTime();
            // The listener is detached before stopping, so no further onTime tick can reach a view
            // that is being torn down.
            mThreadTotalTimer.setThreadListener(null);
            mThreadTotalTimer.stopThread();
            mThreadTotalTimer = null;
        }

        // The start time is taken as the current time minus the elapsed duration, e.g. a duration
        // of 60000 places the start 60000 earlier. The call kind is sent as 1/0 and the direction
        // as 4/1.
        DatabaseManager.addHistoryToServer(System.currentTimeMillis() - duration, duration, mIsDoubleCall ? 1 : 0, mIsCallTo ? 4 : 1, mHistoryList);

        // Unregistering first stops the encode callbacks below from forwarding any more frames to
        // peers that are about to be told the call ended.
        TUTKMedia.TK_getInstance().TK_unRegisterListener(mOnMediaListener);

        // 停止编码预览
        TUTKMedia.TK_getInstance().TK_encode_unBindView();
        // 停止音频捕捉
        TUTKMedia.TK_getInstance().TK_audio_stopCapture();
        // 停止所有视频解码
        TUTKMedia.TK_getInstance().TK_decode_stopDecodeAllVideo();
        // 停止所有音频解码
        TUTKMedia.TK_getInstance().TK_decode_stopDecodeAllAudio();

        // APP断开连接前，给各个设备发送结束通话指令
        for (ConnectInfo info : App.sConnectList) {
            // Peers that connected to this app are addressed by client SID through the device API,
            // and the others by UID and channel through the client API; each gets the same
            // end-call payload with this account's ID.
            if (info.mByClientConnect) {
                TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(info.mClientSID,
                        2304,
                        CustomCommand.SMsgAVIoctrlCallEnd.parseContent(App.sSelfAccountID));
            } else {
                TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(info.mDeviceUID, info.mDeviceChannel,
                        2304,
                        CustomCommand.SMsgAVIoctrlCallEnd.parseContent(App.sSelfAccountID));
            }
        }

        // 断开与所有Device的连接
        SystemClock.sleep(200);
        // The 200 ms pause separates sending the end-call commands from closing the sessions that
        // carry them.
        TUTKP2P.TK_getInstance().TK_client_disConnectAll();

        // 断开与所有Client的连接
        TUTKP2P.TK_getInstance().TK_device_disConnectAll();

        // The list listener is detached before clearing, so emptying the list cannot reach
        // onRemove, which would finish the activity and notify the view.
        App.sConnectList.setOnListDataChangeListener(null);
        App.sConnectList.clear();
        App.sInviteAccountID = null;
    }

    @Override
    public void changePosition(int targetPosition) {
        // Exchanges list entry 0 with targetPosition, together with their decoder tags.
        // targetPosition must be a valid index.
        ConnectInfo largeInfo = App.sConnectList.get(0);
        ConnectInfo smallInfo = App.sConnectList.get(targetPosition);

        String largeAccountID = largeInfo.mAccountID;
        String smallAccountID = smallInfo.mAccountID;
        // The tags are swapped in three steps through the placeholder "temp" so the two account
        // IDs are never both in use at once. For example, with A at 0 and B at the target: A
        // becomes temp, B becomes A, and temp becomes B.
        TUTKMedia.TK_getInstance().TK_decode_setDecodeVideoTag(largeAccountID, "temp");
        TUTKMedia.TK_getInstance().TK_decode_setDecodeVideoTag(smallAccountID, largeAccountID);
        TUTKMedia.TK_getInstance().TK_decode_setDecodeVideoTag("temp", smallAccountID);

        getView().setItemNickName(targetPosition, largeInfo.mNickName);
        Collections.swap(App.sConnectList, 0, targetPosition);
    }

    @Override
    public void initData() {
        // The loading indicator stays up until the first decoded frame arrives in
        // onVideoDecodeCallback.
        getView().showLoading(getContext().getString(R.string.tips_loading));
        // 设置App连接列表变动监听器，主要为了控制Adapter
        App.sConnectList.setOnListDataChangeListener(mOnListDataChangeListener);

        // 添加本地采集编码回调监听器
        TUTKMedia.TK_getInstance().TK_registerListener(mOnMediaListener);

        // The context is cast to Activity, so this presenter must be attached to one.
        Intent intent = ((Activity) getContext()).getIntent();
        Bundle data = intent.getExtras();
        if (data != null) {
            mIsDoubleCall = data.getBoolean("is_double_call", false);
            mIsCallTo = data.getBoolean("is_call_to", false);
        }
        // 初始化视频界面
        getView().initAdapter();

        // 计时
        mThreadTotalTimer = new ThreadTimerClock();
        mThreadTotalTimer.start();
        mThreadTotalTimer.setThreadListener(mTimeListener);

        // 存放历史记录
        ConnectInfo info = App.sConnectList.get(0);
        // The connect list must already hold at least one entry here; entry 0 also selects which
        // peer's audio is decoded at the end of this method.
        mHistoryList.put(info.mAccountID, info.mDeviceUID);

        // When this app placed a double call, it counts as the inviter itself; otherwise the first
        // entry's account does. onRemove closes the screen when the inviter's account leaves.
        App.sInviteAccountID = (mIsCallTo && mIsDoubleCall) ? App.sSelfAccountID : info.mAccountID;

        List<CustomCommand.StructAccountInfo> list = null;
        if (data != null) {
            list = data.getParcelableArrayList("struct_account_info_list");
        }
        if (list != null) {
            // Each invitee is connected as a client on channel 0 and sent a type 2305 call
            // request. Media for that link starts only after a 2306 reply handled in
            // receiveIOCtrlDataInfo.
            for (CustomCommand.StructAccountInfo accountInfo : list) {
                // 作为Client连接到Device
                TUTKP2P.TK_getInstance().TK_client_connect(accountInfo.UID, TUTKP2P.DEFAULT_PASSWORD, 0);
                // 给对方发送呼叫请求
                TUTKP2P.TK_getInstance().TK_client_sendIOCtrl(accountInfo.UID, 0, 2305,
                        CustomCommand.SMsgAVIoctrlCallReq.parseContent(App.sSelfAccountID, App.sSelfUID,
                                1, 1, null));
            }
        }

        // 开启本地音频捕捉
        TUTKMedia.TK_getInstance().TK_audio_startCapture(App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC, App.AUDIO_SIZE);
        // 开启对端语音解码播放
        TUTKMedia.TK_getInstance().TK_decode_startDecodeAudio(info.mAccountID, App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC);
    }

    @Override
    public void receiveAudioInfo(int sid, byte[] data, long timestamp, int frameNo) {
        // Handles audio from peers that connected to this app as device. The first entry with a
        // matching SID wins; frames with no match are dropped. When listening is off, the frame is
        // discarded but the search still stops.
        super.receiveAudioInfo(sid, data, timestamp, frameNo);

        for (int i = 0; i < App.sConnectList.size(); i++) {
            ConnectInfo info = App.sConnectList.get(i);
            if (info != null && info.mByClientConnect && info.mClientSID == sid) {
                if (mIsListener) {
                    TUTKMedia.TK_getInstance().TK_decode_onReceiveAndPlayAudio(info.mAccountID, data, data.length, timestamp);
                }
                return;
            }
        }

    }

    @Override
    public void receiveAudioInfo(String deviceUID, int channelID, byte[] data, long timestamp, int frameNo) {
        // Handles audio from devices this app connected to as client, matched by UID without
        // regard to case.
        super.receiveAudioInfo(deviceUID, channelID, data, timestamp, frameNo);

        for (int i = 0; i < App.sConnectList.size(); i++) {
            ConnectInfo info = App.sConnectList.get(i);
            if (info != null && !info.mByClientConnect && info.mDeviceUID.equalsIgnoreCase(deviceUID)) {
                if (mIsListener) {
                    TUTKMedia.TK_getInstance().TK_decode_onReceiveAndPlayAudio(info.mAccountID, data, data.length, timestamp);
                }
                return;
            }
        }
    }

    @Override
    public void receiveIOCtrlDataInfo(String deviceUID, int channelID, int type, byte[] data) {
        super.receiveIOCtrlDataInfo(deviceUID, channelID, type, data);

        // When a 2306 message's first byte is 1, the app starts receiving video, listening,
        // sending video and speaking on that device and channel.
        if (type == 2306 && data[0] == 1) {
            TUTKP2P.TK_getInstance().TK_client_startReceiveVideo(deviceUID, channelID, false);
            TUTKP2P.TK_getInstance().TK_client_startListener(deviceUID, channelID);
            TUTKP2P.TK_getInstance().TK_client_startSendVideo(deviceUID, channelID);
            TUTKP2P.TK_getInstance().TK_client_startSpeaking(deviceUID, channelID);
        }
    }

    @Override
    public void receiveVideoInfo(int sid, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame) {
        // Video from a session is fed to the decoder under the matching entry's account ID, the
        // same key used as decoder tag.
        super.receiveVideoInfo(sid, data, timestamp, frameNo, quality, isKeyFrame);
        for (int i = 0; i < App.sConnectList.size(); i++) {
            ConnectInfo info = App.sConnectList.get(i);
            if (info != null && info.mByClientConnect && info.mClientSID == sid) {
                TUTKMedia.TK_getInstance().TK_decode_onReceiveVideoData(info.mAccountID, data, timestamp, frameNo, isKeyFrame);
                return;
            }
        }
    }

    @Override
    public void receiveVideoInfo(String deviceUID, int channelID, byte[] data, long timestamp, int frameNo, int quality, boolean isKeyFrame) {
        // The device-side counterpart of the session overload, matching entries by UID
        // case-insensitively.
        super.receiveVideoInfo(deviceUID, channelID, data, timestamp, frameNo, quality, isKeyFrame);

        for (int i = 0; i < App.sConnectList.size(); i++) {
            ConnectInfo info = App.sConnectList.get(i);
            if (info != null && !info.mByClientConnect && info.mDeviceUID.equalsIgnoreCase(deviceUID)) {
                TUTKMedia.TK_getInstance().TK_decode_onReceiveVideoData(info.mAccountID, data, timestamp, frameNo, isKeyFrame);
                return;
            }
        }
    }

    @Override
    public void startListener() {
        // Decoding is restarted for every entry, because stopListener stops all audio decoders
        // rather than just muting them.
        mIsListener = true;
        for (int i = 0; i < App.sConnectList.size(); i++) {
            ConnectInfo info = App.sConnectList.get(i);
            TUTKMedia.TK_getInstance().TK_decode_startDecodeAudio(info.mAccountID, App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC);
        }
    }

    @Override
    public void startSpeak() {
        mIsSpeak = true;
    }

    /**
     * Stops only video: audio capture, audio decoding and the peer connections stay active.
     */
    public void stopAllVideo() {
        // 停止编码预览
        TUTKMedia.TK_getInstance().TK_encode_unBindView();
        // 停止所有视频解码
        TUTKMedia.TK_getInstance().TK_decode_stopDecodeAllVideo();
    }

    @Override
    public void stopListener() {
        mIsListener = false;
        TUTKMedia.TK_getInstance().TK_decode_stopDecodeAllAudio();
    }

    @Override
    public void stopSpeak() {
        mIsSpeak = false;
    }

    @Override
    public void switchCamera() {
        // With one camera the method returns unchanged. Otherwise it toggles the index, switches
        // and restarts capture with the stored encoder choice, which onVideoEncodeUnSupport may
        // have set to software.
        int count = Camera.getNumberOfCameras();
        LogUtils.i(TAG, " switchCamera cameraCount = " + count);
        if (count == 1) {
            return;
        }
        if (mSwitchPos == 1) {
            mSwitchPos = 0;
        } else {
            mSwitchPos = 1;
        }
        TUTKMedia.TK_getInstance().TK_preview_switchCamera(mSwitchPos);
        boolean isSoft = getContext().getSharedPreferences("sp_settings",
                Context.MODE_PRIVATE).getBoolean("sp_encode_soft", false);
        TUTKMedia.TK_getInstance().TK_preview_stopCapture();
        TUTKMedia.TK_getInstance().TK_preview_startCapture("video/avc", isSoft);
    }

    /**
     * Formats each tick as " <label> <time>" into one reused builder. It returns early once the
     * presenter no longer has a context.
     */
    private ThreadTimerClock.OnThreadListener mTimeListener = new ThreadTimerClock.OnThreadListener() {
        private StringBuilder timeBuilder = new StringBuilder();
        @Override
        public void onTime(String time) {
            if (getContext() == null) {
                return;
            }
            timeBuilder.delete(0, timeBuilder.length());
            timeBuilder.append(" ").append(getContext().getString(R.string.text_time_duration)).append(" ").append(time);
            getView().setTotalTime(timeBuilder.toString());
        }
    };

    public OnMediaListener mOnMediaListener = new SimpleMediaListener() {

        @Override
        public void onVideoEncodePreviewInit(final BaseEncodePreview preview) {
            boolean isSoft = getContext().getSharedPreferences("sp_settings",
                    Context.MODE_PRIVATE).getBoolean("sp_encode_soft", false);

            // 绑定编码预览
            TUTKMedia.TK_getInstance().TK_encode_bindView(preview);
            TUTKMedia.TK_getInstance().TK_preview_switchCamera(mSwitchPos);
            if (getView().isLandscape()) {
                preview.setRotation(Surface.ROTATION_90);
            } else {
                preview.setRotation(Surface.ROTATION_0);
            }
            TUTKMedia.TK_getInstance().TK_preview_startCapture("video/avc", isSoft);
            TUTKMedia.TK_getInstance().TK_preview_setScaleType(1);
        }

        @Override
        public void onVideoEncodeUnSupport() {
            getContext().getSharedPreferences("sp_settings", Context.MODE_PRIVATE)
                    .edit().putBoolean("sp_encode_soft", true).apply();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 停止采集，改用软编码重新开始
                    TUTKMedia.TK_getInstance().TK_preview_stopCapture();
                    TUTKMedia.TK_getInstance().TK_preview_startCapture("video/avc", true);
                }
            });
        }

        @Override
        public void onVideoDecodePreviewInit(BaseDecodePreview preview) {
            // 开启解码显示
            TUTKMedia.TK_getInstance().TK_decode_startDecodeVideo(preview, preview.getTag(),
                    "video/avc", true);
            if (preview.getId() == R.id.decode_preview_big && getView().isLandscape()) {
                TUTKMedia.TK_getInstance().TK_video_setScaleType(preview.getTag(), 0);
            } else {
                TUTKMedia.TK_getInstance().TK_video_setScaleType(preview.getTag(), 1);
            }
        }

        @Override
        public void onVideoDecodeUnSupport(final BaseDecodePreview preview) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 停止解码显示
                    TUTKMedia.TK_getInstance().TK_decode_stopDecodeVideo(preview.getTag());
                    // 开启解码显示
                    TUTKMedia.TK_getInstance().TK_decode_startDecodeVideo(preview, preview.getTag(),
                            "video/avc", true);
                }
            });
        }

        @Override
        public void onAudioEncodeCallback(byte[] data, int size, long timestamp) {
            if (!mIsSpeak) {
                return;
            }
            // APP采集的音频，需要传输给另一方
            for (int i = 0; i < App.sConnectList.size(); i++) {
                ConnectInfo info = App.sConnectList.get(i);
                if (info != null) {
                    if (info.mByClientConnect) {
                        // 作为Device发送音频信息，需要同步发送到所有与之建立连接的Client端
                        TUTKP2P.TK_getInstance().TK_device_onSendAudioData(info.mClientSID, data, size, timestamp);
                    } else {
                        // 作为Client发送音频信息，需要同步发送到所有与之建立连接的Device端
                        TUTKP2P.TK_getInstance().TK_client_onSendAudioData(info.mDeviceUID, info.mDeviceChannel, data, size, timestamp);
                    }
                }
            }
        }

        @Override
        public void onVideoEncodeCallback(byte[] data, int width, int height, boolean isIFrame, long timestamp) {
            // APP采集的视频，需要传输给另一方
            for (int i = 0; i < App.sConnectList.size(); i++) {
                ConnectInfo info = App.sConnectList.get(i);
                if (info != null) {
                    if (info.mByClientConnect) {
                        // 作为Device发送视频信息，需要同步发送到所有与之建立连接的Client端
                        TUTKP2P.TK_getInstance().TK_device_onSendVideoData(info.mClientSID, data, isIFrame, timestamp);
                    } else {
                        // 作为Client发送视频信息，需要同步发送到所有与之建立连接的Device端
                        TUTKP2P.TK_getInstance().TK_client_onSendVideoData(info.mDeviceUID, info.mDeviceChannel, data, isIFrame, timestamp);
                    }
                }
            }
        }


        @Override
        public synchronized void onVideoDecodeCallback(Object id, byte[] data, int width, int height) {

            getView().dismissLoading();
        }

    };

    private CustomArrayList.OnListDataChangeListener mOnListDataChangeListener = new CustomArrayList.OnListDataChangeListener() {
        @Override
        public void onAdd(int position, ConnectInfo info) {
            // 开启对端语音解码播放
            String nickName = info.mNickName;
            getView().showCenterToast(nickName + " " + getContext().getString(R.string.text_history_incoming));
            TUTKMedia.TK_getInstance().TK_decode_startDecodeAudio(info.mAccountID, App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC);

            getView().notifyItemAdd(position);
            if (!mHistoryList.containsKey(info.mAccountID)) {
                mHistoryList.put(info.mAccountID, info.mDeviceUID);
            }
        }

        @Override
        public void onRemove(int position, final ConnectInfo info) {

            String accountID = info.mAccountID;
            if (App.sConnectList.size() == 0 || accountID.equals(App.sInviteAccountID)) {
                // 列表已清空或主叫者离开时结束界面
                ((Activity) getContext()).finish();
                return;
            }

            // 停止对端语音解码播放
            TUTKMedia.TK_getInstance().TK_decode_stopDecodeAudio(accountID);
            // 停止对端画面解码
            TUTKMedia.TK_getInstance().TK_decode_stopDecodeVideo(accountID);

            getView().notifyItemRemoved(position, info);
        }
    };

}
