/*
 * A drawing view that records finger strokes into an offscreen bitmap and, while encoding is
 * active, turns periodic snapshots of itself into H.264 video frames. Touch events build a
 * smoothed path. The path is drawn live into the buffer and, on lift, stored with a copy of its
 * paint in a history list; undo and redo move entries between two lists and replay the remaining
 * ones into a cleared buffer. Bitmaps passed in from outside are drawn into the same buffer but
 * are not recorded. startEncode launches a hardware encoder thread or an FFmpeg thread; each
 * scales the view's drawing cache to the target size, converts it to YUV and queues it. stopEncode
 * shares the snapshot lock, ends the threads and releases the buffer.
 */
package com.tutk.libTUTKMedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libTUTKMedia.inner.OnEncodeListener;
import com.tutk.libTUTKMedia.inner.OnPaletteStatusListener;
import com.tutk.libTUTKMedia.utils.DimenUtils;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;
import com.tutk.libyuv.YuvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 同时处理编码
 */
public class PaletteEncodeView extends View {

    private static final String TAG = "PaletteEncodePreview";

    /**
     * Used only as the initial capacity of the two history lists; the shown code adds to them
     * without any limit.
     */
    private static final int MAX_CACHE_STEP = 20;
    /**
     * Encode threads wake every TIME_SLEEP ms, giving at most about ten frames a second, and
     * produce no frames once TIME_FINISH ms pass without drawing activity.
     */
    private static final int TIME_SLEEP = 100, TIME_FINISH = 5000;//ms
    private HardwareEncodeThread mHardwareThread;
    private SoftwareEncodeThread mSoftwareThread;
    /**
     * Target frame size for the encoders; each encode thread reads it once when it starts running.
     */
    private int resolutionWidth, resolutionHeight;

    /**
     * Wall-clock time of the last stroke movement, undo, redo or clear, compared by the encode
     * threads; since it starts at zero, no frames are produced before the first such action.
     */
    private long mCurrentDrawTime;
    /**
     * Set once a stroke is recorded and cleared when the history empties or is wiped; while false,
     * eraser strokes are neither drawn nor saved because there is nothing to erase.
     */
    private boolean mCanEraser;
    /**
     * Gates drawBitmap: a finger move turns it off so incoming bitmaps cannot paint over a stroke
     * in progress, and only disabling the view turns it back on.
     */
    private boolean isEnableDrawPassive = true;//是否允许被动绘制
    private float mLastX, mLastY;

    private Paint mPaint;
    /**
     * SRC paints the stroke colour into the buffer; CLEAR makes stroked pixels transparent, which
     * is how the eraser works.
     */
    private Xfermode mXferModeDraw, mXferModeClear;
    /**
     * Offscreen picture that onDraw blits; it is created lazily at the view size, because the view
     * has no size yet in init.
     */
    private Bitmap mBufferBitmap;
    private Canvas mBufferCanvas;
    private Path mPath;
    /**
     * mEncodeMatrix is only touched inside the synchronized buildBitmap, mDrawMatrix only for
     * incoming bitmaps, so the two threads never share one matrix.
     */
    private final Matrix mEncodeMatrix = new Matrix(), mDrawMatrix = new Matrix();

    /**
     * A replayable history entry; each keeps its own Paint copy so later pen changes do not alter
     * strokes already recorded.
     */
    private static abstract class DrawItem {
        Paint paint;

        abstract void draw(Canvas canvas);
    }

    private static class PathDrawItem extends DrawItem {
        Path path;

        @Override
        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Strokes currently shown, oldest first; reDraw replays them in this order so later strokes
     * and erasures land on top.
     */
    private List<DrawItem> mDrawingList = new ArrayList<>(MAX_CACHE_STEP);
    /**
     * Undone strokes with the most recent last, so redo restores them in reverse order of undoing.
     */
    private List<DrawItem> mRemovedList = new ArrayList<>(MAX_CACHE_STEP);

    /**
     * Pen and eraser widths in dp, converted to pixels only when applied to mPaint.
     */
    private int mDrawSize = 3, mEraserSize = 20;
    private Mode mMode = Mode.DRAW;

    private OnPaletteStatusListener mStatusListener;

    public enum Mode {
        DRAW,
        ERASER
    }

    public PaletteEncodeView(Context context) {
        super(context);
        init();
    }

