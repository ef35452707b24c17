/*
 * Renders camera frames with OpenGL ES 2 on its own HandlerThread, which owns an EGL context bound
 * to a TextureView's surface. sendInitMessage creates the camera's SurfaceTexture and queues
 * MSG_INIT, which builds the EGL context and the filters. Each new camera frame then queues
 * MSG_RENDER. drawFrame passes the frame through the selected filter, then through a record filter
 * that holds the RendererCallback, then through a display filter onto the screen. Filter, size and
 * rotation changes also arrive as messages, so all GL work stays on that one thread; MSG_UNINIT
 * tears everything down.
 */
package com.tutk.libTUTKMedia.magicfilter;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.TextureView;

import com.tutk.libTUTKMedia.magicfilter.filter.base.MagicCameraInputFilter;
import com.tutk.libTUTKMedia.magicfilter.filter.base.MagicRecordFilter;
import com.tutk.libTUTKMedia.magicfilter.filter.base.gpuimage.GPUImageFilter;
import com.tutk.libTUTKMedia.magicfilter.filter.helper.MagicFilterFactory;
import com.tutk.libTUTKMedia.magicfilter.filter.helper.MagicFilterType;
import com.tutk.libTUTKMedia.magicfilter.utils.OpenGlUtils;
import com.tutk.libTUTKMedia.magicfilter.utils.TextureRotationUtil;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CameraRenderer  {

	/**
	 * Message codes handled by the renderer thread's Handler; each one maps to one private method
	 * in handleMessage.
	 */
	private static final int MSG_INIT = 101;
	private static final int MSG_RENDER = 102;
	private static final int MSG_UNINIT = 103;
	private static final int MSG_CHANGE_FILTER = 104;
	private static final int MSG_CHANGE_SIZE = 105;
	private static final int MSG_CHANGE_ROTATION = 106;

	private static final String TAG = "CameraRenderer";

	private MagicCameraInputFilter mCameraInputFilter;

	private MagicRecordFilter mRecordFilter;

	private Handler mHandler;
	private HandlerThread mHandlerThread;

	/**
	 * Stays -1 until sendInitMessage creates a texture; MSG_INIT then replaces it with one made in
	 * the renderer's own context.
	 */
	private int mOESTextureId = -1;
	private SurfaceTexture mOESSurfaceTexture;

	private GPUImageFilter mFilter;

	private EGL10 mEgl;
	private EGLDisplay mEGLDisplay;
	private EGLContext mEGLContext;
	private EGLSurface mEglSurface;


	/**
	 * Vertex and texture coordinates for the on-screen draw; each buffer holds 8 floats, which is
	 * four vertices of two coordinates.
	 */
	private FloatBuffer mGLCubeBuffer;
	private FloatBuffer mGLTextureBuffer;

	/**
	 * Coordinates for the record pass, kept apart from the display ones so the recorded image can
	 * be mirrored and rotated differently.
	 */
	private FloatBuffer mRecordCubeBuffer;
	private FloatBuffer mRecordTextureBuffer;

	/**
	 * 4x4 matrix that SurfaceTexture.getTransformMatrix refills on every frame before it is handed
	 * to mFilter.
	 */
	private float[] transformMatrix = new float[16];

	private MagicFilterType mFilterType;

	/**
	 * Held weakly; supplies the Context, the display width and height, and the SurfaceTexture that
	 * the EGL window surface is built on.
	 */
	private WeakReference<TextureView> mWeakReference;

	private int mResolutionWidth;

	private int mResolutionHeight;

	private int mRotation;

	private boolean mIsFront;

	private RendererCallback mRendererCallback;


	/**
	 * Starts with the EGL "none" sentinels, so the fields read as uninitialized before MSG_INIT
	 * runs.
	 */
	public CameraRenderer() {
		mEgl = null;
		mEGLDisplay = EGL10.EGL_NO_DISPLAY;
		mEGLContext = EGL10.EGL_NO_CONTEXT;
	}

	/**
	 * Called for each new camera frame; posting MSG_RENDER moves the draw onto the renderer
	 * thread, and the null check drops frames once unInit has cleared mHandler.
	 */
	private SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MSG_RENDER);
			}
		}
	};

	/**
	 * Packs 4-byte pixels, read in R, G, B, A order, into ARGB ints. k advances 4 bytes per pixel,
	 * then skips the row padding of stride - width * pixelStride. For example, width 2,
	 * pixelStride 4 and stride 12 leave k at 8 after a row, and adding 4 brings it to 12. The
	 * array is sized height * stride, while only width entries per row are written, one row right
	 * after another.
	 */
	private int[] ARGBByte2Int(byte[] bytes, int width, int height, int stride, int pixelStride) {
		int bit8_argb;

		int[] colors = new int[height * stride];

		int k = 0;
		int h = 0;
		for (int i = 0; i < height; i++) {
			bit8_argb = 0;
			for (int j = 0; j < width; j++) {
				// 获取byte中的高八位,低八位
				bit8_argb |= (bytes[k++] & 0xff) << 16;

				bit8_argb |= (bytes[k++] & 0xff) << 8;

				bit8_argb |= (bytes[k++] & 0xff) << 0;

				bit8_argb |= (bytes[k++] & 0xff) << 24;

				// 给已知数组赋值
				colors[h++] = bit8_argb;
				bit8_argb = 0;
			}
			k += (stride - (width * pixelStride));
		}

		return colors;
	}

	/**
	 * Converts ARGB ints into one I420 buffer: a full Y plane, then U starting at width*height,
	 * then V starting at width*height*5/4. For 4x2 pixels that puts Y in bytes 0-7, U in 8-9 and V
	 * in 10-11, 12 bytes in total.
	 */
	private byte[] argb2I420(int[] argb, int width, int height) {
		int bit8_y, bit8_u1, bit8_v1;
		int bit8_argb, bit8_red, bit8_green, bit8_blue;
		byte[] byYUV = new byte[width * height * 3 / 2];
		int nY = 0;
		int nU = width * height;
		int nV = nU * 5 / 4;

		int k = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {

				bit8_y = 0;
				bit8_u1 = 0;
				bit8_v1 = 0;

				bit8_argb = 0;
				bit8_red = 0;
				bit8_green = 0;
				bit8_blue = 0;

				bit8_argb = argb[k];

				bit8_red = (argb[k] & 0x00ff0000) >> 16;
				bit8_green = (argb[k] & 0x0000ff00) >> 8;
				bit8_blue = (argb[k] & 0x000000ff) >> 0;

				// The integer coefficients are scaled by 256, so >>8 divides them back down, and
				// the +128 rounds before the offset is added.
				bit8_y = ((66 * bit8_red + 129 * bit8_green + 25 * bit8_blue + 128) >> 8) + 16;
				bit8_u1 = ((-38 * bit8_red - 74 * bit8_green + 112 * bit8_blue + 128) >> 8) + 128;
				bit8_v1 = ((112 * bit8_red - 94 * bit8_green - 18 * bit8_blue + 128) >> 8) + 128;

				// Each component is clamped to 0..255 before it is narrowed to a byte.
				bit8_y = (bit8_y < 0) ? 0 : ((bit8_y > 255) ? 255 : bit8_y);

				bit8_u1 = (bit8_u1 < 0) ? 0 : ((bit8_u1 > 255) ? 255 : bit8_u1);

				bit8_v1 = (bit8_v1 < 0) ? 0 : ((bit8_v1 > 255) ? 255 : bit8_v1);

				byYUV[nY++] = (byte) bit8_y;
				// Chroma comes only from the top-left pixel of each 2x2 block, which makes the U
				// and V planes quarter size.
				if ((row % 2 == 0) && (col % 2 == 0)) {
					byYUV[nU++] = (byte) bit8_u1;
					byYUV[nV++] = (byte) bit8_v1;
				}
				k += 1;
			}
		}

		return byYUV;
	}

	/**
	 * Runs on the renderer thread with the context current, so the old filter's GL objects can be
	 * destroyed and new ones created. As in initEGL, the new filter gets a framebuffer at the
	 * camera resolution and the current view size.
	 */
	private void changeFilter(MagicFilterType magicFilterType) {
		if (mFilter != null) {
			mFilter.destroy();
			mFilter = null;
		}
		mFilter = MagicFilterFactory.initFilters(magicFilterType);
		mFilter.init(mWeakReference.get().getContext());
		mFilter.initFrameBuffer(mResolutionWidth, mResolutionHeight);

		mFilter.onInputSizeChanged(mResolutionWidth, mResolutionHeight);
		mFilter.onDisplaySizeChanged(mWeakReference.get().getWidth(), mWeakReference.get().getHeight());
	}

	/**
	 * Passes the TextureView's current width and height to each filter that exists; the input
	 * resolution is left unchanged.
	 */
	private void changeSize() {
		int width = mWeakReference.get().getWidth();
		int height = mWeakReference.get().getHeight();
		if (mFilter != null) {
			mFilter.onDisplaySizeChanged(width, height);
		}

		if (mRecordFilter != null) {
			mRecordFilter.onDisplaySizeChanged(width, height);
		}

		if (mCameraInputFilter != null) {
			mCameraInputFilter.onDisplaySizeChanged(width, height);
		}
	}

	/**
	 * Rotation indexes 0..3; any other value leaves textureRotation null and put(null) throws.
	 * The record buffer gets initEGL's record mapping, which differs from this display mapping at
	 * 0 and 2.
	 */
	private void changeTextureRotation(int rotation) {
		float[] textureRotation = null;
		switch (rotation) {
			case 0:
				textureRotation = TextureRotationUtil.TEXTURE_ROTATED_180;
				break;
			case 1:
				textureRotation = TextureRotationUtil.TEXTURE_ROTATED_270;
				break;
			case 2:
				textureRotation = TextureRotationUtil.TEXTURE_NO_ROTATION;
				break;
			case 3:
				textureRotation = TextureRotationUtil.TEXTURE_ROTATED_90;
				break;
		}
		// clear resets the position to 0, so put overwrites the eight floats from the start;
		// position(0) lets the next draw read from the first coordinate.
		if (mGLTextureBuffer != null) {
			mGLTextureBuffer.clear();
			mGLTextureBuffer.put(textureRotation).position(0);
		}

		if (mRecordTextureBuffer != null) {
			mRecordTextureBuffer.clear();
			mRecordTextureBuffer.put(rotation == 0 ? TextureRotationUtil.TEXTURE_NO_ROTATION
					: rotation == 2 ? TextureRotationUtil.TEXTURE_ROTATED_180 : textureRotation).position(0);
		}
	}

	/**
	 * Draws one frame and returns early until MSG_INIT has built mCameraInputFilter.
	 */
	private synchronized void drawFrame() throws Exception {

		if (mCameraInputFilter == null) {
			return;
		}

		// updateTexImage latches the newest camera frame into the OES texture; this must happen
		// before any pass samples that texture.
		if (mOESSurfaceTexture != null) {
			mOESSurfaceTexture.updateTexImage();
			mOESSurfaceTexture.getTransformMatrix(transformMatrix);
		}

		if (mEgl != null) {

			// The viewport follows the view size, not the camera resolution.
			GLES20.glViewport(0, 0, mWeakReference.get().getWidth(), mWeakReference.get().getHeight());
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		}

		// With no selected filter, the raw OES texture goes straight to the record and display
		// passes. Otherwise mFilter draws into its own framebuffer and its output texture is used
		// instead.
		int textureId = mOESTextureId;

		if (mFilter != null) {
			mFilter.setTextureTransformMatrix(transformMatrix);
			textureId = mFilter.onDrawToTexture(mOESTextureId);
		}

		// The record pass runs first with the record coordinates, then the display pass runs with
		// the on-screen ones, both on the same filtered texture.
		if (mRecordFilter != null) {
			mRecordFilter.onDrawToFbo(textureId, mRecordCubeBuffer, mRecordTextureBuffer);
		}

		if (mCameraInputFilter != null) {
			mCameraInputFilter.onDrawFrame(textureId, mGLCubeBuffer, mGLTextureBuffer);
		}

		// Swapping buffers presents the frame on the TextureView's surface.
		if (mEgl != null) {
			mEgl.eglSwapBuffers(mEGLDisplay, mEglSurface);
		}

	}

	/**
	 * Reads width*height RGBA pixels from the currently bound framebuffer, starting at the
	 * lower-left corner; 640x480, for example, gives 1,228,800 bytes.
	 */
	private byte[] getARGB(int width, int height) {
		ByteBuffer bb = ByteBuffer.allocate(width * height * 4);

		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);

		return bb.array();
	}

	/**
	 * Builds the EGL display, config, window surface and context, then makes them current; every
	 * GL call after eglMakeCurrent, filter creation included, depends on that order. The config
	 * asks for 8-bit RGBA, a 32-bit buffer, ES 2 and rendering to a window.
	 */
	private void initEGL() {
		mEgl = (EGL10) EGLContext.getEGL();
		mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed! " + mEgl.eglGetError());
		}

		int[] version = new int[2];

		if (!mEgl.eglInitialize(mEGLDisplay, version)) {
			throw new RuntimeException("eglInitialize failed! " + mEgl.eglGetError());
		}

		int[] config_attr = new int[]{
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_BUFFER_SIZE, 32,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
				EGL10.EGL_NONE};

		int[] config_num = new int[1];

		EGLConfig[] eglConfigs = new EGLConfig[1];

		eglConfigs[0] = null;

		if (!mEgl.eglChooseConfig(mEGLDisplay, config_attr, eglConfigs, 1, config_num)) {

			throw new RuntimeException("eglChooseConfig failed! " + mEgl.eglGetError());

		}

		// The window surface is built on the TextureView's SurfaceTexture, so swapped frames
		// appear in that view.
		mEglSurface = mEgl.eglCreateWindowSurface(mEGLDisplay, eglConfigs[0], mWeakReference.get().getSurfaceTexture(), null);

		int[] context_attr = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

		mEGLContext = mEgl.eglCreateContext(mEGLDisplay, eglConfigs[0], EGL10.EGL_NO_CONTEXT, context_attr);

		if (mEGLDisplay == EGL10.EGL_NO_DISPLAY || mEGLContext == EGL10.EGL_NO_CONTEXT) {

			throw new RuntimeException("eglCreateContext fail failed! " + mEgl.eglGetError());
		}

		if (!mEgl.eglMakeCurrent(mEGLDisplay, mEglSurface, mEglSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed! " + mEgl.eglGetError());
		}

		// Filters are created only when null; unInit nulls them all, so each init builds fresh
		// ones.
		if (mFilter == null) {
			mFilter = MagicFilterFactory.initFilters(mFilterType);

			mFilter.init(mWeakReference.get().getContext());
			mFilter.initFrameBuffer(mResolutionWidth, mResolutionHeight);
			mFilter.onInputSizeChanged(mResolutionWidth, mResolutionHeight);
			mFilter.onDisplaySizeChanged(mWeakReference.get().getWidth(), mWeakReference.get().getHeight());
		}


		// 32 bytes hold 8 native-order floats: the four corners as x,y pairs.
		mGLCubeBuffer = ByteBuffer.allocateDirect(32)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mGLCubeBuffer.put(TextureRotationUtil.CUBE_HORIZONTAL_MIRROR).position(0);

		mGLTextureBuffer = ByteBuffer.allocateDirect(32)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_180).position(0);

		if (mCameraInputFilter == null) {
			mCameraInputFilter = new MagicCameraInputFilter();
			mCameraInputFilter.init(mWeakReference.get().getContext());
			mCameraInputFilter.onInputSizeChanged(mResolutionWidth, mResolutionHeight);
			mCameraInputFilter.onDisplaySizeChanged(mWeakReference.get().getWidth(), mWeakReference.get().getHeight());
		}

		if (mRecordFilter == null) {
			mRecordFilter = new MagicRecordFilter();
			mRecordFilter.init(mWeakReference.get().getContext());
			mRecordFilter.initFrameBuffer(mResolutionWidth, mResolutionHeight);
			mRecordFilter.initPixelBuffer(mResolutionWidth, mResolutionHeight);
			mRecordFilter.onInputSizeChanged(mResolutionWidth, mResolutionHeight);
			mRecordFilter.onDisplaySizeChanged(mWeakReference.get().getWidth(), mWeakReference.get().getHeight());
			mRecordFilter.setRendererCallback(mRendererCallback);
		}

		mRecordCubeBuffer = ByteBuffer.allocateDirect(32)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mRecordCubeBuffer.clear();
		// The front camera records with the plain cube; the back camera gets the horizontally
		// mirrored cube, the same one the display uses.
		mRecordCubeBuffer.put((mIsFront ? TextureRotationUtil.CUBE : TextureRotationUtil.CUBE_HORIZONTAL_MIRROR)).position(0);

		mRecordTextureBuffer = ByteBuffer.allocateDirect(32)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mRecordTextureBuffer.clear();
		float[] textureCords = null;
		// Sets the starting record rotation with the same mapping changeTextureRotation applies
		// later; rotations outside 0..3 leave textureCords null, and put then fails.
		switch (mRotation) {
			case 0:
				textureCords = TextureRotationUtil.TEXTURE_NO_ROTATION;
				break;
			case 1:
				textureCords = TextureRotationUtil.TEXTURE_ROTATED_270;
				break;
			case 2:
				textureCords = TextureRotationUtil.TEXTURE_ROTATED_180;
				break;
			case 3:
				textureCords = TextureRotationUtil.TEXTURE_ROTATED_90;
				break;
		}

		mRecordTextureBuffer.put(textureCords).position(0);
	}

	/**
	 * Tears down in order: stops frame callbacks, releases EGL, destroys the filters, stops the
	 * thread and drops the view reference. Each field is reset to null or to its sentinel whether
	 * or not it was set.
	 */
	private void unInit() {
		MediaLogUtils.i(TAG, "---unInitEGL---");

		// Removing the listener first stops this SurfaceTexture from posting new MSG_RENDER
		// messages.
		if (mOESSurfaceTexture != null) {
			mOESSurfaceTexture.setOnFrameAvailableListener(null);
			mOESSurfaceTexture.release();
		}
		mOESSurfaceTexture = null;


		if (mEgl != null) {
			// Unbinds the context before destroying it and the surface, then terminates the
			// display.
			mEgl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
			mEgl.eglDestroySurface(mEGLDisplay, mEglSurface);
			mEgl.eglTerminate(mEGLDisplay);
		}
		mEgl = null;
		mEGLDisplay = EGL10.EGL_NO_DISPLAY;
		mEGLContext = EGL10.EGL_NO_CONTEXT;
		mEglSurface = null;

		if (mFilter != null) {
			mFilter.destroy();
		}
		mFilter = null;

		if (mCameraInputFilter != null) {
			mCameraInputFilter.destroy();
		}
		mCameraInputFilter = null;

		if (mRecordFilter != null) {
			mRecordFilter.destroy();
			// The callback is dropped only when a record filter existed.
			mRecordFilter.setRendererCallback(null);
			mRendererCallback = null;
		}
		mRecordFilter = null;

		if (mHandlerThread != null) {
			mHandlerThread.quitSafely();
			try {
				// Runs on the handler thread itself (MSG_UNINIT), which must not join itself;
				// quitSafely lets the message finish and the thread end.
				if (Thread.currentThread() != mHandlerThread) mHandlerThread.join();
			} catch (InterruptedException e) {
				MediaLogUtils.e(TAG, e.toString());
			}
		}
		mHandlerThread = null;
		mHandler = null;

		if (mWeakReference != null) {
			mWeakReference.clear();
		}
		mWeakReference = null;
	}

	/**
	 * Posts the new filter type to changeFilter on the renderer thread; does nothing before
	 * sendInitMessage or after teardown.
	 */
	public void sendChangeFilterMessage(MagicFilterType magicFilterType) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.obj = magicFilterType;
			msg.what = MSG_CHANGE_FILTER;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Call after the TextureView's size changes, so the filters learn the new display size.
	 */
	public void sendChangeSizeMessage() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_CHANGE_SIZE);
		}
	}

	/**
	 * The rotation is boxed into msg.obj and unboxed in handleMessage; valid values are 0..3.
	 */
	public void sendChangeTextureRotationMessage(int rotation) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.obj = rotation;
			msg.what = MSG_CHANGE_ROTATION;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Must be called before any other send* method, since they are no-ops until mHandler exists.
	 * The SurfaceTexture is made on the caller's thread and returned at once; MSG_INIT, sent once
	 * it exists, attaches it to a texture of the renderer's own context.
	 */
	public SurfaceTexture sendInitMessage(TextureView textureView, int resolutionWidth, int resolutionHeight, int rotation, boolean isFront, MagicFilterType filterType, RendererCallback rendererCallback) {
		MediaLogUtils.i(TAG, "---initEGL--- ");

		mWeakReference = new WeakReference<TextureView>(textureView);

		mResolutionWidth = resolutionWidth;

		mResolutionHeight = resolutionHeight;

		mRotation = rotation;

		mIsFront = isFront;

		mFilterType = filterType;

		mRendererCallback = rendererCallback;

		mHandlerThread = new HandlerThread("Renderer Thread");

		mHandlerThread.start();

		// Messages are handled one at a time, in order, on the renderer thread, so every GL call
		// runs where the EGL context is current.
		mHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_INIT:
						initEGL();
						// The texture made in sendInitMessage had no context current; the
						// SurfaceTexture moves to one made in this thread's context.
						mOESSurfaceTexture.detachFromGLContext();
						mOESTextureId = OpenGlUtils.getExternalOESTextureID();
						mOESSurfaceTexture.attachToGLContext(mOESTextureId);
						break;
					case MSG_RENDER:
						try {
							drawFrame();
						} catch (Exception e) {
							MediaLogUtils.e(TAG, e.toString());
						}
						break;
					case MSG_UNINIT:
						unInit();
						break;
					case MSG_CHANGE_FILTER:
						changeFilter((MagicFilterType) msg.obj);
						break;
					case MSG_CHANGE_SIZE:
						changeSize();
						break;
					case MSG_CHANGE_ROTATION:
						changeTextureRotation((Integer) msg.obj);
						break;
				}
			}
		};

		mOESTextureId = OpenGlUtils.getExternalOESTextureID();
		mOESSurfaceTexture = new SurfaceTexture(mOESTextureId);
		// The listener is set before MSG_INIT is queued, and drawFrame returns early while
		// mCameraInputFilter is still null.
		mOESSurfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);

		mHandler.sendEmptyMessage(MSG_INIT);
		return mOESSurfaceTexture;
	}

	/**
	 * Unlike the other send methods, this one does not check mHandler, so it must follow
	 * sendInitMessage; unInit then runs on the renderer thread and clears mHandler.
	 */
	public void sendUnInitMessage() {
		mHandler.sendEmptyMessage(MSG_UNINIT);
	}

}
