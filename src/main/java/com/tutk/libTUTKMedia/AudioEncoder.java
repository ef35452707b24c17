/*
 * Captures microphone PCM with AudioRecord on a background thread, passes it to a shared echo
 * canceller when requested, encodes each buffer with FFmpeg and sends the result to every
 * listener's onAudioEncodeCallback with a wall-clock timestamp. start stores the format and
 * launches an EncodeThread. stop clears its flag and waits up to 500 ms. While recording, the
 * thread publishes the recorder's session id and notifies TUTKMedia.M_AUDIO_RECORD, so the mixer
 * waiting there can attach playback to the same session. The canceller lives in TUTKMedia; this
 * thread creates it lazily and releases it once AEC is no longer requested.
 */
package com.tutk.libTUTKMedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tutk.aecm.AECM;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

class AudioEncoder {
    private int audioId;
    private EncodeThread encodeThread;
    private int sampleRate;
    private int audioBit;
    private int bufferSize;
    /**
     * A value of -1 means no recorder is running; the mixer reads this value through
     * TK_audio_getRecordSessionId.
     */
    private int recordSessionId = -1;

    protected int getRecordSessionId() {
        return recordSessionId;
    }

    /**
     * Unlike the decoder, this does not stop a running thread first. A bufferSize of -1 selects a
     * size derived from the codec.
     */
    protected void start(int sampleRate, int audioBit, int audioId, int bufferSize) {
        this.sampleRate = sampleRate;
        this.audioBit = audioBit;
        this.audioId = audioId;
        this.bufferSize = bufferSize;
        this.encodeThread = new EncodeThread();
        this.encodeThread.start();
    }

    /**
     * There is no interrupt here: a thread blocked in read finishes that read before it sees the
     * flag, and the join gives up after 500 ms.
     */
    protected void stop() {
        if (encodeThread == null) return;
        encodeThread.requestStop();
        try {
            encodeThread.join(500);
        } catch (InterruptedException e) {
            MediaLogUtils.e("MediaAudioEncode", e.toString());
        }
        encodeThread = null;
    }

    private class EncodeThread extends Thread {
        private volatile boolean running = true;

        public void requestStop() {
            this.running = false;
        }

        @Override
        public void run() {
            super.run();
            FFmpeg mMediaCodecCtrl = new FFmpeg();
            int channel = (audioBit == 8) ? 0 : 1;
            boolean result = mMediaCodecCtrl.startEncodeAudio(audioId, sampleRate, channel, 0);
            MediaLogUtils.i("MediaAudioEncode", " ------startEncodeThread------ mAudioID = " + audioId + " mAudioSampleRate = " + sampleRate + " mAudioBit = " + audioBit + " result = " + result);
            if (!result) return;

            // 8 selects unsigned 8-bit PCM and any other value selects 16-bit PCM, matching the
            // channel flag given to the codec above.
            int encoding = (audioBit == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding);
            // The voice-communication source is used, and the minimum buffer size serves as the
            // recorder's internal buffer.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding, minBufferSize);
            // A recorder that failed to initialise, e.g. without the microphone permission, cannot
            // start, so the codec is stopped and the thread ends.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                mMediaCodecCtrl.stopEncodeAudio();
                audioRecord.release();
                return;
            }
            audioRecord.startRecording();
            // The id is set before the notify below, so a mixer that wakes and reads it again gets
            // a real session.
            recordSessionId = audioRecord.getAudioSessionId();
            MediaLogUtils.i("MediaAudioEncode", " minBufferSize = " + minBufferSize + " mRecordSessionId = " + recordSessionId);
            // Wake up the mixer waiting for the record session id
            synchronized (TUTKMedia.M_AUDIO_RECORD) {
                TUTKMedia.M_AUDIO_RECORD.notify();
            }
            byte[] mEncodeInData;
            // With -1, the size comes from MediaCodecUtils for this codec id and sample rate;
            // otherwise the caller's size is used as given.
            if (bufferSize == -1) {
                mEncodeInData = new byte[MediaCodecUtils.getEncodeAudioInputBufferSize(audioId, sampleRate)];
            } else {
                mEncodeInData = new byte[bufferSize];
            }

            while (running) {
                int read = audioRecord.read(mEncodeInData, 0, mEncodeInData.length);
                // Error codes and empty reads are skipped without encoding.
                if (read <= 0) continue;

                if (TUTKMedia.sIsRequestAEC) {
                    // The instance is created under the canceller lock with a second null check,
                    // so concurrent creators end up sharing one canceller, initialised with the
                    // recorder's actual sample rate.
                    if (TUTKMedia.sAECM == null) {
                        synchronized (TUTKMedia.M_ACOUSTIC_ECHO_CANCELER) {
                            if (TUTKMedia.sAECM == null) {
                                MediaLogUtils.w("MediaAudioEncode", "=== start AEC ===");
                                TUTKMedia.sAECM = new AECM();
                                TUTKMedia.sAECM.init(audioRecord.getSampleRate());
                            }
                        }
                    }
                    // Each captured buffer goes through Play before encoding; the mixer feeds what
                    // it plays through Capture on the same instance.
                    TUTKMedia.sAECM.Play(mEncodeInData);
                }

                // Only the bytes actually read are encoded, so a short read does not encode stale
                // data from the previous buffer.
                byte[] encodeData = mMediaCodecCtrl.EncodeOneAudio(mEncodeInData, read);
                if (encodeData != null && encodeData.length > 0) {
                    for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
                        TUTKMedia.TK_getListeners().get(i).onAudioEncodeCallback(encodeData, encodeData.length, System.currentTimeMillis());
                    }
                }
            }

            mMediaCodecCtrl.stopEncodeAudio();
            audioRecord.stop();
            audioRecord.release();
            // If AEC is still requested, the canceller is kept for the next encode thread to
            // reuse; it is released and cleared only when the request has been withdrawn.
            if (TUTKMedia.sAECM != null) {
                if (!TUTKMedia.sIsRequestAEC) {
                    MediaLogUtils.w("MediaAudioEncode", "=== stop AEC ===");
                    TUTKMedia.sAECM.unInit();
                    TUTKMedia.sAECM = null;
                }
            }
            // The id is reset so that a mixer started later stops waiting and generates its own
            // session.
            recordSessionId = -1;
            MediaLogUtils.i("MediaAudioEncode", " ------stop Audio EncodeThread------");
        }
    }
}