    public PaletteEncodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaletteEncodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Needed by buildBitmap, which snapshots the view through getDrawingCache.
        setDrawingCacheEnabled(true);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setFilterBitmap(true);
        // Round joins and caps keep fast strokes free of gaps and sharp corners.
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(DimenUtils.dp2pxInt(mDrawSize));
        mPaint.setColor(Color.BLACK);
        mXferModeDraw = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        mXferModeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        mPaint.setXfermode(mXferModeDraw);
    }

    /**
     * Rebuilds the buffer after undo or redo by clearing it to transparent and replaying every
     * stored item, so anything drawn by drawBitmap is lost here.
     */
    private void reDraw() {
        if (mDrawingList == null) {
            return;
        }
        // stopEncode releases the buffer; it is made again at the view's current size.
        if (mBufferBitmap == null) {
            mBufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mBufferCanvas = new Canvas(mBufferBitmap);
        }
        mBufferBitmap.eraseColor(Color.TRANSPARENT);
        for (DrawItem item : mDrawingList) {
            item.draw(mBufferCanvas);
        }
        invalidate();
    }

    private void saveDrawingPath() {
        // Copies the live path and paint because mPath is reset on finger lift and mPaint keeps
        // changing; the copy carries the current xfermode, so eraser strokes replay as erasures.
        Path path = new Path(mPath);
        Paint paint = new Paint(mPaint);
        PathDrawItem item = new PathDrawItem();
        item.path = path;
        item.paint = paint;
        mDrawingList.add(item);
        mCanEraser = true;
        if (mStatusListener != null) {
            mStatusListener.onUndoRedoStatusChanged(canUndo(), canRedo());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Once disabled, onTouchEvent ignores touches and passive drawing is allowed again;
        // re-enabling does not by itself block drawBitmap.
        super.setEnabled(enabled);
        //画布禁用时，支持被动绘制
        if (!enabled) {
            isEnableDrawPassive = true;
        }
    }

    /**
     * 接收外界发送的bitmap，进行绘制
     *
     * @param bitmap
     */
    public void drawBitmap(Bitmap bitmap, int widthPixels, int heightPixels) {
        // Ignored after the user has moved a finger on the view, until setEnabled(false) allows it
        // again.
        if (!isEnableDrawPassive) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled() || widthPixels == 0 || heightPixels == 0) {
            return;
        }
        // Creates the buffer at the current view size if stopEncode released it or nothing has
        // been drawn yet.
        if (mBufferCanvas == null || mBufferBitmap == null) {
            if (mBufferBitmap != null && !mBufferBitmap.isRecycled()) {
                mBufferBitmap.recycle();
                mBufferBitmap = null;
            }
            mBufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mBufferCanvas = new Canvas(mBufferBitmap);
        }
        // The image is stretched to widthPixels by heightPixels at the top-left corner; a 320x240
        // bitmap shown at 640x480 gets both scales equal to 2.
        float scaleX = ((float) widthPixels) / bitmap.getWidth();
        float scaleY = ((float) heightPixels) / bitmap.getHeight();
        mDrawMatrix.reset();
        mDrawMatrix.postScale(scaleX, scaleY);
        mBufferCanvas.drawBitmap(bitmap, mDrawMatrix, null);
        // The invalidate is posted so the repaint runs on the UI thread even when this is called
        // from another thread.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * >>>>>>>>>>>>>>>>>>>>>>>>> Touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 取消手动绘制
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The buffer is created on first touch; by then the view is laid out, so getWidth
                // and getHeight are non-zero.
                if (mBufferCanvas == null || mBufferBitmap == null) {
                    if (mBufferBitmap != null && !mBufferBitmap.isRecycled()) {
                        mBufferBitmap.recycle();
                        mBufferBitmap = null;
                    }
                    mBufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    mBufferCanvas = new Canvas(mBufferBitmap);
                }
                mLastX = x;
                mLastY = y;
                if (mPath == null) {
                    mPath = new Path();
                }
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Counts as drawing activity, which keeps the encode threads producing frames for
                // the next five seconds, and locks out passive drawing.
                mCurrentDrawTime = System.currentTimeMillis();
                isEnableDrawPassive = false;
                // Curves to the midpoint of the previous and current points with the previous
                // point as control, smoothing the line; from (10,10) to (20,30) the segment ends
                // at (15,20).
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                if (mMode != Mode.ERASER || mCanEraser) {
                    // Drawing straight into the buffer shows the stroke live; the history entry is
                    // only added when the finger lifts.
                    mBufferCanvas.drawPath(mPath, mPaint);
                    invalidate();
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A draw stroke is always saved; an eraser stroke only when there was something to
                // erase, matching the check in ACTION_MOVE.
                if (mMode == Mode.DRAW || mCanEraser) {
                    saveDrawingPath();
                }
                // Reset keeps the Path object for the next stroke; the saved item already holds
                // its own copy.
                mPath.reset();
                break;
        }
        // Returning true while enabled keeps the MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    public Bitmap buildBitmap() {
        return buildBitmap(getWidth(), getHeight());
    }

