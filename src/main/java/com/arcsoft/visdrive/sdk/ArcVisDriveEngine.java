/*
 * Wraps a native ADAS and DMS engine, checking arguments in Java before each native call and
 * returning integer codes, with -2 for rejected arguments. Static methods cover activation,
 * license import and status queries, and they need no instance. Instance methods work on the
 * native handle that init stores. After a successful init the detect, driving-status and parameter
 * get/set methods are allowed; before that, or after unInit succeeds and resets handle to 0, they
 * return -10000. Getter and detect methods take objects that the caller creates and pass them to
 * the native call to receive results, so the nested members the code checks must already be
 * allocated.
 */
package com.arcsoft.visdrive.sdk;

import com.arcsoft.visdrive.sdk.constant.adas.ArcADASAlarmType;
import com.arcsoft.visdrive.sdk.constant.common.ArcImageFormat;
import com.arcsoft.visdrive.sdk.constant.common.ArcModType;
import com.arcsoft.visdrive.sdk.constant.dms.ArcDMSAlarmType;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASAlarmParam;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASCalibInfo;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASCalibResult;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASDetectResult;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASInitParam;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASLaneLineRange;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASPCWParam;
import com.arcsoft.visdrive.sdk.model.adas.ArcAdasSensitivityParam;
import com.arcsoft.visdrive.sdk.model.common.ArcActivateStatus;
import com.arcsoft.visdrive.sdk.model.common.ArcActiveEnvParam;
import com.arcsoft.visdrive.sdk.model.common.ArcActiveFileInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcDrivingStatus;
import com.arcsoft.visdrive.sdk.model.common.ArcImportLicenseInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcInitParamBase;
import com.arcsoft.visdrive.sdk.model.common.ArcInitParamInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcInitParamInfoDetail;
import com.arcsoft.visdrive.sdk.model.common.ArcLicenseFileInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcRect;
import com.arcsoft.visdrive.sdk.model.common.ArcVersionInfo;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSAlarmParam;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSDetectResult;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSDistractScope;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSInitParam;

import java.nio.ByteBuffer;

/**
 * Each instance tracks at most one native engine at a time through its own handle, and keeps its
 * own error holder for init.
 */
public class ArcVisDriveEngine {

    /**
     * Native engine handle, where 0 means no engine. init refuses to run while it is nonzero, and
     * the other instance methods, apart from unInit, return -10000 while it is 0. It is public, so
     * a direct write bypasses init and unInit.
     */
    public long handle = 0;

    //常量
    public final static int MOD_TYPE_ARRAY_MAX = 10; //算法模块数量上限
    /**
     * Two comparisons use this bound. storagePath in activate and modelPath in checkInitParam are
     * tested with >, so 256 chars pass. The paths in importLicenseFile, getLicenseFileInfo and
     * getActivateFileInfo are tested with >=, so they must be 255 chars or fewer.
     */
    public final static int LICENSE_FILE_PATH_LENGTH_MAX =256; //授权文件路径上限
    /**
     * Bound for appId and appKey in activate: 100 chars pass and 101 return -2.
     */
    public final static int ACTIVATE_ONLINE_INFO_LENGTH_MAX=100;
    /**
     * Bound on licenseInfo in importLicenseInfo, counted with String.length(), which counts UTF-16
     * units, not bytes.
     */
    public final static int LICENSE_FILE_INFO_SIZE_MAX=2048;

    // 加载本地算法库
    static {
        // Runs once when the class is initialized, so the native methods are bound before any use;
        // if the library cannot be loaded, the JVM throws UnsatisfiedLinkError here.
        System.loadLibrary("ArcSoftVisDriveEngine");
    }

    //构造函数与初始化

    /**
     * 构造函数
     */
    public ArcVisDriveEngine() {
        // The single error holder that every init call on this instance reuses; init returns the
        // code the native call leaves in it.
        initArcErrorInfo = new ArcErrorInfo();
    }

    //静态方法

