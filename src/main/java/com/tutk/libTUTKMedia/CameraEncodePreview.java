/*
 * Uses the device camera, through the legacy android.hardware.Camera API, as the frame source for
 * the base class's encoder, and shows the preview on this view's texture. startCapture opens the
 * camera at mPreviewPosition and applies size, frame rate, pixel format and focus settings. It
 * then sends the preview either into the GL filter renderer's texture or into this view's own
 * texture, where a callback hands each frame to encodeOneFrame, and calls startEncode last.
 * stopCapture undoes these steps. setRotation fills per-facing preview and encode rotation tables
 * from each camera's sensor orientation and the device rotation, and those values drive the view's
 * aspect scaling and getEncodeRotation. Surface loss, camera errors and unbinding all stop
 * capture, and after a handled camera error capture is restarted when the view next becomes
 * visible.
 */
package com.tutk.libTUTKMedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.tutk.libTUTKMedia.magicfilter.CameraRenderer;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.io.IOException;
import java.util.List;

public class CameraEncodePreview extends BaseEncodePreview {

    private static final String TAG = "CameraEncodePreview";
    private Camera mCamera;
    /**
     * Holds the last code recorded by mCameraErrorCallback, which onVisibilityChanged reads to
     * decide whether to reopen the camera. It starts at 0, which matches none of the three handled
     * codes.
     */
    private int mCameraErrorCode;

    /**
     * Degrees per facing, written only by setOrientation. The PREVIEW_ values feed
     * setDisplayOrientation and view scaling, and the ENCODE_ values are returned by
     * getEncodeRotation. A combination that setOrientation does not list keeps the previous value,
     * which is 0 at first.
     */
    private int PREVIEW_FRONT_ROTATION = 0;
    private int PREVIEW_BACK_ROTATION = 0;
    private int ENCODE_FRONT_ROTATION = 0;
    private int ENCODE_BACK_ROTATION = 0;