    /**
     * 绘制完成生成一张bitmap画面
     */
    private synchronized Bitmap buildBitmap(int width, int height) {
        Bitmap bitmap;
        // getDrawingCache renders the whole view, buffer included, at its own size; it is null or
        // empty before layout.
        Bitmap cache = getDrawingCache();
        if (cache == null || cache.getWidth() == 0 || cache.getHeight() == 0) {
            destroyDrawingCache();
            return null;
        } else {
            // A 1080x1920 view encoded at 640x480 gives scaleX of about 0.593 and scaleY of 0.25.
            float scaleX = ((float) width) / cache.getWidth();
            float scaleY = ((float) height) / cache.getHeight();
            mEncodeMatrix.reset();
            mEncodeMatrix.postScale(scaleX, scaleY);
            bitmap = Bitmap.createBitmap(cache, 0, 0, cache.getWidth(), cache.getHeight(), mEncodeMatrix, true);
            // Destroying the cache after each snapshot makes the next call render the view afresh
            // instead of reusing an old image.
            destroyDrawingCache();
            return bitmap;
        }
    }

    /**
     * 生成位图bitmap后保存到本地
     *
     * @param savePath
     * @return 是否保存成功
     */
    public boolean saveBitmap(String savePath) {
        // A view without a size cannot produce a drawing cache.
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = buildBitmap();
        if (bitmap == null) {
            return false;
        }
        File saveFile = new File(savePath);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(saveFile);
            float quality = 100;
            // Lowers JPEG quality in steps of 5 from 100 until raw size times quality/100 is at
            // most 1,200,000 bytes, stopping at 10: a 640x480 ARGB_8888 bitmap (1,228,800 bytes)
            // ends at 95, a 1080x1920 one (8,294,400 bytes) at 10.
            while ((bitmap.getByteCount() * (quality / 100) > 1200000) && (quality != 10)) {
                quality -= 5;
            }
            boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, (int) quality, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            MediaLogUtils.i(TAG, "saveImage: path = " + savePath + " quality = " + quality);
            if (!compress) {
                return false;
            }
        } catch (IOException e) {
            MediaLogUtils.e(TAG, e.toString());
            return false;
        } finally {
            // The scaled copy belongs to this method, so it is recycled whether or not saving
            // succeeded.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null before the first touch or drawBitmap and after stopEncode; only the background
        // shows then.
        if (mBufferBitmap != null) {
            canvas.drawBitmap(mBufferBitmap, 0, 0, null);
        }
    }

    //----------------------------------- 编码处理 ----------------------------------------------

    /**
     * 硬编方式
     */
    private class HardwareEncodeThread extends Thread {

        private OnEncodeListener listener;
        /**
         * volatile so that quit, called from the UI thread, is seen by the loop on this thread.
         */
        private volatile boolean running = true;

        public void setListener(OnEncodeListener listener) {
            this.listener = listener;
        }