    /**
     * 激活引擎
     *
     * @param appId         在 ArcSoft 开发者中心申请的 APP ID
     * @param appKey        在 ArcSoft 开发者中心申请的 APP Key
     * @param ArcModTypeSet 要激活的模块对应的编号，仅支持最多同时激活 MOD_TYPE_ARRAY_MAX 个模块
     * @param activeEnvParam 激活时所需额外的一些参数，例如存储路径，IMEI等
     * @return 返回码
     */
    public static int activate(String appId, String appKey, ArcModType[] ArcModTypeSet, ArcActiveEnvParam activeEnvParam) {
        // Each failed check returns -2 before the native side is reached.
        if (appId == null || appKey == null || ArcModTypeSet == null || activeEnvParam == null) {
            return -2;
        }

        if (appId.length() > ACTIVATE_ONLINE_INFO_LENGTH_MAX || appKey.length() > ACTIVATE_ONLINE_INFO_LENGTH_MAX) {
            return -2;
        }

        if (ArcModTypeSet.length > MOD_TYPE_ARRAY_MAX) {
            return -2;
        }

        boolean isLegal = true;
        // mods mirrors ArcModTypeSet by position and holds each type's integer value for the
        // native call; an empty array gives an empty mods and passes.
        int[] mods = new int[ArcModTypeSet.length];
        for (int i = 0; i < ArcModTypeSet.length; i++) {
            ArcModType item = ArcModTypeSet[i];
            // isLegal stays false after the first illegal entry, later slots are left at 0, and
            // the method returns -2. For example, [TYPE_ADAS, null, TYPE_DMS] fails at index 1
            // because null is neither legal type. Duplicates such as [TYPE_ADAS, TYPE_ADAS] are
            // not rejected here.
            isLegal &= checkModTypeIsLegal(item);
            if (isLegal) {
                mods[i] = item.getValue();
            }
        }

        if (!isLegal) {
            return -2;
        }

        // storagePath is required and may be up to 256 chars. IMEI is optional, but when it is
        // given it must be at most 40 chars.
        if (activeEnvParam.storagePath == null || activeEnvParam.storagePath.length() > LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }

        if(activeEnvParam.IMEI != null){
            if(activeEnvParam.IMEI.length() > 40)
                return -2;
        }

        return nativeActivate(appId, appKey, mods, activeEnvParam);
    }

    /**
     * Public, so it can be called directly without the checks that activate performs.
     */
    public static native int nativeActivate(String appId, String appKey, int[] mod, ArcActiveEnvParam activeEnvParam);

    /**
     * 从本地读取授权文件并激活
     *
     * @param filePath 授权文件路径
     * @return 返回码
     */
    public static int importLicenseFile(String filePath) {
        // The Java side never opens the file; it only rejects a null or empty path, or one of 256
        // chars or more.
        if (isEmpty(filePath)) {
            return -2;
        }
        if (filePath.length() >= LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }

        return nativeImportLicenseFile(filePath);
    }

    /**
     * 导入license信息并激活
     *
     * @param importLicenseInfo  输入的license信息
     * @return 返回码
     */
    public static int importLicenseInfo(ArcImportLicenseInfo importLicenseInfo) {
        if (importLicenseInfo == null) {
            return -2;
        }

        // Only licenseInfo is examined: it must be non-empty and at most 2048 chars. Nothing else
        // in the object is checked before the native call.
        String licenseInfo = importLicenseInfo.licenseInfo;
        if (isEmpty(licenseInfo)) {
            return -2;
        }
        if (licenseInfo.length() > LICENSE_FILE_INFO_SIZE_MAX) {
            return -2;
        }

        return nativeImportLicenseInfo(importLicenseInfo);
    }

    public static native int nativeImportLicenseInfo(ArcImportLicenseInfo importLicenseInfo);

    public static native int nativeImportLicenseFile(String fname);

    /**
     * 获取当前算法开发包中使用的算法模块的版本信息
     *
     * @param versionInfo 用于接收版本信息的对象
     * @return 返回码
     */
    public static int getVersionInfo(ArcVersionInfo versionInfo) {
        if (versionInfo == null) {
            return -2;
        }

        // The native routine returns void, so this method reports 0 whenever versionInfo is
        // non-null and cannot pass on a native failure.
        nativeGetVersion(versionInfo);
        return 0;
    }

    public static native void nativeGetVersion(ArcVersionInfo versionInfo);

    /**
     * 返回指定模块的激活状况
     *
     * @param modType 模块的类型 : 是ADAS还是DMS，请参考 ArcModType
     * @return 返回码
     */
    public static int getActivateStatus(ArcModType modType, ArcActivateStatus arcActivateStatus) {
        // modType is tested first, so a null or unsupported type returns -2 before the status
        // holder is examined.
        if (!checkModTypeIsLegal(modType)) {
            return -2;
        }

        if (arcActivateStatus == null) {
            return -2;
        }

        return nativeGetActivateStatus(modType.getValue(), arcActivateStatus);
    }

    public static native int nativeGetActivateStatus(int modType, ArcActivateStatus arcActivateStatus);

