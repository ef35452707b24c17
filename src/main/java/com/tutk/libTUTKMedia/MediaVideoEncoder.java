/*
 * Encodes raw YUV frames with an Android MediaCodec for a given video MIME type and hands the
 * compressed frames to an OnEncodeListener. startEncoder picks an encoder, configures and starts
 * it, then launches EncodeThread; queueData appends frames to a synchronized list that the thread
 * drains oldest first. The thread feeds each frame to the codec, drains all ready output, keeps
 * the codec-config buffer, and delivers key frames with that buffer in front. stopEncoder ends the
 * thread and waits for it before stopping and releasing the codec, so the codec is not stopped
 * while the thread may still use it.
 */
package com.tutk.libTUTKMedia;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.tutk.libTUTKMedia.inner.OnEncodeListener;
import com.tutk.libTUTKMedia.obj.VideoDataInfo;
import com.tutk.libTUTKMedia.utils.MediaCodecUtils;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description: video encoder
 */
class MediaVideoEncoder {

	private static final String TAG = "MediaVideoEncode";

	private EncodeThread encodeThread;

	private MediaCodec mCodec;

	/**
	 * Frames waiting to be encoded, added by queueData on the caller's thread and removed by
	 * EncodeThread, which is why the list is synchronized.
	 */
	private volatile List<VideoDataInfo> mVDataBeans = Collections.synchronizedList(new ArrayList<>());

	private OnEncodeListener listener;

	/**
	 * Saved by startEncoder; EncodeThread reports width and height with every frame and uses
	 * iFrameInterval * frameRate as its forced key-frame spacing.
	 */
	private int width;
	private int height;
	private int frameRate;
	private int bitrate;
	private int iFrameInterval;

	/**
	 * Queues a frame only while the encode thread is running, so frames passed before startEncoder
	 * succeeds or after stopEncoder are dropped, as are empty arrays. The array itself is queued,
	 * not copied, so the caller must not refill it before it has been encoded.
	 */
	protected void queueData(byte[] pixel) {
		if (encodeThread != null && encodeThread.isRunning()) {
			if (pixel.length > 0) {
				VideoDataInfo vDataBean = new VideoDataInfo();
				vDataBean.mDataBytes = pixel;
				mVDataBeans.add(vDataBean);
			}
		}
	}

	public void setOnEncodeListener(OnEncodeListener listener) {
		this.listener = listener;
	}

