/*
 * Camera preview that turns frames into video-encoder input and sends encoded output to every
 * listener registered with TUTKMedia. Frames arrive as raw camera data from a subclass, or as ARGB
 * from the GL renderer through mRendererCallback. encodeOneFrame throttles them, converts them to
 * the layout the chosen encoder takes and queues them on an FFmpeg soft encoder or a
 * MediaVideoEncoder hardware encoder. startEncode creates one of the two encoders from the current
 * resolution and quality fields; until then converted frames are dropped. changeQuality,
 * switchCamera and changeFilterType only record settings, which take effect at the next
 * startEncode, restartEncode or initGLRenderer.
 */
package com.tutk.libTUTKMedia;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libTUTKMedia.base.BasePreview;
import com.tutk.libTUTKMedia.inner.OnEncodeListener;
import com.tutk.libTUTKMedia.magicfilter.CameraRenderer;
import com.tutk.libTUTKMedia.magicfilter.RendererCallback;
import com.tutk.libTUTKMedia.magicfilter.filter.helper.MagicFilterType;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;
import com.tutk.libyuv.YuvUtils;

public abstract class BaseEncodePreview extends BasePreview {
    private final String TAG = getClass().getSimpleName();
    private static final String OPENGL_VERSION = "3.0";

    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

    /**
     * Quality settings read when an encoder starts or restarts; changing them does not touch a
     * running encoder.
     */
    protected int[] mResolution = MediaCodecUtils.PREVIEW_RESOLUTION_LOW;
    private float mBitRate = MediaCodecUtils.PREVIEW_BITRATE_MIDDLE;
    private int mFrameRate = MediaCodecUtils.PREVIEW_FPS_LOWEST;
    private int mGOP = MediaCodecUtils.PREVIEW_GOP_MIDDLE;

    protected CameraRenderer mCameraRenderer;

    /**
     * Time of the last frame let through by isAllowEncode; 0 means no frame yet.
     */
    private long mLastEncodeTime;
    private MediaVideoEncoder mHardwareEncode;
    private FFmpeg mSoftEncode;
    protected String mEncodeType;
    protected int resolutionWidth;
    protected int resolutionHeight;
    protected boolean mIsStartEncode = false;
    protected boolean mIsSoftEncode = false;
    protected int mPreviewPosition = CAMERA_FRONT;

    /**
     * Encoder support class from MediaCodecUtils for the current codec; it decides the hardware
     * input layout in encodeOneFrame.
     */
    private int mBrandType = MediaCodecUtils.ENCODE_NORMAL;

    /**
     * Fans every encoder callback out to all listeners in TUTKMedia.TK_getListeners(); the list is
     * fetched again on each loop step.
     */
    private OnEncodeListener mOnEncodeListener = new OnEncodeListener() {

        @Override
        public void onVideoEncodeCallback(byte[] data, int width, int height, boolean isKeyFrame, long timestamp) {
            for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
                TUTKMedia.TK_getListeners().get(i).onVideoEncodeCallback(data, width, height, isKeyFrame, timestamp);
            }
        }

