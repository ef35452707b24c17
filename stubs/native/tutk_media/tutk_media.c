/*
 * Stand-in for libtutk_media.so, the codec library behind com.tutk.ffmpeg.FFmpeg.
 * Hands on to Debian's libavcodec / libswscale:
 *  - audio: codec 137 (G.711 u-law) and 138 (G.711 A-law), 16-bit LE mono PCM in/out;
 *  - video decode: id 78 (H.264) / 80 (HEVC), one Annex-B access unit in, an I420 picture out
 *    (RGB565 after nativeOpenDecodeCallback(h, 3)), wh = width/height or -1/-1 when no picture;
 *  - video encode: id 78, YV12 in, Annex-B out with SPS/PPS on key frames (libx264, ultrafast,
 *    zerolatency), keyFlag[0] = 1 on key frames; w/h swapped for orientation 90/270.
 * nativeSetSurface keeps the Surface (global ref) and draws nothing.
 * Handles are pointers kept in a table of live handles; -1 (or a stopped handle) is a no-op.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVFrame *pic;
    AVPacket *pkt;
    struct SwsContext *sws;
    jobject surface;
    int rgb565;
    int64_t pts;
} Codec;

#define MAX_HANDLES 64
static Codec *live[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

/* Takes the lock; returns the codec for a live handle (lock held) or NULL (lock released). */
static Codec *acquire(jlong h) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (h != -1 && live[i] == (Codec *) (intptr_t) h) return live[i];
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void release(void) {
    pthread_mutex_unlock(&lock);
}

static void free_codec(JNIEnv *env, Codec *c) {
    if (c->surface) (*env)->DeleteGlobalRef(env, c->surface);
    sws_freeContext(c->sws);
    av_packet_free(&c->pkt);
    av_frame_free(&c->frame);
    av_frame_free(&c->pic);
    avcodec_free_context(&c->ctx);
    av_free(c);
}

/* Opens ctx (already configured) and registers it; returns the handle or -1. */
static jlong open_codec(JNIEnv *env, const AVCodec *codec, AVCodecContext *ctx) {
    Codec *c = av_mallocz(sizeof(Codec));
    c->ctx = ctx;
    c->frame = av_frame_alloc();
    c->pic = av_frame_alloc();
    c->pkt = av_packet_alloc();
    if (avcodec_open2(ctx, codec, NULL) < 0) {
        free_codec(env, c);
        return -1;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!live[i]) {
            live[i] = c;
            pthread_mutex_unlock(&lock);
            return (jlong) (intptr_t) c;
        }
    }
    pthread_mutex_unlock(&lock);
    free_codec(env, c);
    return -1;
}

static void stop(JNIEnv *env, jlong h) {
    if (!acquire(h)) return;
    for (int i = 0; i < MAX_HANDLES; i++)
        if (live[i] == (Codec *) (intptr_t) h) live[i] = NULL;
    free_codec(env, (Codec *) (intptr_t) h);
    release();
}

static enum AVCodecID audio_id(int id) {
    return id == 137 ? AV_CODEC_ID_PCM_MULAW : id == 138 ? AV_CODEC_ID_PCM_ALAW : AV_CODEC_ID_NONE;
}

static enum AVCodecID video_id(int id) {
    return id == 78 ? AV_CODEC_ID_H264 : id == 80 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_NONE;
}

static jbyteArray to_array(JNIEnv *env, const uint8_t *data, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

/* Copies the Java bytes into the codec's packet (with libavcodec's padding). */
static int fill_packet(JNIEnv *env, Codec *c, jbyteArray data, jint len) {
    if (!data || len <= 0 || len > (*env)->GetArrayLength(env, data)) return -1;
    av_packet_unref(c->pkt);
    if (av_new_packet(c->pkt, len) < 0) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) c->pkt->data);
    return 0;
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_printInfo(JNIEnv *env, jclass cls) {
}