    /**
     * Registered only when the GL filter is off. Each preview buffer, in the YV12 or NV21 layout
     * chosen in startCapture, goes to encodeOneFrame with the current resolution.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            encodeOneFrame(data, false, resolutionWidth, resolutionHeight);
        }
    };

    private Camera.ErrorCallback mCameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            // Only these three codes are handled: capture is stopped and the code is kept so that
            // onVisibilityChanged can reopen the camera. Any other code is ignored.
            switch (error) {
                case Camera.CAMERA_ERROR_SERVER_DIED:
                case Camera.CAMERA_ERROR_EVICTED:
                case Camera.CAMERA_ERROR_UNKNOWN:
                    MediaLogUtils.e(TAG, " Camera error = " + error);
                    stopCapture();
                    mCameraErrorCode = error;
                    break;
            }
        }
    };

    public CameraEncodePreview(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CameraEncodePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fills the rotation tables for device rotation 0 before any capture starts.
        setRotation(0);
    }

    public CameraEncodePreview(Context context, int rotation) {
        super(context);
        setRotation(rotation);
    }

    /**
     * Chooses the preview table entry by mPreviewPosition. Any position other than front-facing
     * uses the back value.
     */
    private int getPreviewRotation() {
        int rotation = 0;
        switch (mPreviewPosition) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                rotation = PREVIEW_FRONT_ROTATION;
                break;
            default:
                rotation = PREVIEW_BACK_ROTATION;
                break;
        }
        return rotation;
    }

    /**
     * cameraRotate is the sensor orientation in degrees, and deviceRotation is handled only as 0
     * to 3. In the front table, preview is always (360 - encode) mod 360. For example, a 270
     * sensor at device rotation 0 gives encode 270 and preview 90. In the back table, preview
     * always equals encode; for example, a 90 sensor at device rotation 1 gives 0 for both. Back
     * sensors at 180 or 270 list only device rotations 0 and 1, and both set 180.
     */
    private void setOrientation(int facing, int cameraRotate, int deviceRotation) {
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            MediaLogUtils.i(TAG, " camera front rotation " + cameraRotate);
            switch (cameraRotate) {
                case 90:
                    switch (deviceRotation) {
                        case 0:
                            ENCODE_FRONT_ROTATION = 90;
                            PREVIEW_FRONT_ROTATION = 270;
                            break;
                        case 1:
                            ENCODE_FRONT_ROTATION = 180;
                            PREVIEW_FRONT_ROTATION = 180;
                            break;
                        case 2:
                            ENCODE_FRONT_ROTATION = 270;
                            PREVIEW_FRONT_ROTATION = 90;
                            break;
                        case 3:
                            ENCODE_FRONT_ROTATION = 0;
                            PREVIEW_FRONT_ROTATION = 0;
                            break;
                    }
                    break;
                case 270:
                    switch (deviceRotation) {
                        case 0:
                            ENCODE_FRONT_ROTATION = 270;
                            PREVIEW_FRONT_ROTATION = 90;
                            break;
                        case 1:
                            ENCODE_FRONT_ROTATION = 0;
                            PREVIEW_FRONT_ROTATION = 0;
                            break;
                        case 2:
                            ENCODE_FRONT_ROTATION = 90;
                            PREVIEW_FRONT_ROTATION = 270;
                            break;
                        case 3:
                            ENCODE_FRONT_ROTATION = 180;
                            PREVIEW_FRONT_ROTATION = 180;
                            break;
                    }
                    break;
            }
            MediaLogUtils.i(TAG, " front preview rotation " + PREVIEW_FRONT_ROTATION + " encode rotation " + ENCODE_FRONT_ROTATION);
        } else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            MediaLogUtils.i(TAG, "camera back rotation " + cameraRotate);
            switch (cameraRotate) {
                case 90:
                    switch (deviceRotation) {
                        case 0:
                            PREVIEW_BACK_ROTATION = 90;
                            ENCODE_BACK_ROTATION = 90;
                            break;
                        case 1:
                            PREVIEW_BACK_ROTATION = 0;
                            ENCODE_BACK_ROTATION = 0;
                            break;
                        case 2:
                            PREVIEW_BACK_ROTATION = 270;
                            ENCODE_BACK_ROTATION = 270;
                            break;
                        case 3:
                            PREVIEW_BACK_ROTATION = 180;
                            ENCODE_BACK_ROTATION = 180;
                            break;
                    }
                    break;
                case 180:
                    switch (deviceRotation) {
                        case 0:
                            PREVIEW_BACK_ROTATION = 180;
                            ENCODE_BACK_ROTATION = 180;
                            break;
                        case 1:
                            PREVIEW_BACK_ROTATION = 180;
                            ENCODE_BACK_ROTATION = 180;
                            break;
                    }
                    break;
                case 270:
                    switch (deviceRotation) {
                        case 0:
                            PREVIEW_BACK_ROTATION = 180;
                            ENCODE_BACK_ROTATION = 180;
                            break;
                        case 1:
                            PREVIEW_BACK_ROTATION = 180;
                            ENCODE_BACK_ROTATION = 180;
                            break;
                    }
                    break;
            }
            MediaLogUtils.i(TAG, " back preview rotation " + PREVIEW_BACK_ROTATION + " encode rotation " + ENCODE_BACK_ROTATION);
        }
    }

    /**
     * While mIsStartEncode is set, the bitmap is not drawn: it is recycled here and false is
     * returned, so the caller must not use it afterwards.
     */
    @Override
    public boolean drawBitmap(Bitmap bitmap) {
        if (mIsStartEncode) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return false;
        } else {
            return super.drawBitmap(bitmap);
        }
    }

    @Override
    public boolean drawColor(int color) {
        // Refused with false while encoding, as in drawBitmap.
        if (mIsStartEncode) {
            return false;
        } else {
            return super.drawColor(color);
        }
    }

    /**
     * Encode counterpart of getPreviewRotation: a front-facing position uses
     * ENCODE_FRONT_ROTATION, and every other position uses the back value.
     */
    @Override
    protected int getEncodeRotation() {
        int rotation = 0;
        switch (mPreviewPosition) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                rotation = ENCODE_FRONT_ROTATION;
                break;
            default:
                rotation = ENCODE_BACK_ROTATION;
                break;
        }
        return rotation;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        MediaLogUtils.i(TAG, "---onSurfaceTextureAvailable--- " + width + " " + height);
        // Each registered listener receives this view once the texture exists. The listener list
        // is fetched again on every pass.
        for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
            TUTKMedia.TK_getListeners().get(i).onVideoEncodePreviewInit(this);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MediaLogUtils.i(TAG, "---onSurfaceTextureDestroyed--- ");
        // Capture stops with the texture. Zeroing the resolution makes the next startCapture see a
        // mismatch with mResolution and rescale the view.
        stopCapture();
        resolutionWidth = 0;
        resolutionHeight = 0;
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        MediaLogUtils.i(TAG, "---onSurfaceTextureSizeChanged--- " + width + " " + height);
        int rotation = getPreviewRotation();
        // Width and height are swapped for a sideways preview: a 640x480 resolution with preview
        // rotation 90 is scaled as 480x640.
        if (rotation == 90 || rotation == 270) {
            scaleView(resolutionHeight, resolutionWidth,false);
        } else {
            scaleView(resolutionWidth, resolutionHeight,false);
        }
        if (mCameraRenderer != null) {
            mCameraRenderer.sendChangeSizeMessage();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // restart capture after the camera was lost
            if (mCameraErrorCode == Camera.CAMERA_ERROR_SERVER_DIED
                    || mCameraErrorCode == Camera.CAMERA_ERROR_EVICTED
                    || mCameraErrorCode == Camera.CAMERA_ERROR_UNKNOWN) {
                // Reopens the camera with the stored mEncodeType and mIsSoftEncode.
                startCapture(mEncodeType, mIsSoftEncode);
            }
        }
    }

    @Override
    public void setRotation(int rotation) {
        MediaLogUtils.i(TAG, " setRotation = " + rotation);

        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // A device with fewer than two cameras is forced to the back position. Every camera's info
        // goes to setOrientation, so when two cameras share a facing, the one with the later index
        // sets the values.
        if (cameraCount < 2) {
            mPreviewPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            setOrientation(info.facing, info.orientation, rotation);
        }
        // After rescaling, an existing GL renderer triggers a full capture restart. Otherwise any
        // open camera gets the new display orientation, and restartEncode gets the new rotation.
        int cameraRotation = getPreviewRotation();
        if (cameraRotation == 90 || cameraRotation == 270) {
            scaleView(resolutionHeight, resolutionWidth,false);
        } else {
            scaleView(resolutionWidth, resolutionHeight,false);
        }
        if (mCameraRenderer != null) {
            stopCapture();
            startCapture(mEncodeType, mIsSoftEncode);
        } else {
            if (mCamera!=null){
                mCamera.setDisplayOrientation(cameraRotation);
            }
            restartEncode(cameraRotation);
        }
    }

    @Override
    protected boolean startCapture(String encodeType,boolean softwareEncode) {
        // Already encoding: returns true without opening a second camera.
        if (mIsStartEncode) {
            return true;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be opened,
            // and returning false tells the caller that nothing was started.
            mCamera = Camera.open(mPreviewPosition);
        } catch (RuntimeException e) {
            MediaLogUtils.e(TAG, " Camera was be occupied " + e.toString());
            mCamera = null;
            return false;
        }
        MediaLogUtils.i(TAG, "===startCapture===" + " " + " mPreviewPosition " + mPreviewPosition + " isSoftEncode " + softwareEncode);
        Camera.Parameters camPara = mCamera.getParameters();
        int rotation = getPreviewRotation();

        // mResolution is the requested size. The view is rescaled only when that size differs from
        // the current one, using the same 90/270 swap as onSurfaceTextureSizeChanged.
        int cameraWidth = mResolution[0];
        int cameraHeight = mResolution[1];
        if (resolutionWidth != cameraWidth || resolutionHeight != cameraHeight) {
            resolutionWidth = cameraWidth;
            resolutionHeight = cameraHeight;
            if (rotation == 90 || rotation == 270) {
                scaleView(cameraHeight, cameraWidth,false);
            } else {
                scaleView(cameraWidth, cameraHeight,false);
            }
        }
        // Supported sizes are only logged. The requested size is set regardless, and an
        // unsupported size shows up as a setParameters failure below.
        List<Camera.Size> supportedSize = camPara.getSupportedPreviewSizes();
        if (supportedSize != null && supportedSize.size() > 0) {
            MediaLogUtils.i(TAG, " Encode first " + supportedSize.get(0).width + "*" + supportedSize.get(0).height);
            MediaLogUtils.i(TAG, " Encode last " + supportedSize.get(supportedSize.size() - 1).width + "*" + supportedSize.get(supportedSize.size() - 1).height);
        }
        camPara.setPreviewSize(resolutionWidth, resolutionHeight);

        mCamera.setDisplayOrientation(rotation);


        int index = -1;
        // fps 来自手机支持的范围
        List<int[]> fpsList = camPara.getSupportedPreviewFpsRange();
        // Of the first and last supported ranges, the one with the higher maximum wins, and a tie
        // goes to the last. For example, with ranges 15000-15000 and 7000-30000, the last is
        // chosen; the API reports frame rates multiplied by 1000. A single range is used as it is,
        // and an empty list sets nothing.
        if (fpsList.size() > 1) {
            if (fpsList.get(0)[1] <= fpsList.get(fpsList.size() - 1)[1])
                index = fpsList.size() - 1;
            else
                index = 0;
        } else if (fpsList.size() > 0) {
            index = 0;
        }
        if (index >= 0) {
            int minFps = fpsList.get(index)[0];
            int maxFps = fpsList.get(index)[1];
            camPara.setPreviewFpsRange(minFps, maxFps);
            MediaLogUtils.i(TAG, " getSupportedPreviewFpsRange range " + minFps + "~" + maxFps);
        }
        // YV12 for the software encoder and NV21 otherwise. This is the layout that
        // mPreviewCallback passes to encodeOneFrame.
        camPara.setPreviewFormat(softwareEncode ? ImageFormat.YV12 : ImageFormat.NV21);

        // Focus modes are tried in order, continuous video first. If none is offered, the camera's
        // default focus mode is kept.
        List<String> focusModes = camPara.getSupportedFocusModes();
        String focusMode = null;
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        }
        if (focusMode != null) {
            MediaLogUtils.i(TAG, " focus mode = " + focusMode);
            camPara.setFocusMode(focusMode);
        }
        try {
            mCamera.setParameters(camPara);
        } catch (RuntimeException e) {
            // Refused parameters, e.g. a preview size the camera lacks: the camera is released so
            // a later open can take it.
            mCamera.release();
            mCamera = null;
            return false;
        }

        try {
            // The preview texture is set before startPreview. With the filter on, frames go into
            // the texture from initGLRenderer and no preview callback is set, so encodeOneFrame is
            // not called from this class.
            if (mIsOpenFilter) {
                mCamera.setPreviewTexture(initGLRenderer());
            }else {
                mCamera.setPreviewTexture(getSurfaceTexture());
                mCamera.setPreviewCallback(mPreviewCallback);
            }
        } catch (IOException e) {
            // A texture failure is only logged, and the preview is still started.
            MediaLogUtils.e(TAG, e.toString());
        }
        mCamera.startPreview();
        // The error callback is registered only after the preview starts, and the encoder is
        // started last.
        mCamera.setErrorCallback(mCameraErrorCallback);
        startEncode(encodeType,softwareEncode);

        return true;
    }

    @Override
    protected void stopCapture() {
        MediaLogUtils.i(TAG, "===stopCapture===");
        // The encoder is stopped before the camera. The preview callback is cleared before
        // stopPreview so that no further frames reach encodeOneFrame. Any exception is swallowed,
        // and the finally block still drops the camera reference.
        stopEncode();
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
        } finally {
            mCamera = null;
        }
    }

    @Override
    protected void unBindView() {
        // Unbinding releases the encoder and camera through stopCapture.
        stopCapture();
    }
}