        @Override
        public void onVideoEncodeUnSupport() {
            for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
                TUTKMedia.TK_getListeners().get(i).onVideoEncodeUnSupport();
            }
        }
    };

    protected boolean mIsOpenFilter = false;
    private MagicFilterType mMagicFilterType = MagicFilterType.NONE;

    /**
     * ARGB frames rendered by the GL pipeline enter the encode path with isArgb set and the
     * renderer's own width and height.
     */
    private RendererCallback mRendererCallback = new RendererCallback() {
        @Override
        public void onARGBBytes(byte[] argb_data, int width, int height) {
            encodeOneFrame(argb_data, true, width, height);
        }
    };


    public BaseEncodePreview(Context context) {
        super(context);
    }

    public BaseEncodePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseEncodePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The first frame always passes; later frames need at least 700 / mFrameRate ms (integer
     * division) since the last one, e.g. 15 fps gives 46 ms. mFrameRate must not be 0, or the
     * division throws; above 700 fps the gap is 0 and every frame passes.
     */
    private boolean isAllowEncode() {
        long now = System.currentTimeMillis();
        if (mLastEncodeTime == 0) {
            mLastEncodeTime = now;
            return true;
        }

        if (now - mLastEncodeTime < (700 / mFrameRate)) {
            return false;
        }

        mLastEncodeTime = now;
        return true;
    }

    protected void changeFilterType(MagicFilterType type) {
        mMagicFilterType = type;
        if (mCameraRenderer != null) {
            mCameraRenderer.sendChangeFilterMessage(type);
        }
    }

    protected void changeQuality(int[] resolution, float bit_rate, int fps, int I_frame_interval) {
        mResolution = resolution;
        mBitRate = bit_rate;
        mFrameRate = fps;
        mGOP = I_frame_interval;
    }

    /**
     * Throttling comes first, so a frame later rejected as unsupported still counts as the last
     * encode time.
     */
    protected void encodeOneFrame(byte[] data, boolean isArgb, int width, int height) {
        if (!isAllowEncode()) {
            return;
        }

        byte[] sendData;
        if (isArgb) {
            // ARGB input becomes 4:2:0 YUV, 1.5 bytes per pixel, e.g. 640x480 gives 460800 bytes;
            // raw camera input is already 4:2:0 and keeps its length.
            sendData = new byte[width * height * 3 / 2];
        } else {
            sendData = new byte[data.length];
        }
        if (mIsSoftEncode) {
            if (isArgb) {
                // ARGB frames come out of the renderer already rotated, so they are converted with
                // rotation 0, while raw camera frames are rotated by getEncodeRotation here.
                YuvUtils.nativeArgbToYv12(data, data.length, width, height, sendData, 0, false);
            } else {
                YuvUtils.nativeRotateYuv420p(data, data.length, width, height, sendData, getEncodeRotation(), false);
            }
            // Conversion runs even with no encoder; the result is then discarded.
            if (mSoftEncode != null) {
                mSoftEncode.encodeOneVideo(sendData);
            }
        } else {
            // Brand type 0 takes NV12, type 2 cannot encode, any other takes I420
            if (mBrandType != MediaCodecUtils.ENCODE_QCOM) {
                if (mBrandType == MediaCodecUtils.ENCODE_SOFT) {
                    // Every listener is told the codec cannot be encoded, once per frame that gets
                    // past the throttle.
                    for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
                        TUTKMedia.TK_getListeners().get(i).onVideoEncodeUnSupport();
                    }
                    return;
                }
                if (isArgb) {
                    YuvUtils.nativeArgbToI420(data, data.length, width, height, sendData, 0, false);
                } else {
                    YuvUtils.nativeNV21ToI420(data, data.length, width, height, sendData, getEncodeRotation(), false);
                }
            } else if (isArgb) {
                YuvUtils.nativeArgbToNV12(data, data.length, width, height, sendData, 0, false);
            } else {
                YuvUtils.nativeNV21ToNV12(data, data.length, width, height, sendData, getEncodeRotation(), false);
            }
            if (mHardwareEncode != null) {
                mHardwareEncode.queueData(sendData);
            }
        }
    }

    protected float getBitrate() {
        return mBitRate;
    }

    protected int getCamera() {
        return mPreviewPosition;
    }

    protected int getFPS() {
        return mFrameRate;
    }

    protected int getGOP() {
        return mGOP;
    }

    protected int[] getResolution() {
        return mResolution;
    }

    /**
     * The renderer gets the encode size turned to match the rotation, e.g. 1280x720 with a
     * rotation of 90 or 270 becomes 720x1280. mPreviewPosition is used as the camera id, and that
     * camera's facing sets the front-camera flag.
     */
    protected SurfaceTexture initGLRenderer() {
        mCameraRenderer = new CameraRenderer();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mPreviewPosition, info);
        int[] wh = new int[2];
        int encodeRotation = getEncodeRotation();
        if (encodeRotation == 90 || encodeRotation == 270) {
            wh[0] = resolutionHeight;
            wh[1] = resolutionWidth;
        } else {
            wh[0] = resolutionWidth;
            wh[1] = resolutionHeight;
        }
        return mCameraRenderer.sendInitMessage(this, wh[0], wh[1], mRotation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, mMagicFilterType, mRendererCallback);
    }

    protected abstract int getEncodeRotation();

    /**
     * Version strings are compared as text with "3.0", so "2.0" is refused and "3.1" passes. If
     * there is no ActivityManager the check is skipped and the filter flag is set anyway.
     */
    protected boolean openFilter(boolean isOpen) {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            String glEsVersion = am.getDeviceConfigurationInfo().getGlEsVersion();
            MediaLogUtils.i(TAG, "current GLES version = " + glEsVersion + " isOpen = " + isOpen);
            if (glEsVersion.compareTo(OPENGL_VERSION) < 0) {
                MediaLogUtils.e(TAG, "openFilter failed : current GLES version is " + glEsVersion + " but SDK request at least " + OPENGL_VERSION);
                return false;
            }
        }

        mIsOpenFilter = isOpen;
        return true;
    }

    /**
     * Restarts the soft encoder if one exists, otherwise the hardware one, with the new rotation
     * and the current settings. With neither present nothing happens.
     */
    protected void restartEncode(int rotation) {
        if (mSoftEncode != null) {
            mSoftEncode.stopEncodeVideo();
            // Bitrate is width * height * 3 * mBitRate, truncated to int; e.g. 640x480 with a
            // factor of 0.5 gives 460800.
            mSoftEncode.startEncodeVideo(mEncodeType, rotation, resolutionWidth, resolutionHeight, mFrameRate, (int) (resolutionWidth * resolutionHeight * 3 * mBitRate), mGOP);
        } else if (mHardwareEncode != null) {
            mHardwareEncode.stopEncoder();

            mHardwareEncode.startEncoder(mEncodeType, rotation, resolutionWidth, resolutionHeight, mFrameRate, (int) (resolutionWidth * resolutionHeight * 3 * mBitRate), mGOP);
        }
    }

    public abstract void setRotation(int rotation);

    @Override
    protected void setScaleType(int type) {
        super.setScaleType(type);
    }

    /**
     * A null dir returns without any callback; otherwise each listener learns whether saveImage
     * succeeded.
     */
    protected void snapshot(String dir) {
        if (dir == null) {
            return;
        }
        boolean success = saveImage(dir, resolutionWidth, resolutionHeight);
        for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
            TUTKMedia.TK_getListeners().get(i).onVideoEncodeSnapshot(success);
        }
    }

    /**
     * mBrandType is refreshed even on the soft path, though only the hardware branch of
     * encodeOneFrame reads it.
     */
    protected void startEncode(String encodeType, boolean is_soft_encode) {
        mBrandType = MediaCodecUtils.getEncodeSupport(encodeType);
        MediaLogUtils.w(TAG, " mBrandType = " + mBrandType);
        mIsStartEncode = true;
        mIsSoftEncode = is_soft_encode;

        mEncodeType = encodeType;
        // A new encoder is built on each call and registered with mOnEncodeListener, so its output
        // reaches every TUTKMedia listener.
        if (is_soft_encode) {
            mSoftEncode = new FFmpeg();

            mSoftEncode.setOnEncodeListener(mOnEncodeListener);

            mSoftEncode.startEncodeVideo(encodeType, getEncodeRotation(), resolutionWidth, resolutionHeight, mFrameRate, (int) (resolutionWidth * resolutionHeight * 3 * mBitRate), mGOP);
        } else {
            mHardwareEncode = new MediaVideoEncoder();

            mHardwareEncode.setOnEncodeListener(mOnEncodeListener);

            mHardwareEncode.startEncoder(encodeType, getEncodeRotation(), resolutionWidth, resolutionHeight, mFrameRate, (int) (resolutionWidth * resolutionHeight * 3 * mBitRate), mGOP);
        }
    }

    /**
     * The GL renderer is torn down before the encoder. Only the encoder matching mIsSoftEncode is
     * stopped and released.
     */
    protected void stopEncode() {
        mIsStartEncode = false;
        unInitGLRenderer();

        if (mIsSoftEncode) {
            if (mSoftEncode != null) {
                // The listener is cleared before stopping, so output produced after this point
                // reaches no listener.
                mSoftEncode.setOnEncodeListener(null);
                mSoftEncode.stopEncodeVideo();
                mSoftEncode = null;
            }
        } else {
            if (mHardwareEncode != null) {
                mHardwareEncode.setOnEncodeListener(null);
                mHardwareEncode.stopEncoder();
                mHardwareEncode = null;
            }
        }
    }

    /**
     * Only records the camera id; it is read at the next initGLRenderer.
     */
    protected void switchCamera(int camera_id) {
        mPreviewPosition = camera_id;
    }

    /**
     * Sends the uninit message and drops the reference, so a second call does nothing.
     */
    protected void unInitGLRenderer() {
        if (mCameraRenderer != null) {
            mCameraRenderer.sendUnInitMessage();
            mCameraRenderer = null;
        }
    }

    protected abstract boolean startCapture(String encodeType, boolean softwareEncode);

    protected abstract void stopCapture();

    protected abstract void unBindView();

}
