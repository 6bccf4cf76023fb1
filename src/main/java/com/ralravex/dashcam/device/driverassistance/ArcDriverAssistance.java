/*
 * Wraps two instances of a vision engine, one for driver monitoring (mode "1") and one for forward
 * road detection (mode "2"), behind the IDriverAssistance interface. init first copies or
 * refreshes the model files from the app assets, then creates and configures whichever engines the
 * requested modes name. release and releaseAll tear the engines down and reset the cached state.
 * Between those calls, the per-frame methods feed camera bytes through reusable direct buffers and
 * report a warn type through DriverAssistanceManager only when an engine's alarm mask changes. The
 * tuning methods translate app warn-type codes and sensitivity levels into engine alarm types,
 * reading the current engine values, changing one part and writing the values back.
 */
package com.ralravex.dashcam.device.driverassistance;

import android.app.Application;
import android.graphics.Rect;
import android.os.SystemClock;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;

import com.arcsoft.visdrive.sdk.ArcVisDriveEngine;
import com.arcsoft.visdrive.sdk.constant.adas.ArcADASAlarmType;
import com.arcsoft.visdrive.sdk.constant.common.ArcImageFormat;
import com.arcsoft.visdrive.sdk.constant.common.ArcModType;
import com.arcsoft.visdrive.sdk.constant.dms.ArcDMSAlarmType;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASAlarmParam;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASCalibInfo;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASCalibResult;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASDetectResult;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASImageInitInfo;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASInitParam;
import com.arcsoft.visdrive.sdk.model.adas.ArcADASIntrinsicParam;
import com.arcsoft.visdrive.sdk.model.adas.ArcAdasSensitivityParam;
import com.arcsoft.visdrive.sdk.model.common.ArcActivateStatus;
import com.arcsoft.visdrive.sdk.model.common.ArcAlarmParam;
import com.arcsoft.visdrive.sdk.model.common.ArcDrivingStatus;
import com.arcsoft.visdrive.sdk.model.common.ArcInitParamInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcInitParamInfoDetail;
import com.arcsoft.visdrive.sdk.model.common.ArcMultiFrameAlarmParam;
import com.arcsoft.visdrive.sdk.model.common.ArcRect;
import com.arcsoft.visdrive.sdk.model.common.ArcVersionInfo;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSAlarmParam;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSDetectResult;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSDistractScope;
import com.arcsoft.visdrive.sdk.model.dms.ArcDMSInitParam;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.EncryptUtils;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Only init and the release methods are synchronized. The other methods copy the volatile engine
 * field into a local once, so the null check and every later call in that method use the same
 * reference even if a release nulls the field in between.
 */
public class ArcDriverAssistance implements IDriverAssistance {

    private static final String TAG = "ArcDriverAssistance";

    /**
     * Created in init for mode "1" and kept until releaseDms; a negative init result releases it
     * straight away.
     */
    private volatile ArcVisDriveEngine arcVisDriveApiDMS;
    private volatile ArcVisDriveEngine arcVisDriveApiADAS;
    /**
     * Allocated on the first DMS frame with that frame's length and reused for every later frame.
     */
    private ByteBuffer dmsBuffer;
    /**
     * Unlike dmsBuffer, this buffer is replaced once it is five minutes old, and the replacement
     * is sized to the current frame.
     */
    private ByteBuffer adasBuffer;
    /**
     * SystemClock.elapsedRealtime() at the moment adasBuffer was allocated; processAdasFrame uses
     * it to measure the buffer's age.
     */
    private long adasBufferCreatedSystemClock;

    /**
     * The lastDetect fields keep the previous detect code and alarm mask, so logging and
     * notifications fire only on change; the release methods reset them to -1 so the first values
     * after a re-init count as a change.
     */
    private int lastDetectDmsResult = -1;
    private int lastDetectDmsAlarmMask = -1;
    private int lastDetectAdasResult = -1;
    private int lastDetectAdasAlarmMask = -1;
    /**
     * Last whole speed sent to each engine, or -1 when none has been sent since creation or
     * release; setDrivingSpeed skips the engine call while the value is unchanged.
     */
    private int lastDMSSpeed = -1;
    private int lastADASSpeed = -1;
    /**
     * Lower bound applied in setDrivingSpeed; with the default of 0, only negative speeds get
     * raised, to 0.
     */
    private double minSpeed = 0d;
    /**
     * Last reported warn types; 15 is the value both mask decoders give when the mask is not one
     * of their single known bits.
     */
    private int lastWarnType = 15;
    private int lastAdasWarnType = 15;
    /**
     * Activation status from the previous isActivated call, kept only so the status is logged when
     * it changes.
     */
    private int lastActiveStatus = -1;
    /**
     * Result objects reused for every frame; each detect call overwrites them, so they hold only
     * the latest frame's result.
     */
    private final ArcDMSDetectResult arcDMSDetectResult = new ArcDMSDetectResult();
    private final ArcADASDetectResult arcAdasDetectResult = new ArcADASDetectResult();

