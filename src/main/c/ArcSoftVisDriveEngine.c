/*
 * Stand-in for the ArcSoft VisDrive engine library libArcSoftVisDriveEngine.so
 * (com.arcsoft.visdrive.sdk.ArcVisDriveEngine). The ADAS/DMS detection engine and its licence
 * server are not here. Activation and licence import are checks: they refuse. The engine stays
 * not activated, so init gives no handle and reports ARC_ERROR_NOT_ACTIVATED; the calls that need
 * an engine report ARC_ERROR_MODULE_IS_NOT_INTIALIZED.
 */
#include <jni.h>

#define ARC_ERROR_OK 0
#define ARC_ERROR_NOT_ACTIVATED (-4001)
#define ARC_ERROR_INVALID_LICENSE_DATA (-4013)
#define ARC_ERROR_ACTIVE_FILE_NOT_EXIST (-4014)
#define ARC_ERROR_MODULE_IS_NOT_INTIALIZED (-5001)

#define ENGINE(name) Java_com_arcsoft_visdrive_sdk_ArcVisDriveEngine_##name

static void setIntField(JNIEnv *env, jobject obj, const char *name, jint value) {
    if (obj == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "I");
    if (field != NULL) {
        (*env)->SetIntField(env, obj, field, value);
    }
}

JNIEXPORT jint JNICALL ENGINE(nativeActivate)(JNIEnv *env, jclass clazz, jstring appId, jstring appKey,
                                              jintArray mod, jobject activeEnvParam) {
    return ARC_ERROR_NOT_ACTIVATED;
}

JNIEXPORT jint JNICALL ENGINE(nativeImportLicenseInfo)(JNIEnv *env, jclass clazz, jobject info) {
    return ARC_ERROR_INVALID_LICENSE_DATA;
}

JNIEXPORT jint JNICALL ENGINE(nativeImportLicenseFile)(JNIEnv *env, jclass clazz, jstring fname) {
    return ARC_ERROR_INVALID_LICENSE_DATA;
}

JNIEXPORT void JNICALL ENGINE(nativeGetVersion)(JNIEnv *env, jclass clazz, jobject versionInfo) {
}

JNIEXPORT jint JNICALL ENGINE(nativeGetActivateStatus)(JNIEnv *env, jclass clazz, jint modType, jobject status) {
    setIntField(env, status, "modType", modType);
    setIntField(env, status, "status", ARC_ERROR_NOT_ACTIVATED);
    return ARC_ERROR_OK;
}

JNIEXPORT jint JNICALL ENGINE(nativeGetLicenseFileInfo)(JNIEnv *env, jclass clazz, jstring path, jobject info) {
    return ARC_ERROR_INVALID_LICENSE_DATA;
}

JNIEXPORT jint JNICALL ENGINE(nativeGetActivateFileInfo)(JNIEnv *env, jclass clazz, jstring path, jobject info) {
    return ARC_ERROR_ACTIVE_FILE_NOT_EXIST;
}

JNIEXPORT jlong JNICALL ENGINE(nativeInit)(JNIEnv *env, jobject thiz, jobjectArray array, jobject errorInfo) {
    setIntField(env, errorInfo, "errorCode", ARC_ERROR_NOT_ACTIVATED);
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(nativeUnInit)(JNIEnv *env, jobject thiz, jlong handle) {
    return ARC_ERROR_OK;
}

JNIEXPORT jint JNICALL ENGINE(nativeDetectDMS)(JNIEnv *env, jobject thiz, jlong handle, jint width, jint height,
                                               jint format, jobject data, jlong timeStamp, jobject result) {
    return ARC_ERROR_MODULE_IS_NOT_INTIALIZED;
}

JNIEXPORT jint JNICALL ENGINE(nativeDetectADAS)(JNIEnv *env, jobject thiz, jlong handle, jint width, jint height,
                                                jint format, jobject data, jlong timeStamp, jobject result) {
    return ARC_ERROR_MODULE_IS_NOT_INTIALIZED;
}

JNIEXPORT jint JNICALL ENGINE(nativeSetADASCalibInfo)(JNIEnv *env, jobject thiz, jlong handle, jobject info, jobject result) {
    return ARC_ERROR_MODULE_IS_NOT_INTIALIZED;
}

/* The calls taking a handle and one parameter object. */
#define HANDLE_OBJ(name) \
    JNIEXPORT jint JNICALL ENGINE(name)(JNIEnv *env, jobject thiz, jlong handle, jobject param) { \
        return ARC_ERROR_MODULE_IS_NOT_INTIALIZED; \
    }

/* The calls taking a handle, an alarm type and one parameter object. */
#define HANDLE_TYPE_OBJ(name) \
    JNIEXPORT jint JNICALL ENGINE(name)(JNIEnv *env, jobject thiz, jlong handle, jint typeId, jobject param) { \
        return ARC_ERROR_MODULE_IS_NOT_INTIALIZED; \
    }

HANDLE_OBJ(nativeSetDrivingStatus)
HANDLE_OBJ(nativeGetADASCalibInfo)
HANDLE_OBJ(nativeGetADASPCWParam)
HANDLE_OBJ(nativeSetADASPCWParam)
HANDLE_OBJ(nativeGetADASLaneLineAlarmRoi)
HANDLE_OBJ(nativeSetADASLaneLineAlarmRoi)
HANDLE_OBJ(nativeGetADASAlarmSensitivityParam)
HANDLE_OBJ(nativeSetADASAlarmSensitivityParam)
HANDLE_OBJ(nativeSetDMSAlarmRoiRect)
HANDLE_OBJ(nativeGetDMSAlarmRoiRect)
HANDLE_OBJ(nativeSetDMSDistractScopeParam)
HANDLE_OBJ(nativeGetDMSDistractScopeParam)
HANDLE_TYPE_OBJ(nativeSetADASAlarmParam)
HANDLE_TYPE_OBJ(nativeGetADASAlarmParam)
HANDLE_TYPE_OBJ(nativeSetDMSAlarmParam)
HANDLE_TYPE_OBJ(nativeGetDMSAlarmParam)
