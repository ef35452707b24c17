package com.tutk.libTUTKMedia.magicfilter.filter.base;

import android.opengl.GLES20;

import com.tutk.libTUTKMedia.magicfilter.filter.base.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

/**
 * Draws the filtered 2D texture onto the window surface at the display size.
 */
public class MagicCameraInputFilter extends GPUImageFilter {

    public MagicCameraInputFilter() {
        // Samples a plain 2D texture, such as the pass-through filter's frame buffer output, not
        // the camera's OES texture.
        super(FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
    }

    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Uses the display size, not the input size, because this draws to the window;
        // onDisplaySizeChanged must have run first.
        GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
        draw(textureId, cubeBuffer, textureBuffer);
    }
}
