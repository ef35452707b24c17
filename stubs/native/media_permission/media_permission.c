/* Stand-in for libmedia_permission.so, the licence-server side of
 * com.tutk.libTUTKMedia.permission.PermissionCheck. It always refuses: the check URL points at a port
 * on this machine where no licence server answers, so every check fails with an IO error, and the
 * stored answer stays a refusal until setCheck stores another. */
#include <jni.h>

#define NOT_CHECKED (-1)

static int checked = NOT_CHECKED;

JNIEXPORT jstring JNICALL
Java_com_tutk_libTUTKMedia_permission_PermissionCheck_getDomainUrl(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "https://127.0.0.1:1/license/check");
}

JNIEXPORT jint JNICALL
Java_com_tutk_libTUTKMedia_permission_PermissionCheck_getChecked(JNIEnv *env, jclass cls)
{
    return checked;
}

JNIEXPORT void JNICALL
Java_com_tutk_libTUTKMedia_permission_PermissionCheck_setCheck(JNIEnv *env, jclass cls, jint result)
{
    checked = result;
}
