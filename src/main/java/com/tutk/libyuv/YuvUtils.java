package com.tutk.libyuv;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * libyuv conversions for the encoders. Each native converts a width x height source into dst
 * (width*height*3/2 bytes), rotated by rotation degrees (90 and 270 give height x width) and
 * mirrored when asked; it returns 0, or -1 on failure. "Argb" sources are R,G,B,A bytes.
 */
public class YuvUtils {
    static {
        // Runs once when the class is first used; if the library is missing, loading throws
        // UnsatisfiedLinkError.
        System.loadLibrary("yuvutils");
    }

    public static native int nativeArgbToYv12(byte[] src, int srcLen, int width, int height, byte[] dst, int rotation, boolean mirror);

    public static native int nativeArgbToI420(byte[] src, int srcLen, int width, int height, byte[] dst, int rotation, boolean mirror);

    public static native int nativeArgbToNV12(byte[] src, int srcLen, int width, int height, byte[] dst, int rotation, boolean mirror);

    /** Planar 4:2:0 in, the same plane order out (YV12 stays YV12). */
    public static native int nativeRotateYuv420p(byte[] src, int srcLen, int width, int height, byte[] dst, int rotation, boolean mirror);

    public static native int nativeNV21ToI420(byte[] src, int srcLen, int width, int height, byte[] dst, int rotation, boolean mirror);

    public static native int nativeNV21ToNV12(byte[] src, int srcLen, int width, int height, byte[] dst, int rotation, boolean mirror);

    /**
     * Packs a YUV_420_888 image: type 1 gives NV21 (Y, then V/U interleaved), any other type YV12
     * (Y, then V, then U).
     */
    public static byte[] YUV_420_888(Image image, int type) {
        int width = image.getWidth(), height = image.getHeight();
        // Chroma planes are a quarter of Y; e.g. 640x480 gives 307,200 Y bytes plus 2 x 76,800,
        // 460,800 in all. Odd sizes round chroma down.
        int chromaSize = (width / 2) * (height / 2);
        byte[] out = new byte[width * height + 2 * chromaSize];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, out, 0, 1);
        if (type == 1) {
            // NV21 interleaves V then U, so V (plane 2) fills the even offsets after Y and U
            // (plane 1) the odd ones.
            copyPlane(planes[2], width / 2, height / 2, out, width * height, 2);
            copyPlane(planes[1], width / 2, height / 2, out, width * height + 1, 2);
        } else {
            // YV12 stores the whole V plane before the whole U plane.
            copyPlane(planes[2], width / 2, height / 2, out, width * height, 1);
            copyPlane(planes[1], width / 2, height / 2, out, width * height + chromaSize, 1);
        }
        return out;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute reads with row and pixel strides handle row padding and interleaved
                // chroma (pixel stride 2) and leave the buffer position untouched.
                out[offset] = buffer.get(row * rowStride + col * pixelStride);
                offset += step;
            }
        }
    }
}
