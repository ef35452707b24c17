/*
 * Decodes queued compressed audio frames on a background thread and hands the PCM to listeners and
 * to the shared mixer. start stops any earlier thread, stores the format and launches a
 * DecodeThread. addAudioData appends frames to a synchronized list, but only while that thread is
 * running. The thread removes frames oldest first, decodes each with FFmpeg, calls every
 * listener's onAudioDecodeCallback and then TK_decode_onMixAndPlayAudio with the owner object,
 * which identifies the source. stop ends the thread and clears the list.
 */
package com.tutk.libTUTKMedia;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libTUTKMedia.obj.AudioDataInfo;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AudioDecoder {
    private Object owner;
    private int audioId;
    private int sampleRate;
    private int audioBit;

    private DecodeThread decodeThread;
    /**
     * The caller's thread appends at the end and the decode thread removes index 0, so frames are
     * decoded in arrival order.
     */
    private volatile List<AudioDataInfo> audioQueue = Collections.synchronizedList(new ArrayList<>());

    protected Object getOwner() {
        return owner;
    }

    /**
     * Frames that arrive before start or after the thread has ended are dropped without notice;
     * the array is stored by reference.
     */
    protected synchronized void addAudioData(byte[] data, int length, long timestamp) {
        if (decodeThread != null && decodeThread.running) {
            AudioDataInfo info = new AudioDataInfo();
            info.mDataBytes = data;
            info.length = length;
            info.timeStamp = timestamp;
            audioQueue.add(info);
        }
    }

    protected void setOwner(Object owner) {
        this.owner = owner;
    }

    /**
     * stop runs first so that frames queued under the previous format are cleared before the new
     * settings apply.
     */
    protected void start(int sampleRate, int audioBit, int audioId) {
        stop();
        this.sampleRate = sampleRate;
        this.audioBit = audioBit;
        this.audioId = audioId;
        this.decodeThread = new DecodeThread();
        this.decodeThread.start();
    }

    protected void stop() {
        if (decodeThread != null) {
            decodeThread.requestStop();
            try {
                // The wait is bounded at 500 ms, and the interrupt then wakes a thread still in
                // its 50 ms idle sleep.
                decodeThread.join(500);
                decodeThread.interrupt();
            } catch (NullPointerException | InterruptedException e) {
                MediaLogUtils.e("MediaAudioDecode", e.toString());
            }
            decodeThread = null;
        }
        audioQueue.clear();
    }

    private class DecodeThread extends Thread {
        private volatile boolean running = true;

        public void requestStop() {
            this.running = false;
        }

        @Override
        public void run() {
            super.run();
            FFmpeg mMediaCodecCtrl = new FFmpeg();
            // A value of 8 maps to 0 and any other value, such as 16, maps to 1.
            int channel = (audioBit == 8) ? 0 : 1;
            boolean result = mMediaCodecCtrl.startDecodeAudio(audioId, sampleRate, channel, 0);
            MediaLogUtils.i("MediaAudioDecode", "===startDecodeThread=== mAudioID = " + audioId + " mAudioSampleRate = " + sampleRate + " mAudioBit = " + audioBit + " result = " + result);
            // If the codec fails to open, the thread clears running and ends, so addAudioData drops
            // the frames nobody would drain.
            if (!result) {
                running = false;
                return;
            }

            while (running) {
                if (audioQueue.isEmpty()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        MediaLogUtils.e("MediaAudioDecode", e.toString());
                    }
                    continue;
                }

                AudioDataInfo info = audioQueue.remove(0);
                if (info == null) continue;
                // Empty frames are skipped without calling the codec.
                if (info.mDataBytes == null || info.mDataBytes.length == 0) continue;

                // The PCM replaces the compressed bytes in the same object, so the mixer receives
                // decoded audio with the frame's original timestamp; length still holds the
                // compressed size.
                info.mDataBytes = mMediaCodecCtrl.decodeOneAudio(info.mDataBytes, info.length);
                if (info.mDataBytes != null && info.mDataBytes.length > 0) {
                    for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
                        TUTKMedia.TK_getListeners().get(i).onAudioDecodeCallback(owner, info.mDataBytes, info.mDataBytes.length, audioId, sampleRate, audioBit);
                    }
                    ((TUTKMedia) TUTKMedia.TK_getInstance()).TK_decode_onMixAndPlayAudio(owner, info);
                }
            }
            // The codec is closed only after the loop exits.
            mMediaCodecCtrl.stopDecodeAudio();
            MediaLogUtils.i("MediaAudioDecode", " ------stop DecodeThread------");
        }
    }
}
