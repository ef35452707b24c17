/*
 * Shows video frames on a TextureView and keeps the view's transform matched to the source
 * resolution and rotation. The view registers itself as its own SurfaceTextureListener, records
 * the surface size and forwards each callback to an optional OnPreviewTextureListener. drawBitmap
 * and drawColor paint straight onto the surface through a temporary Surface canvas, and saveImage
 * reads the view back into a JPEG file. scaleView stores the source size and posts a ScaleTask,
 * which needs the surface size from the callbacks and combines a stretch correction, a rotation
 * from mRotation and a scale chosen by mScaleType.
 */
package com.tutk.libTUTKMedia.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.libTUTKMedia.inner.OnPreviewTextureListener;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BasePreview extends GestureTextureView implements TextureView.SurfaceTextureListener {

    private static final String		TAG 	        = "BasePreview";

    /**
     * Read by ScaleTask: 1 and 3 rotate by -90 and +90 degrees, 2 by 180, and any other value
     * leaves the content unrotated.
     */
    protected int 				mRotation;
    private int 				mTextureViewWidth;
    private int 				mTextureViewHeight;
    private int 				resolutionWidth;
    private int 				resolutionHeight;
    /**
     * Stays -1 until setScaleType is called; any value other than the two MediaCodecUtils scale
     * types leaves the content at the source's pixel size.
     */
    private int                 mScaleType      = -1;

    public OnPreviewTextureListener                   mOnPreviewTextureListener;


    public BasePreview(Context context) {
        this(context, null);
    }

    public BasePreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    /**
     * @param bitmap The bitmap to draw
     */
    public boolean drawBitmap(final Bitmap bitmap) {
        // The passed bitmap is recycled on every path, so the caller hands it over and must not
        // use it afterwards. It is stretched to the view's size on each axis separately, e.g.
        // 640x360 onto 1080x1920 scales by 1.6875 and 5.33. false is returned only when there is
        // no surface yet; a null canvas still gives true.
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture == null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return false;
        }
        Surface surface = new Surface(surfaceTexture);
        Canvas canvas = surface.lockCanvas(new Rect());
        if (canvas != null) {
            float scaleX = (float) getWidth() / (float) bitmap.getWidth();
            float scaleY = (float) getHeight() / (float) bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            Bitmap bDst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            canvas.drawBitmap(bDst, 0, 0, new Paint());
            surface.unlockCanvasAndPost(canvas);
            bDst.recycle();
        }
        surface.release();

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return true;
    }

    /**
     * Fills the whole surface with one color; like drawBitmap it returns false only when no
     * surface texture exists.
     */
    public boolean drawColor(final int color) {

        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture == null) {
            return false;
        }
        Surface surface = new Surface(surfaceTexture);
        Canvas canvas = surface.lockCanvas(new Rect());
        if (canvas != null) {
            canvas.drawColor(color);
            surface.unlockCanvasAndPost(canvas);
        }
        surface.release();

        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (null != mOnPreviewTextureListener){
            mOnPreviewTextureListener.onSurfaceTextureAvailable(this, width, height);
        }
        // The size is stored for ScaleTask, which does nothing while either dimension is zero.
        mTextureViewWidth = width;
        mTextureViewHeight = height;

    }

    /**
     * Returns the listener's answer, or false without one; false tells TextureView not to release
     * the SurfaceTexture itself, leaving release to the application.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (null != mOnPreviewTextureListener){
            return mOnPreviewTextureListener.onSurfaceTextureDestroyed(this);
        }
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (null != mOnPreviewTextureListener){
            mOnPreviewTextureListener.onSurfaceTextureSizeChanged(this, width, height);
        }
        mTextureViewWidth = width;
        mTextureViewHeight = height;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        if (null != mOnPreviewTextureListener){
            mOnPreviewTextureListener.onSurfaceTextureUpdated(this);
        }
    }

    /**
     * Reads the current frame into a bitmap of the target size, scales it to exactly that size and
     * writes it to path as JPEG, replacing any existing file. Both bitmaps are recycled in the
     * finally block; an IOException gives false.
     */
    protected boolean saveImage(String path, final int targetWidth, final int targetHeight) {

        long start = System.currentTimeMillis();

        // The target size is passed as the bitmap to fill, which createBitmap refuses for a zero
        // width or height, so nothing is written and false is returned.
        if (targetWidth == 0 || targetHeight == 0) {
            return false;
        }
        Bitmap inBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        // getBitmap draws the view's content into inBitmap at that bitmap's size, so w and h equal
        // the target size here.
        Bitmap bitmap = getBitmap(inBitmap);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (targetWidth != 0 && targetHeight != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale((float) targetWidth / (float) w, (float) targetHeight / (float) h);
            Bitmap bitmapZoom = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            boolean result = true;
            FileOutputStream outStream;
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            try {
                outStream = new FileOutputStream(file);
                // Quality drops in steps of 5 from 100, stopping at 10, until byte count times
                // quality/100 is at most 1.2 million. For 1280x720 in RGB_565 (1,843,200 bytes),
                // 70 gives 1,290,240 and 65 gives 1,198,080, so 65 is used.
                float quality = 100;

                // max size : 'size' < = 1.2M
                while ((bitmapZoom.getByteCount() * (quality / 100)) > 1.2F * 1000 * 1000 && quality != 10) {
                    quality = quality - 5;
                }

                result = bitmapZoom.compress(Bitmap.CompressFormat.JPEG, (int) quality, outStream);
                outStream.flush();
                outStream.close();
                MediaLogUtils.i(TAG, "saveImage: path = " + path + " spent = " + (System.currentTimeMillis() - start) + " quality = " + quality);
            } catch (IOException e) {
                result = false;
                MediaLogUtils.e(TAG, e.toString());
            } finally {
                // Recycle the Bitmap
                if (bitmapZoom != null && !bitmapZoom.isRecycled()) {
                    bitmapZoom.recycle();

                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            return result;
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return false;
    }

    /**
     * Ignores a zero width or height. The size is stored and the work posted to the view, so the
     * transform is applied on the UI thread whichever thread calls this; landscape decides whether
     * ScaleTask compares the view with the source's sides swapped.
     */
    protected synchronized void scaleView(final int resolutionWidth, final int resolutionHeight, final boolean landscape){
        if (resolutionWidth == 0 || resolutionHeight == 0) {
            return;
        }
        this.resolutionWidth = resolutionWidth;
        this.resolutionHeight = resolutionHeight;

        post(new ScaleTask(landscape));
    }

    private class ScaleTask implements Runnable{

        private boolean swapDimensions;

        private ScaleTask(boolean swapDimensions) {
            this.swapDimensions = swapDimensions;
        }

        @Override
        public void run() {
            if (mTextureViewWidth == 0 || mTextureViewHeight == 0){
                return;
            }

            // The matrix comes from the parent class; setRectToRect below replaces its contents.
            Matrix matrix = getScaleMatrix();

            RectF viewRect = new RectF(0, 0, mTextureViewWidth, mTextureViewHeight);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            RectF previewRect = new RectF(0, 0, resolutionWidth, resolutionHeight);
            previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
            // TextureView stretches the frame over the whole view, so mapping the view rect onto a
            // source-size rect with the same centre undoes that stretch and shows the frame at its
            // own pixel size. E.g. view 1080x1920 with source 1920x1080 scales x by 1.78 and y by
            // 0.5625 about (540, 960).
            matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);

            // mRotation 1 gives 90 * (1 - 2) = -90 degrees and 3 gives +90, both about the view
            // centre.
            if (1 == mRotation || 3 == mRotation){
                matrix.postRotate((90 * (mRotation - 2)), centerX, centerY);
            }else if(2 == mRotation){
                matrix.postRotate(180, centerX, centerY);
            }

            // scale type 1 crops to fill the view, 0 fits inside it
            float scale;
            // With swapped dimensions and a quarter turn, the frame's width lies along the view's
            // height, so width is compared with height and height with width. Otherwise, e.g. view
            // 1080x1920 and source 1920x1080, aspect fill takes max(0.5625, 1.78) = 1.78 and crops
            // the sides, while aspect fit takes 0.5625 and leaves bands above and below.
            if (swapDimensions && (1 == mRotation || 3 == mRotation)) {
                if (mScaleType == MediaCodecUtils.SCALE_ASPECT_FILL){
                    scale = Math.max(
                            (float) mTextureViewHeight / resolutionWidth,
                            (float) mTextureViewWidth / resolutionHeight);
                } else if (mScaleType == MediaCodecUtils.SCALE_ASPECT){
                    scale = Math.min(
                            (float) mTextureViewHeight / resolutionWidth,
                            (float) mTextureViewWidth / resolutionHeight);
                } else {
                    scale = 1;
                }
            } else {
                if (mScaleType == MediaCodecUtils.SCALE_ASPECT_FILL){
                    scale = Math.max(
                            (float) mTextureViewWidth / resolutionWidth,
                            (float) mTextureViewHeight / resolutionHeight);
                } else if (mScaleType == MediaCodecUtils.SCALE_ASPECT){
                    scale = Math.min(
                            (float) mTextureViewWidth / resolutionWidth,
                            (float) mTextureViewHeight / resolutionHeight);
                } else {
                    scale = 1;
                }
            }

            // The scale is applied last, about the centre, after the stretch correction and
            // rotation, so it multiplies the source's pixel size.
            matrix.postScale(scale, scale, centerX, centerY);

            setTransform(matrix);
            reSetScaleMin();
        }
    }
    public void setOnPreviewTextureListener(OnPreviewTextureListener listener){
        this.mOnPreviewTextureListener = listener;
    }

    /**
     * A new scale type takes effect only on the next scaleView call, which posts a fresh
     * ScaleTask.
     */
    protected void setScaleType(int scaleType){
        mScaleType = scaleType;
    }
}