    /**
     * Returns false at once for a null or empty list. Otherwise the result stays true unless an
     * engine created in this call returns a negative init code. An engine that already exists is
     * kept as is, not initialised again. Being synchronized, it cannot interleave with releaseAll
     * or release.
     */
    @SuppressWarnings("java:S3776")
    @Override
    public synchronized boolean init(String licenseKey, int lightSensorIndex, int lightThreshold,
                                     List<Pair<String, DriverAssistanceParams>> drivingAssistance) {
        if (CollectionUtils.isEmpty(drivingAssistance)) {
            return false;
        }

        Application app = Utils.getApp();
        // getExternalFilesDir returns null when shared storage is unavailable, so a fixed
        // directory is used instead.
        File model = app.getExternalFilesDir("model");
        if (model == null) {
            model = new File("/storage/emulated/0/Android/data/com.ralravex.dashcam.device/files/model");
        }
        // The directory must exist before writeModelFile can create the model files in it.
        if (!model.exists()) {
            model.mkdirs();
        }

        // Loaded lazily, at most once per call, and only when some model file already exists; a
        // missing file is copied without any checksum comparison.
        Properties properties = null;
        String[] models = {"arc_01.bin", "arc_02.bin", "arc_03.bin"};
        for (String modelFile : models) {
            File file = new File(model, modelFile);
            if (!file.exists()) {
                LoggerUtil.e("1101", TAG, "file " + modelFile + " exists=false");
                writeModelFile("model", app, modelFile, file);
            } else {
                // Each existing file's MD5 is compared with the value listed under its file name
                // in the checksum asset.
                String md5 = EncryptUtils.encryptMD5File2String(file);
                if (properties == null) {
                    properties = new Properties();
                    try (InputStream in = app.getAssets().open("model" + "/arc_model_upgrade_info.txt")) {
                        properties.load(in);
                    } catch (Exception e) {
                        LoggerUtil.e("1101", TAG, "load properties error=" + LoggerUtil.getStackTraceString(e));
                    }
                }
                // If loading failed or the file name is absent, property is null, so it cannot
                // equal a computed hash and the asset is copied again; the same happens when the
                // stored hash differs.
                String property = properties.getProperty(modelFile);
                boolean equals = Objects.equals(property, md5);
                if (!equals) {
                    LoggerUtil.e("1101", TAG, "file " + modelFile + " upgrade");
                    writeModelFile("model", app, modelFile, file);
                }
            }
        }
        // Queried once here and included in each engine's init log line.
        ArcVersionInfo versionInfo = new ArcVersionInfo();
        ArcVisDriveEngine.getVersionInfo(versionInfo);

        boolean result = true;
        // Because of the null check, calling init twice keeps the first DMS engine together with
        // any tuning applied to it since.
        if (contains(drivingAssistance, "1") && arcVisDriveApiDMS == null) {
            arcVisDriveApiDMS = new ArcVisDriveEngine();
            LoggerUtil.i("1101", TAG, "init DMS");
            ArcInitParamInfo arcInitParamInfo = new ArcInitParamInfo();
            List<ArcInitParamInfoDetail> arcInitParamInfoDetails = new ArrayList<>();
            ArcInitParamInfoDetail arcInitParamInfoDetail = new ArcInitParamInfoDetail();
            arcInitParamInfoDetails.add(arcInitParamInfoDetail);
            arcInitParamInfoDetail.modType = ArcModType.TYPE_DMS;
            ArcDMSInitParam arcDMSInitParam = new ArcDMSInitParam();
            arcDMSInitParam.modelPath = model.getAbsolutePath();
            // 0x1FF has the nine low bits set, 1 through 256, which are the same single-bit masks
            // that processFrame decodes.
            arcDMSInitParam.detectMask = 0x1FF;
            arcInitParamInfoDetail.arcInitParamBase = arcDMSInitParam;
            arcInitParamInfo.arcInitParamInfoDetailArray = arcInitParamInfoDetails.toArray(new ArcInitParamInfoDetail[0]);
            // The init code decides below whether the engine is kept; the distract scope and ROI
            // reads that follow only feed the log.
            int init = arcVisDriveApiDMS.init(arcInitParamInfo);
            LoggerUtil.i("1101", TAG, "init=" + getErrorInfo(init) + ",version=" + versionInfo);

            ArcDMSDistractScope arcDMSDistractScope = new ArcDMSDistractScope();
            int error = arcVisDriveApiDMS.getDMSDistractScopeParam(arcDMSDistractScope);

            ArcRect arcDMSAlarmRoiRect = new ArcRect();
            int error1 = arcVisDriveApiDMS.getDMSAlarmRoiRect(arcDMSAlarmRoiRect);
            LoggerUtil.i("1101", TAG, "dmsYawnScope=" + arcDMSDistractScope + ",result="
                + getErrorInfo(error) + ",roi=" + arcDMSAlarmRoiRect + ",result="
                + getErrorInfo(error1));
            // A negative init result releases the engine, so a later init creates it again.
            if (init < 0) {
                releaseDms();
                result = false;
            }
        }

        // ADAS
        if (contains(drivingAssistance, "2")) {
            // The first pair keyed "2" supplies the settings, and any later duplicates are
            // ignored.
            DriverAssistanceParams settings = null;
            for (Pair<String, DriverAssistanceParams> pair : drivingAssistance) {
                if ("2".equals(pair.first)) {
                    settings = pair.second;
                    break;
                }
            }
            // These early returns give false even when a DMS engine was created successfully just
            // above; that engine stays alive.
            if (settings == null) {
                LoggerUtil.i("1101", TAG, "init ADAS, params is null");
                return false;
            }
            if (settings.adasIntrinsicParam == null || settings.adasCalibInfo == null) {
                LoggerUtil.i("1101", TAG, "init ADAS, IntrinsicParam or CalibInfo is null");
                return false;
            }
            // When an ADAS engine already exists, this block does nothing and result keeps
            // whatever the DMS step left.
            if (arcVisDriveApiADAS == null) {
                arcVisDriveApiADAS = new ArcVisDriveEngine();

                LoggerUtil.i("1101", TAG, "init ADAS, " + settings.adasIntrinsicParam + ","
                    + settings.adasCalibInfo + "," + settings.adasCalibResult);
                ArcInitParamInfo arcInitParamInfo = new ArcInitParamInfo();
                List<ArcInitParamInfoDetail> arcInitParamInfoDetails = new ArrayList<>();
                ArcInitParamInfoDetail arcInitParamInfoDetail = new ArcInitParamInfoDetail();
                arcInitParamInfoDetails.add(arcInitParamInfoDetail);
                arcInitParamInfoDetail.modType = ArcModType.TYPE_ADAS;

                ArcADASInitParam arcADASInitParam = new ArcADASInitParam();
                // 0x0E sets bits 2, 4 and 8, which are the masks that parse() turns into warn
                // types 2001, 2002 and 2003.
                arcADASInitParam.detectMask = 0x0E;

                // ADAS image init info
                ArcADASImageInitInfo arcADASImageInitInfo = new ArcADASImageInitInfo();
                // The image geometry and format given to init are fixed here instead of being
                // taken from settings.
                arcADASImageInitInfo.width = 1920;
                arcADASImageInitInfo.height = 1080;
                arcADASImageInitInfo.imageFormat = ArcImageFormat.ARC_IMAGE_FORMAT_NV12.value;
                arcADASInitParam.arcADASImageInitInfo = arcADASImageInitInfo;

                // ADAS intrinsic param
                ArcADASIntrinsicParam arcADASIntrinsicParam = new ArcADASIntrinsicParam();
                // Copied field by field from the app's settings type into the engine's type, so a
                // field added to either type needs a line here.
                arcADASIntrinsicParam.fx = settings.adasIntrinsicParam.fx;
                arcADASIntrinsicParam.fy = settings.adasIntrinsicParam.fy;
                arcADASIntrinsicParam.cx = settings.adasIntrinsicParam.cx;
                arcADASIntrinsicParam.cy = settings.adasIntrinsicParam.cy;
                arcADASIntrinsicParam.skew = settings.adasIntrinsicParam.skew;
                arcADASIntrinsicParam.k1 = settings.adasIntrinsicParam.k1;
                arcADASIntrinsicParam.k2 = settings.adasIntrinsicParam.k2;
                arcADASIntrinsicParam.k3 = settings.adasIntrinsicParam.k3;
                arcADASIntrinsicParam.p1 = settings.adasIntrinsicParam.p1;
                arcADASIntrinsicParam.p2 = settings.adasIntrinsicParam.p2;
                arcADASIntrinsicParam.width = settings.adasIntrinsicParam.width;
                arcADASIntrinsicParam.height = settings.adasIntrinsicParam.height;
                arcADASIntrinsicParam.checksum = settings.adasIntrinsicParam.checksum;
                arcADASIntrinsicParam.fisheye = settings.adasIntrinsicParam.fisheye;
                arcADASInitParam.arcADASIntrinsicParam = arcADASIntrinsicParam;

                // ADAS init calibration info
                arcADASInitParam.arcADASCalibInfo = getRealAdasCalibInfo(settings.adasCalibInfo);
                if (settings.adasCalibResult != null) {
                    ArcADASCalibResult arcADASCalibResult = new ArcADASCalibResult();
                    arcADASCalibResult.r1 = settings.adasCalibResult.r1;
                    arcADASCalibResult.r2 = settings.adasCalibResult.r2;
                    arcADASCalibResult.r3 = settings.adasCalibResult.r3;
                    arcADASCalibResult.t1 = settings.adasCalibResult.t1;
                    arcADASCalibResult.t2 = settings.adasCalibResult.t2;
                    arcADASCalibResult.t3 = settings.adasCalibResult.t3;
                    arcADASCalibResult.pitch = settings.adasCalibResult.pitch;
                    arcADASCalibResult.yaw = settings.adasCalibResult.yaw;
                    arcADASCalibResult.roll = settings.adasCalibResult.roll;
                    arcADASInitParam.arcADASCalibResult = arcADASCalibResult;
                }
                // Same model directory that the DMS engine uses, filled at the start of this call.
                arcADASInitParam.modelPath = model.getAbsolutePath();
                arcInitParamInfoDetail.arcInitParamBase = arcADASInitParam;

                arcInitParamInfo.arcInitParamInfoDetailArray = arcInitParamInfoDetails.toArray(new ArcInitParamInfoDetail[0]);
                int init = arcVisDriveApiADAS.init(arcInitParamInfo);

                // The field was set at engine creation, so setAdasCalibInfo reaches the engine
                // instead of returning null; this runs before the init check below, even when init
                // failed, and the returned result is discarded.
                setAdasCalibInfo(settings.adasCalibInfo);

                // Read back only so the log shows the calibration the engine ended up with.
                ArcADASCalibInfo arcADASCalibInfo = new ArcADASCalibInfo();
                arcVisDriveApiADAS.getADASCalibInfo(arcADASCalibInfo);
                LoggerUtil.i("1101", TAG, "init=" + getErrorInfo(init) + ",version=" + versionInfo + ",AdasCalibInfo=" + arcADASCalibInfo);
                if (init < 0) {
                    releaseAdas();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Copies the asset "<packageName>/<modelFile>" over file; init passes "model" as packageName.
     * An IOException is logged and swallowed, so init goes on to create the engines either way.
     */
    private static void writeModelFile(String packageName, Application app, String modelFile, File file) {
        try {
            FileIOUtils.writeFileFromIS(file, app.getAssets().open(packageName + "/" + modelFile));
            LoggerUtil.w("1101", TAG, "copy file " + modelFile + " success");
        } catch (IOException e) {
            LoggerUtil.e("1101", TAG, "copy file error " + LoggerUtil.getStackTraceString(e));
        }
    }

    /**
     * Copies the six geometry fields into the engine's calibration type. src must be non-null;
     * init checks this before calling.
     */
    private static ArcADASCalibInfo getRealAdasCalibInfo(ADASCalibInfo src) {
        ArcADASCalibInfo dest = new ArcADASCalibInfo();
        dest.horizon = src.horizon;
        dest.carMiddle = src.carMiddle;
        dest.carWidth = src.carWidth;
        dest.cameraHeight = src.cameraHeight;
        dest.cameraToBumper = src.cameraToBumper;
        dest.cameraToLeftWheel = src.cameraToLeftWheel;
        return dest;
    }

    /**
     * True when any pair's first element equals mode. A null or empty list gives false, which
     * makes release with an empty list free both engines.
     */
    private boolean contains(List<Pair<String, DriverAssistanceParams>> drivingAssistance, String mode) {
        if (CollectionUtils.isEmpty(drivingAssistance)) {
            return false;
        }

        for (Pair<String, DriverAssistanceParams> pair : drivingAssistance) {
            if (mode.equals(pair.first)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the new floor and re-sends the cached speed so the floor takes effect at once;
     * setDrivingSpeed updates both engines, so one branch is enough. Example: cached DMS speed 10
     * and a floor of 20 give setDrivingSpeed(10), which clamps to 20 and pushes 20. With no cached
     * speed (-1), nothing is sent until the next speed arrives.
     */
    @Override
    public void setMinDrivingSpeed(double speed) {
        minSpeed = speed;
        if (arcVisDriveApiDMS != null && lastDMSSpeed != -1) {
            setDrivingSpeed(lastDMSSpeed);
        } else if (arcVisDriveApiADAS != null && lastADASSpeed != -1) {
            setDrivingSpeed(lastADASSpeed);
        }
    }

    @Override
    public void setDrivingSpeed(double speed) {
        // Example: speed 5 with minSpeed 20 becomes 20 before either engine sees it.
        if (speed < minSpeed) {
            speed = minSpeed;
        }
        ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
        if (arcVisDriveApiDMS != null) {
            // The cast truncates, so 59.9 becomes 59. The engine is called only when the whole
            // number changes, so readings between 59.0 and 59.9 cause one call.
            int speedCurrent = (int) speed;
            if (lastDMSSpeed != speedCurrent) {
                ArcDrivingStatus arcDrivingStatus = new ArcDrivingStatus();
                arcDrivingStatus.speed = speedCurrent;
                int result = arcVisDriveApiDMS.setDrivingStatus(arcDrivingStatus);
                LoggerUtil.i("1101", TAG, (result != 0 ? getErrorInfo(result) + ", " : "") + "DMS" +
                    " speed=" + speedCurrent);
            }
            // Cached whether or not setDrivingStatus succeeded, so the same whole speed is not
            // sent again until it changes.
            lastDMSSpeed = speedCurrent;
        }

        ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
        if (arcVisDriveApiADAS != null) {
            int speedCurrent = (int) speed;
            if (lastADASSpeed != speedCurrent) {
                ArcDrivingStatus arcDrivingStatus = new ArcDrivingStatus();
                arcDrivingStatus.speed = speedCurrent;
                int result = arcVisDriveApiADAS.setDrivingStatus(arcDrivingStatus);
                LoggerUtil.i("1101", TAG, (result != 0 ? getErrorInfo(result) + ", " : "") + "ADAS" +
                    " speed=" + speedCurrent);
            }
            lastADASSpeed = speedCurrent;
        }
    }

    @Override
    public Rect getDistractScope() {
        // Maps leftYaw, upPitch, rightYaw and downPitch to the Rect's left, top, right and bottom,
        // the inverse of setDistractScope; returns null when no DMS engine exists.
        ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
        if (arcVisDriveApiDMS != null) {
            ArcDMSDistractScope arcDMSDistractScope = new ArcDMSDistractScope();
            arcVisDriveApiDMS.getDMSDistractScopeParam(arcDMSDistractScope);
            return new Rect(arcDMSDistractScope.leftYaw, arcDMSDistractScope.upPitch, arcDMSDistractScope.rightYaw, arcDMSDistractScope.downPitch);
        }
        return null;
    }

    @Override
    public String getVersion() {
        // A static query, so it works before init and after release.
        ArcVersionInfo versionInfo = new ArcVersionInfo();
        ArcVisDriveEngine.getVersionInfo(versionInfo);
        return versionInfo.version + ", " + versionInfo.algoVersion;
    }

    /**
     * Produces labels for logs only: input 0 is "high", 1 "medium" and 2 "low"; the parameter
     * tables receive these values shifted up by one.
     */
    private String getSensitivityLevel(int sensitivityLevel) {
        if (sensitivityLevel == 2) {
            return "low";
        }

        if (sensitivityLevel == 1) {
            return "medium";
        }

        if (sensitivityLevel == 0) {
            return "high";
        }

        return "unknown " + sensitivityLevel;
    }

    /**
     * Each pair is (warn type, sensitivity level), and pairs with a null half are skipped. A warn
     * type is tried as a DMS alarm first, then as an ADAS alarm; types known to neither, or whose
     * engine is absent, are skipped without a log. Always returns true whatever the engines
     * report.
     */
    @Override
    public boolean setSensitivityLevel(List<Pair<Integer, Integer>> sensitivityLevels) {
        for (Pair<Integer, Integer> temp : sensitivityLevels) {
            if (temp.first == null || temp.second == null) {
                continue;
            }
            ArcDMSAlarmType arcDMSAlarmType = getAlarmThresholdType(temp.first);
            if (arcDMSAlarmType == null) {
                ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
                if (arcVisDriveApiADAS != null) {
                    ArcADASAlarmType type = getADASAlarmThresholdType(temp.first);
                    if (type != null) {
                        ArcAdasSensitivityParam param = new ArcAdasSensitivityParam();
                        // The current sensitivity struct is read first so that only the field for
                        // this alarm changes and the other two go back as they were read.
                        arcVisDriveApiADAS.getADASAlarmSensitivityParam(param);
                        int result2 = arcVisDriveApiADAS.setADASAlarmSensitivityParam(getADASAlarmSensitivityParam(type, temp.second, param));
                        // Built before the reread below overwrites param, so on a failed set the
                        // log shows the values that were sent.
                        String beforeParam = result2 != 0 ? ", before=" + param : "";

                        arcVisDriveApiADAS.getADASAlarmSensitivityParam(param);
                        LoggerUtil.i("1101", TAG, "setSens=" + getErrorInfo(result2) + ",type=" + getTypeName(type.name())
                            + ",level=" + getSensitivityLevel(temp.second) + beforeParam + ",value=" + param);
                    }
                }
                continue;
            }
            ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
            if (arcVisDriveApiDMS == null) {
                continue;
            }
            // Read first so that only timeWindow and dutyDuration change and the rest of the alarm
            // parameters go back unchanged.
            ArcDMSAlarmParam param = new ArcDMSAlarmParam();
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            // The table fills multiFrameAlarmParam in place, so it needs an object even if the
            // engine left the field null.
            if (param.multiFrameAlarmParam == null) {
                param.multiFrameAlarmParam = new ArcMultiFrameAlarmParam();
            }
            getDmsMultiFrameAlarmParam(arcDMSAlarmType, temp.second, param.multiFrameAlarmParam);

            int result = arcVisDriveApiDMS.setDMSAlarmParam(arcDMSAlarmType, param);
            // The reread lets the log show what the engine holds after the set, not what was
            // requested.
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            LoggerUtil.i("1101", TAG, "setSens=" + getErrorInfo(result) + ",type=" + getTypeName(arcDMSAlarmType.name())
                + ",level=" + getSensitivityLevel(temp.second) + ",time=" + param.multiFrameAlarmParam.timeWindow
                + ",duration=" + param.multiFrameAlarmParam.dutyDuration);
        }
        return true;
    }

    @Override
    public ADASCalibResult setAdasCalibInfo(ADASCalibInfo adasCalibInfo) {
        // Returns null when no ADAS engine exists or when the set fails; otherwise it copies the
        // calibration result that the engine computed into the app's result type.
        ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
        if (arcVisDriveApiADAS == null) {
            return null;
        }
        ArcADASCalibInfo arcADASCalibInfo = getRealAdasCalibInfo(adasCalibInfo);
        ArcADASCalibResult arcADASCalibResult = new ArcADASCalibResult();
        int result = arcVisDriveApiADAS.setADASCalibInfo(arcADASCalibInfo, arcADASCalibResult);
        // Read back only for the log line below.
        ArcADASCalibInfo arcADASCalibInfo1 = new ArcADASCalibInfo();
        arcVisDriveApiADAS.getADASCalibInfo(arcADASCalibInfo1);
        LoggerUtil.i("1101", TAG, "setAdasCalibInfo=" + getErrorInfo(result) + "," + adasCalibInfo + ", " + arcADASCalibResult +
            ",ADASCalibInfo=" + arcADASCalibInfo1);
        if (result == 0) {
            ADASCalibResult result1 = new ADASCalibResult();
            result1.r1 = arcADASCalibResult.r1;
            result1.r2 = arcADASCalibResult.r2;
            result1.r3 = arcADASCalibResult.r3;
            result1.t1 = arcADASCalibResult.t1;
            result1.t2 = arcADASCalibResult.t2;
            result1.t3 = arcADASCalibResult.t3;
            result1.pitch = arcADASCalibResult.pitch;
            result1.yaw = arcADASCalibResult.yaw;
            result1.roll = arcADASCalibResult.roll;
            return result1;
        }
        return null;
    }

    @Override
    public boolean setSilentDuration(List<Pair<Integer, Integer>> silentDuration) {
        for (Pair<Integer, Integer> temp : silentDuration) {
            if (temp.first == null || temp.second == null) {
                continue;
            }
            ArcDMSAlarmType arcDMSAlarmType = getAlarmThresholdType(temp.first);
            if (arcDMSAlarmType == null) {
                ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
                if (arcVisDriveApiADAS != null) {
                    ArcADASAlarmType type = getADASAlarmThresholdType(temp.first);
                    if (type != null) {
                        ArcADASAlarmParam param = new ArcADASAlarmParam();
                        arcVisDriveApiADAS.getADASAlarmParam(type, param);
                        int before = param.arcAlarmParam.interval;
                        param.arcAlarmParam.interval = temp.second;

                        int result = arcVisDriveApiADAS.setADASAlarmParam(type, param);
                        arcVisDriveApiADAS.getADASAlarmParam(type, param);
                        LoggerUtil.i("1101", TAG, "setInterval=" + getErrorInfo(result) + ",type=" + getTypeName(type.name())
                            + ",before=" + before + "s,after=" + param.arcAlarmParam.interval + "s");
                    }
                }
                continue;
            }
            ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
            if (arcVisDriveApiDMS == null) {
                continue;
            }
            ArcDMSAlarmParam param = new ArcDMSAlarmParam();
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            int before = param.arcAlarmParam.interval;
            param.arcAlarmParam.interval = temp.second;
            int result = arcVisDriveApiDMS.setDMSAlarmParam(arcDMSAlarmType, param);
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            LoggerUtil.i("1101", TAG, "setInterval=" + getErrorInfo(result) + ",type=" + getTypeName(arcDMSAlarmType.name())
                + ",before=" + before + "s,after=" + param.arcAlarmParam.interval + "s");
        }
        return true;
    }

    @Override
    public void printLastParams(List<Integer> warnTypes) {
        for (Integer temp : warnTypes) {
            ArcDMSAlarmType arcDMSAlarmType = getAlarmThresholdType(temp);
            if (arcDMSAlarmType == null) {
                ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
                if (arcVisDriveApiADAS != null) {
                    ArcADASAlarmType type = getADASAlarmThresholdType(temp);
                    if (type != null) {
                        ArcADASAlarmParam param = new ArcADASAlarmParam();
                        arcVisDriveApiADAS.getADASAlarmParam(type, param);
                        LoggerUtil.i("1101", TAG, "type=" + getTypeName(type.name()) + ",last param=" + param.arcAlarmParam);
                    }
                }
                continue;
            }

            ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
            if (arcVisDriveApiDMS == null) {
                continue;
            }
            ArcDMSAlarmParam param = new ArcDMSAlarmParam();
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            LoggerUtil.i("1101", TAG, "type=" + getTypeName(arcDMSAlarmType.name()) + ",last param=" + param);
        }
    }

    @Override
    public boolean setDistractScope(Rect rect) {
        ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
        if (arcVisDriveApiDMS == null) {
            return false;
        }
        if (rect == null) {
            return false;
        }
        ArcDMSDistractScope scope = new ArcDMSDistractScope();
        scope.leftYaw = rect.left;
        scope.rightYaw = rect.right;
        scope.upPitch = rect.top;
        scope.downPitch = rect.bottom;
        int result = arcVisDriveApiDMS.setDMSDistractScopeParam(scope);
        LoggerUtil.i("1101", TAG, "setDistractScope=" + getErrorInfo(result));
        ArcDMSDistractScope dmsDistractScope = new ArcDMSDistractScope();
        int result1 = arcVisDriveApiDMS.getDMSDistractScopeParam(dmsDistractScope);
        LoggerUtil.i("1101", TAG, "getDistractScope=" + getErrorInfo(result1) + "," + dmsDistractScope);
        return result == 0;
    }

    @Override
    public boolean isActivated(String licensePath, String drivingMode) {
        ArcVisDriveEngine.importLicenseFile(licensePath);
        ArcActivateStatus arcActivateStatus = new ArcActivateStatus();
        boolean active = "1".equals(drivingMode);
        int result1 = ArcVisDriveEngine.getActivateStatus(active ? ArcModType.TYPE_DMS
            : ArcModType.TYPE_ADAS, arcActivateStatus);
        if (lastActiveStatus != arcActivateStatus.status) {
            LoggerUtil.i("1101", TAG, "getActiveStatusInfo=" + getErrorInfo(result1) + ",type=" +
                (arcActivateStatus.modType == ArcModType.TYPE_DMS.value ? "DMS" : arcActivateStatus.modType == ArcModType.TYPE_ADAS.value ? "ADAS" :
                    arcActivateStatus.modType));
            if (arcActivateStatus.status == 0x00) {
                LoggerUtil.i("1101", TAG, "Active success");
            } else {
                LoggerUtil.i("1101", TAG, "Active failed");
            }
        }
        lastActiveStatus = arcActivateStatus.status;
        return arcActivateStatus.status == 0x00;
    }

    @Override
    public boolean setDrivingSpeed(List<Pair<Integer, Double>> drivingSpeed) {
        for (Pair<Integer, Double> temp : drivingSpeed) {
            if (temp.first == null || temp.second == null) {
                continue;
            }
            int warnType = temp.first;
            double speed = temp.second;
            if (speed <= 0) {
                speed = 1;
            }
            ArcDMSAlarmType arcDMSAlarmType = getAlarmThresholdType(warnType);
            if (arcDMSAlarmType == null) {
                ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
                if (arcVisDriveApiADAS != null) {
                    ArcADASAlarmType type = getADASAlarmThresholdType(warnType);
                    if (type != null) {
                        ArcADASAlarmParam param = new ArcADASAlarmParam();
                        arcVisDriveApiADAS.getADASAlarmParam(type, param);
                        // The whole alarm struct is written back, so correctInterval first raises
                        // an interval of 0 or less to 1.
                        correctInterval(param.arcAlarmParam);
                        int before = param.arcAlarmParam.speedThreshold;
                        param.arcAlarmParam.speedThreshold = (int) speed;
                        int result = arcVisDriveApiADAS.setADASAlarmParam(type, param);
                        arcVisDriveApiADAS.getADASAlarmParam(type, param);
                        LoggerUtil.i("1101", TAG, "setSpeed=" + getErrorInfo(result) + ",type=" + getTypeName(type.name())
                            + ",before=" + before + "km/h,after=" + param.arcAlarmParam.speedThreshold + "km/h");
                    }
                }
                continue;
            }

            ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
            if (arcVisDriveApiDMS == null) {
                continue;
            }
            ArcDMSAlarmParam param = new ArcDMSAlarmParam();
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            int before = param.arcAlarmParam.speedThreshold;
            // Same correction as in the ADAS branch, since the full DMS alarm struct goes back to
            // the engine as well.
            correctInterval(param.arcAlarmParam);
            param.arcAlarmParam.speedThreshold = (int) speed;

            int result = arcVisDriveApiDMS.setDMSAlarmParam(arcDMSAlarmType, param);
            arcVisDriveApiDMS.getDMSAlarmParam(arcDMSAlarmType, param);
            LoggerUtil.i("1101", TAG, "setSpeed=" + getErrorInfo(result) + ",type=" + getTypeName(arcDMSAlarmType.name())
                + ",before=" + before + "km/h, after=" + param.arcAlarmParam.speedThreshold + "km/h");
        }
        return true;
    }

    /**
     * Example: an interval of 0 or -3 becomes 1, and 5 stays 5.
     */
    private static void correctInterval(ArcAlarmParam arcAlarmParam) {
        if (arcAlarmParam.interval <= 0) {
            arcAlarmParam.interval = 1;
        }
    }

    /**
     * Example: "ALARM_DMS_CLOSE_EYE" becomes "CLOSE_EYE" and "ALARM_ADAS_FCW" becomes "FCW".
     */
    private String getTypeName(String name) {
        String name2 = name.replace("ALARM_DMS_", "");
        name2 = name2.replace("ALARM_ADAS_", "");

        return name2;
    }

    /**
     * Translates app warn-type codes to DMS alarm types. null tells callers to try
     * getADASAlarmThresholdType next. These codes match the ones processFrame emits, for example
     * mask 64 gives 1001, which maps back to IR blocking, so the two tables must change together.
     */
    public ArcDMSAlarmType getAlarmThresholdType(int warnType) {
        switch (warnType) {
            case 0:
                return ArcDMSAlarmType.ALARM_DMS_CLOSE_EYE;
            case 6:
                return ArcDMSAlarmType.ALARM_DMS_YAWN;
            case 8:
                return ArcDMSAlarmType.ALARM_DMS_SMOKE;
            case 9:
                return ArcDMSAlarmType.ALARM_DMS_CALL;
            case 10:
                return ArcDMSAlarmType.ALARM_DMS_LENS_COVERED;
            case 1001:
                return ArcDMSAlarmType.ALARM_DMS_IR_BLOCKING;
            case 11:
                return ArcDMSAlarmType.ALARM_DMS_DRIVER_ABNORMAL;
            case 7:
                return ArcDMSAlarmType.ALARM_DMS_DISTRACT;
            case 13:
                return ArcDMSAlarmType.ALARM_DMS_SEATBELT_UNFASTENED;
            default:
                return null;
        }
    }

    /**
     * The 2001 to 2003 codes are the ones parse() produces from the ADAS alarm mask.
     */
    public ArcADASAlarmType getADASAlarmThresholdType(int warnType) {
        switch (warnType) {
            case 2001:
                return ArcADASAlarmType.ALARM_ADAS_FCW;
            case 2002:
                return ArcADASAlarmType.ALARM_ADAS_HMW;
            case 2003:
                return ArcADASAlarmType.ALARM_ADAS_PCW;
        }

        return null;
    }

    // DMS
    @SuppressWarnings("java:S3776")
    private void getDmsMultiFrameAlarmParam(ArcDMSAlarmType arcDMSAlarmType, int sensitivityLevel, ArcMultiFrameAlarmParam param) {
        int sensLevel = getRealSensitivityLevel(sensitivityLevel);
        switch (arcDMSAlarmType) {
            case ALARM_DMS_CLOSE_EYE:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 3f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 4f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 3f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            // Yawn uses shorter windows than close eye at every level: 1.5, 2, 3 and 2.
            case ALARM_DMS_YAWN:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 1.5f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 3f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 2f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_DMS_SMOKE:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 3f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 4f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 3f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_DMS_CALL:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 3f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 4f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 3f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            // Lens covered uses the longest windows: 5, 10, 15 and 10 at duties 70, 70, 70 and 85.
            case ALARM_DMS_LENS_COVERED:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 5f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 10f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 15f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 10f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            // IR blocking runs at a lower duty, 50 for levels 0 to 2 and 70 for level 3, with
            // windows 2, 4, 6 and 4.
            case ALARM_DMS_IR_BLOCKING:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 50;
                        break;
                    case 1:
                        param.timeWindow = 4f;
                        param.dutyDuration = 50;
                        break;
                    case 2:
                        param.timeWindow = 6f;
                        param.dutyDuration = 50;
                        break;
                    case 3:
                        param.timeWindow = 4f;
                        param.dutyDuration = 70;
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_DMS_DRIVER_ABNORMAL:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 5f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 8f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 5f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_DMS_DISTRACT:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 3f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 4f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 3f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_DMS_SEATBELT_UNFASTENED:
                switch (sensLevel) {
                    case 0:
                        param.timeWindow = 2f;
                        param.dutyDuration = 70;
                        break;
                    case 1:
                        param.timeWindow = 5f;
                        param.dutyDuration = 70;
                        break;
                    case 2:
                        param.timeWindow = 8f;
                        param.dutyDuration = 70;
                        break;
                    case 3:
                        param.timeWindow = 5f;
                        param.dutyDuration = 85;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes only the sensitivity field for the given alarm type and returns the same param
     * object it received, which the caller passes straight to the engine.
     */
    private ArcAdasSensitivityParam getADASAlarmSensitivityParam(ArcADASAlarmType arcADASAlarmType,
                                                                 int sensitivityLevel, ArcAdasSensitivityParam param) {
        int sensLevel = getRealSensitivityLevel(sensitivityLevel);
        switch (arcADASAlarmType) {
            case ALARM_ADAS_FCW:
                switch (sensLevel) {
                    case 0:
                        // calFCW gives 1.5 for level 0, 0.55 for level 2 and 0.2 for level 3;
                        // level 1 is set to 0.8 directly.
                        param.fcwSensitivity = calFCW(4.6);
                        break;
                    case 1:
                        param.fcwSensitivity = 0.8f;
                        break;
                    case 2:
                        param.fcwSensitivity = calFCW(2.7);
                        break;
                    case 3:
                        param.fcwSensitivity = calFCW(2);
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_ADAS_HMW:
                switch (sensLevel) {
                    case 0:
                        // calHMW gives 1.4, 1.0, 0.6 and 0.4 for levels 0 to 3.
                        param.hmwSensitivity = calHMW(2);
                        break;
                    case 1:
                        param.hmwSensitivity = calHMW(1.6);
                        break;
                    case 2:
                        param.hmwSensitivity = calHMW(1.2);
                        break;
                    case 3:
                        param.hmwSensitivity = calHMW(1);
                        break;
                    default:
                        break;
                }
                break;
            case ALARM_ADAS_PCW:
                switch (sensLevel) {
                    case 0:
                        // calPCW gives 1.25, 1.0, 0.75 and 0.5 for levels 0 to 3.
                        param.pcwSensitivity = calPCW(3);
                        break;
                    case 1:
                        param.pcwSensitivity = calPCW(2.5);
                        break;
                    case 2:
                        param.pcwSensitivity = calPCW(2);
                        break;
                    case 3:
                        param.pcwSensitivity = calPCW(1.5);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return param;
    }

    @Override
    public synchronized boolean releaseAll() {
        releaseDms();
        releaseAdas();
        return true;
    }

    @Override
    public synchronized boolean release(List<Pair<String, DriverAssistanceParams>> drivingAssistance) {
        if (!contains(drivingAssistance, "1")) {
            releaseDms();
        }
        if (!contains(drivingAssistance, "2")) {
            releaseAdas();
        }
        return true;
    }

    /**
     * Resets the caches even when no engine existed. The next speed is then always sent, and the
     * next alarm mask, even 0, triggers a notification with warn type 15.
     */
    private void releaseDms() {
        ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
        if (arcVisDriveApiDMS != null) {
            arcVisDriveApiDMS.unInit();
            LoggerUtil.i("1101", TAG, "release DMS");
            this.arcVisDriveApiDMS = null;
        }
        lastDetectDmsResult = -1;
        lastDetectDmsAlarmMask = -1;
        lastDMSSpeed = -1;
        lastWarnType = 15;
    }

    private void releaseAdas() {
        ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
        if (arcVisDriveApiADAS != null) {
            arcVisDriveApiADAS.unInit();
            LoggerUtil.i("1101", TAG, "release ADAS");
            this.arcVisDriveApiADAS = null;
        }
        lastDetectAdasResult = -1;
        lastDetectAdasAlarmMask = -1;
        lastADASSpeed = -1;
        lastAdasWarnType = 15;
    }

    @Override
    public boolean processFrame(byte[] data, int width, int height, Function<byte[], byte[]> nv21ToI420, Object userData, long currentFrameTime) {
        ArcVisDriveEngine arcVisDriveApiDMS = this.arcVisDriveApiDMS;
        if (arcVisDriveApiDMS == null) {
            return false;
        }

        // Capacity comes from the first frame's raw length, and the buffer is never reallocated
        // afterwards.
        if (dmsBuffer == null) {
            dmsBuffer = ByteBuffer.allocateDirect(data.length);
        }
        ((Buffer) dmsBuffer).position(0);
        // When a converter is given, its output is written instead of the raw bytes, while the
        // buffer capacity still comes from data.length.
        if (nv21ToI420 != null) {
            byte[] apply = nv21ToI420.apply(data);
            dmsBuffer.put(apply);
        } else {
            dmsBuffer.put(data);
        }

        ((Buffer) dmsBuffer).flip();
        // The flip above sets the limit to the bytes just written and the position to 0, so the
        // engine reads exactly this frame.
        int detectDMS = arcVisDriveApiDMS.detectDMS(width, height, ArcImageFormat.ARC_IMAGE_FORMAT_NV12,
            dmsBuffer, currentFrameTime, arcDMSDetectResult);
        // Each negative code is logged once, when it first appears, and not again on every frame.
        if (detectDMS != lastDetectDmsResult) {
            if (detectDMS < 0) {
                LoggerUtil.i("1101", TAG, "detectDms=" + getErrorInfo(detectDMS));
            }
            lastDetectDmsResult = detectDMS;
        }
        if (detectDMS < 0) {
            return false;
        }

        // Only single-bit masks map to a warn type, for example 4 gives 0, which is close eye; a
        // combined mask such as 5 falls to the default 15.
        int alarmMask = arcDMSDetectResult.alarmMask;
        if (alarmMask != lastDetectDmsAlarmMask) {
            LoggerUtil.i("1101", TAG, "detectDms=" + getErrorInfo(detectDMS) + ", " + arcDMSDetectResult);
            lastDetectDmsAlarmMask = alarmMask;
            switch (alarmMask) {
                case 1:// call
                    lastWarnType = 9;
                    break;
                case 2:// smoke
                    lastWarnType = 8;
                    break;
                case 4:// close eye
                    lastWarnType = 0;
                    break;
                case 8:// yawn
                    lastWarnType = 6;
                    break;
                case 16:// distract
                    lastWarnType = 7;
                    break;
                case 32:// driver abnormal
                    lastWarnType = 11;
                    break;
                case 64:// IR blocking
                    lastWarnType = 1001;
                    break;
                case 128:// lens covered
                    lastWarnType = 10;
                    break;
                case 256:// seatbelt unfastened
                    lastWarnType = 13;
                    break;
                default:
                    lastWarnType = 15;
            }

            // The original frame bytes are passed on, not the converted copy.
            notifyLastWarnType(lastWarnType, data, userData);
        }
        return true;
    }

    @Override
    public boolean processAdasFrame(byte[] data, int width, int height, Object userData, long currentFrameTime) {
        ArcVisDriveEngine arcVisDriveApiADAS = this.arcVisDriveApiADAS;
        if (arcVisDriveApiADAS == null) {
            return false;
        }

        // the direct buffer is recreated every 5 minutes
        if (adasBuffer == null || SystemClock.elapsedRealtime() - adasBufferCreatedSystemClock >= 5 * 60 * 1000) {
            adasBuffer = ByteBuffer.allocateDirect(data.length);
            adasBufferCreatedSystemClock = SystemClock.elapsedRealtime();
            LoggerUtil.w("1101", TAG, "newBuffer,size=" + data.length + ",w=" + width + ",h=" + height);
        }
        ((Buffer) adasBuffer).position(0);
        adasBuffer.put(data);
        ((Buffer) adasBuffer).flip();
        int detectADAS = arcVisDriveApiADAS.detectADAS(width, height, ArcImageFormat.ARC_IMAGE_FORMAT_NV12,
            adasBuffer, currentFrameTime, arcAdasDetectResult);

        if (detectADAS != lastDetectAdasResult) {
            if (detectADAS < 0) {
                LoggerUtil.i("1101", TAG, "detectAdas=" + getErrorInfo(detectADAS));
            }
            lastDetectAdasResult = detectADAS;
        }
        if (detectADAS < 0) {
            return false;
        }

        int alarmMask = arcAdasDetectResult.alarmMask;
        // Notifies only on a mask change; the detail string is built only when the engine returned
        // a detail object.
        if (alarmMask != lastDetectAdasAlarmMask) {
            String string = "";
            if (arcAdasDetectResult.arcAdasDetectResultDetail != null) {
                string += ", lineCount=" + arcAdasDetectResult.arcAdasDetectResultDetail.lineCount;
                string += ", objCount=" + arcAdasDetectResult.arcAdasDetectResultDetail.objCount;
                string += ", arcAdasObjectInfoArray=" + Arrays.toString(arcAdasDetectResult.arcAdasDetectResultDetail.arcAdasObjectInfoArray);
                string += ", arcAdasLaneLineInfoArray=" + Arrays.toString(arcAdasDetectResult.arcAdasDetectResultDetail.arcAdasLaneLineInfoArray);
            }
            LoggerUtil.i("1101", TAG, "detectAdas=" + getErrorInfo(detectADAS) + ", alarmMask=" + alarmMask + string);
            lastDetectAdasAlarmMask = alarmMask;
            // Stores the parsed warn type in lastAdasWarnType and passes it to the listener in one
            // step.
            notifyLastWarnType(lastAdasWarnType = parse(alarmMask), data, userData);
        }
        return true;
    }

    // Maps an ADAS alarm mask to a warn type
    private static int parse(int alarmMask) {
        // Example: mask 4 gives 2002, and a combined mask such as 6 gives 15.
        switch (alarmMask) {
            case 2: // FCW
                return 2001;
            case 4: // HMW
                return 2002;
            case 8: // PCW
                return 2003;
            default:
                return 15;
        }
    }

    /**
     * Looks the callback up on every call; when none is registered, the warn type is dropped.
     */
    private static void notifyLastWarnType(int warnType, byte[] data, Object userData) {
        DriverAssistanceManager.OnProcessResult onProcessResult = DriverAssistanceManager.INSTANCE.getOnProcessResult();
        if (onProcessResult != null) {
            onProcessResult.onWarnTypeChanged(warnType, data, userData);
        }
    }

    @SuppressWarnings("java:S1479")
    private static String getErrorInfo(int code) {
        switch (code) {
            case 0x00:
                return "OK";
            case -1:
                return "FAILED";
            case -2:
                return "INVALID_PARAMETER";
            case -3:
                return "NO_MEMORY";
            case -10000:
                return "BAD_STATE";
            case -4000:
                return "ACTIVE_BASE";
            case -4001:
                return "NOT_ACTIVATED";
            case -4002:
                return "PART_ACTIVATED";
            case -4003:
                return "INVALID_APPID_OR_APPSECRET";
            case -4004:
                return "DEPENDENT_LIBRARY_MISMATCH";
            case -4005:
                return "INVALID_STORAGE_PATH";
            case -4006:
                return "STORAGE_PATH_READ_WRITE_DENIED";
            case -4007:
                return "INVALID_DEVICE_FINGER_PRINT";
            case -4008:
                return "ACTIVE_FILE_DATA_DESTROYED";
            case -4009:
                return "DEVICE_MISMATCH";
            case -4010:
                return "ACTIVE_FILE_WRITTEN_FAILED";
            case -4011:
                return "SDK_EXPIRED";
            case -4012:
                return "INVALID_LICENSE_FILE_PATH";
            case -4013:
                return "INVALID_LICENSE_DATA";
            case -4014:
                return "ACTIVE_FILE_NOT_EXIST";
            case -4015:
                return "APPID_APPSECRET_MISMATCH";
            case -4016:
                return "MONTHLY_APPID_APPSECRET_LIMIT";

            case -4100:
                return "NETWORK_BASE";
            case -4101:
                return "NETWORK_COULDNT_RESOLVE_HOST";
            case -4102:
                return "NETWORK_COULDNT_CONNECT_SERVER";
            case -4103:
                return "NETWORK_SERVER_REQUEST_TIME_OUT";
            case -4104:
                return "NETWORK_UNKONWN_ERROR";

            case -4200:
                return "SERVER_BASE";
            case -4201:
                return "SERVER_REQUEST_FAILED";
            case -4202:
                return "LOCAL_TIME_NOT_CALIBRATED";
            case -4203:
                return "LICENCE_EXPIRED";
            case -4204:
                return "UNAUTHORIZED_COMPONENT";
            case -4205:
                return "DEVICE_ACTIVATION_LIMIT_EXCEED";
            case -4206:
                return "DEVICE_COMPONENT_USED_OUT_OF_LIMIT";
            case -4207:
                return "SERVER_UNKNOWN_ERROR";

            case -4214:
                return "SERVER_APPID_HAVE_BEEN_DISABLED";

            case -5000:
                return "FUNC_BASE";
            case -5001:
                return "MODULE_IS_NOT_INTIALIZED";
            case -5002:
                return "MODULE_INTIALIZE_MULTI_TIMES";
            case -5003:
                return "MODULE_NOT_SUPPORT_FEATURE";
            case -5004:
                return "IMAGE_FORMAT_IS_NOT_SUPPORT";
            case -5005:
                return "IMAGE_WIDTH_HEIGHT_IS_NOT_SUPPORT";
            case -5006:
                return "INVALID_IMAGE_DATA";
            case -5007:
                return "INVALID_MODEL_PATH";
            case -5008:
                return "ALARM_PARAM_INTERVAL_EXCEED";
            case -5009:
                return "INVALID_TIME_PTS";

            case -5100:
                return "FR_BASE";
            case -5101:
                return "FR_NO_FACE";
            case -5102:
                return "FR_MULTIFACE";
            case -5103:
                return "FR_NOT_FRONTAL_FACE";
            case -5104:
                return "FR_PART_FACE";
            case -5105:
                return "FR_WEAR_MASK";
            case -5106:
                return "FR_LOW_QUALITY_FACE";
            case -5107:
                return "FR_NOT_ALIVE";
            case -5108:
                return "FR_BAD_FACE";
            case -5109:
                return "FR_NOT_SUPPORT_RGB_LIVENESS";

            case -5200:
                return "BSD_BASE";
            case -5201:
                return "BSD_TYPE_MOD_ACTIVATE_MORE_THAN_ONCE";
            case -5202:
                return "BSD_INIT_COUNT_EXCEED";
            case -5203:
                return "BSD_CAM_COUNT_EXCEED";
            case -5204:
                return "BSD_CAM_PLACE_MISMATCH";

            case -5300:
                return "ADAS_BASE";
            case -5301:
                return "ADAS_IMAGE_WIDTH_OR_HEIGHT_MISMATCH";
            case -5302:
                return "ADAS_IMAGE_FORMAT_MISMATCH";
            case -5303:
                return "ADAS_INVALID_INTRINSIC_PARAMS";
            case -5304:
                return "INVALID_SENSI_PARAM";
            case -5401:
                return "OMS_INVALID_ALARM_PARAM";

            case -6001:
                return "DSP_UNLOAD";
            default:
                return "unknown code=" + code;
        }
    }

    /**
     * Example: 4.6 gives (4.6 - 3.6) / 2 + 1 = 1.5, 2.7 gives 0.55 and 2 gives 0.2.
     */
    private float calFCW(double fcwU) {
        return (float) ((fcwU - 3.6) / 2 +
            1);
    }

    /**
     * Example: 2 gives 2 - 1.6 + 1 = 1.4, 1.6 gives 1.0 and 1 gives 0.4.
     */
    private float calHMW(double hmwU) {
        return (float) (hmwU - 1.6 + 1);
    }

    /**
     * Example: 3 gives (3 - 2.5) / 2 + 1 = 1.25, 2.5 gives 1.0 and 1.5 gives 0.5.
     */
    private float calPCW(double pcwU) {
        return (float) ((pcwU - 2.5) / 2 +
            1);
    }

    /**
     * Shifts the app's level into the table index, so input 0 ("high") becomes 1 and input 2
     * ("low") becomes 3.
     */
    private static int getRealSensitivityLevel(int sensitivityLevel) {
        return sensitivityLevel + 1;
    }

    @Override
    public int getYawnScope() {
        return 0;
    }

    @Override
    public boolean setYawnScope(int yawnScope) {
        return false;
    }
}
