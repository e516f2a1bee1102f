/*
 * Stand-in for the native discovery library "iris-jni": the JNI side of
 * com.galsario.remote.discovery.DiscoveryHelperJni. A handshake probes each server with
 * iris_probe (iris-base) and reports through the Java callbacks, in the order the real library
 * does: PROBE_START, one onProbeResult (the server with the work type it answered on, 1 local or
 * 2 relay) or onProbeError per server, PROBE_FINISH; a stop reports PROBE_STOP. LAN discovery is
 * not offered.
 */
#include <jni.h>

int iris_probe(const char *address, int port);

enum { PROBE_INIT, PROBE_START, PROBE_FINISH, PROBE_STOPPING, PROBE_LOOP_EXIT, PROBE_STOP };
enum { ERROR_SOCKET_UNREACHABLE = 1 };

static void state(JNIEnv *env, jobject self, int value)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID changed = (*env)->GetMethodID(env, cls, "onProbeStateChanged", "(I)V");
    (*env)->CallVoidMethod(env, self, changed, value);
}

/* the work type the address answers on, 0 for none */
static int answers(JNIEnv *env, jobject bean, const char *getter, int port)
{
    jclass cls = (*env)->GetObjectClass(env, bean);
    jmethodID get = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallObjectMethod(env, bean, get);
    int ok = 0;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        ok = iris_probe(text, port);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    return ok;
}

JNIEXPORT jlong JNICALL Java_com_galsario_remote_discovery_DiscoveryHelperJni_nativeInitialize(JNIEnv *env, jobject self)
{
    return 1;
}

JNIEXPORT void JNICALL Java_com_galsario_remote_discovery_DiscoveryHelperJni_nativeDeinitialize(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_galsario_remote_discovery_DiscoveryHelperJni_nativeDiscoveryStart(
        JNIEnv *env, jobject self, jlong timeout, jint interval, jbyteArray hash)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_galsario_remote_discovery_DiscoveryHelperJni_nativeDiscoveryStop(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_com_galsario_remote_discovery_DiscoveryHelperJni_nativeHandshakeStart(
        JNIEnv *env, jobject self, jobjectArray servers, jint serverCount, jint responseTimeout, jboolean wakeOnLan)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID found = (*env)->GetMethodID(env, cls, "onProbeResult", "(Lcom/galsario/remote/bean/ServerBean;)V");
    jmethodID failed = (*env)->GetMethodID(env, cls, "onProbeError",
            "(Lcom/galsario/remote/bean/ServerBean;ILcom/galsario/remote/jni/StreamError;)V");
    jclass errorClass = (*env)->FindClass(env, "com/galsario/remote/jni/StreamError");
    jmethodID newError = (*env)->GetMethodID(env, errorClass, "<init>", "(II)V");
    jsize count = servers == NULL ? 0 : (*env)->GetArrayLength(env, servers);
    jsize i;

    state(env, self, PROBE_START);
    for (i = 0; i < count; i++) {
        jobject bean = (*env)->GetObjectArrayElement(env, servers, i);
        if (bean == NULL) {
            continue;
        }
        jmethodID getPort = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bean), "getMacPort", "()I");
        int port = (*env)->CallIntMethod(env, bean, getPort);
        int workType = answers(env, bean, "getMacAddr", port);
        if (workType == 0) {
            workType = answers(env, bean, "getMacIP", port);
        }
        if (workType != 0) {
            jmethodID setWorkType = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bean), "setMacWorkType",
                    "(I)Lcom/galsario/remote/bean/ServerBean;");
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, bean, setWorkType, workType));
            (*env)->CallVoidMethod(env, self, found, bean);
        } else {
            jobject error = (*env)->NewObject(env, errorClass, newError, 113, 0);
            (*env)->CallVoidMethod(env, self, failed, bean, ERROR_SOCKET_UNREACHABLE, error);
        }
        (*env)->DeleteLocalRef(env, bean);
    }
    state(env, self, PROBE_FINISH);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_galsario_remote_discovery_DiscoveryHelperJni_nativeHandshakeStop(JNIEnv *env, jobject self)
{
    state(env, self, PROBE_STOP);
}
