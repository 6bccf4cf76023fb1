/*
 * Tracks driver-assistance state for two camera types: "1", tied to the DMS event selection and
 * back-camera flags, and "2", tied to the ADAS event selection, calibration data and front-camera
 * flags. Activation is judged by reading a license file and passing its path to
 * DriverAssistanceManager. onGetActivateSuccess writes that file, sets the GlobalConfigShare flags
 * and sends a DAR report through ProtocolControl. Calibration status, calibration and activation
 * times and the last activation error live in DriverAssistantMMKV under keys suffixed with the
 * type. Per-event counts are held in memory and cleared on each ignition-on once init has
 * registered the listener.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DriverAssistantMMKV;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.driverassistance.ADASCalibInfo;
import com.ralravex.dashcam.device.driverassistance.ADASIntrinsicParam;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceManager;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceParams;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class DmsStatus implements IgnitionManager.IgnitionListener {
    public static final DmsStatus INSTANCE = new DmsStatus();
    private static final String TAG = "DmsStatus";

    public static final String OLD_LICENSE_PATH = Utils.getApp().getFilesDir().getAbsolutePath()
            + File.separator
            + "driver_assistant"
            + File.separator
            + "dms_license_release.dat";

    public static final String LICENSE_PATH_DMS = Utils.getApp().getFilesDir().getAbsolutePath()
            + File.separator
            + "driver_assistant"
            + File.separator
            + "dms_license_release2.dat";

    /**
     * Both types share one license file, so writing either type's license replaces the contents
     * the other type reads.
     */
    public static final String LICENSE_PATH_ADAS = LICENSE_PATH_DMS;

    private DmsStatus() {

    }

    /**
     * Must be called for onIgnitionOn to fire; until then the event counts are never cleared.
     */
    public void init() {
        IgnitionManager.getInstance().addListener(this);
    }

    /**
     * Counts per event name, kept sorted by name and guarded by this object's monitor through the
     * synchronized methods.
     */
    private final TreeMap<String, Integer> EVENT_COUNT_MAP = new TreeMap<>();

    /**
     * 有事件时更新数据
     */
    public synchronized void onEvent(String event) {
        // A first occurrence starts from 0, so two calls with "3" leave {"3"=2}.
        Integer count = EVENT_COUNT_MAP.get(event);
        if (count == null) {
            count = 0;
        }
        count += 1;
        EVENT_COUNT_MAP.put(event, count);
    }

    /**
     * 获取事件数据
     */
    public synchronized TreeMap<String, Integer> getData() {
        // Returns a copy, so callers can read it while onEvent keeps updating the live map.
        TreeMap<String, Integer> map = new TreeMap<>();
        map.putAll(EVENT_COUNT_MAP);
        return map;
    }

    /**
     * Each ignition-on starts a fresh counting period.
     */
    @Override
    public void onIgnitionOn() {
        clear();
    }

    private synchronized void clear() {
        EVENT_COUNT_MAP.clear();
    }

    /**
     * Type "2" additionally needs an ADAS event selection and calibration parameters; every type
     * needs a verified license. Example: type "2" with a valid license but no stored extrinsic
     * string fails at getDriverAssistanceParams and returns false before the license is checked.
     */
    public boolean isEnabled(String cameraType) {
        if ("2".equals(cameraType) && (!isCommandEnabled(cameraType) || getDriverAssistanceParams(cameraType) == null)) {
            return false;
        }
        if (!INSTANCE.isActivated(cameraType)) {
            LoggerUtil.i("11", TAG, "not activate, version=" + DriverAssistanceManager.INSTANCE.getVersion());
            return false;
        }
        return true;
    }

    /**
     * DSS后台配置的命令是否有效，如果配置了重点事件选择，则命令有效
     *
     * @return 命令是否有效
     */
    public boolean isCommandEnabled(String cameraType) {
        // getDmsEventSelection never returns null, so type "1" is always true here; type "2"
        // depends on the ADAS selection, and any other type is false.
        if ("1".equals(cameraType)) {
            return getDmsEventSelection() != null;
        }
        if ("2".equals(cameraType)) {
            return getAdasEventSelection() != null;
        }
        return false;
    }

    /**
     * 获取要检测的事件列表
     */
    @SuppressWarnings("ConstantConditions")
    public List<String> getDmsEventSelection() {
        // When DSS is disabled or nothing is selected the result is just ["0"]; otherwise "0" is
        // appended to the list returned by getEventSelection and that list is returned.
        if (!ProtocolControl.get(IProtocolConfig.DSS.class).isEnable()) {
            LoggerUtil.i("11", TAG, "DMS disable");
            return Collections.singletonList("0");
        }
        List<String> list = ProtocolControl.get(IProtocolConfig.DSS.class).getEventSelection();
        if (CollectionUtils.isEmpty(list)) {
            LoggerUtil.i("11", TAG, "event selection is empty");
            return Collections.singletonList("0");
        } else {
            list.add("0");
            return list;
        }
    }

    /**
     * 获取要检测的事件列表, null 代表所有事件都不检测
     */
    @SuppressWarnings("ConstantConditions")
    public List<String> getAdasEventSelection() {
        // Unlike the DMS case, disabled or empty yields null, which isCommandEnabled reads as off.
        if (!ProtocolControl.get(IProtocolConfig.DSS.class).isEnable()) {
            LoggerUtil.i("11", TAG, "ADAS disable");
            return null;
        }
        List<String> list = ProtocolControl.get(IProtocolConfig.DSS.class).getAdasEventSelection();
        if (CollectionUtils.isEmpty(list)) {
            LoggerUtil.i("11", TAG, "ADAS event is empty");
            return null;
        } else {
            return list;
        }
    }

    /**
     * Only type "2" has parameters; null comes back if either the intrinsic or the calibration
     * part is missing, and the middle constructor argument is always null.
     */
    public DriverAssistanceParams getDriverAssistanceParams(String cameraType) {
        if ("2".equals(cameraType)) {
            ADASIntrinsicParam intrinsicParam = getAdasIntrinsicParam();
            if (intrinsicParam == null) {
                return null;
            }
            ADASCalibInfo calibInfo = getAdasCalibInfo();
            if (calibInfo == null) {
                return null;
            }
            return new DriverAssistanceParams(
                    calibInfo,
                    null, intrinsicParam);
        }
        return null;
    }

    private ADASIntrinsicParam getAdasIntrinsicParam() {
        // With nothing stored, built-in defaults for a 1920x1080 non-fisheye image are returned;
        // otherwise the stored JSON is parsed.
        String param = DriverAssistantMMKV.instance().get(KEY_ADAS_INTRINSIC_PARAM);
        if (TextUtils.isEmpty(param)) {
            ADASIntrinsicParam intrinsicParam = new ADASIntrinsicParam();
            intrinsicParam.fx = 1064.665107;
            intrinsicParam.fy = 1063.552401;
            intrinsicParam.cx = 1022.495257;
            intrinsicParam.cy = 541.955932;
            intrinsicParam.skew = 0;
            intrinsicParam.k1 = -0.371639;
            intrinsicParam.k2 = 0.148845;
            intrinsicParam.k3 = -0.029089;
            intrinsicParam.p1 = 0;
            intrinsicParam.p2 = 0;
            intrinsicParam.width = 1920;
            intrinsicParam.height = 1080;
            intrinsicParam.checksum = 669241.681372;
            intrinsicParam.fisheye = false;
            return intrinsicParam;
        } else {
            return GsonUtils.fromJson(param, ADASIntrinsicParam.class);
        }
    }

    public void saveAdasIntrinsicParam(String param) {
    }

    /**
     * Reads the stored extrinsic string as exactly seven pipe-separated integers in the order
     * horizon, carMiddle, carWidth, cameraHeight, cameraToAxle, cameraToBumper, cameraToLeftWheel.
     * Example: "540|960|1800|1300|1500|1800|900" sets horizon 540 and cameraToLeftWheel 900. An
     * empty string, a different count or a non-integer part gives null.
     */
    public ADASCalibInfo getAdasCalibInfo() {
        String extrinsicParam = GlobalConfigShare.getADASExtrinsicParameters(Utils.getApp());
        if (!TextUtils.isEmpty(extrinsicParam)) {
            // split drops trailing empty strings, so "1|2|3|4|5|6|" yields six parts and is
            // rejected.
            String[] split = extrinsicParam.split("\\|");
            if (split.length != 7) {
                return null;
            }
            ADASCalibInfo calibInfo = new ADASCalibInfo();
            try {
                calibInfo.horizon = Integer.parseInt(split[0]);
                calibInfo.carMiddle = Integer.parseInt(split[1]);
                calibInfo.carWidth = Integer.parseInt(split[2]);
                calibInfo.cameraHeight = Integer.parseInt(split[3]);
                calibInfo.cameraToAxle = Integer.parseInt(split[4]);
                calibInfo.cameraToBumper = Integer.parseInt(split[5]);
                calibInfo.cameraToLeftWheel = Integer.parseInt(split[6]);
                return calibInfo;
            } catch (NumberFormatException e) {
                LoggerUtil.e("11", TAG, LoggerUtil.getStackTraceString(e));
                return null;
            }
        } else {
            return null;
        }
    }

    public void saveAdasCalibParams(String extrinsicParams) {
        GlobalConfigShare.setADASExtrinsicParameters(Utils.getApp(), extrinsicParams);
        // Saving extrinsics also records calibration status 1 for type "2".
        GlobalConfigShare.saveCalibration(Utils.getApp(), "2", 1);
    }

    public String getAdasCalibParams() {
        return GlobalConfigShare.getADASExtrinsicParameters(Utils.getApp());
    }

    private static final String KEY_ADAS_INTRINSIC_PARAM = "KEY_ADAS_INTRINSIC_PARAM";

    private static final String KEY_DMS_LICENSE_URL = "KEY_DMS_LICENSE_URL";


    private static final String KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION_TIME = "KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION_TIME";
    private static final String KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION = "KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION";

    /**
     * Status and timestamp are stored under keys suffixed with the type, then a DAR report is sent
     * for that type.
     */
    public void onCalibration(String cameraType, int calibrationStatus) {
        LoggerUtil.i("11", TAG, "Calibration, type=" + cameraType + ", calibration=" + calibrationStatus);
        DriverAssistantMMKV.instance().saveInt(KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION + cameraType, calibrationStatus);
        DriverAssistantMMKV.instance().saveLong(KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION_TIME + cameraType, System.currentTimeMillis());
        ProtocolControl.INSTANCE.REPORT.sendDAR(cameraType);
    }

    public int getCalibration(String type) {
        // A type that has never been calibrated reads as 0, and its calibration time below
        // likewise reads as 0.
        return DriverAssistantMMKV.instance().getInt(KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION + type, 0);
    }

    public long getCalibrationTime(String type) {
        return DriverAssistantMMKV.instance().getLong(KEY_CAMERA_DRIVER_ASSISTANCE_CALIBRATION_TIME + type, 0L);
    }

    private static final String KEY_DSS_LAST_ACTIVATION_ERROR = "KEY_DSS_LAST_ACTIVATION_ERROR";

    public static String getDssLastActivationError() {
        return DriverAssistantMMKV.instance().get(KEY_DSS_LAST_ACTIVATION_ERROR);
    }

    public boolean onGetActivateSuccess(String type, String info) {
        return onGetActivateSuccess(type, info, true);
    }

    /**
     * Writes the license, then verifies it. On failure it clears that type's flags, records
     * "ActivateFailed" as the last error and returns false without sending a report. On success it
     * sets the flags and also enables the other type if that type verifies too, sending the report
     * only when sendDAR is true. For a type other than "1" or "2" nothing is written, yet the last
     * error is cleared and true is returned.
     */
    public boolean onGetActivateSuccess(String type, String info, boolean sendDAR) {
        LoggerUtil.i("11", TAG, "getActivateDataSuccess, type=" + type);
        if ("1".equals(type)) {
            FileIOUtils.writeFileFromString(LICENSE_PATH_DMS, info);
            if (!isActivated(type)) {
                LoggerUtil.i("11", TAG, "ActivateFailed, type=" + type);
                GlobalConfigShare.setBackCamDms(Utils.getApp(), false);
                GlobalConfigShare.setBackCamDmsActivated(Utils.getApp(), false);
                DriverAssistantMMKV.instance().save(KEY_DSS_LAST_ACTIVATION_ERROR, "ActivateFailed");
                return false;
            } else {
                LoggerUtil.i("11", TAG, "ActivateSuccess, type=" + type);
                GlobalConfigShare.setBackCamDms(Utils.getApp(), true);
                GlobalConfigShare.setBackCamDmsActivated(Utils.getApp(), true);
                // ADAS也已激活时，同时启用ADAS
                if (isActivated("2")) {
                    GlobalConfigShare.setFrontCamAdas(Utils.getApp(), true);
                    GlobalConfigShare.setFrontCamAdasActivated(Utils.getApp(), true);
                }
            }
        } else if ("2".equals(type)) {
            FileIOUtils.writeFileFromString(LICENSE_PATH_ADAS, info);
            if (!isActivated(type)) {
                LoggerUtil.i("11", TAG, "ActivateFailed, type=" + type);
                GlobalConfigShare.setFrontCamAdas(Utils.getApp(), false);
                GlobalConfigShare.setFrontCamAdasActivated(Utils.getApp(), false);
                DriverAssistantMMKV.instance().save(KEY_DSS_LAST_ACTIVATION_ERROR, "ActivateFailed");
                return false;
            } else {
                LoggerUtil.i("11", TAG, "ActivateSuccess, type=" + type);
                GlobalConfigShare.setFrontCamAdas(Utils.getApp(), true);
                GlobalConfigShare.setFrontCamAdasActivated(Utils.getApp(), true);
                // DMS也已激活时，同时启用DMS
                if (isActivated("1")) {
                    GlobalConfigShare.setBackCamDms(Utils.getApp(), true);
                    GlobalConfigShare.setBackCamDmsActivated(Utils.getApp(), true);
                }
            }
        }
        if (sendDAR) {
            ProtocolControl.INSTANCE.REPORT.sendDAR(type);
        }
        DriverAssistantMMKV.instance().remove(KEY_DSS_LAST_ACTIVATION_ERROR);
        return true;
    }


    /**
     * Unlike the failure branch of onGetActivateSuccess, a report is sent here, and the supplied
     * message becomes what getDssLastActivationError returns.
     */
    public void onGetActivateFailed(String type, String errorCode, String msg) {
        LoggerUtil.e("11", TAG, "ActivateFailed, type=" + type + ", error code=" + errorCode);
        MTLogUtil.log("DriverAssistantErrorCode=" + errorCode);
        ProtocolControl.INSTANCE.REPORT.sendDAR(type);
        DriverAssistantMMKV.instance().save(KEY_DSS_LAST_ACTIVATION_ERROR, msg);
    }

    private static final String KEY_CAMERA_DRIVER_ASSISTANCE_ACTIVATION_TIME = "KEY_CAMERA_DRIVER_ASSISTANCE_ACTIVATION_TIME";

    /**
     * The time is set only through saveActivationTime; 0 means none has been saved for this type.
     */
    public long getActivationTime(String type) {
        return DriverAssistantMMKV.instance().getLong(KEY_CAMERA_DRIVER_ASSISTANCE_ACTIVATION_TIME
                + type, 0L);
    }

    public void saveActivationTime(String type, long time) {
        DriverAssistantMMKV.instance().saveLong(KEY_CAMERA_DRIVER_ASSISTANCE_ACTIVATION_TIME
                + type, time);
    }

    /**
     * 获取授权文件路径
     */
    public String getLicensePath(String type) {
        // Any type other than "1" or "2" has no path, which makes isActivated return false.
        if ("1".equals(type)) {
            return LICENSE_PATH_DMS;
        } else if ("2".equals(type)) {
            return LICENSE_PATH_ADAS;
        }
        return null;
    }

    /**
     * A missing or empty license file is rejected without calling DriverAssistanceManager;
     * otherwise verification is delegated with the file path rather than its contents.
     */
    public boolean isActivated(String cameraType) {
        String licensePath = getLicensePath(cameraType);
        if (TextUtils.isEmpty(licensePath)) {
            return false;
        }
        String license = FileIOUtils.readFile2String(licensePath);
        if (TextUtils.isEmpty(license)) {
            return false;
        } else {
            return DriverAssistanceManager.INSTANCE.isActivated(licensePath, cameraType);
        }
    }

    public void saveDmsLicenseUrl(String url) {
        DriverAssistantMMKV.instance().save(KEY_DMS_LICENSE_URL, url);
    }

    /**
     * Falls back to a built-in activation endpoint when no URL has been saved.
     */
    public String getDmsLicenseUrl() {
        return DriverAssistantMMKV.instance().get(KEY_DMS_LICENSE_URL, "https://license.vendor.example/api-dms/device/activate");
    }
}
