/*
 * Routes the application's audio and video calls to one bound camera preview, one microphone
 * encoder, and any number of tag-keyed video decode previews and audio decoders. Incoming frames
 * and audio packets reach their decoder by comparing the caller's tag with equals, and only the
 * first match is used. All audio decoders share one mixer, which exists while at least one decoder
 * runs and also serves playback timestamps and audio for recordings. A static echo-cancellation
 * request flag is raised when capture and audio decoding overlap, and the package can read it.
 * Most calls log an error and return a default when the bind or start call they depend on has not
 * happened.
 */
package com.tutk.libTUTKMedia;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.tutk.aecm.AECM;
import com.tutk.libTUTKMedia.inner.ITUTKMedia;
import com.tutk.libTUTKMedia.inner.OnCheckListener;
import com.tutk.libTUTKMedia.inner.OnDebugListener;
import com.tutk.libTUTKMedia.inner.OnMediaListener;
import com.tutk.libTUTKMedia.magicfilter.filter.helper.MagicFilterType;
import com.tutk.libTUTKMedia.obj.AudioDataInfo;
import com.tutk.libTUTKMedia.permission.PermissionCheck;
import com.tutk.libTUTKMedia.utils.MediaCodecSetting;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;
import com.tutk.record.LocalRecording;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

 /**
  * Final, with a private constructor, so the holder's instance is the only one; callers reach it
  * through TK_getInstance as the ITUTKMedia interface.
  */
 public final class TUTKMedia implements ITUTKMedia {
    private static final String TAG = "TUTKMedia";


    /**
     * Holder idiom: the JVM initializes this nested class the first time any of the four accessors
     * below touches it. That creates the instance, the recording object and both listener lists
     * together, and class initialization runs once under the JVM's own locking.
     */
    private static class InstanceHolder {
        private final static TUTKMedia instance = new TUTKMedia();
        private final static LocalRecording recording = new LocalRecording();
        /**
         * Copy-on-write lists let one thread iterate the listeners while others register or
         * unregister, since each iteration walks a snapshot.
         */
        private final static List<OnMediaListener> listeners = new CopyOnWriteArrayList<>();
        private final static List<OnDebugListener> debugListeners = new CopyOnWriteArrayList<>();
    }

    public static ITUTKMedia TK_getInstance() {
        return InstanceHolder.instance;
    }

    protected static List<OnDebugListener> TK_getDebugListeners() {
        return InstanceHolder.debugListeners;
    }

    protected static List<OnMediaListener> TK_getListeners() {
        return InstanceHolder.listeners;
    }


    protected final static Object M_ACOUSTIC_ECHO_CANCELER = new Object();
    protected final static Object M_AUDIO_RECORD = new Object();

    /**
     * Set true when microphone capture and at least one audio decoder run at the same time. It is
     * cleared by TK_audio_stopCapture, TK_decode_stopDecodeAllAudio, or stopping the last decoder.
     * Volatile, so a write made here is seen by other threads that read it.
     */
    protected static volatile boolean sIsRequestAEC = false;
    protected static volatile AECM sAECM = null;

    protected static LocalRecording TK_getRecording() {
        return InstanceHolder.recording;
    }

    /**
     * The single bound camera preview, set by TK_encode_bindView and cleared by
     * TK_encode_unBindView; most TK_preview_ calls need it.
     */
    private BaseEncodePreview mEncodePreview;
    private AudioEncoder mAudioEncode;
    /**
     * Running video previews, each found by its tag; lookups use equals on the tag and stop at the
     * first match.
     */
    private final List<BaseDecodePreview> mDecodePreviews = new CopyOnWriteArrayList<>();
    /**
     * Running audio decoders, each found by its owner tag; every owner added here is also
     * registered with the mixer below.
     */
    private final List<AudioDecoder> mDecodeAudios = new CopyOnWriteArrayList<>();
    /**
     * Created with the first audio decoder, then stopped and set to null once the decoder list is
     * empty, so null means no audio decoding is running.
     */
    private AudioMixer mMediaAudioMixer;


    /**
     * Only the holder calls this, so the version is logged once, when the instance is created.
     */
    private TUTKMedia() {
        MediaLogUtils.i(TAG," VERSION :"+TK_getMediaVersion());
    }

    /**
     * Session id of the running capture, or -1 when no capture is running.
     */
    int TK_audio_getRecordSessionId(){
        if (mAudioEncode != null) {
            return mAudioEncode.getRecordSessionId();
        }
        return -1;
    }

    /**
     * Passes the threshold to the current mixer only; the value is not kept, so a mixer created
     * later does not see it.
     */
    @Override
    public void TK_audio_setPlayDropTime(long delayMillis) {
        if (mMediaAudioMixer != null) {
            mMediaAudioMixer.setDelayThreshold(delayMillis);
        } else {
            MediaLogUtils.e(TAG, " TK_audio_setPlayDropTime error ! please TK_decode_startDecodeAudio first");
        }
    }

    /**
     * Volume must lie in 0..10 inclusive. For example, 11 or -1 returns false without touching the
     * mixer, while 5 returns whatever the mixer reports.
     */
    @Override
    public boolean TK_audio_setPlayVolume(int volume) {
        if (mMediaAudioMixer != null) {
            if (volume < 0 || volume > 10) {
                MediaLogUtils.e(TAG, " TK_audio_setPlayVolume error ! volume is " + volume);
                return false;
            }
            return mMediaAudioMixer.setMixerVolume(volume);

        } else {
            MediaLogUtils.e(TAG, " TK_audio_setPlayVolume error ! please TK_decode_startDecodeAudio first");
            return false;
        }
    }


    @Override
    public void TK_audio_setAecGain(int aecGain, int aecDelay) {

    }

    /**
     * Does nothing when PermissionCheck has no Application or the audio service is missing.
     */
    @Override
    public void TK_audio_setSpeakerphoneOn(boolean on) {
        Application context = PermissionCheck.getApplication();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // On selects normal mode with the speakerphone on; off selects in-call mode with
                // the speakerphone off.
                if (on) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }

        }
    }

    @Override
    public void TK_audio_startCapture(int sampleRate, int audioBit, int audioId) {

        // A bufferSize of -1 is passed on to the encoder unchanged, as the value used when the
        // caller gives none.
        TK_audio_startCapture(sampleRate, audioBit, audioId, -1);
    }

    /**
     * Only one capture may run at a time; a second call logs an error and keeps the existing
     * encoder and its parameters.
     */
    @Override
    public void TK_audio_startCapture(int sampleRate, int audioBit, int audioId, int bufferSize) {
        if (!isPermission()) {
            return;
        }
        if (mAudioEncode == null) {
            // Audio decoders already playing means capture now overlaps playback, so echo
            // cancellation is requested before the encoder starts.
            if (mDecodeAudios.size() > 0) {
                sIsRequestAEC = true;
            }
            mAudioEncode = new AudioEncoder();
            mAudioEncode.start(sampleRate, audioBit, audioId, bufferSize);
        } else {
            MediaLogUtils.e(TAG, " TK_audio_startCapture error ! has already  startCapture ");
        }
    }

    @Override
    public void TK_audio_stopCapture() {
        // The request is cleared first, even when no capture was running.
        sIsRequestAEC = false;
        if (mAudioEncode != null) {
            mAudioEncode.stop();
            mAudioEncode = null;
        } else {
            MediaLogUtils.e(TAG, " TK_audio_stopCapture error ! please  startCapture first");
        }
    }

    @Override
    public void TK_check(String permission, OnCheckListener callback) {
        PermissionCheck.check(permission, callback);
    }

    /**
     * The mixer's current timestamp for this tag, or 0 when no audio decoding is running.
     */
    long TK_decode_getAudioDecodeTimestamp(Object videoTag) {
        if (mMediaAudioMixer != null) {
            return mMediaAudioMixer.getCurrentTimeStamp(videoTag);
        }
        return 0;
    }

    /**
     * Hands audio for the tag to the mixer; with no mixer the data is dropped without a log.
     */
    void TK_decode_onMixAndPlayAudio(Object videoTag, AudioDataInfo audioDataInfo) {
        if (mMediaAudioMixer != null) {
            mMediaAudioMixer.addAudioData(videoTag, audioDataInfo);
        }
    }

    /**
     * A packet whose tag matches no running decoder is dropped without a log.
     */
    @Override
    public void TK_decode_onReceiveAndPlayAudio(Object audioTag, byte[] data, int length, long timestamp) {
        for (AudioDecoder decodeAudio : mDecodeAudios) {
            if (decodeAudio.getOwner().equals(audioTag)) {
                decodeAudio.addAudioData(data, length, timestamp);
                break;
            }
        }
    }

    /**
     * The frame goes to the first preview whose tag equals videoTag; a frame for an unknown tag is
     * dropped without a log.
     */
    @Override
    public void TK_decode_onReceiveVideoData(Object videoTag, byte[] data, long timestamp, int number, boolean isKeyFrame) {
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(videoTag)) {
                decodePreview.onReceiveVideoData(data, timestamp, number, isKeyFrame);
                break;
            }
        }
    }

    /**
     * Changes the owner of the first matching decoder in place, without stopping or restarting it.
     */
    @Override
    public void TK_decode_setDecodeAudioTag(Object oldAudioTag, Object newAudioTag) {
        boolean isFound = false;
        for (AudioDecoder decodeAudio : mDecodeAudios) {
            if (decodeAudio.getOwner().equals(oldAudioTag)) {
                isFound = true;
                decodeAudio.setOwner(newAudioTag);
                break;
            }
        }
        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_decode_setDecodeAudioTag error ! no found this oldTag " + oldAudioTag);
        }
    }

    @Override
    public void TK_decode_setDecodeVideoTag(Object oldVideoTag, Object newVideoTag) {
        boolean isFound = false;
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(oldVideoTag)) {
                isFound = true;
                decodePreview.setTag(newVideoTag);
                // Decoding restarts after the tag is swapped, unlike the audio retag above.
                decodePreview.restartDecode();
                break;
            }
        }
        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_decode_setDecodeVideoTag error ! no found this oldVideoTag " + oldVideoTag);
        }
    }

    // Permission checking is disabled; access is always granted.
    private boolean isPermission() {
        return true;
    }

    /**
     * Example: with capture already running, starting "camA" raises the echo-cancellation flag,
     * creates and starts a decoder, creates the mixer if none exists, and registers "camA" with
     * it. Starting "camA" again only logs an error.
     */
    @Override
    public void TK_decode_startDecodeAudio(Object audioTag, int sampleRate, int audioBit, int audioId) {
        if (!isPermission()) {
            return;
        }
        boolean isFound = false;
        for (AudioDecoder decodeAudio : mDecodeAudios) {
            if (decodeAudio.getOwner().equals(audioTag)) {
                isFound = true;
                break;
            }
        }

        if (!isFound) {
            // Capture is already running, so playback now overlaps it.
            if (mAudioEncode != null) {
                sIsRequestAEC = true;
            }
            AudioDecoder decodeAudio = new AudioDecoder();
            decodeAudio.setOwner(audioTag);
            decodeAudio.start(sampleRate, audioBit, audioId);
            mDecodeAudios.add(decodeAudio);
            // The first decoder creates the mixer with its own sampleRate and audioBit. Later decoders
            // reuse that mixer, whatever format they request.
            if (mMediaAudioMixer == null) {
                mMediaAudioMixer = new AudioMixer();
                mMediaAudioMixer.start(sampleRate, audioBit);
            }
            mMediaAudioMixer.registerOwner(audioTag);
        } else {
            MediaLogUtils.e(TAG, " TK_decode_startDecodeAudio error ! this audioTag " + audioTag.toString() + " has already startDecodeAudio");
        }
    }

    /**
     * A preview object already in the list is only restarted. A new preview object replaces the
     * first other preview holding the same tag, and is then started, added and tagged.
     */
    @Override
    public void TK_decode_startDecodeVideo(BaseDecodePreview baseDecodePreview, Object videoTag, String mimeType, boolean isSoftDecode) {
        if (!isPermission()) {
            return;
        }
        if (!mDecodePreviews.contains(baseDecodePreview)) {
            for (BaseDecodePreview decodePreview : mDecodePreviews) {
                // The duplicate check compares the tag being started. A match stops and removes
                // that older preview. Removing while iterating is allowed by the copy-on-write list.
                if (decodePreview.getTag().equals(videoTag)) {
                    decodePreview.stopDecodeVideo();
                    mDecodePreviews.remove(decodePreview);
                    MediaLogUtils.w(TAG, " TK_decode_startDecodeVideo repeat videoTag " + videoTag.toString());
                    break;
                }
            }
            // The preview is started before it enters the list, so lookups by tag find it only
            // after startDecodeVideo has returned.
            baseDecodePreview.startDecodeVideo(mimeType, isSoftDecode);
            mDecodePreviews.add(baseDecodePreview);
            baseDecodePreview.setTag(videoTag);


        } else {
            // A preview already in the list is started again with the new mimeType and isSoftDecode, but
            // its tag is left unchanged.
            baseDecodePreview.startDecodeVideo(mimeType, isSoftDecode);
            MediaLogUtils.e(TAG, " TK_decode_startDecodeVideo error ! has already contains this videoTag " + videoTag.toString());
        }
    }

    /**
     * Stops every decoder, then the mixer, and clears the echo-cancellation request; the error log
     * fires only when no decoder was running.
     */
    @Override
    public void TK_decode_stopDecodeAllAudio() {
        sIsRequestAEC = false;
        boolean isFound = false;
        for (int i = 0; i < mDecodeAudios.size(); i++) {
            isFound = true;
            mDecodeAudios.get(i).stop();
        }
        // The list is cleared only after stop has been called on each decoder.
        mDecodeAudios.clear();
        if (mMediaAudioMixer != null) {
            mMediaAudioMixer.stop();
            mMediaAudioMixer = null;
        }
        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_decode_stopDecodeAllAudio error ! no found anyone audioTag ");
        }
    }

    /**
     * Stops every preview, then empties the list; logs an error when none were running.
     */
    @Override
    public void TK_decode_stopDecodeAllVideo() {
        boolean isFound = false;
        for (int i = 0; i < mDecodePreviews.size(); i++) {
            isFound = true;
            mDecodePreviews.get(i).stopDecodeVideo();
        }
        mDecodePreviews.clear();
        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_decode_stopDecodeAllVideo error ! no found anyone decode video ");
        }
    }

    /**
     * Example: with decoders "camA" and "camB", stopping "camA" unregisters it from the mixer and
     * keeps the mixer running. Stopping "camB" then empties the list, stops and discards the
     * mixer, and clears the echo-cancellation request.
     */
    @Override
    public void TK_decode_stopDecodeAudio(Object audioTag) {
        boolean isFound = false;
        for (AudioDecoder decodeAudio : mDecodeAudios) {
            if (decodeAudio.getOwner().equals(audioTag)) {
                isFound = true;
                decodeAudio.stop();
                mDecodeAudios.remove(decodeAudio);
                break;
            }
        }
        // The owner is unregistered from the mixer even when no decoder matched the tag.
        if (mMediaAudioMixer != null) {
            mMediaAudioMixer.unregisterOwner(audioTag);
            if (mDecodeAudios.size() == 0) {
                mMediaAudioMixer.stop();
                mMediaAudioMixer = null;
            }
        }
        if (mDecodeAudios.size() == 0) {
            sIsRequestAEC = false;
        }

        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_decode_stopDecodeAudio error ! no found this audioTag " + audioTag.toString());
        }
    }

    /**
     * Only the first preview with an equal tag is stopped and removed.
     */
    @Override
    public void TK_decode_stopDecodeVideo(Object videoTag) {
        boolean isFound = false;
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(videoTag)) {
                isFound = true;
                decodePreview.stopDecodeVideo();
                mDecodePreviews.remove(decodePreview);
                break;
            }
        }

        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_decode_stopDecodeVideo error ! no found this videoTag " + videoTag.toString());
        }
    }

    /**
     * The first bound preview is kept; a later bind logs an error and is ignored until
     * TK_encode_unBindView.
     */
    @Override
    public void TK_encode_bindView(BaseEncodePreview encodePreview) {
        if (!isPermission()) {
            return;
        }
        if (mEncodePreview == null) {
            mEncodePreview = encodePreview;
        } else {
            MediaLogUtils.e(TAG, " TK_encode_bindView error ! this has already bindView");
        }
    }

    /**
     * unBindView runs on the preview before the reference is dropped, and a new bind is accepted
     * afterwards.
     */
    @Override
    public void TK_encode_unBindView() {
        if (mEncodePreview != null) {
            mEncodePreview.unBindView();
            mEncodePreview = null;
        } else {
            MediaLogUtils.e(TAG, " TK_encode_unBindView error ! please bindView first");
        }
    }

    @Override
    public void TK_preview_changeFilterType(MagicFilterType type) {
        if (mEncodePreview != null) {
            mEncodePreview.changeFilterType(type);
        } else {
            MediaLogUtils.e(TAG, " TK_preview_setFilter error ! please bindView first");
        }
    }

    /**
     * Passes resolution, bitrate, frame rate and GOP to the bound preview as given, with no range
     * checks here.
     */
    @Override
    public void TK_preview_changeQuality(int[] resolution, float bitrate, int fps, int gop) {
        if (mEncodePreview != null) {
            mEncodePreview.changeQuality(resolution, bitrate, fps, gop);
        } else {
            MediaLogUtils.e(TAG, " TK_preview_changeQuality error ! please bindView first");
        }
    }

    /**
     * This getter and the ones after it return -1, or null for the resolution, when no preview is
     * bound.
     */
    @Override
    public float TK_preview_getBitrate() {
        if (mEncodePreview != null) {
            return mEncodePreview.getBitrate();
        }
        MediaLogUtils.e(TAG, " TK_preview_getBitrate error ! please bindView first");
        return -1;
    }

    @Override
    public int TK_preview_getCamera() {
        if (mEncodePreview != null) {
            return mEncodePreview.getCamera();
        }
        MediaLogUtils.e(TAG, " TK_preview_getCamera error ! please bindView first");
        return -1;
    }

    @Override
    public int TK_preview_getFPS() {
        if (mEncodePreview != null) {
            return mEncodePreview.getFPS();
        }
        MediaLogUtils.e(TAG, " TK_preview_getFPS error ! please bindView first");
        return -1;
    }

    @Override
    public int TK_preview_getGOP() {
        if (mEncodePreview != null) {
            return mEncodePreview.getGOP();
        }
        MediaLogUtils.e(TAG, " TK_preview_getFPS error ! please bindView first");

        return -1;
    }

    @Override
    public int[] TK_preview_getResolution() {
        if (mEncodePreview != null) {
            return mEncodePreview.getResolution();
        }
        MediaLogUtils.e(TAG, " TK_preview_getResolution error ! please bindView first");
        return null;
    }

    /**
     * Returns the preview's own result, or false when nothing is bound.
     */
    @Override
    public boolean TK_preview_openFilter(boolean isOpen) {
        if (mEncodePreview != null) {
            return mEncodePreview.openFilter(isOpen);
        }
        MediaLogUtils.e(TAG, " TK_preview_openFilter error ! please bindView first");

        return false;
    }

    @Override
    public void TK_preview_setScaleType(int type) {
        if (mEncodePreview != null) {
            mEncodePreview.setScaleType(type);
        } else {
            MediaLogUtils.e(TAG, " TK_preview_setScaleType error ! please bindView first");
        }
    }

    @Override
    public void TK_preview_snapshot(String path) {
        if (mEncodePreview != null) {
            mEncodePreview.snapshot(path);
        } else {
            MediaLogUtils.e(TAG, " TK_preview_snapshot error ! please bindView first");
        }
    }


    /**
     * Capture needs a bound preview that also has a SurfaceTexture; without the texture it returns
     * false and logs the preview's id.
     */
    @Override
    public boolean TK_preview_startCapture(String encodeType, boolean softEncode) {
        if (mEncodePreview != null) {
            if (mEncodePreview.getSurfaceTexture() != null) {
                return mEncodePreview.startCapture(encodeType, softEncode);
            }
            MediaLogUtils.e(TAG, " TK_preview_startCapture error ! BaseEncodePreview is not Available !" + mEncodePreview.getId());
            return false;
        } else {
            MediaLogUtils.e(TAG, " TK_preview_startCapture error ! please bindView first !");
            return false;
        }
    }

    @Override
    public void TK_preview_startRecord(String path) {
        MediaLogUtils.e(TAG, " no found this function ");
    }

    @Override
    public void TK_preview_stopCapture() {
        if (mEncodePreview != null) {
            mEncodePreview.stopCapture();
        } else {
            MediaLogUtils.e(TAG, " TK_preview_stopCapture error ! please bindView first");
        }
    }

    @Override
    public void TK_preview_stopRecord() {
        MediaLogUtils.e(TAG, " no found this function ");

    }

    @Override
    public void TK_preview_switchCamera(int cameraId) {
        if (mEncodePreview != null) {
            mEncodePreview.switchCamera(cameraId);
        } else {
            MediaLogUtils.e(TAG, " TK_preview_switchCamera error ! please bindView first");
        }
    }

    /**
     * contains refuses a listener that is already registered; new listeners go to the end of the
     * list.
     */
    @Override
    public void TK_registerDebugListener(OnDebugListener listener) {
        if (!TK_getDebugListeners().contains(listener)) {
            TK_getDebugListeners().add(listener);
        } else {
            MediaLogUtils.e(TAG, " TK_registerDebugListener error ! this listener already register");
        }
    }


    @Override
    public void TK_registerListener(OnMediaListener listener) {
        if (!TK_getListeners().contains(listener)) {
            TK_getListeners().add(listener);
        } else {
            MediaLogUtils.e(TAG, " TK_registerListener error ! this listener already register");
        }
    }

    /**
     * Inserts at the given position, for example 0 to put the listener first; as with
     * List.add(int, E), an index below 0 or above the current size throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void TK_registerListener(int index, OnMediaListener listener) {
        if (!TK_getListeners().contains(listener)) {
            TK_getListeners().add(index, listener);
        } else {
            MediaLogUtils.e(TAG, " TK_registerListener error ! this listener already register");
        }
    }

    /**
     * Only forwards the flag to MediaCodecSetting; this class keeps no copy.
     */
    @Override
    public void TK_setDebug(boolean debug) {
        MediaCodecSetting.setDebugMode(debug);

    }

    /**
     * Removes the listener only when it is registered; otherwise it logs an error.
     */
    @Override
    public void TK_unRegisterDebugListener(OnDebugListener listener) {
        if (TK_getDebugListeners().contains(listener)) {
            TK_getDebugListeners().remove(listener);
        } else {
            MediaLogUtils.e(TAG, " TK_unRegisterDebugListener error ! not found this listener");
        }
    }

    @Override
    public void TK_unRegisterListener(OnMediaListener listener) {
        if (TK_getListeners().contains(listener)) {
            TK_getListeners().remove(listener);

        } else {
            MediaLogUtils.e(TAG, " TK_unRegisterListener error ! not found this listener");
        }
    }


    /**
     * The scale type goes to the first preview whose tag equals videoTag; an unknown tag only
     * logs.
     */
    @Override
    public void TK_video_setScaleType(Object videoTag, int type) {
        boolean isFound = false;
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(videoTag)) {
                isFound = true;
                decodePreview.setScaleType(type);
                break;
            }
        }

        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_video_setScaleType error ! no found this videoTag " + videoTag.toString());
        }
    }

    /**
     * The snapshot is taken by the first preview whose tag equals videoTag; an unknown tag only
     * logs.
     */
    @Override
    public void TK_video_snapShot(Object videoTag, String path) {
        boolean isFound = false;
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(videoTag)) {
                isFound = true;
                decodePreview.snapShot(path);
                break;
            }
        }

        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_video_snapShot error ! no found this videoTag " + videoTag.toString());
        }
    }

    /**
     * Mixer recording starts only when withAudio is set and audio decoding is running. With
     * withAudio set but no mixer, the preview still receives false.
     */
    @Override
    public void TK_video_startRecord(Object videoTag, String recordPath, boolean withAudio) {
        boolean isFound = false;
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(videoTag)) {
                isFound = true;
                // With withAudio set, the mixer records audio alongside the video. The preview
                // is then told not to skip the audio track, because it receives !withAudio.
                if (withAudio && mMediaAudioMixer != null) {
                    mMediaAudioMixer.startRecording();
                }
                decodePreview.startRecord(recordPath, !withAudio);
                break;
            }
        }

        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_video_startRecord error no found this videoTag " + videoTag.toString());
        }
    }

    @Override
    public void TK_video_stopRecord(Object videoTag) {
        boolean isFound = false;
        for (BaseDecodePreview decodePreview : mDecodePreviews) {
            if (decodePreview.getTag().equals(videoTag)) {
                isFound = true;
                decodePreview.stopRecord();
                break;
            }
        }
        // Mixer recording is stopped whenever a mixer exists, even if no preview matched the tag
        // or the recording started without audio.
        if (mMediaAudioMixer != null) {
            mMediaAudioMixer.stopRecording();
        }

        if (!isFound) {
            MediaLogUtils.e(TAG, " TK_video_stopRecord error ! no found this videoTag " + videoTag.toString());
        }
    }
    /**
     * A constant string, also logged by the constructor when the instance is created.
     */
    @Override
    public String TK_getMediaVersion() {
        return "1.3.0.1";
    }
}
