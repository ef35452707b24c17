/*
 * Runs a live call from the device side. Local video and audio are captured, encoded and sent to
 * every client-connected entry in the shared App.sConnectList, and audio arriving from a client is
 * routed to that entry's decoder by account ID. initData must run first: it registers the list and
 * media listeners, starts the timers, and begins capture and decode for the first list entry. Each
 * entry carries its own ThreadTimerClock, whose elapsed time is reported as call history when the
 * entry is removed or when callOff ends the call; a separate total timer feeds the view's duration
 * text. callOff tears down in a fixed order: timers, media, hang-up messages, a short pause,
 * disconnects, then clearing the list.
 */
package com.tutk.mediasdk.activity.liveview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.tutk.libTUTKMedia.BaseDecodePreview;
import com.tutk.libTUTKMedia.BaseEncodePreview;
import com.tutk.libTUTKMedia.TUTKMedia;
import com.tutk.libTUTKMedia.inner.OnMediaListener;
import com.tutk.mediasdk.R;
import com.tutk.mediasdk.base.App;
import com.tutk.mediasdk.base.BasePresenter;
import com.tutk.mediasdk.base.Contract;
import com.tutk.mediasdk.custom.command.CustomCommand;
import com.tutk.mediasdk.custom.dialog.CustomAlertDialog;
import com.tutk.mediasdk.custom.list.CustomArrayList;
import com.tutk.mediasdk.custom.thread.ThreadTimerClock;
import com.tutk.mediasdk.db.DatabaseManager;
import com.tutk.mediasdk.obj.ConnectInfo;
import com.tutk.p2p.TUTKP2P;

public class SingleLiveViewPresenter extends BasePresenter<Contract.ISingleLiveViewActivityView> implements Contract.ISingleLiveViewActivityPresenter {

    /**
     * Call-wide timer created in initData. Its ticks reach the view through mThreadListener, and
     * callOff detaches and stops it.
     */
    private ThreadTimerClock mThreadTotalTimer;//统一的定时