        public void quit() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            final String codecType = MediaCodecUtils.MEDIA_CODEC_H264;
            // ENCODE_SOFT means no hardware H.264 encoding; the thread then only reports this and
            // ends, without starting the software thread.
            int type = MediaCodecUtils.getEncodeSupport(codecType);
            //当前设备不支持编码，直接回调
            if (type == MediaCodecUtils.ENCODE_SOFT) {
                if (listener != null) {
                    listener.onVideoEncodeUnSupport();
                }
                return;
            }
            int targetWidth = resolutionWidth, targetHeight = resolutionHeight;
            MediaLogUtils.i(TAG, " start hardware build thread " + targetWidth + " x " + targetHeight);
            int frameRate = 10;
            MediaVideoEncoder encoder = new MediaVideoEncoder();
            encoder.setOnEncodeListener(listener);
            // Half of three bytes per pixel is the 12 bits per pixel of a 4:2:0 frame, so 640x480
            // gives 921,600 here and 460,800-byte frames: 307,200 luma plus 153,600 chroma.
            int oneLen = targetWidth * targetHeight * 3;
            float scale = 1;
            encoder.startEncoder(codecType, 0, targetWidth, targetHeight, frameRate, (int) (oneLen * scale), 2);
            byte[] argb, yuv;
            while (running) {
                SystemClock.sleep(TIME_SLEEP);
                // When nothing has changed for over five seconds, the frame is skipped and the
                // loop keeps polling.
                if (System.currentTimeMillis() - mCurrentDrawTime > TIME_FINISH) {
                    continue;
                }
                Bitmap buildBitmap = buildBitmap(targetWidth, targetHeight);
                // Null while the view has no drawing cache, for example before layout.
                if (buildBitmap == null) {
                    continue;
                }
                // 0 表示编码器使用 NV12，其余情况使用 I420
                if (type != MediaCodecUtils.ENCODE_QCOM) {
                    argb = Bitmap2ARGB(buildBitmap);
                    yuv = new byte[oneLen / 2];
                    YuvUtils.nativeArgbToI420(argb, argb.length, targetWidth, targetHeight, yuv, 0, false);
                    encoder.queueData(yuv);
                } else {
                    // ENCODE_QCOM devices get NV12 with interleaved chroma; every other hardware
                    // type gets planar I420 in the branch above.
                    argb = Bitmap2ARGB(buildBitmap);
                    yuv = new byte[oneLen / 2];
                    YuvUtils.nativeArgbToNV12(argb, argb.length, targetWidth, targetHeight, yuv, 0, false);
                    encoder.queueData(yuv);
                }
                // Each frame allocates a new scaled bitmap, so it is recycled right after
                // conversion.
                if (!buildBitmap.isRecycled()) {
                    buildBitmap.recycle();
                }
            }
            // The encoder is stopped here on this thread after the loop ends, so stopEncode
            // returns before encoding has finished.
            encoder.stopEncoder();
            encoder.setOnEncodeListener(null);
            MediaLogUtils.i(TAG, " stop hardware build thread " + targetWidth + " x " + targetHeight);
        }
    }

    private byte[] Bitmap2ARGB(Bitmap bitmap) {
        // Copies the raw pixel bytes in the bitmap's own layout, 4 bytes per pixel for ARGB_8888,
        // so a 640x480 frame gives 1,228,800 bytes.
        int bytes = bitmap.getByteCount();

        ByteBuffer buf = ByteBuffer.allocate(bytes);

        bitmap.copyPixelsToBuffer(buf); //Move the byte data to the buffer

        return buf.array();
    }

    /**
     * 软编方式（使用ffmpeg进行编码）
     */
    private class SoftwareEncodeThread extends Thread {

        private OnEncodeListener listener;
        private volatile boolean running = true;

        public void setListener(OnEncodeListener listener) {
            this.listener = listener;
        }

        public void quit() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            // Same pacing and frame sizing as the hardware thread, but encoding always goes
            // through FFmpeg.
            int targetWidth = resolutionWidth, targetHeight = resolutionHeight;
            MediaLogUtils.i(TAG, " start software build thread " + targetWidth + " x " + targetHeight);
            byte[] argb, yuv;
            int frameRate = 10;
            float scale = 1;
            FFmpeg ffmpeg = new FFmpeg();
            ffmpeg.setOnEncodeListener(listener);
            int oneLen = targetWidth * targetHeight * 3;
            ffmpeg.startEncodeVideo(MediaCodecUtils.MEDIA_CODEC_H264, 0, targetWidth, targetHeight, frameRate, (int) (oneLen * scale), 2);

            while (running) {
                SystemClock.sleep(TIME_SLEEP);
                if (System.currentTimeMillis() - mCurrentDrawTime > TIME_FINISH) {
                    continue;
                }
                Bitmap buildBitmap = buildBitmap(targetWidth, targetHeight);
                if (buildBitmap == null) {
                    continue;
                }
                argb = Bitmap2ARGB(buildBitmap);
                yuv = new byte[oneLen / 2];
                // YV12 is planar 4:2:0 with the V plane stored before the U plane.
                YuvUtils.nativeArgbToYv12(argb, argb.length, targetWidth, targetHeight, yuv, 0, false);
                ffmpeg.encodeOneVideo(yuv);
                if (!buildBitmap.isRecycled()) {
                    buildBitmap.recycle();
                }

            }
            ffmpeg.setOnEncodeListener(null);
            ffmpeg.stopEncodeVideo();
            MediaLogUtils.i(TAG, "stop software build thread " + targetWidth + " x " + targetHeight);
        }
    }

    private byte[] encodeYUV420SP(int[] argb, int w, int h) {
        // Odd dimensions are rounded down to even for the output size, as chroma is sampled once
        // per 2x2 block.
        int oneLine = w % 2 == 0 ? w : w - 1;
        int oneLen = h % 2 == 0 ? h : h - 1;
        byte[] yuv420sp = new byte[oneLine * oneLen * 3 / 2];
        int y_index = 0;
        // Interleaved U,V pairs follow the full luma plane.
        int uv_index = w * h;
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++, k++) {
                int R = (argb[k] & 0x00ff0000) >> 16, G = (argb[k] & 0x0000ff00) >> 8, B = (argb[k] & 0x000000ff) >> 0;
                // Integer BT.601 studio-range conversion: white (255,255,255) gives Y 235 and U
                // and V both 128.
                int y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int u = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int v = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv420sp[y_index++] = (byte) (y < 0 ? 0 : (y > 255 ? 255 : y));
                // Chroma is taken only from pixels on even rows whose running index k is even.
                if (i % 2 == 0 && k % 2 == 0) {
                    yuv420sp[uv_index++] = (byte) (u < 0 ? 0 : (u > 255 ? 255 : u));
                    yuv420sp[uv_index++] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
                }
            }
        }
        return yuv420sp;
    }

    private int[] bitmap2IntArr(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getHeight() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    //----------------------------------- 操作接口 ----------------------------------------------

    /**
     * 撤回上一步
     */
    public void undo() {
        int size = mDrawingList == null ? 0 : mDrawingList.size();
        if (size > 0) {
            // Counts as drawing activity so the encode threads emit the change.
            mCurrentDrawTime = System.currentTimeMillis();
            DrawItem item = mDrawingList.remove(size - 1);
            // Removing the only stroke also disables erasing until something is drawn again.
            if (size == 1) {
                mCanEraser = false;
            }
            mRemovedList.add(item);
            reDraw();
            if (mStatusListener != null) {
                mStatusListener.onUndoRedoStatusChanged(canUndo(), canRedo());
            }
        }
    }

    /**
     * 重做一步
     */
    public void redo() {
        int size = mRemovedList == null ? 0 : mRemovedList.size();
        if (size > 0) {
            mCurrentDrawTime = System.currentTimeMillis();
            DrawItem item = mRemovedList.remove(size - 1);
            // The restored stroke is appended, so it is again the newest and the next undo removes
            // it first.
            mDrawingList.add(item);
            mCanEraser = true;
            reDraw();
            if (mStatusListener != null) {
                mStatusListener.onUndoRedoStatusChanged(canUndo(), canRedo());
            }
        }
    }

    /**
     * 清理所有
     */
    public void clear() {
        // Without a buffer this returns early and the history is left untouched as well.
        if (this.mBufferBitmap == null) {
            return;
        }
        mCurrentDrawTime = System.currentTimeMillis();
        if (mDrawingList != null) {
            mDrawingList.clear();
        }
        if (mRemovedList != null) {
            mRemovedList.clear();
        }
        mCanEraser = false;
        // Erases the buffer directly rather than through reDraw, which also drops anything drawn
        // by drawBitmap.
        mBufferBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
        if (mStatusListener != null) {
            mStatusListener.onUndoRedoStatusChanged(canUndo(), canRedo());
        }
    }

    /**
     * 清理已绘制部分的绘图
     */
    public void clearRedoList() {
        // Empties the shown-stroke list without touching the buffer or notifying the listener; the
        // picture stays until the next reDraw.
        if (mDrawingList != null) {
            mDrawingList.clear();
        }
    }

    /**
     * 清理已撤回部分的绘图
     */
    public void clearUndoList() {
        // After this, redo has nothing to restore; the listener is not told.
        if (mRemovedList != null) {
            mRemovedList.clear();
        }
    }

    /**
     * 当前是否可Redo
     */
    public boolean canRedo() {
        return mRemovedList != null && mRemovedList.size() > 0;
    }

    /**
     * 当前是否可undo
     */
    public boolean canUndo() {
        return mDrawingList != null && mDrawingList.size() > 0;
    }

    public void startEncode(boolean isSoftware, int width, int height, OnEncodeListener listener) {
        resolutionWidth = width;
        resolutionHeight = height;
        // At most one thread of each kind exists; a repeat call for a kind already started creates
        // nothing, while a hardware and a software thread can run side by side.
        if (mHardwareThread == null && !isSoftware) {
            mHardwareThread = new HardwareEncodeThread();
            mHardwareThread.setListener(listener);
            mHardwareThread.start();
        } else if (mSoftwareThread == null && isSoftware) {
            mSoftwareThread = new SoftwareEncodeThread();
            mSoftwareThread.setListener(listener);
            mSoftwareThread.start();
        }
    }

    /**
     * Holds the lock buildBitmap holds, so the buffer is not recycled while an encode thread
     * draws the view into a frame.
     */
    public synchronized void stopEncode() {
        if (mHardwareThread != null) {
            mHardwareThread.setListener(null);
            mHardwareThread.quit();
        }
        // Clearing the references lets the next startEncode create fresh threads; quit only makes
        // the loop end after its current sleep.
        mHardwareThread = null;
        if (mSoftwareThread != null) {
            mSoftwareThread.setListener(null);
            mSoftwareThread.quit();
        }
        mSoftwareThread = null;
        // The buffer is released here too; the next touch, drawBitmap, undo or redo recreates it.
        if (mBufferBitmap != null && !mBufferBitmap.isRecycled()) {
            mBufferBitmap.recycle();
        }
        mBufferBitmap = null;
    }

    /**
     * 设置画笔粗细 单位：dp
     *
     * @param size
     */
    public void setPenRawSize(int size) {
        this.mDrawSize = size;
        // In eraser mode the size is only stored; the next setMode(DRAW) applies it.
        if (mMode == Mode.DRAW) {
            mPaint.setStrokeWidth(DimenUtils.dp2pxInt(size));
        }
    }

    /**
     * 设置橡皮擦粗细 单位：dp
     *
     * @param mEraserSize
     */
    public void setEraserSize(int mEraserSize) {
        // Only stored; it takes effect on the next setMode(ERASER), even when eraser mode is
        // already active.
        this.mEraserSize = mEraserSize;
    }

    /**
     * 画笔颜色
     *
     * @param color
     */
    public void setPenColor(int color) {
        // setColor also replaces the alpha with the colour's own, overriding an earlier
        // setPenAlpha.
        mPaint.setColor(color);
    }

    /**
     * 设置画笔透明度
     *
     * @param penAlpha
     */
    public void setPenAlpha(float penAlpha) {
        if (mMode == Mode.DRAW) {
            // Maps a 0 to 100 value to paint alpha 0 to 250, so 40 becomes 100; ignored in eraser
            // mode.
            mPaint.setAlpha((int) (penAlpha * 2.5F));
        }
    }

    public void setMode(Mode mode) {
        // Transfer mode and width switch together so the eraser clears pixels at its own width;
        // colour and alpha are left as they are.
        if (mode == Mode.DRAW) {
            mPaint.setXfermode(mXferModeDraw);
            mPaint.setStrokeWidth(DimenUtils.dp2pxInt(mDrawSize));
        } else {
            mPaint.setXfermode(mXferModeClear);
            mPaint.setStrokeWidth(DimenUtils.dp2pxInt(mEraserSize));
        }
        this.mMode = mode;
    }

    /**
     * 获得画笔大小
     */
    public int getPenSize() {
        return mDrawSize;
    }

    public int getEraserSize() {
        return mEraserSize;
    }

    /**
     * 获得画笔颜色
     */
    public int getPenColor() {
        return mPaint.getColor();
    }

    /**
     * 获得画笔的透明度
     */
    public float getPenAlpha() {
        // Reverses setPenAlpha's scaling, but truncation there can shift the result: 33 is stored
        // as 82 and read back as 32.8.
        return (mPaint.getAlpha() / 2.5F);
    }

    public Mode getMode() {
        return mMode;
    }

    public void setOnPaletteStatusChanged(OnPaletteStatusListener listener) {
        this.mStatusListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops encoding and releases the buffer when the view leaves its window.
        stopEncode();
    }
}