    /**
     * 解析授权文件，获取其中的信息
     *
     * @param filePath 授权文件路径
     * @return 返回码
     */
    public static int getLicenseFileInfo(String filePath, ArcLicenseFileInfo arcLicenseFileInfo) {
        // Same path bounds as importLicenseFile; arcLicenseFileInfo is handed to the native call
        // to receive the parsed fields.
        if (isEmpty(filePath)) {
            return -2;
        }
        if (filePath.length() >= LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }

        return nativeGetLicenseFileInfo(filePath,arcLicenseFileInfo);
    }

    public static native int nativeGetLicenseFileInfo(String filePath, ArcLicenseFileInfo arcLicenseFileInfo);

    /**
     * 返回导出的活跃文件信息，根据 ArcActiveFileInfo 获取相应的信息
     *
     * @param path 文件路径
     * @return 返回码
     */
    public static int getActivateFileInfo(String path, ArcActiveFileInfo activeFileInfo) {
        // Same path bounds as importLicenseFile; activeFileInfo is handed to the native call to
        // receive the file's details.
        if (isEmpty(path)) {
            return -2;
        }
        if (path.length() >= LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }

        return nativeGetActivateFileInfo(path,activeFileInfo);
    }

    public static native int nativeGetActivateFileInfo(String path,ArcActiveFileInfo activeFileInfo);

    /**
     * Accepts only TYPE_ADAS and TYPE_DMS, and returns false for null or any other constant.
     * activate, getActivateStatus and init use it.
     */
    public static boolean checkModTypeIsLegal(ArcModType modType) {
        return modType == ArcModType.TYPE_ADAS || modType == ArcModType.TYPE_DMS;
    }

    /**
     * True for null or zero length; a string of spaces counts as non-empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    //成员方法

    public final ArcErrorInfo initArcErrorInfo;


    /**
     * Returns true when the parameter object suits modtype and its required fields are set. An
     * object that is neither ArcADASInitParam nor ArcDMSInitParam skips both instanceof tests and
     * yields true.
     */
    public static boolean checkInitParam(ArcModType modtype, ArcInitParamBase arcInitParamBase) {
        boolean ret = true;
        if (arcInitParamBase instanceof ArcADASInitParam) {
            ArcADASInitParam adasInitParam = (ArcADASInitParam) arcInitParamBase;
            if (modtype == ArcModType.TYPE_ADAS) {
                boolean paramValid = true;
                // For ADAS, arcADASImageInitInfo, arcADASIntrinsicParam, arcADASCalibInfo and a
                // modelPath of 1 to 256 chars must all be present.
                paramValid = (adasInitParam.arcADASImageInitInfo != null)
                        && (adasInitParam.arcADASIntrinsicParam != null)
                        && (adasInitParam.arcADASCalibInfo != null)
                        && (adasInitParam.modelPath != null && !isEmpty(adasInitParam.modelPath) && adasInitParam.modelPath.length() <= LICENSE_FILE_PATH_LENGTH_MAX);
                if (paramValid) {
                    // imageFormat is read only after arcADASImageInitInfo is known to be non-null,
                    // so this line cannot throw. The value must equal the NV12 or NV21 code.
                    ret &= (adasInitParam.arcADASImageInitInfo.imageFormat == ArcImageFormat.ARC_IMAGE_FORMAT_NV12.getValue()) ||
                            (adasInitParam.arcADASImageInitInfo.imageFormat == ArcImageFormat.ARC_IMAGE_FORMAT_NV21.getValue());
                } else {
                    ret &= false;
                }
            } else {
                // An ADAS parameter object paired with any other modtype is rejected; for example,
                // ArcADASInitParam under TYPE_DMS returns false.
                ret &= false;
            }
        }

        if (arcInitParamBase instanceof ArcDMSInitParam) {
            ArcDMSInitParam arcDMSInitParam = (ArcDMSInitParam) arcInitParamBase;
            if (modtype == ArcModType.TYPE_DMS) {
                // DMS needs only a modelPath of 1 to 256 chars.
                ret &= (arcDMSInitParam.modelPath != null && !isEmpty(arcDMSInitParam.modelPath) && arcDMSInitParam.modelPath.length() <= LICENSE_FILE_PATH_LENGTH_MAX);
            } else {
                ret &= false;
            }
        }

        return ret;

    }

