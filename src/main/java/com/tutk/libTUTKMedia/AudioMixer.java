/*
 * Mixes decoded PCM from several registered sources into one AudioTrack stream. registerOwner
 * gives each owner its own frame queue and debug counters, and addAudioData appends to them. On
 * each pass, the MixThread takes the head frame of every queue and substitutes silence for a queue
 * that is empty or too far behind. It averages the buffers with mixAudio, passes the result to the
 * echo canceller when requested, writes it to the track and, while recording, to the recorder.
 * Before playing, the thread waits up to 500 ms for the encoder's record session id. About once a
 * second it reports per-source counters to the debug listeners. Both maps are guarded by the
 * mixer's own lock.
 */
package com.tutk.libTUTKMedia;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.tutk.aecm.AECM;
import com.tutk.libTUTKMedia.obj.AudioDataInfo;
import com.tutk.libTUTKMedia.obj.AudioDebugInfo;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.util.ArrayList;
import java.util.Arrays;

class AudioMixer {
    private int sampleRate;
    private int audioBit;
    /**
     * The limit in timestamp units between the newest received frame and the frame being mixed;
     * past it, a source's backlog is dropped.
     */
    private long delayThreshold = 600;

    /**
     * registerOwner and unregisterOwner change both maps together, so the mixing loop can pair
     * valueAt(i) in one map with valueAt(i) in the other.
     */
    private final ArrayMap<Object, ArrayList<AudioDataInfo>> audioQueues = new ArrayMap<>();
    private final ArrayMap<Object, AudioDebugInfo> debugInfos = new ArrayMap<>();
    private boolean recording;
    private MixThread mixThread;
    private LoudnessEnhancer loudnessEnhancer;

    /**
     * Frames for an unregistered key are discarded. lastTimeStamp records the newest frame
     * received, which the mixing loop uses to measure lag.
     */
    public synchronized void addAudioData(Object key, AudioDataInfo audioDataInfo) {
        ArrayList<AudioDataInfo> arrayList = audioQueues.get(key);
        if (arrayList != null) arrayList.add(audioDataInfo);
        AudioDebugInfo info = debugInfos.get(key);
        if (info != null) {
            info.receivedCount++;
            info.lastTimeStamp = audioDataInfo.timeStamp;
        }
    }

    public synchronized void registerOwner(Object key) {
        audioQueues.put(key, new ArrayList<>());
        debugInfos.put(key, new AudioDebugInfo());
    }

    /**
     * Returns the timestamp of the frame last mixed for this owner, or 0 when its queue is empty
     * or the owner is unknown.
     */
    protected synchronized long getCurrentTimeStamp(Object object) {
        ArrayList<AudioDataInfo> queue = audioQueues.get(object);
        if (queue!=null && !queue.isEmpty())
            return debugInfos.get(object).currentTimeStamp;
        return 0;
    }

    public synchronized void unregisterOwner(Object key) {
        audioQueues.remove(key);
        debugInfos.remove(key);
    }

    protected void setDelayThreshold(long delayThreshold) {
        this.delayThreshold = delayThreshold;
    }

