/*
 * Renders the current frame off-screen at the input size and passes an RGBA copy of its pixels to
 * the callback on each onDrawToFbo call. Before that, the caller must set the input size and
 * create the frame buffer (initFrameBuffer) and the pixel buffer with the same dimensions. Until
 * both buffers exist, the draw is skipped.
 */
package com.tutk.libTUTKMedia.magicfilter.filter.base;

import android.opengl.GLES20;

import com.tutk.libTUTKMedia.magicfilter.RendererCallback;
import com.tutk.libTUTKMedia.magicfilter.filter.base.gpuimage.GPUImageFilter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws the filtered 2D texture into a frame buffer at the encode resolution, reads the pixels back
 * (RGBA) and hands them to the renderer callback for encoding.
 */
public class MagicRecordFilter extends GPUImageFilter {

    private ByteBuffer mPixelBuffer;
    private RendererCallback mRendererCallback;

    public MagicRecordFilter() {
        super(FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
    }

    /**
     * Four bytes per pixel for RGBA. For example, 640 x 480 gives 1,228,800 bytes, which must
     * match the input size read back in onDrawToFbo.
     */
    public void initPixelBuffer(int width, int height) {
        mPixelBuffer = ByteBuffer.allocate(width * height * 4);
    }

    public void setRendererCallback(RendererCallback rendererCallback) {
        mRendererCallback = rendererCallback;
    }

    public void onDrawToFbo(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (mFrameBuffer == null || mPixelBuffer == null) {
            return;
        }
        GLES20.glViewport(0, 0, mInputWidth, mInputHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        draw(textureId, cubeBuffer, textureBuffer);
        mPixelBuffer.clear();
        GLES20.glReadPixels(0, 0, mInputWidth, mInputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (mRendererCallback != null) {
            // The callback gets a copy, so the shared buffer can be overwritten by the next frame.
            mRendererCallback.onARGBBytes(mPixelBuffer.array().clone(), mInputWidth, mInputHeight);
        }
    }
}