    /**
     * Both detect methods use this. The checks run in a fixed order, so the first rule that fails
     * decides the code: size range, then data presence, then alignment (-5005), then format.
     */
    public static int isImageDataValid(int imgWidth, int imgHeight, ByteBuffer imgData, ArcImageFormat imgFormat) {
        // 分辨率超出范围
        if (imgWidth <= 0 || imgHeight <= 0 || imgWidth >= 9999 || imgHeight >= 9999) {
            // Width and height must each be 1 to 9998; 9999 itself is rejected.
            return -2;
        }

        // 图像数据为空
        if (imgData == null || imgData.capacity() == 0) {
            // Only null and zero capacity are tested here; the buffer's size is not compared with
            // width and height.
            return -2;
        }

        // 宽度需为4的倍数，高度需为偶数
        if (imgWidth % 4 != 0 || imgHeight % 2 != 0) {
            // For example, 1280x720 passes because 1280 % 4 == 0 and 720 % 2 == 0. 1282x720
            // returns -5005 because 1282 % 4 == 2. This test runs before the format test, so a
            // misaligned image with a null format also gets -5005.
            return -5005;
        }

        // 仅支持 NV12 和 NV21 格式
        if (imgFormat != ArcImageFormat.ARC_IMAGE_FORMAT_NV12 &&
                imgFormat != ArcImageFormat.ARC_IMAGE_FORMAT_NV21) {
            // A null format fails here with -2, which keeps the detect methods from calling
            // imgFormat.getValue() on null.
            return -2;
        }

        return 0;
    }

    /**
     * 初始化引擎
     *
     * @param initParamInfo 初始化引擎的参数
     * @return 返回码
     */
    public int init(ArcInitParamInfo initParamInfo) {

        // A second init without a successful unInit returns -10000 and leaves the existing handle
        // in place.
        if (handle != 0) {
            return -10000;
        }

        if (initParamInfo == null) {
            return -2;
        }

        ArcInitParamInfoDetail[] array = initParamInfo.arcInitParamInfoDetailArray;
        if (array == null) {
            return -2;
        }

        // An empty array passes every Java check and goes on to the native call.
        if (array.length > MOD_TYPE_ARRAY_MAX) {
            return -2;
        }

        boolean isLegal = true;
        // The first pass only confirms that each entry carries a parameter object, so the second
        // pass can inspect it.
        for (ArcInitParamInfoDetail item : array) {
            ArcInitParamBase arcInitParamBase = item.arcInitParamBase;
            if (arcInitParamBase == null) {
                isLegal &= false;
            } else {
                isLegal &= true;
            }
        }

        if (!isLegal) {
            return -2;
        }

        // The non-short-circuit & runs checkInitParam even when the type is illegal, and any
        // failing entry makes the whole call return -2. For example, a TYPE_DMS entry holding an
        // ArcADASInitParam fails inside checkInitParam.
        for (ArcInitParamInfoDetail item : initParamInfo.arcInitParamInfoDetailArray) {
            ArcModType modtype = item.modType;
            ArcInitParamBase arcInitParamBase = item.arcInitParamBase;
            isLegal &= checkModTypeIsLegal(modtype) & checkInitParam(modtype, arcInitParamBase);
        }

        if (!isLegal) {
            return -2;
        }

        // handle takes whatever nativeInit returns. The method's result is the code nativeInit
        // wrote into initArcErrorInfo, not anything derived from the handle.
        handle = nativeInit(initParamInfo.arcInitParamInfoDetailArray, initArcErrorInfo);

        return initArcErrorInfo.getErrorCode();
    }

    private native long nativeInit(ArcInitParamInfoDetail[] array, ArcErrorInfo arcErrorInfo);

    /**
     * 结束算法功能，并会对相关的资源进行释放
     *
     * @return 返回码
     */
    public int unInit() {
        // With no engine, unInit does nothing and returns 0.
        if(handle==0)
            return 0;

        int ret = nativeUnInit(handle);
        // handle is cleared only on success, so after a failed native release the handle is kept
        // and unInit can be called again.
        if (ret == 0)
            handle = 0;
        return ret;
    }

    private native int nativeUnInit(long handle);

