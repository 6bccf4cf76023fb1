/*
 * Stand-in for the device's libqlmodem.so (com.galrenex.modemtool.ModemTool.sendAtCommand), which
 * passes AT commands to the cellular modem. There is no modem on this machine: every command is
 * answered "ERROR", as a modem answers a command it cannot carry out.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_galrenex_modemtool_ModemTool_sendAtCommand(JNIEnv *env, jclass clazz, jint socket, jstring cmd) {
    return (*env)->NewStringUTF(env, "ERROR");
}
