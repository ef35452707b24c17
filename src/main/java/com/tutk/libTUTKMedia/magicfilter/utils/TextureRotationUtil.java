package com.tutk.libTUTKMedia.magicfilter.utils;

/**
 * Quad vertex positions and texture coordinates (four vertices, triangle-strip order) for the
 * renderer's buffers.
 */
public class TextureRotationUtil {

    /**
     * (s, t) pairs matching CUBE's corner order; t is flipped, so texture row 0 lands at the top.
     */
    public static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public static final float[] TEXTURE_ROTATED_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    public static final float[] TEXTURE_ROTATED_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    public static final float[] TEXTURE_ROTATED_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};

    /**
     * Clip-space (x, y) pairs: bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] CUBE_HORIZONTAL_MIRROR = {1f, -1f, -1f, -1f, 1f, 1f, -1f, 1f};
}