    /**
     * ADAS 检测入口
     *
     * @param imgWidth     输入图片的宽
     * @param imgHeight    输入图片的高
     * @param imgFormat    输入图片的格式，请参考 ArcImageFormat 中的定义
     * @param imgData      输入图片的数据，存储的格式是NV12 或者 NV21
     * @param timeStamp    本次检测的时间戳
     * @param arcADASResult 算法检测得到的所开启的功能的检测结果
     * @return 返回码
     */
    public int detectADAS(int imgWidth, int imgHeight, ArcImageFormat imgFormat, ByteBuffer imgData, long timeStamp, ArcADASDetectResult arcADASResult) {
        // Order of checks: engine present, image valid, timestamp not negative, result holder
        // ready. The code of the first failure is returned.
        if (handle == 0) {
            return -10000;
        }

        int ret = isImageDataValid(imgWidth, imgHeight, imgData, imgFormat);
        if (ret != 0)
            return ret;

        if (timeStamp < 0) {
            return -2;
        }

        // The caller must allocate both the result object and its arcAdasDetectResultDetail; the
        // native call receives them to write the detections.
        if (arcADASResult == null || arcADASResult.arcAdasDetectResultDetail == null) {
            return -2;
        }

        return (nativeDetectADAS(handle, imgWidth, imgHeight, imgFormat.getValue(), imgData, timeStamp, arcADASResult));
    }

    /**
     * Same check order as detectADAS, except that the DMS result must already hold arcFaceInfo and
     * arcDMSDetectAlarmDetail.
     */
    public int detectDMS(int imgWidth, int imgHeight, ArcImageFormat imgFormat, ByteBuffer imgData, long timeStamp, ArcDMSDetectResult arcDMSResult) {
        if (handle == 0) {
            return -10000;
        }

        int ret = isImageDataValid(imgWidth, imgHeight, imgData, imgFormat);
        if (ret != 0)
            return ret;

        if (timeStamp < 0) {
            return -2;
        }

        if (arcDMSResult == null || arcDMSResult.arcFaceInfo == null || arcDMSResult.arcDMSDetectAlarmDetail == null) {
            return -2;
        }

        return (nativeDetectDMS(handle, imgWidth, imgHeight, imgFormat.getValue(), imgData, timeStamp, arcDMSResult));
    }

    private native int nativeDetectDMS(long handle, int imgWidth, int imgHeight, int imgFormat, ByteBuffer imgData, long timeStamp, ArcDMSDetectResult arcDMSResult);

    private native int nativeDetectADAS(long handle, int imgWidth, int imgHeight, int imgFormat, ByteBuffer imgData, long timeStamp, ArcADASDetectResult arcADASResult);


    private native int nativeSetDrivingStatus(long handle, ArcDrivingStatus status);

    /**
     * 设置引擎当前的驾驶状态
     *
     * @param status 当前的驾驶状态
     * @return 返回码
     */
    public int setDrivingStatus(ArcDrivingStatus status) {
        if (handle == 0) {
            return -10000;
        }

        if (status == null) {
            return -2;
        }
        // speed must be 0 to 255 inclusive.
        if (status.speed < 0 || status.speed > 255) {
            return -2;
        }

        // turnSignal is limited to 0, 1 or 2. The empty branch accepts those values, and any other
        // value returns -2.
        if (status.turnSignal == 0 || status.turnSignal == 1 || status.turnSignal == 2) {
        } else {
            return -2;
        }

        return nativeSetDrivingStatus(handle, status);
    }

    /**
     * 设置标定结果
     *
     * @param arcADASCalibInfo  输入的标定信息
     * @param arcADASCalibResult 返回的标定结果
     * @return 返回码
     */

    private native int nativeSetADASCalibInfo(long handle, ArcADASCalibInfo arcADASCalibInfo, ArcADASCalibResult arcADASCalibResult);

    /**
     * Only the input is null-checked; arcADASCalibResult goes to the native call without a Java
     * check.
     */
    public int setADASCalibInfo(ArcADASCalibInfo arcADASCalibInfo, ArcADASCalibResult arcADASCalibResult) {
        if (handle == 0) {
            return -10000;
        }

        if (arcADASCalibInfo == null) {
            return -2;
        }

        return nativeSetADASCalibInfo(handle, arcADASCalibInfo, arcADASCalibResult);
    }

    /**
     * 获取标定信息
     *
     * @param arcADASCalibInfo 获取的标定信息
     * @return 返回码
     */

    public int getADASCalibInfo(ArcADASCalibInfo arcADASCalibInfo) {
        if (handle == 0) {
            return -10000;
        }

        // The caller's object is the destination for the engine's current calibration.
        if (arcADASCalibInfo == null) {
            return -2;
        }

        return nativeGetADASCalibInfo(handle, arcADASCalibInfo);
    }

    private native int nativeGetADASCalibInfo(long handle, ArcADASCalibInfo arcADASCalibInfo);

