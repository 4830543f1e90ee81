/* Native half of com.tencent.common.utils.LinuxToolsJni. */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jint JNICALL Java_com_tencent_common_utils_LinuxToolsJni_Chmod(JNIEnv *env, jobject self,
                                                                         jstring path, jint mode) {
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return -1;
    }
    int ret = chmod(cpath, (mode_t) mode);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return ret;
}
