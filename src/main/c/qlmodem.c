/*
 * Stand-in for the device's libqlmodem.so (com.galrenex.modemtool.ModemTool.sendAtCommand), which
 * passes AT commands to the cellular modem. A plain modem with no radio: at+qcfg="reset" is answered
 * "OK" and the modem restarts, which the platform's telephony learns from the modem (here the host's,
 * com.ralravex.dashcam.device.host.HostSim.modemRestarting, when it is there): the SIM is not ready
 * until the modem is up again. Every other command is answered "ERROR", as a modem answers a command
 * it cannot carry out.
 */
#include <jni.h>
#include <strings.h>

static void restarting(JNIEnv *env) {
    jclass telephony = (*env)->FindClass(env, "com/ralravex/dashcam/device/host/HostSim");
    if (telephony == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, telephony, "modemRestarting", "()V");
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->CallStaticVoidMethod(env, telephony, method);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

JNIEXPORT jstring JNICALL
Java_com_galrenex_modemtool_ModemTool_sendAtCommand(JNIEnv *env, jclass clazz, jint socket, jstring cmd) {
    const char *at = cmd == NULL ? NULL : (*env)->GetStringUTFChars(env, cmd, NULL);
    int reset = at != NULL && strcasecmp(at, "at+qcfg=\"reset\"") == 0;
    if (at != NULL) {
        (*env)->ReleaseStringUTFChars(env, cmd, at);
    }
    if (reset) {
        restarting(env);
        return (*env)->NewStringUTF(env, "OK");
    }
    return (*env)->NewStringUTF(env, "ERROR");
}