    /**
     * 设置指定的报警类型对应的报警参数
     *
     * @param type    报警类型
     * @param arcADASAlarmParam 设置的参数信息
     * @return 返回码
     */
    public int setADASAlarmParam(ArcADASAlarmType type, ArcADASAlarmParam arcADASAlarmParam) {
        if (handle == 0)
            return -10000;

        if (arcADASAlarmParam == null || arcADASAlarmParam.arcAlarmParam == null)
            return -2;

        // speedThreshold must be 0 to 255 and interval 1 to 32766, both inclusive. type is not
        // checked in Java and is converted with getValue().
        if (arcADASAlarmParam.arcAlarmParam.speedThreshold < 0
                || arcADASAlarmParam.arcAlarmParam.speedThreshold > 255)
            return -2;

        if (arcADASAlarmParam.arcAlarmParam.interval < 1
                || arcADASAlarmParam.arcAlarmParam.interval > 32766)
            return -2;

        return nativeSetADASAlarmParam(handle, type.getValue(), arcADASAlarmParam);
    }

    /**
     * 获取指定类型对应的报警参数
     *
     * @param type    报警类型
     * @param arcADASAlarmParam 指定类型的报警参数
     * @return 返回码
     */
    public int getADASAlarmParam(ArcADASAlarmType type, ArcADASAlarmParam arcADASAlarmParam) {
        if (handle == 0)
            return -10000;

        // The nested arcAlarmParam must exist even for reading, since the native call writes the
        // selected type's settings into it.
        if (arcADASAlarmParam == null || arcADASAlarmParam.arcAlarmParam == null)
            return -2;

        return nativeGetADASAlarmParam(handle, type.getValue(), arcADASAlarmParam);
    }

    private native int nativeSetADASAlarmParam(long handle, int typeId, ArcADASAlarmParam arcADASAlarmParam);

    private native int nativeGetADASAlarmParam(long handle, int typeId, ArcADASAlarmParam arcADASAlarmParam);

    /**
     * ADAS 获取 PCW 参数的接口
     *
     * @param arcADASPCWParam 输出的参数信息
     * @return 返回码
     */
    public int getADASPCWParam(ArcADASPCWParam arcADASPCWParam) {
        if (handle == 0)
            return -10000;

        if (arcADASPCWParam == null)
            return -2;

        return nativeGetADASPCWParam(handle, arcADASPCWParam);
    }

    private native int nativeGetADASPCWParam(long handle, ArcADASPCWParam arcADASPCWParam);

    /**
     * ADAS 设置 PCW 参数的接口
     *
     * @param arcADASPCWParam 输入的参数信息
     * @return 返回码
     */
    public int setADASPCWParam(ArcADASPCWParam arcADASPCWParam) {
        if (handle == 0)
            return -10000;

        if (arcADASPCWParam == null)
            return -2;

        // Bounds are inclusive: brakeTime 0 to 2.5, bottomExtraWidth 0 to 5 and extraHeight 0 to
        // 100. For example, brakeTime 2.5 passes and 2.6 returns -2.
        if (arcADASPCWParam.brakeTime < 0 || arcADASPCWParam.brakeTime > 2.5)
            return -2;
        if (arcADASPCWParam.bottomExtraWidth < 0 || arcADASPCWParam.bottomExtraWidth > 5)
            return -2;
        if (arcADASPCWParam.extraHeight < 0 || arcADASPCWParam.extraHeight > 100)
            return -2;

        return nativeSetADASPCWParam(handle, arcADASPCWParam);
    }

    private native int nativeSetADASPCWParam(long handle, ArcADASPCWParam arcADASPCWParam);

    /**
     * ADAS 获取车道线相关的参数接口
     *
     * @param arcADASLaneLineRange 输出的车道线参数信息
     * @return 返回码
     */
    public int getADASLaneLineAlarmRoi(ArcADASLaneLineRange arcADASLaneLineRange) {
        if (handle == 0)
            return -10000;

        if (arcADASLaneLineRange == null)
            return -2;

        return nativeGetADASLaneLineAlarmRoi(handle, arcADASLaneLineRange);
    }

    private native int nativeGetADASLaneLineAlarmRoi(long handle, ArcADASLaneLineRange arcADASLaneLineRange);

    /**
     * ADAS 设置车道线相关的参数的接口
     *
     * @param arcADASLaneLineRange 输入的车道线参数信息
     * @return 返回码
     */
    public int setADASLaneLineAlarmRoi(ArcADASLaneLineRange arcADASLaneLineRange) {
        if (handle == 0)
            return -10000;

        // Lane-line values get no range checks in Java; only null is rejected.
        if (arcADASLaneLineRange == null)
            return -2;

        return nativeSetADASLaneLineAlarmRoi(handle, arcADASLaneLineRange);
    }

