/*
 * Decodes a camera's encoded video frames and renders them onto this texture view, using either
 * the platform MediaCodec decoder or an FFmpeg software decoder, each on its own thread.
 * onReceiveVideoData queues frames into a shared synchronized list while a decode thread runs. The
 * thread removes frames from the front, skips P-frames until the stream is whole again, decodes
 * onto a Surface built from the view's SurfaceTexture, and passes frames to the shared recorder
 * and to listeners. Decoding can start only after the surface is available, and destroying the
 * surface stops both decoding and recording.
 */
package com.tutk.libTUTKMedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libTUTKMedia.obj.VideoDataInfo;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;
import com.tutk.record.LocalRecording;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraDecodePreview extends BaseDecodePreview {

    private static final String TAG = "CameraDecodePreview";

    /**
     * Frame rate written into the MediaFormat when the hardware decoder is configured.
     */
    private static final int FRAME_RATE = 30;

    /**
     * Decoded picture width; together with the height it is set by whichever decode thread sees a
     * new size and reset to 0 when the surface is destroyed. It sizes the view, snapshots and the
     * recording track.
     */
    private int resolutionWidth;

    private int resolutionHeight;

    /**
     * MIME type from the last startDecodeVideo call. The decode threads read it to create their
     * decoder, restartDecode reuses it, and RecordThread maps it to a codec ID.
     */
    private String mDecodeType;

    /**
     * Filled by onReceiveVideoData and drained by the decode thread; the list is synchronized, and
     * a read of the last frame holds its lock so a clear cannot come between size and get.
     */
    private volatile List<VideoDataInfo> mFrmList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set when the SurfaceTexture becomes available and cleared when it is destroyed.
     * startDecodeVideo does nothing while it is false, because both decoders render to a Surface
     * built from that texture.
     */
    private boolean mIsSurfaceInit = false;

    /**
     * At most one thread of each kind is started: startDecodeVideo returns early while the field
     * is non-null, and stopDecodeVideo sets it back to null after stopping the thread.
     */
    private HardwareDecodeThread mHardwareDecodeThread;

    private SoftDecodeThread mSoftDecodeThread;

    private RecordThread mRecordThread;

    /**
     * Remembers which decoder kind was chosen, so restartDecode starts the same kind again.
     */
    private boolean mIsSoftDecode = false;

    /**
     * Counts frames accepted while a decoder runs. It is reported to debug listeners each second
     * and reset to 0 only when a decode thread ends.
     */
    private int mReceivedCount = 0;

    public CameraDecodePreview(Context context) {
        super(context);
    }

    public CameraDecodePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onReceiveVideoData(byte[] data, long timestamp, int number, boolean isIframe) {
        if((mHardwareDecodeThread != null && mHardwareDecodeThread.isRunning()) || (mSoftDecodeThread != null && mSoftDecodeThread.isRunning())){
            mReceivedCount++;
            VideoDataInfo info = new VideoDataInfo();
            info.mDataBytes = data;
            info.timeStamp = timestamp;
            info.number = number;
            info.isIFrame = isIframe;

            mFrmList.add(info);
            if (mFrmList.size() > 30) {
                MediaLogUtils.w(TAG,"VideoList.clear mTag " + getTag() + " mVideoList size " + mFrmList.size());
                mFrmList.clear();
            }
        }
    }

    @Override
    protected void setScaleType(int scaleType){
        super.setScaleType(scaleType);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height){
        drawColor(0);
        mIsSurfaceInit = true;
        super.onSurfaceTextureAvailable(surface,width,height);
        MediaLogUtils.i(TAG, "---onSurfaceTextureAvailable--- width = " + width + " height = " + height);
        for (int j = 0; j < TUTKMedia.TK_getListeners().size(); ++j) {
            TUTKMedia.TK_getListeners().get(j).onVideoDecodePreviewInit(CameraDecodePreview.this);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){
        MediaLogUtils.i(TAG, "---onSurfaceTextureDestroyed---");
        mIsSurfaceInit = false;
        stopDecodeVideo();
        resolutionWidth = resolutionHeight = 0;
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface,width,height);
        MediaLogUtils.i(TAG, "---onSurfaceTextureSizeChanged--- width = " + width + " height = " + height);
        // Refits the view to the last decoded resolution; both values are 0 until a frame has been
        // decoded.
        scaleView(resolutionWidth, resolutionHeight, false);
    }

    @Override
    public boolean drawBitmap(Bitmap szBitmap) {
        if ((mHardwareDecodeThread != null && mHardwareDecodeThread.isRunning()) || (mSoftDecodeThread != null && mSoftDecodeThread.isRunning())) {
            if(!szBitmap.isRecycled()){
                szBitmap.recycle();
            }
            return false;
        } else {
            return super.drawBitmap(szBitmap);
        }
    }

    @Override
    public boolean drawColor(int color) {
        if ((mHardwareDecodeThread != null && mHardwareDecodeThread.isRunning()) || (mSoftDecodeThread != null && mSoftDecodeThread.isRunning())) {
            return false;
        } else {
            return super.drawColor(color);
        }
    }

    @Override
    protected void startRecord(String fileName, boolean isSkipAudio){
        if (mRecordThread == null) {
            mRecordThread = new RecordThread(fileName, isSkipAudio);
            mRecordThread.start();
        }
    }

    @Override
    protected void stopRecord(){
        if(mRecordThread != null){
            mRecordThread.stopRecording();
        }
        mRecordThread = null;
    }

    @Override
    protected void snapShot(String fileName){
        if(fileName != null){
            boolean success = saveImage(fileName, resolutionWidth, resolutionHeight);
            for (int j = 0; j < TUTKMedia.TK_getListeners().size(); ++j) {
                TUTKMedia.TK_getListeners().get(j).onVideoDecodeSnapshot(getTag(), success);
            }
        }
    }

    @Override
    protected void restartDecode(){
        stopDecodeVideo();
        startDecodeVideo(mDecodeType, mIsSoftDecode);
    }

    @Override
    protected synchronized void startDecodeVideo(String mimeType, boolean isSoftDecode) {
        if(!mIsSurfaceInit){
            return;
        }
        mDecodeType = mimeType;
        mIsSoftDecode = isSoftDecode;
        if (isSoftDecode) {
            if(mSoftDecodeThread != null){
                return;
            }
            mSoftDecodeThread = new SoftDecodeThread();
            mSoftDecodeThread.start();
        } else {
            if(mHardwareDecodeThread != null){
                return;
            }
            mHardwareDecodeThread = new HardwareDecodeThread();
            mHardwareDecodeThread.start();
        }
    }

    @Override
    protected void stopDecodeVideo() {
        stopRecord();
        if(mSoftDecodeThread != null){
            mSoftDecodeThread.requestStop();
            try {
                mSoftDecodeThread.join();
                mSoftDecodeThread.interrupt();
            }catch (NullPointerException | InterruptedException e){
                MediaLogUtils.e(TAG, e.toString());
            }
        }
        mSoftDecodeThread = null;

        if(mHardwareDecodeThread != null){
            mHardwareDecodeThread.requestStop();
            try {
                mHardwareDecodeThread.join(500);
                mHardwareDecodeThread.interrupt();
            }catch (NullPointerException | InterruptedException e){
                MediaLogUtils.e(TAG, e.toString());
            }
        }
        mHardwareDecodeThread = null;
        mFrmList.clear();
    }

    /**
     * Sleeps to pace a video timestamp against the audio decode timestamp for this view's tag.
     * With packetInterval above 800 there is no sleep, and with no audio timestamp (0) the sleep
     * is a fixed 33 ms.
     */
    private void sync(long ts, long packetInterval) {
        long audioTs = ((TUTKMedia) TUTKMedia.TK_getInstance()).TK_decode_getAudioDecodeTimestamp(getTag());

        long sleepTime = 0;
        if (packetInterval <= 800) {
            if (audioTs == 0) {
                sleepTime = 33;
            } else {
                // Positive diff: 150 sleeps 225, 80 sleeps 80, 30 sleeps 20. Negative diff: -150
                // sleeps 100 and -80 sleeps 80, while -30 or anything below -200 sleeps 0.
                long diff = ts - audioTs;
                if (diff > 0) {
                    // video is ahead of audio
                    if (diff > 100) {
                        sleepTime = diff * 3 / 2;
                    } else if (diff > 50) {
                        sleepTime = diff;
                    } else {
                        sleepTime = diff * 2 / 3;
                    }
                } else if (diff >= -200) {
                    // video is behind audio a bit
                    if (diff < -100) {
                        sleepTime = (-diff) * 2 / 3;
                    } else if (diff < -50) {
                        sleepTime = -diff;
                    }
                }
            }
        }
        SystemClock.sleep(sleepTime);
    }

    /**
     * Configures the shared recorder with the current resolution and the audio choice, starts
     * writing the file, and reports success to listeners. The decode loops then feed it frames
     * through recordVideoFrame.
     */
    private class RecordThread extends Thread {
        private String fileName;
        private boolean isSkipAudio;

        private RecordThread(String fileName, boolean isSkipAudio){
            this.fileName = fileName;
            this.isSkipAudio = isSkipAudio;
        }

        /**
         * Stops the shared recorder directly, whether or not run has already returned.
         */
        public void stopRecording(){
            TUTKMedia.TK_getRecording().stopRecording();
        }

        @Override
        public void run(){
            super.run();
            LocalRecording mRecorder = TUTKMedia.TK_getRecording();
            mRecorder.setRecorderVideoTrack(resolutionWidth, resolutionHeight);
            mRecorder.setSkipAudio(isSkipAudio);
            boolean success = mRecorder.startRecording(MediaCodecUtils.getVideoID(mDecodeType), fileName, true);
            for (int j = 0; j < TUTKMedia.TK_getListeners().size(); ++j) {
                TUTKMedia.TK_getListeners().get(j).onVideoDecodeRecord(getTag(), success);
            }
        }
    }

    private class SoftDecodeThread extends Thread {
        /**
         * Volatile so that requestStop, called from another thread, is seen on the loop's next
         * pass.
         */
        private volatile boolean running = true;

        public boolean isRunning() {
            return running;
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public synchronized void run() {
            MediaLogUtils.i(TAG,"===start Soft DecodeThread===");
            // decodeOneVideo fills this with the decoded width and height. Size updates and
            // callbacks happen only when both are non-negative.
            int[] wh = new int[2];
            long now = System.currentTimeMillis();

            long lastLog = 0;
            int decodeCount = 0;
            int inputErrorCount = 0;
            int dropNumber = 0;
            boolean isDropping = true;
            long realDelay = 0;

            Surface surface = new Surface(getSurfaceTexture());

            FFmpeg mFFmpeg = new FFmpeg();
            mFFmpeg.startDecodeVideo(mDecodeType);
            mFFmpeg.setSurface(surface);

            VideoDataInfo info = null;

            while (running) {
                now = System.currentTimeMillis();
                // Reports once a second. decodeCount and realDelay restart each second, while
                // inputErrorCount keeps growing for the thread's lifetime.
                if (now - lastLog > 1000) {
                    for (int i = 0; i < TUTKMedia.TK_getDebugListeners().size(); ++i) {
                        TUTKMedia.TK_getDebugListeners().get(i).videoDecodeDebug(getTag(), mReceivedCount, inputErrorCount, decodeCount, mFrmList.size(), realDelay);
                    }
                    realDelay = decodeCount = 0;
                    lastLog = now;
                }

                // An empty queue is polled every 50 ms.
                if (mFrmList.isEmpty()) {
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        MediaLogUtils.e(TAG,e.toString());
                    }
                } else {
                    try{
                        // onReceiveVideoData or stopDecodeVideo may clear the list between isEmpty
                        // and remove, which throws IndexOutOfBoundsException. The exception is
                        // logged and the pass continues.
                        info = mFrmList.remove(0);
                    }catch (IndexOutOfBoundsException e){
                        MediaLogUtils.e(TAG,e.toString());
                    }
                    if (info != null) {
                        // While isDropping is set, P-frames are skipped until an I-frame arrives.
                        // Otherwise a P-frame must carry number dropNumber + 1. For example, after
                        // frame 41, frame 42 is decoded, but frame 44 sets isDropping and is
                        // skipped, as are the P-frames after it. An I-frame always resets
                        // dropNumber to its own number.
                        boolean isNeedDrop = isDropping && !info.isIFrame;
                        if(isNeedDrop){
                            inputErrorCount++;
                            MediaLogUtils.e(TAG," start drop P for start I Frame");
                        }else{
                            if (info.isIFrame || dropNumber + 1 == info.number) {
                                isDropping = false;
                                isNeedDrop = false;
                                dropNumber = info.number;
                            } else {
                                isNeedDrop = true;
                                isDropping = true;
                                inputErrorCount++;
                                MediaLogUtils.e(TAG," start drop P for number");
                            }
                        }

                        if(!isNeedDrop){
                            byte[] decodeData = mFFmpeg.decodeOneVideo(info.mDataBytes,info.mDataBytes.length,wh);

                            if(wh[0] >= 0 && wh[1] >= 0){
                                // Only an actual size change rescales the view, so a steady stream
                                // does not relayout on every frame.
                                if (resolutionWidth != wh[0] || resolutionHeight != wh[1]) {
                                    resolutionWidth = wh[0];
                                    resolutionHeight = wh[1];
                                    scaleView(resolutionWidth, resolutionHeight, false);
                                }

                                for (int i = 0; i < TUTKMedia.TK_getListeners().size(); ++i) {
                                    TUTKMedia.TK_getListeners().get(i).onVideoDecodeCallback(getTag(), decodeData, resolutionWidth, resolutionHeight);
                                }
                                decodeCount++;
                            }

                            // Each decoded I-frame goes to setParserBuffer whether or not a
                            // recording is active, before the recording check.
                            if (info.isIFrame) {
                                TUTKMedia.TK_getRecording().setParserBuffer(info.mDataBytes);
                            }

                            if (TUTKMedia.TK_getRecording().isRecording()) {
                                TUTKMedia.TK_getRecording().recordVideoFrame(info.mDataBytes, info.mDataBytes.length, info.isIFrame);
                            }

                            // realDelay is the timestamp gap between the newest queued frame and
                            // the one just decoded. For example, 1500 - 1200 gives 300, which
                            // shows how far the backlog runs ahead.
                            synchronized (mFrmList) {
                                if (mFrmList.size() > 0) {
                                    VideoDataInfo videoDataInfo = mFrmList.get(mFrmList.size() - 1);
                                    if (videoDataInfo != null) {
                                        realDelay = videoDataInfo.timeStamp - info.timeStamp;
                                    }
                                }
                            }
                            info = null;
                        }
                    }
                }
            }

            // Cleanup happens only after the loop ends: the counter is reset, the surface
            // released, then FFmpeg stopped.
            mReceivedCount = 0;
            surface.release();

            mFFmpeg.stopDecodeVideo();
            MediaLogUtils.i(TAG,"===stop Soft DecodeThread===");
        }
    }

    private class HardwareDecodeThread extends Thread {
        /**
         * Volatile so that requestStop from another thread ends the loop. It is also cleared when
         * the thread exits early, which makes isRunning false so onReceiveVideoData stops queuing.
         */
        private volatile boolean running = true;

        public boolean isRunning() {
            return running;
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public synchronized void run() {
            // Checks the MIME type before creating the codec; unsupported types go to the else
            // branch below.
            if (MediaCodecUtils.isSupportDecode(mDecodeType)) {
                MediaLogUtils.i(TAG,"===start Hardware Decode Thread===");
                Surface surface = new Surface(getSurfaceTexture());

                MediaFormat mediaFormat;

                MediaCodec mDecoder = null;
                try {
                    mDecoder = MediaCodec.createDecoderByType(mDecodeType);
                    // The codec is configured with a fixed 1080x720 size. The real size is read
                    // later from INFO_OUTPUT_FORMAT_CHANGED.
                    mediaFormat = MediaFormat.createVideoFormat(mDecodeType, 1080, 720);
                    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                    mDecoder.configure(mediaFormat, surface, null, 0);
                    mDecoder.start();
                } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                    MediaLogUtils.e(TAG, "Init Exception " + e.getMessage());
                    for (int i = 0; i < TUTKMedia.TK_getListeners().size(); ++i) {
                        TUTKMedia.TK_getListeners().get(i).onVideoDecodeUnSupport(CameraDecodePreview.this);
                    }

                    surface.release();
                    if(mDecoder != null){
                        mDecoder.stop();
                        mDecoder.release();
                    }
                    running = false;
                    return;
                }

                boolean isDropping = true;

                int inputBufferIndex;
                ByteBuffer inputBuffer;

                VideoDataInfo info = null;

                int outIndex = -1;
                // Set when at least one output buffer was released for the current input, and
                // cleared after listeners are called.
                boolean isGetDecodeData = false;

                MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();

                int decodeCount = 0;
                int outputErrorCount = 0;
                int dropNumber = 0;
                int inputErrorCount = 0;
                int dropCount = 0;
                long realDelay = 0;


                long now = System.currentTimeMillis();

                long lastLog = 0;

                while (running) {

                    now = System.currentTimeMillis();
                    if (now - lastLog > 1000) {
                        for (int i = 0; i < TUTKMedia.TK_getDebugListeners().size(); ++i) {
                            TUTKMedia.TK_getDebugListeners().get(i).videoDecodeDebug(getTag(), mReceivedCount, dropCount, decodeCount, mFrmList.size(), realDelay);
                        }
                        decodeCount = 0;
                        realDelay = 0;
                        lastLog = now;
                    }

                    // The loop restarts the whole decoder from a new thread after three
                    // input-buffer failures in a row, or after ten output timeouts without a
                    // decoded frame in between. restartDecode joins this thread, so the break
                    // right after starting it lets that join return.
                    if(inputErrorCount == 3 || outputErrorCount == 10){
                        MediaLogUtils.e(TAG," restartDecode by inputErrorCount = " + inputErrorCount + " outputErrorCount = " + outputErrorCount);
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                restartDecode();
                            }
                        }.start();
                        break;
                    }

                    // An empty queue is polled every 50 ms.
                    if (mFrmList.isEmpty()) {
                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                            MediaLogUtils.e(TAG,e.toString());
                        }
                    } else {

                        try{
                            // A concurrent clear can empty the list between isEmpty and remove.
                            // The resulting exception is logged and the pass continues.
                            info = mFrmList.remove(0);
                        }catch (IndexOutOfBoundsException e){
                            MediaLogUtils.e(TAG,e.toString());
                        }

                        if (info != null) {

                            // Same gap rule as the software loop: skip P-frames until an I-frame,
                            // and skip any P-frame whose number is not dropNumber + 1. Here each
                            // skipped frame increments dropCount, which is reported as the error
                            // count.
                            boolean isNeedDrop = isDropping && !info.isIFrame;
                            if(isNeedDrop){
                                dropCount++;
                                MediaLogUtils.e(TAG," start drop P for I Frame");
                            }else{
                                if (info.isIFrame || dropNumber + 1 == info.number) {
                                    isDropping = false;
                                    isNeedDrop = false;
                                    dropNumber = info.number;
                                } else {
                                    isNeedDrop = true;
                                    isDropping = true;
                                    dropCount++;
                                    MediaLogUtils.e(TAG," start drop P for number");
                                }
                            }
                            if(!isNeedDrop){
                                try {
                                    // Waits up to one second (1,000,000 microseconds) for an input
                                    // buffer. A thrown IllegalStateException counts the same as a
                                    // timeout.
                                    inputBufferIndex = mDecoder.dequeueInputBuffer(1000000);
                                } catch (IllegalStateException e) {
                                    inputBufferIndex = -1;
                                    MediaLogUtils.e(TAG, "dequeueInputBuffer " + e.toString());
                                }

                                if (inputBufferIndex >= 0) {

                                    // Before Lollipop, input buffers can only be reached through
                                    // the array from getInputBuffers.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = mDecoder.getInputBuffers()[inputBufferIndex];
                                    } else {
                                        inputBuffer = mDecoder.getInputBuffer(inputBufferIndex);
                                    }
                                    if (inputBuffer != null) {
                                        ((Buffer) inputBuffer).clear();
                                        inputBuffer.put(info.mDataBytes, 0, info.mDataBytes.length);

                                        mDecoder.queueInputBuffer(inputBufferIndex, 0, info.mDataBytes.length, 0, 0);

                                        // The recorder gets the frame only after it is queued, so
                                        // it records only frames handed to the decoder.
                                        if (info.isIFrame) {
                                            TUTKMedia.TK_getRecording().setParserBuffer(info.mDataBytes);
                                        }

                                        if (TUTKMedia.TK_getRecording().isRecording()) {
                                            TUTKMedia.TK_getRecording().recordVideoFrame(info.mDataBytes, info.mDataBytes.length, info.isIFrame);
                                        }
                                        outIndex = -1;
                                        // Drains every output ready within each 30 ms wait,
                                        // rendering a buffer to the surface only when its size is
                                        // non-zero. The loop ends on the first negative status,
                                        // which the checks below examine.
                                        do {
                                            try {
                                                outIndex = mDecoder.dequeueOutputBuffer(videoBufferInfo, 30 * 1000);
                                                if (outIndex >= 0) {
                                                    isGetDecodeData = true;
                                                    mDecoder.releaseOutputBuffer(outIndex, videoBufferInfo.size != 0);
                                                    if (outIndex > 0) {
                                                        SystemClock.sleep(outIndex);
                                                    }
                                                }
                                            } catch (IllegalStateException e) {
                                                MediaLogUtils.e(TAG,"outIndex = " + outIndex +  " dequeueOutputBuffer " + e.toString());
                                                break;
                                            }
                                        } while (outIndex >= 0);


                                        // Listeners are called once per input frame that produced
                                        // output, and one success clears the output error count.
                                        if (isGetDecodeData) {
                                            decodeCount++;
                                            for (int i = 0; i < TUTKMedia.TK_getListeners().size(); ++i) {
                                                TUTKMedia.TK_getListeners().get(i).onVideoDecodeCallback(getTag(), info.mDataBytes, resolutionWidth, resolutionHeight);
                                            }
                                            isGetDecodeData = false;
                                            outputErrorCount = 0;
                                        }

                                        // A format change reports the real size. The crop bounds
                                        // are inclusive, so crop-left 0 and crop-right 1919 give a
                                        // width of 1920.
                                        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                            MediaFormat outputFormat = mDecoder.getOutputFormat();

                                            int decodeWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                                            int decodeHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);

                                            MediaLogUtils.i(TAG,"decode is " + decodeWidth +  "x" + decodeHeight);

                                            if (outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-right")) {
                                                decodeWidth = outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left");
                                            }
                                            if (outputFormat.containsKey("crop-top") && outputFormat.containsKey("crop-bottom")) {
                                                decodeHeight = outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top");
                                            }

                                            MediaLogUtils.i(TAG," real is " + decodeWidth + "x" + decodeHeight + " mMimeType " + mDecodeType);

                                            // The limit is a "WxH" string, such as "1920x1080",
                                            // split at the x. The larger decoded side is compared
                                            // with the width limit and the smaller with the height
                                            // limit. For example, 2560x1440 against 1920x1080
                                            // notifies listeners, but decoding continues.
                                            String max = MediaCodecUtils.getVideoSupportDecodeMax(mDecodeType);
                                            if(max != null){
                                                int maxWidth = Integer.parseInt(max.substring(0, max.indexOf("x")));
                                                int maxHeight = Integer.parseInt(max.substring(max.indexOf("x") + 1, max.length()));
                                                MediaLogUtils.i(TAG," Max " +  maxWidth + "x" + maxHeight + " mMimeType " + mDecodeType);
                                                if(maxWidth < Math.max(decodeWidth,decodeHeight) || maxHeight < Math.min(decodeWidth,decodeHeight)){
                                                    for (int i = 0; i < TUTKMedia.TK_getListeners().size(); ++i) {
                                                        TUTKMedia.TK_getListeners().get(i).onVideoDecodeUnSupport(CameraDecodePreview.this);
                                                    }
                                                }
                                            }

                                            // Only a real change updates the fields and rescales
                                            // the view.
                                            if (resolutionWidth != decodeWidth || resolutionHeight != decodeHeight) {
                                                resolutionWidth = decodeWidth;
                                                resolutionHeight = decodeHeight;
                                                scaleView(resolutionWidth, resolutionHeight, false);
                                            }
                                        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                            // The drain ended on a timeout with the decoder still
                                            // holding this frame, so it counts toward the restart
                                            // threshold of ten.
                                            outputErrorCount++;
                                        }

                                        // realDelay is the timestamp gap from the newest queued
                                        // frame back to this frame, taken under the list lock.
                                        synchronized (mFrmList) {
                                            if (mFrmList.size() > 0) {
                                                VideoDataInfo newInfo = mFrmList.get(mFrmList.size() - 1);
                                                if (newInfo != null) {
                                                    realDelay = newInfo.timeStamp - info.timeStamp;
                                                }
                                            }
                                        }

                                        // A frame was queued successfully, so input failures are
                                        // counted only when consecutive.
                                        inputErrorCount = 0;
                                        info = null;
                                    }
                                } else {
                                    // No input buffer was obtained, so this frame is lost. Setting
                                    // isDropping makes the loop skip P-frames until the next
                                    // I-frame, because the frames that follow would reference the
                                    // lost one.
                                    inputErrorCount++;
                                    MediaLogUtils.e(TAG," dequeueInputBuffer tag = " + getTag() +  " inIndex = " + inputBufferIndex);
                                    isDropping = true;
                                }
                            }
                        }
                    }
                }

                // Wrapped in a catch so that a codec already in an error state does not end the
                // thread with an exception. mReceivedCount is reset afterwards either way.
                try{
                    surface.release();
                    mDecoder.stop();
                    mDecoder.release();
                }catch (IllegalStateException e){
                    MediaLogUtils.e(TAG,e.toString());
                }
                mReceivedCount = 0;
                MediaLogUtils.i(TAG,"===stop Hardware Decode Thread===");
            } else {
                // The mime type is not hardware-decodable here; the thread notifies listeners, clears
                // running and ends.
                for (int i = 0; i < TUTKMedia.TK_getListeners().size(); ++i) {
                    TUTKMedia.TK_getListeners().get(i).onVideoDecodeUnSupport(CameraDecodePreview.this);
                }
                running = false;
            }
        }
    }
}