/* channels / bit are the callers' bit-width flag and 0: always mono 16-bit. */
static jlong start_audio(JNIEnv *env, jint id, jint rate, int encode) {
    enum AVCodecID cid = audio_id(id);
    const AVCodec *codec = cid == AV_CODEC_ID_NONE ? NULL
            : encode ? avcodec_find_encoder(cid) : avcodec_find_decoder(cid);
    if (!codec || rate <= 0) return -1;
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    ctx->sample_rate = rate;
    ctx->sample_fmt = AV_SAMPLE_FMT_S16;
    av_channel_layout_default(&ctx->ch_layout, 1);
    return open_codec(env, codec, ctx);
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartEncodeAudio(JNIEnv *env, jobject obj,
        jint id, jint sampleRate, jint channels, jint bit) {
    return start_audio(env, id, sampleRate, 1);
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartDecodeAudio(JNIEnv *env, jobject obj,
        jint id, jint sampleRate, jint channels, jint bit) {
    return start_audio(env, id, sampleRate, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeEncodeOneAudio(JNIEnv *env, jobject obj,
        jlong h, jbyteArray pcm, jint len) {
    Codec *c = acquire(h);
    if (!c) return NULL;
    jbyteArray out = NULL;
    AVFrame *f = c->frame;
    av_frame_unref(f);
    f->nb_samples = len / 2;
    f->format = AV_SAMPLE_FMT_S16;
    av_channel_layout_copy(&f->ch_layout, &c->ctx->ch_layout);
    if (pcm && f->nb_samples > 0 && len <= (*env)->GetArrayLength(env, pcm) && av_frame_get_buffer(f, 0) == 0) {
        (*env)->GetByteArrayRegion(env, pcm, 0, f->nb_samples * 2, (jbyte *) f->data[0]);
        if (avcodec_send_frame(c->ctx, f) == 0 && avcodec_receive_packet(c->ctx, c->pkt) == 0) {
            out = to_array(env, c->pkt->data, c->pkt->size);
            av_packet_unref(c->pkt);
        }
    }
    release();
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeDecodeOneAudio(JNIEnv *env, jobject obj,
        jlong h, jbyteArray data, jint len) {
    Codec *c = acquire(h);
    if (!c) return NULL;
    jbyteArray out = NULL;
    if (fill_packet(env, c, data, len) == 0 && avcodec_send_packet(c->ctx, c->pkt) == 0
            && avcodec_receive_frame(c->ctx, c->frame) == 0) {
        out = to_array(env, c->frame->data[0], c->frame->nb_samples * 2);
    }
    release();
    return out;
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartDecodeVideo(JNIEnv *env, jobject obj, jint id) {
    enum AVCodecID cid = video_id(id);
    const AVCodec *codec = cid == AV_CODEC_ID_NONE ? NULL : avcodec_find_decoder(cid);
    if (!codec) return -1;
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    ctx->thread_count = 1;
    return open_codec(env, codec, ctx);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeSetSurface(JNIEnv *env, jobject obj, jlong h, jobject surface) {
    Codec *c = acquire(h);
    if (!c) return;
    if (c->surface) (*env)->DeleteGlobalRef(env, c->surface);
    c->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    release();
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeOpenDecodeCallback(JNIEnv *env, jobject obj, jlong h, jint fmt) {
    Codec *c = acquire(h);
    if (!c) return;
    c->rgb565 = fmt == 3;
    release();
}

/* Converts the decoded frame to a packed I420 (or RGB565) Java array. */
static jbyteArray picture(JNIEnv *env, Codec *c) {
    AVFrame *f = c->pic;
    int w = f->width, h = f->height;
    enum AVPixelFormat src = f->format == AV_PIX_FMT_YUVJ420P ? AV_PIX_FMT_YUV420P : f->format;
    enum AVPixelFormat dst = c->rgb565 ? AV_PIX_FMT_RGB565 : AV_PIX_FMT_YUV420P;
    int size = av_image_get_buffer_size(dst, w, h, 1);
    uint8_t *buf = av_malloc(size);
    uint8_t *planes[4];
    int strides[4];
    av_image_fill_arrays(planes, strides, buf, dst, w, h, 1);
    if (src == dst) {
        av_image_copy(planes, strides, (const uint8_t **) f->data, f->linesize, dst, w, h);
    } else {
        c->sws = sws_getCachedContext(c->sws, w, h, src, w, h, dst, SWS_BILINEAR, NULL, NULL, NULL);
        if (c->sws) sws_scale(c->sws, (const uint8_t *const *) f->data, f->linesize, 0, h, planes, strides);
    }
    jbyteArray out = c->sws || src == dst ? to_array(env, buf, size) : NULL;
    av_free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeDecodeOneVideo(JNIEnv *env, jobject obj,
        jlong h, jbyteArray data, jint len, jintArray wh) {
    jint size[2] = {-1, -1};
    jbyteArray out = NULL;
    Codec *c = acquire(h);
    if (c) {
        if (fill_packet(env, c, data, len) == 0 && avcodec_send_packet(c->ctx, c->pkt) == 0) {
            int got = 0;
            while (avcodec_receive_frame(c->ctx, c->frame) == 0) {   /* keep the newest */
                av_frame_unref(c->pic);
                av_frame_move_ref(c->pic, c->frame);
                got = 1;
            }
            if (got && (out = picture(env, c)) != NULL) {
                size[0] = c->pic->width;
                size[1] = c->pic->height;
            }
        }
        release();
    }
    if (wh && (*env)->GetArrayLength(env, wh) >= 2) (*env)->SetIntArrayRegion(env, wh, 0, 2, size);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStartEncodeVideo(JNIEnv *env, jobject obj, jint id,
        jint orientation, jint width, jint height, jint fps, jlong bitRate, jint gopSeconds) {
    enum AVCodecID cid = video_id(id);
    const AVCodec *codec = cid == AV_CODEC_ID_H264 ? avcodec_find_encoder_by_name("libx264") : NULL;
    if (!codec && cid != AV_CODEC_ID_NONE) codec = avcodec_find_encoder(cid);
    if (!codec || width <= 0 || height <= 0) return -1;
    if (fps <= 0) fps = 15;
    AVCodecContext *ctx = avcodec_alloc_context3(codec);
    /* frames arrive already rotated */
    ctx->width = orientation == 90 || orientation == 270 ? height : width;
    ctx->height = orientation == 90 || orientation == 270 ? width : height;
    ctx->pix_fmt = AV_PIX_FMT_YUV420P;
    ctx->time_base = (AVRational) {1, fps};
    ctx->framerate = (AVRational) {fps, 1};
    ctx->bit_rate = bitRate;
    ctx->gop_size = gopSeconds > 0 ? fps * gopSeconds : fps;
    ctx->max_b_frames = 0;
    ctx->thread_count = 1;
    av_opt_set(ctx->priv_data, "preset", "ultrafast", 0);
    av_opt_set(ctx->priv_data, "tune", "zerolatency", 0);
    return open_codec(env, codec, ctx);
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeEncodeOneVideo(JNIEnv *env, jobject obj,
        jlong h, jbyteArray yv12, jintArray keyFlag) {
    Codec *c = acquire(h);
    if (!c) return NULL;
    jbyteArray out = NULL;
    AVCodecContext *ctx = c->ctx;
    AVFrame *f = c->frame;
    int w = ctx->width, ht = ctx->height, cw = w / 2, ch = ht / 2;
    av_frame_unref(f);
    f->width = w;
    f->height = ht;
    f->format = ctx->pix_fmt;
    if (yv12 && (*env)->GetArrayLength(env, yv12) >= w * ht + 2 * cw * ch && av_frame_get_buffer(f, 0) == 0) {
        /* YV12: Y plane, then V, then U */
        int offset[3] = {0, w * ht + cw * ch, w * ht};
        for (int p = 0; p < 3; p++) {
            int pw = p ? cw : w, rows = p ? ch : ht;
            for (int r = 0; r < rows; r++)
                (*env)->GetByteArrayRegion(env, yv12, offset[p] + r * pw, pw, (jbyte *) f->data[p] + r * f->linesize[p]);
        }
        f->pts = c->pts++;
        if (avcodec_send_frame(ctx, f) == 0 && avcodec_receive_packet(ctx, c->pkt) == 0) {
            out = to_array(env, c->pkt->data, c->pkt->size);
            jint key = (c->pkt->flags & AV_PKT_FLAG_KEY) ? 1 : 0;
            if (keyFlag && (*env)->GetArrayLength(env, keyFlag) >= 1) (*env)->SetIntArrayRegion(env, keyFlag, 0, 1, &key);
            av_packet_unref(c->pkt);
        }
    }
    release();
    return out;
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopEncodeVideo(JNIEnv *env, jobject obj, jlong h) {
    stop(env, h);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopEncodeAudio(JNIEnv *env, jobject obj, jlong h) {
    stop(env, h);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopDecodeVideo(JNIEnv *env, jobject obj, jlong h) {
    stop(env, h);
}

JNIEXPORT void JNICALL Java_com_tutk_ffmpeg_FFmpeg_nativeStopDecodeAudio(JNIEnv *env, jobject obj, jlong h) {
    stop(env, h);
}
