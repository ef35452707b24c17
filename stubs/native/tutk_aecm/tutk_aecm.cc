/*
 * Stand-in for libtutk_aecm.so, the echo canceller behind com.tutk.aecm.AECM.
 * Hands on to Debian's webrtc-audio-processing: an AudioProcessing with mobile echo control (AECM)
 * enabled. nativeBufferFarend feeds the far end (render) stream, nativeAecmProcess runs the near
 * end (capture) stream through it in 10 ms frames and writes the result to out; samples that do
 * not fill a 10 ms frame, or any frame the module refuses, are copied through unchanged.
 * AECM keeps no handle in Java, so one canceller serves the process (init / unInit).
 */
#include <jni.h>
#include <mutex>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

static std::mutex lock;
static webrtc::AudioProcessing *apm;
static int rate;

/* Runs n samples through fn in 10 ms mono frames; returns 0, or the module's error code. */
template <typename F>
static int frames(const jshort *in, jshort *out, int n, F fn) {
    webrtc::AudioFrame frame;
    int chunk = rate / 100, err = 0;
    if (chunk <= 0) return -1;
    for (int off = 0; off + chunk <= n; off += chunk) {
        frame.UpdateFrame(0, 0, in + off, chunk, rate, webrtc::AudioFrame::kNormalSpeech,
                webrtc::AudioFrame::kVadUnknown, 1);
        int r = fn(&frame);
        if (r != 0) err = r;
        if (out) memcpy(out + off, r == 0 ? frame.data_ : in + off, chunk * sizeof(jshort));
    }
    return err;
}

extern "C" {

JNIEXPORT void JNICALL Java_com_tutk_aecm_AECM_init(JNIEnv *env, jobject obj, jint sampleRate) {
    std::lock_guard<std::mutex> g(lock);
    delete apm;
    apm = webrtc::AudioProcessing::Create();
    rate = sampleRate;
    apm->echo_control_mobile()->Enable(true);
}

JNIEXPORT void JNICALL Java_com_tutk_aecm_AECM_unInit(JNIEnv *env, jobject obj) {
    std::lock_guard<std::mutex> g(lock);
    delete apm;
    apm = nullptr;
}

JNIEXPORT jint JNICALL Java_com_tutk_aecm_AECM_nativeBufferFarend(JNIEnv *env, jobject obj, jshortArray farend, jint n) {
    std::lock_guard<std::mutex> g(lock);
    if (!apm || !farend || n <= 0 || n > env->GetArrayLength(farend)) return -1;
    jshort *far = env->GetShortArrayElements(farend, nullptr);
    int r = frames(far, nullptr, n, [](webrtc::AudioFrame *f) { return apm->AnalyzeReverseStream(f); });
    env->ReleaseShortArrayElements(farend, far, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL Java_com_tutk_aecm_AECM_nativeAecmProcess(JNIEnv *env, jobject obj, jshortArray nearend,
        jshortArray nearendH, jshortArray out, jint n, jshort msInSndCardBuf) {
    std::lock_guard<std::mutex> g(lock);
    if (!nearend || !out || n <= 0 || n > env->GetArrayLength(nearend) || n > env->GetArrayLength(out)) return -1;
    jshort *in = env->GetShortArrayElements(nearend, nullptr);
    jshort *res = env->GetShortArrayElements(out, nullptr);
    memcpy(res, in, n * sizeof(jshort));
    int r = -1;
    if (apm) {
        r = frames(in, res, n, [msInSndCardBuf](webrtc::AudioFrame *f) {
            apm->set_stream_delay_ms(msInSndCardBuf);
            return apm->ProcessStream(f);
        });
    }
    env->ReleaseShortArrayElements(nearend, in, JNI_ABORT);
    env->ReleaseShortArrayElements(out, res, 0);
    return r;
}

}
