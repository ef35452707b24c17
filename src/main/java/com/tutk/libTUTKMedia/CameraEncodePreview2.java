/*
 * Runs a camera preview that also feeds an encoder, using Camera2 on its own "CAMERA2" handler
 * thread. startCapture sizes the view, asks for the camera asynchronously and starts the encoder.
 * When the device opens, a preview request is built. Its output is either a GL renderer texture
 * (filter on) or an ImageReader plus the view's own texture. Once the session is configured, a
 * repeating request runs, and each ImageReader frame is converted to YUV bytes and passed to
 * encodeOneFrame. stopCapture tears down the encoder, device and reader, while unBindView also
 * closes the session and ends the thread, so it must be called last.
 */
package com.tutk.libTUTKMedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.View;

import com.tutk.libTUTKMedia.utils.MediaLogUtils;
import com.tutk.libyuv.YuvUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @描述: 使用Camera2实现预览与编码
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraEncodePreview2 extends BaseEncodePreview implements View.OnTouchListener {

    private static final String TAG = "CameraEncodePreview2";
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    /**
     * Set only in onConfigured and closed only by unBindView; stopCapture closes the device but
     * leaves this field as it is.
     */
    private CameraCaptureSession mCameraCaptureSession;
    private ImageReader mImageReader;
    private HandlerThread mHandlerThread;
    /**
     * Every Camera2 callback and the image listener below run on this handler's looper, not on the
     * UI thread.
     */
    private Handler mHandler;
    private CaptureRequest.Builder mPreviewBuilder;

    private static final int IMAGE_FORMAT = ImageFormat.YUV_420_888;
    /**
     * The reader holds at most two images at once, so each acquired image must be closed before
     * more can be taken.
     */
    private static final int MAX_IMAGES = 2;

    // 方向对照表
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        // Maps a rotation index 0..3 to degrees; note that index 0 maps to 90 and index 1 to 0. It
        // is read only by getOrientation.
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    public CameraEncodePreview2(Context context) {
        super(context);
        initCameraPreview();
    }

    public CameraEncodePreview2(Context context, AttributeSet attrs) {
        // Delegates so that initCameraPreview runs exactly once for this constructor path.
        this(context, attrs, 0);
    }

    public CameraEncodePreview2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCameraPreview();
    }

    /**
     * 获取camera输出数据方向
     */
    private int getOrientation(int deviceOrientation) throws CameraAccessException {
        // The camera id is mPreviewPosition written as a decimal string, the same lookup used
        // throughout this class.
        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(String.valueOf(mPreviewPosition));
        // Example: device orientation 0 (table gives 90) with sensor 90 gives (90 + 90 + 270) %
        // 360 = 90. An index missing from the table reads as 0 from SparseIntArray.
        return (ORIENTATIONS.get(deviceOrientation) + characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + 270) % 360;
    }

    @SuppressLint("WrongConstant")
    private void initCameraPreview() {
        MediaLogUtils.i(TAG, "===initCameraPreview===");
        mCameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);

        // Camera2使用的线程
        mHandlerThread = new HandlerThread("CAMERA2");
        // The thread is started at construction and lives until unBindView quits it, so it
        // outlasts repeated start/stop cycles.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    protected int getEncodeRotation() {
        // 编码数据旋转度数
        int originRotate = 0;
        try {
            // If the lookup throws, originRotate stays 0 and only the screen turn below is
            // applied.
            originRotate = mCameraManager.getCameraCharacteristics(String.valueOf(mPreviewPosition)).get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            MediaLogUtils.e(TAG, e.toString());
        }
        // Position 1 adds the screen turn to the sensor angle and other positions subtract it, so
        // the two cameras turn in opposite directions. Example: sensor 270, rotation 1, position 1
        // gives 0; position 0 gives 180.
        switch (mRotation) {
            case 1:
                if (mPreviewPosition == CAMERA_FRONT) {
                    originRotate += 90;
                } else {
                    originRotate -= 90;
                }
                break;
            case 2:
                if (mPreviewPosition == CAMERA_FRONT) {
                    originRotate += 180;
                } else {
                    originRotate -= 180;
                }
                break;
            case 3:
                if (mPreviewPosition == CAMERA_FRONT) {
                    originRotate += 270;
                } else {
                    originRotate -= 270;
                }
                break;
            default:
                break;
        }
        // Only one wrap is applied, which covers every result of the switch above given a sensor
        // orientation of 0..270: the largest is 270 + 270 = 540, giving 180, and the smallest is 0
        // - 270, giving 90. Exactly 360 gives 0.
        if (originRotate >= 360) {
            originRotate -= 360;
        } else if (originRotate < 0) {
            originRotate += 360;
        }
        return originRotate;
    }

    /**
     * Surface创建后通知监听者
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        MediaLogUtils.i(TAG, "---onSurfaceTextureAvailable--- " + width + " " + height);
        // startCapture returns at once while mIsStartEncode is set, so a running capture is
        // stopped before listeners are told the preview is ready.
        if (mIsStartEncode) {
            stopCapture();
        }
        // Each registered listener receives this view, in list order.
        for (int i = 0; i < TUTKMedia.TK_getListeners().size(); i++) {
            TUTKMedia.TK_getListeners().get(i).onVideoEncodePreviewInit(CameraEncodePreview2.this);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        MediaLogUtils.i(TAG, "---onSurfaceTextureDestroyed--- ");
        stopCapture();

        // Zeroing the size makes the comparison in startCapture differ next time, so the view is
        // rescaled on the next start.
        resolutionWidth = 0;
        resolutionHeight = 0;
        return super.onSurfaceTextureDestroyed(surface);
    }

    /**
     * Surface尺寸变化时，重新缩放视图
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        MediaLogUtils.i(TAG, "---onSurfaceTextureSizeChanged--- " + width + " " + height);
        // Height and width are passed swapped, matching startCapture, which shows a W×H capture in
        // an H×W view.
        scaleView(resolutionHeight, resolutionWidth, true);
        if (mCameraRenderer != null) {
            mCameraRenderer.sendChangeSizeMessage();
        }
    }

    @Override
    public void setRotation(int rotation) {
        MediaLogUtils.i(TAG, " setRotation = " + rotation);
        mRotation = rotation;
        // With no open device the new rotation is only stored and takes effect on the next start;
        // otherwise capture restarts at once.
        if (mCameraDevice != null) {
            scaleView(resolutionHeight, resolutionWidth, true);
            stopCapture();
            startCapture(mEncodeType, mIsSoftEncode);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    protected boolean startCapture(String encodeType, boolean isSoftEncode) {
        try {
            // Already encoding: report success without reopening the camera.
            if (mIsStartEncode) {
                return true;
            }
            MediaLogUtils.i(TAG, "===startCapture=== isSoftEncode = " + isSoftEncode);
            int[] resolution = mResolution;

            // mResolution holds width then height.
            int tmpWidth = resolution[0];
            int tmpHeight = resolution[1];

            // Example: a new 1280×720 capture scales the view to 720 wide by 1280 high; an
            // unchanged size skips scaling.
            if (resolutionWidth != tmpWidth || resolutionHeight != tmpHeight) {
                resolutionWidth = tmpWidth;
                resolutionHeight = tmpHeight;
                int displayWidth = resolutionHeight;
                int displayHeight = resolutionWidth;
                scaleView(displayWidth, displayHeight, true);
            }

            // openCamera returns before the device is open; the device arrives later in
            // mCameraDeviceStateCallback on mHandler, so the encoder below starts before any frame
            // exists.
            mCameraManager.openCamera(String.valueOf(mPreviewPosition), mCameraDeviceStateCallback, mHandler);

            startEncode(encodeType, isSoftEncode);
            return true;
        } catch (Exception e) {
            MediaLogUtils.e(TAG, e.toString());
            stopCapture();
            return false;
        }
    }

    @Override
    protected void stopCapture() {
        MediaLogUtils.i(TAG, "===stopCapture===");
        stopEncode();

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            // The listener is detached before closing so that no further frames reach
            // encodeOneFrame from this reader.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
        // Cleared so the next onOpened builds a fresh request with fresh targets.
        mPreviewBuilder = null;
    }

    @Override
    protected void unBindView() {
        // The session is closed first, then the device inside stopCapture.
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        stopCapture();

        if (mHandlerThread != null) {
            // quitSafely lets already queued callbacks run, and join waits for the thread to end;
            // if interrupted, the thread and handler fields stay set.
            mHandlerThread.quitSafely();
            try {
                mHandlerThread.join();
                mHandlerThread = null;
                mHandler = null;
            } catch (InterruptedException e) {
                MediaLogUtils.e(TAG, e.toString());
            }
        }
    }

    /**
     * Camera状态变化的回调，在里面开启CaptureSession会话
     */
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        // 相机断开连接
        @Override
        public void onDisconnected(CameraDevice camera) {
            MediaLogUtils.i(TAG, "---onDisconnected--- ");
            // Clearing the field stops setRotation from restarting capture and stops stopCapture
            // from closing the device again.
            camera.close();
            mCameraDevice = null;
        }

        // 打开相机异常
        @Override
        public void onError(CameraDevice camera, int error) {
            MediaLogUtils.i(TAG, "---onError--- ");
            camera.close();
            mCameraDevice = null;
        }

        // 打开相机成功，开启预览会话
        @Override
        public void onOpened(CameraDevice camera) {
            MediaLogUtils.i(TAG, "---onOpened--- ");
            try {
                // Stored first so stopCapture can close the device even if building the session
                // fails below.
                mCameraDevice = camera;

                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                StreamConfigurationMap streamConfigurationMap = mCameraManager.getCameraCharacteristics(String.valueOf(mPreviewPosition)).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfigurationMap != null) {
                    // 各个分辨率 Log
                    android.util.Size[] outputSizes = streamConfigurationMap.getOutputSizes(IMAGE_FORMAT);

                    // Largest and smallest sizes by pixel area, using SizeAreaComparator; they are
                    // only logged and do not affect the chosen resolution.
                    android.util.Size biggestSize = Collections.max(Arrays.asList(outputSizes), new SizeAreaComparator());
                    android.util.Size smallestSize = Collections.min(Arrays.asList(outputSizes), new SizeAreaComparator());

                    MediaLogUtils.i(TAG, " this camera support max resolution is " + biggestSize.getWidth() + "*" + biggestSize.getHeight());
                    MediaLogUtils.i(TAG, " this camera support min resolution is " + smallestSize.getWidth() + "*" + smallestSize.getHeight());
                }
                // 自动对焦
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                List<Surface> surfaces = new ArrayList<>();
                // Filter path: the camera draws into the GL renderer's texture, and no ImageReader
                // is created, so the image listener never runs.
                if (mIsOpenFilter) {
                    SurfaceTexture surfaceTexture = initGLRenderer();
                    surfaceTexture.setDefaultBufferSize(resolutionWidth, resolutionHeight);
                    Surface viewSurface = new Surface(surfaceTexture);
                    surfaces.add(viewSurface);
                    mPreviewBuilder.addTarget(viewSurface);
                } else {
                    // 设置画布类型和图片数量
                    mImageReader = ImageReader.newInstance(resolutionWidth, resolutionHeight, IMAGE_FORMAT, MAX_IMAGES);
                    mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);
                    surfaces.add(mImageReader.getSurface());

                    SurfaceTexture previewTexture = getSurfaceTexture();
                    previewTexture.setDefaultBufferSize(resolutionWidth, resolutionHeight);
                    Surface cameraSurface = new Surface(previewTexture);
                    surfaces.add(cameraSurface);
                    // Only the view surface is a request target here; the reader surface is added
                    // in onConfigured.
                    mPreviewBuilder.addTarget(cameraSurface);
                }
                // Both surfaces must be listed here to be usable as targets later; the result is
                // reported to mSessionStateCallback.
                mCameraDevice.createCaptureSession(surfaces, mSessionStateCallback, mHandler);

            } catch (CameraAccessException e) {
                MediaLogUtils.e(TAG, e.toString());
            }
        }
    };

    /**
     * 这是接收到画面视频流的监听回调
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public synchronized void onImageAvailable(ImageReader reader) {
            // Takes the newest frame and drops older queued ones; null when none is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                // The conversion mode argument is 2 for soft encoding and 1 otherwise.
                byte[] yuvBytes = YuvUtils.YUV_420_888(image, mIsSoftEncode ? 2 : 1);
                encodeOneFrame(yuvBytes, false, resolutionWidth, resolutionHeight);
            } catch (Exception e) {
                MediaLogUtils.e(TAG, e.toString());
            } finally {
                // Closing in finally frees a reader slot even when conversion or encoding throws;
                // otherwise the two-image limit would stop new frames.
                image.close();
            }
        }
    };

    private CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // A failed configuration is only logged; nothing retries, and no frames arrive.
            MediaLogUtils.i(TAG, "---onConfigureFailed--- ");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            MediaLogUtils.i(TAG, "---onConfigured--- ");
            try {
                if (!mIsOpenFilter) {
                    // Adds the reader as a second target, so each repeated capture fills both the
                    // preview and the encoder input.
                    mPreviewBuilder.addTarget(mImageReader.getSurface());
                }
                // 设置反复捕获数据的请求，这样预览界面就会一直有数据显示
                session.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureCallback, mHandler);
                // The session is kept only if the repeating request was accepted.
                mCameraCaptureSession = session;
            } catch (CameraAccessException e) {
                MediaLogUtils.e(TAG, e.toString());
            }
        }
    };

    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    private static final class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Areas are computed in long to avoid int overflow, and signum reduces the result to
            // -1, 0 or 1. Example: 1920×1080 against 1280×720 gives 2073600 - 921600 > 0, so the
            // result is 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