    private native int nativeSetADASLaneLineAlarmRoi(long handle, ArcADASLaneLineRange arcADASLaneLineRange);

    /**
     * ADAS 获取引擎内部的ADAS部分的报警灵敏度参数
     *
     * @param arcAdasSensitivityParam 输出的灵敏度的参数
     * @return 返回码
     */
    public int getADASAlarmSensitivityParam(ArcAdasSensitivityParam arcAdasSensitivityParam) {
        if (handle == 0)
            return -10000;

        if (arcAdasSensitivityParam == null)
            return -2;

        return nativeGetADASAlarmSensitivityParam(handle, arcAdasSensitivityParam);
    }

    private native int nativeGetADASAlarmSensitivityParam(long handle, ArcAdasSensitivityParam arcAdasSensitivityParam);

    /**
     * ADAS 设置引擎内部的ADAS部分的报警灵敏度参数
     *
     * @param arcAdasSensitivityParam 输入的灵敏度参数
     * @return 返回码
     */
    public int setADASAlarmSensitivityParam(ArcAdasSensitivityParam arcAdasSensitivityParam) {
        if (handle == 0)
            return -10000;

        if (arcAdasSensitivityParam == null)
            return -2;

        // ldwSensitivity is open at both ends, so -1.0 and 1.0 are rejected and -0.99 passes. The
        // other three use the closed range 0 to 2.0.
        if (arcAdasSensitivityParam.ldwSensitivity <= -1.0 || arcAdasSensitivityParam.ldwSensitivity >= 1.0)
            return -2;
        if (arcAdasSensitivityParam.fcwSensitivity < 0 || arcAdasSensitivityParam.fcwSensitivity > 2.0)
            return -2;
        if (arcAdasSensitivityParam.hmwSensitivity < 0 || arcAdasSensitivityParam.hmwSensitivity > 2.0)
            return -2;
        if (arcAdasSensitivityParam.pcwSensitivity < 0 || arcAdasSensitivityParam.pcwSensitivity > 2.0)
            return -2;

        return nativeSetADASAlarmSensitivityParam(handle, arcAdasSensitivityParam);
    }

    private native int nativeSetADASAlarmSensitivityParam(long handle, ArcAdasSensitivityParam arcAdasSensitivityParam);

    /**
     * DMS 设置报警相关的参数的接口
     *
     * @param type    报警类型
     * @param arcDMSAlarmParam 输入的DMS部分报警相关的参数的具体信息
     * @return 返回码
     */
    public int setDMSAlarmParam(ArcDMSAlarmType type, ArcDMSAlarmParam arcDMSAlarmParam) {
        if (handle == 0)
            return -10000;

        // All three objects must exist; getDMSAlarmParam has the same requirement.
        if (arcDMSAlarmParam == null || arcDMSAlarmParam.arcAlarmParam == null || arcDMSAlarmParam.multiFrameAlarmParam == null) {
            return -2;
        }

        if (arcDMSAlarmParam.arcAlarmParam.speedThreshold < 0
                || arcDMSAlarmParam.arcAlarmParam.speedThreshold > 255)
            return -2;

        if (arcDMSAlarmParam.arcAlarmParam.interval < 1
                || arcDMSAlarmParam.arcAlarmParam.interval > 32766)
            return -2;

        // timeWindow must be 1.0 to 30.0 and dutyDuration 1 to 100, both inclusive. These apply on
        // top of the speedThreshold and interval bounds shared with the ADAS alarms.
        if (arcDMSAlarmParam.multiFrameAlarmParam.timeWindow < 1.0f
                || arcDMSAlarmParam.multiFrameAlarmParam.timeWindow > 30.0f)
            return -2;

        if (arcDMSAlarmParam.multiFrameAlarmParam.dutyDuration < 1
                || arcDMSAlarmParam.multiFrameAlarmParam.dutyDuration > 100)
            return -2;

        return nativeSetDMSAlarmParam(handle, type.getValue(), arcDMSAlarmParam);
    }

    /**
     * DMS 获取报警相关的参数的接口
     *
     * @param type    报警类型
     * @param arcDMSAlarmParam 指定报警类型对应的DMS部分报警相关的参数的具体信息
     * @return 返回码
     */
    public int getDMSAlarmParam(ArcDMSAlarmType type, ArcDMSAlarmParam arcDMSAlarmParam) {
        if (handle == 0)
            return -10000;

        if (arcDMSAlarmParam == null || arcDMSAlarmParam.arcAlarmParam == null || arcDMSAlarmParam.multiFrameAlarmParam == null)
            return -2;

        return nativeGetDMSAlarmParam(handle, type.getValue(), arcDMSAlarmParam);
    }