    /**
     * Media callbacks registered in initData and unregistered in callOff. Only the encode
     * callbacks do work; the decode callbacks are empty.
     */
    private OnMediaListener mOnMediaListener = new OnMediaListener() {
        @Override
        public void onVideoEncodePreviewInit(BaseEncodePreview preview) {
            // The encoder mode comes from a stored flag that defaults to false (hardware).
            // onVideoEncodeUnSupport sets it to true, so once an attempt has failed, every later
            // preview starts in software mode.
            boolean software = getContext().getSharedPreferences("sp_settings", Context.MODE_PRIVATE)
                    .getBoolean("sp_encode_soft", false);
            TUTKMedia.TK_getInstance().TK_encode_bindView(preview);
            TUTKMedia.TK_getInstance().TK_preview_setScaleType(1);
            TUTKMedia.TK_getInstance().TK_preview_startCapture(MediaFormat.MIMETYPE_VIDEO_AVC, software);
        }

        @Override
        public void onVideoEncodeUnSupport() {
            // The fallback flag is stored first, so future sessions skip hardware. The capture is
            // then stopped and restarted in software mode on the hosting Activity's UI thread.
            getContext().getSharedPreferences("sp_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("sp_encode_soft", true).apply();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TUTKMedia.TK_getInstance().TK_preview_stopCapture();
                    TUTKMedia.TK_getInstance().TK_preview_startCapture(MediaFormat.MIMETYPE_VIDEO_AVC, true);
                }
            });
        }

        @Override
        public void onVideoEncodeCallback(byte[] data, int width, int height, boolean keyFrame, long timestamp) {
            // Each encoded frame is sent once to every entry whose mByClientConnect is set, using
            // that entry's mClientSID. Other entries receive no video.
            for (int i = 0; i < App.sConnectList.size(); i++) {
                ConnectInfo info = App.sConnectList.get(i);
                if (info.mByClientConnect) {
                    TUTKP2P.TK_getInstance().TK_device_onSendVideoData(info.mClientSID, data, keyFrame, timestamp);
                }
            }
        }

        @Override
        public void onVideoEncodeSnapshot(boolean success) {
        }

        @Override
        public void onAudioEncodeCallback(byte[] data, int size, long timestamp) {
            // Same fan-out as video. Null entries are skipped here as well.
            for (int i = 0; i < App.sConnectList.size(); i++) {
                ConnectInfo info = App.sConnectList.get(i);
                if (null != info && info.mByClientConnect) {
                    TUTKP2P.TK_getInstance().TK_device_onSendAudioData(info.mClientSID, data, size, timestamp);
                }
            }
        }

        @Override
        public void onVideoDecodePreviewInit(BaseDecodePreview preview) {

        }

        @Override
        public void onVideoDecodeUnSupport(BaseDecodePreview preview) {

        }

        @Override
        public void onVideoDecodeCallback(Object preview, byte[] data, int width, int height) {
        }

        @Override
        public void onVideoDecodeSnapshot(Object preview, boolean success) {

        }

        @Override
        public void onVideoDecodeRecord(Object preview, boolean success) {
        }

        @Override
        public void onAudioDecodeCallback(Object preview, byte[] data, int size, int audioId, int sampleRate, int audioBit) {

        }
    };

    /*注册监听，负责控制Activity的finish()*/
    private CustomArrayList.OnListDataChangeListener mOnListDataChangeListener = new CustomArrayList.OnListDataChangeListener() {
        // A newly added connection gets its own audio decoder, keyed by account ID, and its own
        // timer. This mirrors what initData does for the first entry.
        @Override
        public void onAdd(int size, ConnectInfo info) {
            getView().notifyItemAdd(size);
            TUTKMedia.TK_getInstance().TK_decode_startDecodeAudio(info.mAccountID, App.AUDIO_SAMPLE_RATE, App.AUDIO_BIT, App.AUDIO_CODEC);
            info.mThreadTimer = new ThreadTimerClock();
            info.mThreadTimer.start();
        }

        @Override
        public void onRemove(int size, ConnectInfo info) {
            getView().notifyItemRemoved(size);
            TUTKMedia.TK_getInstance().TK_decode_stopDecodeAudio(info.mAccountID);
            // endTime stays 0 when the entry has no timer, so the recorded start time then equals
            // the current time.
            long endTime = 0;
            if (null != info.mThreadTimer) {
                endTime = info.mThreadTimer.getTime();
                info.mThreadTimer.stopThread();
                info.mThreadTimer = null;
            }
            // getTime is treated as elapsed milliseconds, so subtracting it from the wall clock
            // gives the call's start. For example, an elapsed value of 90000 gives a start 90 s
            // before now.
            long startTime = System.currentTimeMillis() - endTime;
            ArrayMap<String, String> map = new ArrayMap<>(1);
            map.put(info.mAccountID, info.mDeviceUID);
            DatabaseManager.addHistoryToServer(startTime, endTime, 0, 1, map);
            // When the last connection is removed the Activity finishes, so this listener decides
            // how long the screen lives.
            if (App.sConnectList.size() == 0) {
                ((Activity) getContext()).finish();
            }
        }
    };

    private ThreadTimerClock.OnThreadListener mThreadListener = new ThreadTimerClock.OnThreadListener() {

        // Reused on every tick; it is emptied before each new label is built.
        StringBuilder builder = new StringBuilder();

        @Override
        public void onTime(String time) {
            // Returns early when no context is attached, because the label needs a string resource
            // from it.
            if (getContext() == null) return;
            builder.delete(0, builder.length());
            builder.append(" ").append(getContext().getString(R.string.text_time_duration)).append(" ").append(time);
            getView().setTotalTime(builder.toString());
        }
    };

    @Override
    public void callOff() {
        // The listener is cleared before the thread is stopped, so onTime has no path back to the
        // view during teardown.
        if (null != mThreadTotalTimer) {
            mThreadTotalTimer.setThreadListener(null);
            mThreadTotalTimer.stopThread();
            mThreadTotalTimer = null;
        }
        TUTKMedia.TK_getInstance().TK_encode_unBindView();
        TUTKMedia.TK_getInstance().TK_audio_stopCapture();
        TUTKMedia.TK_getInstance().TK_decode_stopDecodeAllAudio();
        // After unregistering, the encode callbacks above no longer forward frames to the
        // connections.
        TUTKMedia.TK_getInstance().TK_unRegisterListener(mOnMediaListener);
        /*结束所有连接，针对不同的Socket发送挂断指令*/
        for (ConnectInfo info : App.sConnectList) {
            // Each connection is sent a hang-up IOCtrl carrying this account's ID. Its elapsed
            // time is then recorded as history, in the same way onRemove does it.
            TUTKP2P.TK_getInstance().TK_device_sendIOCtrl(info.mClientSID,
                    2304,
                    CustomCommand.SMsgAVIoctrlCallEnd.parseContent(App.sSelfAccountID));
            long endTime = 0;
            if (null != info.mThreadTimer) {
                endTime = info.mThreadTimer.getTime();
                info.mThreadTimer.stopThread();
                info.mThreadTimer = null;
            }
            long startTime = System.currentTimeMillis() - endTime;
            ArrayMap<String, String> map = new ArrayMap<>(1);
            map.put(info.mAccountID, info.mDeviceUID);
            DatabaseManager.addHistoryToServer(startTime, endTime, 0, 1, map);
        }/*让主线程延迟200ms*/
        // The 200 ms pause blocks the calling thread between sending the hang-up messages and
        // dropping all client and device sessions.
        SystemClock.sleep(200);
        TUTKP2P.TK_getInstance().TK_client_disConnectAll();
        TUTKP2P.TK_getInstance().TK_device_disConnectAll();
        // The listener is detached before clear, so whatever the list reports while clearing does
        // not reach onAdd or onRemove here.
        App.sConnectList.setOnListDataChangeListener(null);
        App.sConnectList.clear();
    }

    @Override
    public void initData() {
        App.sConnectList.setOnListDataChangeListener(mOnListDataChangeListener);
        TUTKMedia.TK_getInstance().TK_registerListener(mOnMediaListener);
        // Precondition: the first connection is already in the list when initData runs. Its timer
        // and decoder start here because onAdd only covers entries added later.
        ConnectInfo info = App.sConnectList.get(0);
        info.mThreadTimer = new ThreadTimerClock();
        info.mThreadTimer.start();
        mThreadTotalTimer = new ThreadTimerClock();
        mThreadTotalTimer.setThreadListener(mThreadListener);
        mThreadTotalTimer.start();
        // One local capture serves all connections. Its encoded output arrives in
        // onAudioEncodeCallback.
        TUTKMedia.TK_getInstance().TK_audio_startCapture(
                App.AUDIO_SAMPLE_RATE,
                App.AUDIO_BIT,
                App.AUDIO_CODEC,
                App.AUDIO_SIZE);
        TUTKMedia.TK_getInstance().TK_decode_startDecodeAudio(info.mAccountID,
                App.AUDIO_SAMPLE_RATE,
                App.AUDIO_BIT,
                App.AUDIO_CODEC
        );
    }

    @Override
    public void receiveAudioInfo(int clientSID, byte[] data, long timeStamp, int frameNumber) {
        super.receiveAudioInfo(clientSID, data, timeStamp, frameNumber);
        // Looks for the client-connected entry whose session ID matches and plays the data through
        // that entry's decoder. The loop stops at the first match, and audio from an unmatched
        // session is dropped.
        for (int i = 0; i < App.sConnectList.size(); i++) {
            ConnectInfo info = App.sConnectList.get(i);
            if (null != info && info.mByClientConnect && (info.mClientSID == clientSID)) {
                TUTKMedia.TK_getInstance().TK_decode_onReceiveAndPlayAudio(info.mAccountID, data, data.length, timeStamp);
                break;
            }
        }
    }

    @Override
    public void rejectByPosition(final int position) {
        // A position at or past the end of the list is ignored, which covers an entry that was
        // removed while the list was showing.
        if (position >= App.sConnectList.size()) return;
        final ConnectInfo info = App.sConnectList.get(position);
        CustomAlertDialog dialog = new CustomAlertDialog(getContext(), null,
                getContext().getString(R.string.tips_reject_id) + " " + info.mNickName,
                getContext().getString(R.string.text_cancel),
                getContext().getString(R.string.text_ok));
        dialog.setOnDialogClickListener(new CustomAlertDialog.OnDialogClickLister() {
            @Override
            public void leftClick(DialogInterface dialog) {
                /*什么都不需要做*/
            }

            @Override
            public void rightClick(DialogInterface dialog) {
                // Only client-initiated connections have a session to close here. Removing the
                // entry through the list lets its onRemove handler stop the decoder, record
                // history and possibly finish the Activity.
                if (info.mByClientConnect) {
                    TUTKP2P.TK_getInstance().TK_device_disConnect(info.mClientSID);
                }
                App.sConnectList.remove(info);
            }
        });
        dialog.show();
    }
}