	/**
	 * A supportRotation of 90 or 270 swaps the sides in the format, e.g. 1280x720 becomes
	 * 720x1280, while the stored width and height keep the caller's order for the listener.
	 */
	protected void startEncoder(String mime, int supportRotation, int width, int height, int fps, int bitrate, int iFrameInterval) {

		this.width = width;
		this.height = height;
		this.frameRate = fps;
		this.bitrate = bitrate;
		this.iFrameInterval = iFrameInterval;

		MediaFormat format;
		if (supportRotation == 90 || supportRotation == 270) {
			format = MediaFormat.createVideoFormat(mime, this.height, this.width);
		} else {
			format = MediaFormat.createVideoFormat(mime, this.width, this.height);
		}

		// From Lollipop the flexible YUV420 format is requested; older releases take the first of
		// the codec's formats that isSupportedColorFormat accepts.
		MediaCodecInfo mediaCodecInfo = selectEncoder(mime);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		} else {
			int colorFormat = selectColorFormat(mediaCodecInfo, mime);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		}
		format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iFrameInterval);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// VBR is set only when the encoder reports support for it; otherwise the codec's
			// default bitrate mode stays.
			if (mediaCodecInfo != null
					&& mediaCodecInfo.getCapabilitiesForType(mime).getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
				format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
				format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
			} else if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
				format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
			}
		}
		// Level 4 covers camera sizes up to 1920x1080 at 30 fps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
				format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4);
			} else if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
				format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
			}
		}

		// If no encoder matched, mediaCodecInfo is null and getName throws NullPointerException,
		// which lands in the catch: the listener is told encoding is unsupported and no thread
		// starts, so queueData keeps dropping frames.
		try {
			mCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
			mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mCodec.start();

		} catch (NullPointerException | IOException | IllegalStateException | IllegalArgumentException e) {
			MediaLogUtils.e(TAG, "Init Exception " + e.getMessage() + " mOnEncodeListener = " + this.listener);
			if (listener != null) {
				listener.onVideoEncodeUnSupport();
			}
			if (mCodec != null) {
				mCodec.stop();
				mCodec.release();
			}
			return;
		}

		encodeThread = new EncodeThread();
		encodeThread.start();
	}

	/**
	 * The thread is asked to stop and joined before the codec is stopped, because it calls into
	 * the codec on every pass; stop errors are only logged. Clearing the queue last discards
	 * frames that were never encoded.
	 */
	protected void stopEncoder() {
		if (encodeThread != null) {
			encodeThread.requestStop();
			try {
				encodeThread.join();
			} catch (InterruptedException e) {
				MediaLogUtils.e(TAG, "EncodeThread.join " + e.toString());
			}
			encodeThread = null;
		}
		try {
			if (mCodec != null) {
				mCodec.stop();
				mCodec.release();
			}
		} catch (Exception e) {
			MediaLogUtils.e(TAG, "MediaCodec.stop " + e.toString());
		}
		mVDataBeans.clear();
	}

	/**
	 * Spaces timestamps 1,000,000 / frameRate microseconds apart from a fixed offset of 132; e.g.
	 * at 25 fps frame 50 gets 132 + 50 * 1000000 / 25 = 2000132. frameIndex is long, so the
	 * product is computed in long arithmetic.
	 */
	private long computePresentationTimeUs(long frameIndex) {
		return 132 + frameIndex * 1000000 / frameRate;
	}

	/**
	 * Returns the first color format in the codec's list that isSupportedColorFormat accepts, or 0
	 * when none does.
	 */
	private int selectColorFormat(MediaCodecInfo codecInfo, String mime) {
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (isSupportedColorFormat(colorFormat)) {
				return colorFormat;
			}
		}
		return 0;
	}

	/**
	 * Scans every codec for an encoder listing mime, ignoring case. An encoder named
	 * MediaCodecUtils.ENCODE_H264_CPU_QCOM or ENCODE_HEVC_CPU_QCOM is returned at once; otherwise
	 * the first matching encoder in list order is returned, or null when there is none.
	 */
	private MediaCodecInfo selectEncoder(String mime) {
		MediaLogUtils.w(TAG, " mimeType = " + mime);
		int numCodecs = MediaCodecList.getCodecCount();
		int index = -1;
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (String type : types) {
				if (type.equalsIgnoreCase(mime)) {
					MediaLogUtils.w(TAG, " codec = " + codecInfo.getName());
					if (codecInfo.getName().equals(MediaCodecUtils.ENCODE_H264_CPU_QCOM) || codecInfo.getName().equals(MediaCodecUtils.ENCODE_HEVC_CPU_QCOM)) {
						return codecInfo;
					} else if (index == -1) {
						index = i;
					}
				}
			}
		}
		return index == -1 ? null : MediaCodecList.getCodecInfoAt(index);
	}

	/**
	 * Accepts only the five YUV420 planar and semi-planar layouts listed.
	 */
	private boolean isSupportedColorFormat(int colorFormat) {
		return (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
	}

	/**
	 * Runs the codec's input and output loop; mIsRunning is volatile so a requestStop call from
	 * another thread is seen on the next pass.
	 */
	private class EncodeThread extends Thread {
		private volatile boolean mIsRunning = true;

		public boolean isRunning() {
			return mIsRunning;
		}

		public void requestStop() {
			mIsRunning = false;
		}

		private int mCount = 0;

		@Override
		public synchronized void run() {
			super.run();
			MediaLogUtils.i(TAG, "===startThread===");

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			long startWhenMs = System.currentTimeMillis();

			long encodedFrameIndex = 0;
			// Counts delta frames since the last key frame. It starts at 0 only for the codec
			// named MediaCodecUtils.ENCODE_H264_CPU_GOOGLE; at -1 it is never incremented, so only
			// the codec's own key-frame flag marks key frames.
			int frameIntervalCount = 0;
			if (MediaCodecUtils.ENCODE_H264_CPU_GOOGLE.equals(mCodec.getName())) {
				frameIntervalCount = 0;
			} else {
				frameIntervalCount = -1;
			}

			byte[] spspps = null;

			while (mIsRunning) {
				// With nothing queued the thread sleeps 10 ms instead of spinning.
				if (mVDataBeans.isEmpty()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						MediaLogUtils.e(TAG, e.toString());
					}
					continue;
				}
				// The list is a synchronized list shared with queueData; frames are taken oldest
				// first and consumed even when no input buffer is free, so such frames are lost.
				VideoDataInfo bean = mVDataBeans.remove(0);
				byte[] pixel = null;
				if (bean != null && bean.mDataBytes != null && bean.mDataBytes.length != 0) {
					pixel = bean.mDataBytes;
				} else {
					continue;
				}

				int inputBufferIndex = -1;
				try {
					// A zero timeout returns at once; an IllegalStateException leaves the index at
					// -1 and is handled like no free buffer.
					inputBufferIndex = mCodec.dequeueInputBuffer(0);
				} catch (IllegalStateException e) {
					MediaLogUtils.e(TAG, "dequeueInputBuffer " + e.toString());
				}

				if (inputBufferIndex < 0) {
					continue;
				}

				ByteBuffer inputBuffer;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					inputBuffer = mCodec.getInputBuffer(inputBufferIndex);
				} else {
					inputBuffer = mCodec.getInputBuffers()[inputBufferIndex];
				}
				((Buffer) inputBuffer).clear();
				inputBuffer.put(pixel);

				long ptsUsec = computePresentationTimeUs(encodedFrameIndex);
				int outputBufferIndex = -1;
				try {
					mCodec.queueInputBuffer(inputBufferIndex, 0, pixel.length, ptsUsec, /*flags*/0);
					// The index advances only after queueing succeeds, so dropped frames leave no
					// gap in the timestamps.
					encodedFrameIndex++;

					outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
				} catch (IllegalStateException e) {
					MediaLogUtils.e(TAG, "dequeueOutputBuffer " + e.toString());
				}

				// mCount counts consecutive frames after which no output was ready; on the fifth
				// the listener is told encoding is unsupported and the count restarts, and any
				// ready output resets it.
				if (outputBufferIndex < 0) {
					if (++mCount >= 5) {
						if (listener != null) {
							listener.onVideoEncodeUnSupport();
						}
						mCount = 0;
					}
					continue;
				} else {
					mCount = 0;
				}


				// Drains every buffer ready now; the zero-timeout dequeue returns a negative
				// value, including the try-again and format-changed codes, when none remains,
				// which ends the loop.
				while (outputBufferIndex >= 0) {
					ByteBuffer outputBuffer = null;
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							outputBuffer = mCodec.getOutputBuffer(outputBufferIndex);
						} else {
							outputBuffer = mCodec.getOutputBuffers()[outputBufferIndex];
						}
					} catch (IllegalStateException e) {
						// The same index would fail again, so the drain ends here.
						MediaLogUtils.e(TAG, "getOutputBuffers " + e.toString());
						break;
					}

					// bufferInfo.size bytes are copied from the buffer's current position into a
					// fresh array, which the listener receives.
					byte[] dataBuf = new byte[bufferInfo.size];

					if (outputBuffer != null) {
						outputBuffer.get(dataBuf);
					}

					// Flags are compared with ==, so a buffer counts as config data only when that
					// is its only flag; it is kept in spspps and not delivered on its own.
					if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
						spspps = dataBuf;

					} else if (frameIntervalCount != iFrameInterval * frameRate
							&& !(bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME ||
							bufferInfo.flags == (MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_PARTIAL_FRAME))) {

						// Reached for a delta frame: the counter is below the forced interval and
						// the flags are neither KEY_FRAME alone nor KEY_FRAME with PARTIAL_FRAME.
						// A counter of -1 stays at -1.
						if (frameIntervalCount != -1) {
							frameIntervalCount++;
						}

						if (listener != null) {
							listener.onVideoEncodeCallback(dataBuf, width, height, false, System.currentTimeMillis());
						}

					} else { //sps & pps & i frame

						// A flagged key frame, or any frame arriving when the counter equals
						// iFrameInterval * frameRate (e.g. 2 s at 15 fps is 30 delta frames), is
						// delivered with the config bytes in front and marked as a key frame.
						// Before any config buffer it is not delivered, yet the counter still
						// resets.
						if (spspps != null) {
							byte[] keyframe = new byte[bufferInfo.size + spspps.length];
							System.arraycopy(spspps, 0, keyframe, 0, spspps.length);
							System.arraycopy(dataBuf, 0, keyframe, spspps.length, dataBuf.length);

							if (listener != null) {
								listener.onVideoEncodeCallback(keyframe, width, height, true, System.currentTimeMillis());
							}
						}

						frameIntervalCount = 0;
					}

					try {
						// Each buffer is released without rendering, since the codec was
						// configured with no output surface, before the next one is dequeued.
						mCodec.releaseOutputBuffer(outputBufferIndex, false);
						outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
					} catch (IllegalStateException e) {
						MediaLogUtils.e(TAG, "dequeueOutputBuffer " + e.toString());
					}
				}
			}
			MediaLogUtils.i(TAG, "===stopThread===");
		}
	}

}