    /**
     * LoudnessEnhancer takes its gain in millibels, so a volume of 3 gives 1500 mB, which is 15
     * dB. The method returns false until the mix thread has created the enhancer.
     */
    protected boolean setMixerVolume(int volume) {
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setTargetGain(volume * 500);
            MediaLogUtils.w("MediaAudioMixer", " setMixerVolume = " + volume);
            return true;
        }
        return false;
    }

    /**
     * Stopping first ends the previous thread and clears both maps, so owners must register again
     * after a restart.
     */
    protected void start(int sampleRate, int audioBit) {
        stop();
        this.sampleRate = sampleRate;
        this.audioBit = audioBit;
        mixThread = new MixThread();
        mixThread.start();
    }

    protected void startRecording() {
        this.recording = true;
    }

    protected void stop() {
        stopRecording();
        if (mixThread !=null) {
            mixThread.requestStop();
            try {
                mixThread.join(500);
                mixThread.interrupt();
            } catch (NullPointerException | InterruptedException e) {
                MediaLogUtils.e("MediaAudioMixer", e.toString());
            }
            mixThread = null;
        }
        audioQueues.clear();
        debugInfos.clear();
        recording = false;
    }

    protected void stopRecording() {
        recording = false;
    }

    private class MixThread extends Thread {
        private volatile boolean running = true;
        public void requestStop() {
            this.running = false;
        }
        @Override
        public void run() {
            super.run();
            MediaLogUtils.i("MediaAudioMixer", "===startAudioMixer=== mAudioSampleRate = " + sampleRate + " mAudioBit = " + audioBit);
            int encoding = (audioBit == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            // If the format cannot be played, the thread ends before it creates a track.
            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding);
            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                MediaLogUtils.e("MediaAudioMixer", "getMinBufferSize error mMinBufSize = " + mMinBufSize);
                return;
            }

            // Share the record session id so echo cancellation can pair playback with capture
            int sessionId = ((TUTKMedia) TUTKMedia.TK_getInstance()).TK_audio_getRecordSessionId();
            // The mixer waits once, up to 500 ms, for the encoder's notify. If the id is still -1
            // after that, a fresh session is generated.
            if (sessionId == -1) {
                synchronized (TUTKMedia.M_AUDIO_RECORD) {
                    try {
                        TUTKMedia.M_AUDIO_RECORD.wait(500);
                    } catch (InterruptedException e) {
                        MediaLogUtils.e("MediaAudioMixer", e.toString());
                    }
                }
            }
            sessionId = ((TUTKMedia) TUTKMedia.TK_getInstance()).TK_audio_getRecordSessionId();
            if (sessionId == -1) sessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;
            MediaLogUtils.w("MediaAudioMixer", "get recordSessionId = " + sessionId);
            AudioTrack mAudioTrack;
            // From Lollipop on, the track is built from attributes and a format object; older
            // versions use the stream-type constructor. Both pass the shared session id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();
                AudioFormat format = new AudioFormat.Builder()
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .build();
                mAudioTrack = new AudioTrack(attributes, format, mMinBufSize, AudioTrack.MODE_STREAM, sessionId);
            } else {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding, mMinBufSize, AudioTrack.MODE_STREAM, sessionId);
            }

            if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                MediaLogUtils.e("MediaAudioMixer", " ===AudioTrack.STATE_UNINITIALIZED=== ");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioTrack.setVolume(AudioTrack.getMaxVolume());
            } else {
                mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            }
            mAudioTrack.play();

            // The enhancer is optional: if it fails, the field stays null and setMixerVolume
            // returns false.
            try {
                loudnessEnhancer = new LoudnessEnhancer(mAudioTrack.getAudioSessionId());
                loudnessEnhancer.setEnabled(true);
            } catch (RuntimeException e) {
                MediaLogUtils.e("MediaAudioMixer", e.toString());
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
            }

            // The recorder is told the mix format: this sample rate, one channel and this bit
            // depth.
            TUTKMedia.TK_getRecording().setAudioEnvironment(sampleRate, 1, audioBit);
            long lastShowTime = 0, currentShowTime;
            int dataSize = 0;

            while (running) {
                currentShowTime = System.currentTimeMillis();
                // fps and sizeTime are reset after each report, while receivedCount and
                // dropFrameCount keep growing.
                if (currentShowTime - lastShowTime > 1000) {
                    synchronized (AudioMixer.this) {
                        for (Object obj : debugInfos.keySet()) {
                            AudioDebugInfo info = debugInfos.get(obj);
                            ArrayList<AudioDataInfo> queue = audioQueues.get(obj);
                            if (info != null && queue != null) {
                                for (int i = 0; i < TUTKMedia.TK_getDebugListeners().size(); i++) {
                                    TUTKMedia.TK_getDebugListeners().get(i).audioDecodeDebug(obj, info.receivedCount, info.dropFrameCount, info.fps, queue.size(), info.sizeTime);
                                }
                                info.fps = 0;
                                info.sizeTime = 0;
                            }
                        }
                    }
                    lastShowTime = currentShowTime;
                }

                int noData = 0;
                int audioQueueCount = audioQueues.size();
                byte[][] bytes = new byte[audioQueueCount][];
                synchronized (AudioMixer.this) {
                    for (int i = 0; i < audioQueueCount; i++) {
                        try {
                            ArrayList<AudioDataInfo> queue = audioQueues.valueAt(i);
                            // Removing from an empty queue throws, and the catch below turns that
                            // source into silence for this pass.
                            AudioDataInfo info = queue.remove(0);
                            // The size of the first frame ever mixed fixes the size of every
                            // silence buffer; before any frame has arrived, that size is 0.
                            if (dataSize == 0) dataSize = info.mDataBytes.length;
                            AudioDebugInfo debugInfo = debugInfos.valueAt(i);
                            debugInfo.fps++;
                            debugInfo.currentTimeStamp = info.timeStamp;
                            // Example: the newest received timestamp is 5000 and this frame's is
                            // 4300, so sizeTime is 700. With the default threshold of 600, this
                            // frame and every frame still queued are discarded, and only the
                            // queued ones are counted as dropped.
                            debugInfo.sizeTime = debugInfo.lastTimeStamp - info.timeStamp;
                            // Too far behind the newest frame: drop the backlog and play silence
                            if (debugInfo.sizeTime > delayThreshold) {
                                debugInfo.dropFrameCount += queue.size();
                                queue.clear();
                                throw new Exception();
                            }
                            bytes[i] = info.mDataBytes;
                        } catch (Exception e) {
                            // Zero-filled bytes are silence for 16-bit PCM.
                            bytes[i] = new byte[dataSize];
                            // Unsigned 8-bit silence is 128
                            if (audioBit == 8) Arrays.fill(bytes[i], (byte) 128);
                            noData++;
                        }
                    }
                }

                // When every source is silent, nothing is written and the loop sleeps 10 ms. This
                // also happens when no owner is registered, because 0 equals 0.
                if (noData == audioQueueCount) {
                    SystemClock.sleep(10);
                    continue;
                }

                byte[] data = mixAudio(bytes);
                // A null result means the buffers differed in length, so this pass writes nothing.
                if (data == null || data.length == 0) continue;

                if (TUTKMedia.sIsRequestAEC) {
                    // Read once: the encoder thread may clear the shared canceller at any time.
                    AECM aecm = TUTKMedia.sAECM;
                    if (aecm != null)
                        aecm.Capture(data);
                }

                // A streaming write blocks until the track accepts the data, which paces the loop
                // to the playback rate.
                mAudioTrack.write(data, 0, data.length);

                // Frames are recorded only while both the mixer's flag and the recorder's own
                // state are on.
                if (recording && TUTKMedia.TK_getRecording().isRecording()) {
                    TUTKMedia.TK_getRecording().recordAudioFrame(data, data.length);
                }
            }

            // The enhancer is released after the track it was attached to.
            mAudioTrack.stop();
            mAudioTrack.release();
            if (loudnessEnhancer != null) {
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }
            MediaLogUtils.i("MediaAudioMixer", " ------stop AudioMixer------");
        }

        // Averages the PCM samples of all sources, 16-bit little-endian or unsigned 8-bit, into the
        // first buffer
        private byte[] mixAudio(byte[][] bytes) {
            if (bytes == null || bytes.length == 0) {
                MediaLogUtils.e("MediaAudioMixer", " mixAudioBytes length error");
                return null;
            }

            byte[] root = bytes[0];
            int mixerCount = bytes.length;

            // A single source is returned unchanged, without averaging.
            if (mixerCount == 1) return root;

            for (byte[] datum : bytes) {
                // Every source must match the first buffer's length, or nothing is mixed for this
                // pass.
                if (datum == null || datum.length != root.length) {
                    MediaLogUtils.e("MediaAudioMixer", " mixAudioByte length error");
                    return null;
                }
            }

            if (audioBit == 8) {
                for (int i = 0; i < root.length; i++) {
                    int temp = 0;
                    for (byte[] datum : bytes) {
                        // Samples are centred on 128 before summing. For 200 and 100: 72 plus -28
                        // gives 44, divided by 2 gives 22, plus 128 gives 150.
                        temp += (datum[i] & 0xff) - 128;
                    }
                    root[i] = (byte) (temp / mixerCount + 128);
                }
                return root;
            }

            // Each 16-bit sample takes two bytes, so an odd trailing byte is left as it is.
            int size = root.length / 2;

            short[][] data = new short[mixerCount][size];
            for (int i = 0; i < mixerCount; i++) {
                for (int j = 0; j < size; j++) {
                    // Little-endian: the bytes 0x34 then 0x12 give the sample 0x1234.
                    data[i][j] = (short) (bytes[i][j * 2] & 0xff | (bytes[i][j * 2 + 1] & 0xff) << 8);
                }
            }

            short[] res = new short[size];
            for (int i = 0; i < size; i++) {
                int temp = 0;
                for (int j = 0; j < mixerCount; j++) {
                    // Summing in an int avoids short overflow: 30000 plus 30000 gives 60000, which
                    // halves back to 30000.
                    temp += data[j][i];
                }
                res[i] = (short) (temp / mixerCount);
            }

            for (int i = 0; i < size; i++) {
                // The mix is written back into the first source's array, which is then returned.
                root[i * 2] = (byte) (res[i] & 0xff);
                root[i * 2 + 1] = (byte) ((res[i] & 0xff00) >> 8);
            }
            return root;
        }
    }
}
