/*
 * Stand-in for the device's libcrc16.so (com.ralravex.dashcam.device.crc16.CRC16Utils.crc16).
 * CRC-16 over the string's bytes: polynomial 0x1021, start value 0xFFFF, no reflection and no
 * final XOR (CRC-16/CCITT-FALSE), the 16-bit form of the tree's CRC8 (start value all ones, no
 * reflection, no final XOR). The result is 0 to 0xFFFF.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_ralravex_dashcam_device_crc16_CRC16Utils_crc16(JNIEnv *env, jclass clazz, jstring code) {
    unsigned int crc = 0xFFFF;
    if (code == NULL) {
        return crc;
    }
    const char *bytes = (*env)->GetStringUTFChars(env, code, NULL);
    for (const unsigned char *p = (const unsigned char *) bytes; *p; p++) {
        crc ^= (unsigned int) *p << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
    }
    (*env)->ReleaseStringUTFChars(env, code, bytes);
    return (jint) crc;
}