    private native int nativeSetDMSAlarmParam(long handle, int typeId, ArcDMSAlarmParam arcDMSAlarmParam);
    private native int nativeGetDMSAlarmParam(long handle, int typeId, ArcDMSAlarmParam arcDMSAlarmParam);


    /**
     * DMS 设置报警ROI区域
     *
     * @param arcRectRoiInfo 输入的DMS部分的ROI区域
     * @return 返回码
     */
    public int setDMSAlarmRoiRect(ArcRect arcRectRoiInfo) {
        if (handle == 0)
            return -10000;
        if (arcRectRoiInfo == null)
            return -2;
        // Each edge must be within 0 to 9999 before the ordering checks below run.
        if (arcRectRoiInfo.left < 0 || arcRectRoiInfo.left > 9999)
            return -2;
        if (arcRectRoiInfo.top < 0 || arcRectRoiInfo.top > 9999)
            return -2;
        if (arcRectRoiInfo.right < 0 || arcRectRoiInfo.right > 9999)
            return -2;
        if (arcRectRoiInfo.bottom < 0 || arcRectRoiInfo.bottom > 9999)
            return -2;
        // Equal edges give an empty box and are rejected: left 100 with right 100 returns -2,
        // while left 100 with right 101 passes.
        if (arcRectRoiInfo.left >= arcRectRoiInfo.right)
            return -2;
        if (arcRectRoiInfo.top >= arcRectRoiInfo.bottom)
            return -2;
        return nativeSetDMSAlarmRoiRect(handle, arcRectRoiInfo);
    }

    /**
     * DMS 获取报警ROI区域
     *
     * @param arcRectRoiInfo 指定DMS部分的ROI区域
     * @return 返回码
     */
    public int getDMSAlarmRoiRect(ArcRect arcRectRoiInfo) {
        if (handle == 0)
            return -10000;
        if (arcRectRoiInfo == null)
            return -2;
        // Only null is rejected; the native call writes the current region into the caller's
        // rectangle.
        return nativeGetDMSAlarmRoiRect(handle, arcRectRoiInfo);
    }

    private native int nativeSetDMSAlarmRoiRect(long handle, ArcRect arcRectRoiInfo);

    private native int nativeGetDMSAlarmRoiRect(long handle, ArcRect arcRectRoiInfo);


    /**
     * DMS 设置注意力分散的范围值
     *
     * @param arcDMSDistractScope 输入的DMS部分的分散注意力范围
     * @return 返回码
     */
    public int setDMSDistractScopeParam(ArcDMSDistractScope arcDMSDistractScope) {
        if (handle == 0)
            return -10000;

        if (arcDMSDistractScope == null)
            return -2;

        // Each side has a fixed sign: leftYaw and downPitch must be -90 to 0, and rightYaw and
        // upPitch 0 to 90, all inclusive. For example, leftYaw 30 returns -2.
        if (arcDMSDistractScope.leftYaw > 0 || arcDMSDistractScope.leftYaw < -90)
            return -2;
        if (arcDMSDistractScope.rightYaw < 0 || arcDMSDistractScope.rightYaw > 90)
            return -2;
        if (arcDMSDistractScope.upPitch < 0 || arcDMSDistractScope.upPitch > 90)
            return -2;
        if (arcDMSDistractScope.downPitch > 0 || arcDMSDistractScope.downPitch < -90)
            return -2;

        return nativeSetDMSDistractScopeParam(handle, arcDMSDistractScope);
    }

    /**
     * DMS 获取注意力分散的范围值
     *
     * @param arcDMSDistractScope 指定DMS部分的分散注意力范围
     * @return 返回码
     */
    public int getDMSDistractScopeParam(ArcDMSDistractScope arcDMSDistractScope) {
        if (handle == 0)
            return -10000;

        if (arcDMSDistractScope == null)
            return -2;

        // No range checks here; the caller's object receives the current scope values.
        return nativeGetDMSDistractScopeParam(handle, arcDMSDistractScope);
    }

    private native int nativeSetDMSDistractScopeParam(long handle, ArcDMSDistractScope arcDMSDistractScope);

    private native int nativeGetDMSDistractScopeParam(long handle, ArcDMSDistractScope arcDMSDistractScope);


}
