/*
 * Stand-in for the app's native engine (libnative-lib), which is not rebuilt here.
 * Each native method of com.syvetix.Platform reports its name and arguments through the
 * Platform object's own outputDebug (the "SyveTix" log). It does nothing more: it never
 * calls Platform on its own.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void report(JNIEnv *env, jobject self, const char *fmt, ...)
{
    char line[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID outputDebug = (*env)->GetMethodID(env, cls, "outputDebug", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, outputDebug, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf as modified UTF-8. */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_mainThreadRunNative(JNIEnv *env, jobject self, jstring op, jstring para)
{
    char a[2048], b[2048];
    report(env, self, "mainThreadRunNative(%s, %s)", text(env, op, a, sizeof a), text(env, para, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_platformInitNative(JNIEnv *env, jobject self, jint apiVersion, jint versionCode, jstring deviceName, jstring filePath)
{
    char a[2048], b[2048];
    report(env, self, "platformInitNative(%d, %d, %s, %s)", apiVersion, versionCode,
           text(env, deviceName, a, sizeof a), text(env, filePath, b, sizeof b));
}

JNIEXPORT jboolean JNICALL Java_com_syvetix_Platform_platformVpnOnDataFromMachineNative(JNIEnv *env, jobject self, jbyteArray bytes, jint dataLen)
{
    report(env, self, "platformVpnOnDataFromMachineNative(%d)", dataLen);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_platformVpnOnStartResultNative(JNIEnv *env, jobject self, jstring result)
{
    char a[2048];
    report(env, self, "platformVpnOnStartResultNative(%s)", text(env, result, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_platformVpnOnStoppedNative(JNIEnv *env, jobject self)
{
    report(env, self, "platformVpnOnStoppedNative()");
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_platformOnUrlResponseNative(JNIEnv *env, jobject self, jstring urlPage, jstring data, jint urlReq)
{
    char a[2048], b[4096];
    report(env, self, "platformOnUrlResponseNative(%s, %s, %d)", text(env, urlPage, a, sizeof a),
           text(env, data, b, sizeof b), urlReq);
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_onJsCallbackNative(JNIEnv *env, jobject self, jstring cb)
{
    char a[4096];
    report(env, self, "onJsCallbackNative(%s)", text(env, cb, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_onNotificationNative(JNIEnv *env, jobject self, jstring pairId)
{
    char a[4096];
    report(env, self, "onNotificationNative(%s)", text(env, pairId, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_onAuthenticateResultNative(JNIEnv *env, jobject self, jstring reason, jstring result)
{
    char a[2048], b[2048];
    report(env, self, "onAuthenticateResultNative(%s, %s)", text(env, reason, a, sizeof a), text(env, result, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_syvetix_Platform_setInstanceIdNative(JNIEnv *env, jobject self, jstring instanceId)
{
    char a[4096];
    report(env, self, "setInstanceIdNative(%s)", text(env, instanceId, a, sizeof a));
}

JNIEXPORT jint JNICALL Java_com_syvetix_Platform_getModeNative(JNIEnv *env, jobject self)
{
    report(env, self, "getModeNative()");
    return 0;
}
