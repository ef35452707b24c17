/*
 * Stand-in for the libyuv JNI library behind com.tutk.libyuv.YuvUtils.
 * Hands on to Debian's libyuv. Each call converts a width x height source (R,G,B,A bytes = libyuv
 * "ABGR", NV21, or planar 4:2:0) to I420 rotated by rotationDeg (0/90/180/270, 360 = 0; 90/270
 * give height x width), mirrors it when asked, and writes it to dst as I420, YV12 or NV12.
 * Returns 0, or -1 when an array is too small or libyuv refuses.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libyuv.h>

enum { OUT_I420, OUT_YV12, OUT_NV12 };

static int convert(JNIEnv *env, jbyteArray src, jint srcLen, jint w, jint h, jbyteArray dst, jint rot,
        jboolean mirror, uint32_t fourcc, int out) {
    int r = ((rot % 360) + 360) % 360;
    enum RotationMode mode = r == 90 ? kRotate90 : r == 180 ? kRotate180 : r == 270 ? kRotate270 : kRotate0;
    int dw = mode == kRotate90 || mode == kRotate270 ? h : w;
    int dh = dw == w ? h : w;
    int cw = (dw + 1) / 2, ch = (dh + 1) / 2, ysize = dw * dh, csize = cw * ch;
    int need = fourcc == FOURCC_ABGR ? w * h * 4 : w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
    if (!src || !dst || w <= 0 || h <= 0 || srcLen < need || (*env)->GetArrayLength(env, src) < srcLen
            || (*env)->GetArrayLength(env, dst) < ysize + 2 * csize) {
        return -1;
    }
    uint8_t *tmp = malloc(2 * (ysize + 2 * csize));
    uint8_t *y = tmp, *u = y + ysize, *v = u + csize;
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    int ret = ConvertToI420((const uint8_t *) in, srcLen, y, dw, u, cw, v, cw, 0, 0, w, h, w, h, mode, fourcc);
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    if (ret == 0 && mirror) {
        uint8_t *my = v + csize, *mu = my + ysize, *mv = mu + csize;
        ret = I420Mirror(y, dw, u, cw, v, cw, my, dw, mu, cw, mv, cw, dw, dh);
        y = my, u = mu, v = mv;
    }
    if (ret == 0) {
        jbyte *o = (*env)->GetByteArrayElements(env, dst, NULL);
        uint8_t *oy = (uint8_t *) o;
        memcpy(oy, y, ysize);
        if (out == OUT_NV12) {
            MergeUVPlane(u, cw, v, cw, oy + ysize, cw * 2, cw, ch);
        } else {
            memcpy(oy + ysize, out == OUT_YV12 ? v : u, csize);
            memcpy(oy + ysize + csize, out == OUT_YV12 ? u : v, csize);
        }
        (*env)->ReleaseByteArrayElements(env, dst, o, 0);
    }
    free(tmp);
    return ret == 0 ? 0 : -1;
}

#define YUV_METHOD(name, fourcc, out) \
    JNIEXPORT jint JNICALL Java_com_tutk_libyuv_YuvUtils_##name(JNIEnv *env, jclass cls, jbyteArray src, \
            jint srcLen, jint width, jint height, jbyteArray dst, jint rotation, jboolean mirror) { \
        return convert(env, src, srcLen, width, height, dst, rotation, mirror, fourcc, out); \
    }

YUV_METHOD(nativeArgbToYv12, FOURCC_ABGR, OUT_YV12)
YUV_METHOD(nativeArgbToI420, FOURCC_ABGR, OUT_I420)
YUV_METHOD(nativeArgbToNV12, FOURCC_ABGR, OUT_NV12)
/* planar 4:2:0 in, the same plane order out (YV12 stays YV12, I420 stays I420) */
YUV_METHOD(nativeRotateYuv420p, FOURCC_I420, OUT_I420)
YUV_METHOD(nativeNV21ToI420, FOURCC_NV21, OUT_I420)
YUV_METHOD(nativeNV21ToNV12, FOURCC_NV21, OUT_NV12)
