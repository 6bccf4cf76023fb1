/*
 * Stand-in for the device's libqlpwd.so (com.ralravex.qlpwd.QLPWD). Its ciphers (the password
 * encryption and the SVR beacon encryption) and the MCU firmware file check are the maker's and
 * not known here: nothing is encrypted or decrypted, and the file check refuses.
 *   encrypt       -> an empty array (no encrypted form)
 *   encryptsvr    -> null (no packet)
 *   decryptsvr    -> the result stays unsuccessful (success = false)
 *   checkEncFile  -> false
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_ralravex_qlpwd_QLPWD_encrypt(JNIEnv *env, jclass clazz, jstring str) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralravex_qlpwd_QLPWD_encryptsvr(JNIEnv *env, jclass clazz, jbyteArray payload,
                                         jbyte year, jbyte month, jbyte day, jbyte hour,
                                         jbyte minute, jbyte second, jbyte dayOfWeek,
                                         jbyte statusLen, jbyteArray status) {
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_ralravex_qlpwd_QLPWD_decryptsvr(JNIEnv *env, jclass clazz, jbyteArray rdata, jobject resolver) {
    if (resolver == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, resolver);
    jfieldID success = (*env)->GetFieldID(env, cls, "success", "Z");
    if (success != NULL) {
        (*env)->SetBooleanField(env, resolver, success, JNI_FALSE);
    }
}

JNIEXPORT jboolean JNICALL
Java_com_ralravex_qlpwd_QLPWD_checkEncFile(JNIEnv *env, jclass clazz, jbyteArray fileBytes, jstring isImeiEncrypt) {
    return JNI_FALSE;
}
