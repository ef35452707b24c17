/*
 * Holds one shader program, built from a shared vertex shader and either the external-texture or a
 * 2D fragment shader, plus an optional frame buffer whose texture is the output. On the GL thread,
 * init comes first, then onInputSizeChanged and initFrameBuffer with matching sizes, then
 * setTextureTransformMatrix and onDrawToTexture for each frame, and destroy at the end. draw is
 * the shared step: subclasses call it with their own quad buffers, viewport and target, and read
 * the transform matrix, sizes and mFrameBuffer directly.
 */
package com.tutk.libTUTKMedia.magicfilter.filter.base.gpuimage;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tutk.libTUTKMedia.magicfilter.utils.OpenGlUtils;
import com.tutk.libTUTKMedia.magicfilter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Pass-through filter: samples the camera's external (OES) texture through the SurfaceTexture
 * transform matrix into its own frame buffer and returns that frame buffer's 2D texture.
 * Subclasses draw a 2D texture instead, with their own shaders.
 */
public class GPUImageFilter {

    /**
     * The texture coordinate is multiplied by textureTransform and only its xy is kept, so the
     * identity matrix leaves coordinates unchanged.
     */
    protected static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}\n";

    private static final String OES_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    protected static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private final String mFragmentShader;
    private final int mTextureTarget;
    private int mProgram;
    private int mPosition;
    private int mTextureCoordinate;
    private int mTransform;
    private int mInputImageTexture;
    /**
     * Starts as the identity, so a filter that is never given a matrix samples its texture
     * untransformed.
     */
    private final float[] mTransformMatrix = new float[16];
    private final FloatBuffer mCubeBuffer = floatBuffer(TextureRotationUtil.CUBE);
    private final FloatBuffer mTextureBuffer = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    protected int mInputWidth;
    protected int mInputHeight;
    protected int mDisplayWidth;
    protected int mDisplayHeight;
    /**
     * Holds the two ids from OpenGlUtils.createFrameBuffer: [0] is the frame buffer and [1] its
     * colour texture. It is null before creation and after destroy.
     */
    protected int[] mFrameBuffer;

    public GPUImageFilter() {
        this(OES_FRAGMENT_SHADER, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    protected GPUImageFilter(String fragmentShader, int textureTarget) {
        mFragmentShader = fragmentShader;
        mTextureTarget = textureTarget;
        Matrix.setIdentityM(mTransformMatrix, 0);
    }

    /**
     * Needs a current GL context. The names looked up here must match those declared in
     * VERTEX_SHADER and the fragment shaders.
     */
    public void init(Context context) {
        mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, mFragmentShader);
        mPosition = GLES20.glGetAttribLocation(mProgram, "position");
        mTextureCoordinate = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mTransform = GLES20.glGetUniformLocation(mProgram, "textureTransform");
        mInputImageTexture = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
    }

    public void initFrameBuffer(int width, int height) {
        // Drops any earlier frame buffer and texture first, so calling this again on a size change
        // does not leak GL objects.
        destroyFrameBuffer();
        mFrameBuffer = OpenGlUtils.createFrameBuffer(width, height);
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
    }

    public void setTextureTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, mTransformMatrix, 0, 16);
    }

    /** Draws the camera texture into this filter's frame buffer; returns its texture, or the input when there is none. */
    public int onDrawToTexture(int textureId) {
        if (mFrameBuffer == null) {
            return textureId;
        }
        // The viewport uses the input size, so the frame buffer should have been created with the
        // same width and height.
        GLES20.glViewport(0, 0, mInputWidth, mInputHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        draw(textureId, mCubeBuffer, mTextureBuffer);
        // Rebinding the default frame buffer lets later draws reach the window surface again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBuffer[1];
    }

    protected void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mProgram);
        // The attribute pointer reads from the buffer's current position, so it is reset to 0.
        // Each vertex has two floats, and four vertices are drawn as a triangle strip.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinate);
        GLES20.glUniformMatrix4fv(mTransform, 1, false, mTransformMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binds texture unit 0 with this filter's target (external OES or 2D), matching the
        // sampler uniform set to 0 below.
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniform1i(mInputImageTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPosition);
        GLES20.glDisableVertexAttribArray(mTextureCoordinate);
        GLES20.glBindTexture(mTextureTarget, 0);
    }

    public void destroy() {
        destroyFrameBuffer();
        GLES20.glDeleteProgram(mProgram);
        // Zero marks the program as gone; init must run again before drawing.
        mProgram = 0;
    }

    private void destroyFrameBuffer() {
        if (mFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mFrameBuffer, 1);
            mFrameBuffer = null;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data outside the Java heap, so the buffer is direct and in native byte
        // order. Each float takes four bytes, so the 8-value CUBE takes 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
