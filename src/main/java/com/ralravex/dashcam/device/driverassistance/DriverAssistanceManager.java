/*
 * Singleton facade that forwards each IDriverAssistance call to one backing implementation,
 * created by reflection from the same package. Only init, getVersion and isActivated create it
 * when missing; the other calls return false, 0 or null, or do nothing, while it is absent, and
 * release reports true. releaseAll drops the instance so the next init builds a fresh one. Every
 * method reads the volatile field into a local once, so a concurrent releaseAll cannot null it
 * partway through a call.
 */
package com.ralravex.dashcam.device.driverassistance;

import android.graphics.Rect;

import androidx.annotation.IntDef;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class DriverAssistanceManager implements IDriverAssistance {

    private static final String TAG = "DriverAssistance";

    /**
     * Eagerly created single instance; the private constructor prevents others.
     */
    public final static DriverAssistanceManager INSTANCE = new DriverAssistanceManager();

    /**
     * Joined with DRIVER_ASSISTANCE to form the class simple name "ArcDriverAssistance".
     */
    private static final String NAME = "Arc";

    private static final String DRIVER_ASSISTANCE = "DriverAssistance";

    /**
     * Null before creation, after a failed reflective load, and after releaseAll.
     */
    private volatile IDriverAssistance driverAssistance;

    private volatile OnProcessResult onProcessResult;

    /**
     * Last frame results, used only to log when a result flips; both start false, so the first
     * false result is not logged.
     */
    private boolean lastProcessFrame = false;

    private boolean lastAdasProcessFrame = false;

    private DriverAssistanceManager() {
    }

    public OnProcessResult getOnProcessResult() {
        return onProcessResult;
    }

    public void setOnProcessResult(OnProcessResult onProcessResult) {
        this.onProcessResult = onProcessResult;
    }

    @Override
    public boolean init(String modelPath, int width, int height, List<Pair<String, DriverAssistanceParams>> params) {
        LoggerUtil.i("11", TAG, "init, mode path=" + modelPath + ", instance is null=" + (driverAssistance == null));
        // If loading fails the field stays null and init returns false.
        createInstance();
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance == null) {
            return false;
        }
        boolean result = driverAssistance.init(modelPath, width, height, params);
        LoggerUtil.i("11", TAG, "init result=" + result);
        return result;
    }

    /**
     * Returns at once when an instance exists. Otherwise it loads the class by name and calls its
     * no-argument constructor; the three listed reflection failures are logged and leave the field
     * null.
     */
    private void createInstance() {
        if (driverAssistance != null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<IDriverAssistance> clazz = (Class<IDriverAssistance>) Class.forName(this.getClass().getPackage().getName() + "." + NAME + DRIVER_ASSISTANCE);
            driverAssistance = clazz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LoggerUtil.e("11", TAG, "init failed " + LoggerUtil.getStackTraceString(e));
        }
    }

    @Override
    public boolean release(List<Pair<String, DriverAssistanceParams>> params) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance == null || driverAssistance.release(params);
    }

    @Override
    public boolean releaseAll() {
        IDriverAssistance driverAssistance = this.driverAssistance;
        boolean result = driverAssistance == null || driverAssistance.releaseAll();
        this.driverAssistance = null;
        LoggerUtil.i("11", TAG, "release result=" + result);
        return result;
    }

    @Override
    public String getVersion() {
        createInstance();
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null ? driverAssistance.getVersion() : null;
    }

    @Override
    public boolean setYawnScope(int sec) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null && driverAssistance.setYawnScope(sec);
    }

    @Override
    public int getYawnScope() {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null ? driverAssistance.getYawnScope() : 0;
    }

    @Override
    public boolean isActivated(String signature, String license) {
        createInstance();
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null && driverAssistance.isActivated(signature, license);
    }

    /**
     * This and the three list setters are synchronized on the manager; the other methods take no
     * lock.
     */
    @Override
    public synchronized boolean setDistractScope(Rect scope) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null && driverAssistance.setDistractScope(scope);
    }

    @Override
    public Rect getDistractScope() {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null ? driverAssistance.getDistractScope() : null;
    }

    /**
     * Returns false without an instance. Example: results false, false, true give one log line,
     * "last=false, curr=true".
     */
    @Override
    public boolean processFrame(byte[] data, int width, int height, Function<byte[], byte[]> transformData, Object args, long currentFrameTime) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance == null) {
            return false;
        }
        boolean result = driverAssistance.processFrame(data, width, height, transformData, args, currentFrameTime);
        if (lastProcessFrame != result) {
            LoggerUtil.i("11", TAG, "process frame result changed, last=" + lastProcessFrame + ", curr=" + result);
        }
        lastProcessFrame = result;
        return result;
    }

    /**
     * Same change-only logging as processFrame, tracked separately for the ADAS path.
     */
    @Override
    public boolean processAdasFrame(byte[] data, int width, int height, Object args, long currentFrameTime) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance == null) {
            return false;
        }
        boolean result = driverAssistance.processAdasFrame(data, width, height, args, currentFrameTime);
        if (lastAdasProcessFrame != result) {
            LoggerUtil.i("11", TAG, "process adas frame result changed, last=" + lastAdasProcessFrame + ", curr=" + result);
        }
        lastAdasProcessFrame = result;
        return result;
    }

    @Override
    public void setDrivingSpeed(double metersPerSec) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance != null) {
            driverAssistance.setDrivingSpeed(metersPerSec);
        }
    }

    @Override
    public synchronized boolean setDrivingSpeed(List<Pair<Integer, Double>> mapList) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null && driverAssistance.setDrivingSpeed(mapList);
    }

    @Override
    public synchronized boolean setSensitivityLevel(List<Pair<Integer, Integer>> mapList) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null && driverAssistance.setSensitivityLevel(mapList);
    }

    @Override
    public synchronized boolean setSilentDuration(List<Pair<Integer, Integer>> mapList) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        return driverAssistance != null && driverAssistance.setSilentDuration(mapList);
    }

    @Override
    public void printLastParams(List<Integer> types) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance != null) {
            driverAssistance.printLastParams(types);
        }
    }

    @Override
    public void setMinDrivingSpeed(double metersPerSec) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance != null) {
            driverAssistance.setMinDrivingSpeed(metersPerSec);
        }
    }

    @Override
    public ADASCalibResult setAdasCalibInfo(ADASCalibInfo info) {
        IDriverAssistance driverAssistance = this.driverAssistance;
        if (driverAssistance != null) {
            return driverAssistance.setAdasCalibInfo(info);
        } else {
            return null;
        }
    }

    /**
     * Callback base class with no abstract methods; subclasses override onWarnTypeChanged. Codes 0
     * to 16 form one contiguous range, and the others sit at 1000, 1001 and 2001 to 2003.
     */
    public static abstract class OnProcessResult {
        public static final int WARN_TYPE_EYES = 0;
        public static final int WARN_TYPE_MOUTH = 1;
        public static final int WARN_TYPE_HEAD_UP = 2;
        public static final int WARN_TYPE_HEAD_DOWN = 3;
        public static final int WARN_TYPE_HEAD_LEFT = 4;
        public static final int WARN_TYPE_HEAD_RIGHT = 5;
        public static final int WARN_TYPE_FATIGUE = 6;
        public static final int WARN_TYPE_DISTRACT = 7;
        public static final int WARN_TYPE_SMOKE = 8;
        public static final int WARN_TYPE_PHONE = 9;
        public static final int WARN_TYPE_CAMERA_COVER = 10;
        public static final int WARN_TYPE_DRIVER_ABNORMAL = 11;
        public static final int WARN_TYPE_DRINK = 12;
        public static final int WARN_TYPE_BELT = 13;
        public static final int WARN_TYPE_BAD_IMG = 14;
        public static final int WARN_TYPE_NULL = 15;
        public static final int WARN_TYPE_ERR = 16;
        public static final int WARN_TYPE_NO_MASK = 1000;
        public static final int WARN_TYPE_IR_BLOCKING = 1001;
        public static final int WARN_TYPE_ADAS_FCW = 2001;
        public static final int WARN_TYPE_ADAS_HMW = 2002;
        public static final int WARN_TYPE_ADAS_PCW = 2003;

        /**
         * The default only logs the readable name of the warning.
         */
        public void onWarnTypeChanged(@WarnType int warnType, byte[] data, Object args) {
            LoggerUtil.w("11", TAG, "warn type=" + getWarnTypeStr(warnType));
        }

        /**
         * Values not listed come back as "unknown=<n>", e.g. 17 gives "unknown=17".
         */
        public static String getWarnTypeStr(@WarnType int warnType) {

            switch (warnType) {
                case WARN_TYPE_EYES:
                    return "CloseEyes";
                case WARN_TYPE_MOUTH:
                    return "Yawn";
                case WARN_TYPE_HEAD_UP:
                    return "HeadUp";
                case WARN_TYPE_HEAD_DOWN:
                    return "HeadDown";
                case WARN_TYPE_HEAD_LEFT:
                    return "HeadLeft";
                case WARN_TYPE_HEAD_RIGHT:
                    return "HeadRight";
                case WARN_TYPE_FATIGUE:
                    return "Fatigue";
                case WARN_TYPE_DISTRACT:
                    return "Distraction";
                case WARN_TYPE_SMOKE:
                    return "Smoking";
                case WARN_TYPE_PHONE:
                    return "PhoneCall";
                case WARN_TYPE_CAMERA_COVER:
                    return "BlockCamera";
                case WARN_TYPE_DRIVER_ABNORMAL:
                    return "OffDuty";
                case WARN_TYPE_DRINK:
                    return "Drinking";
                case WARN_TYPE_BELT:
                    return "SeatBelt";
                case WARN_TYPE_BAD_IMG:
                    return "BadImg";
                case WARN_TYPE_NULL:
                    return "NoEvent";
                case WARN_TYPE_ERR:
                    return "Error";
                case WARN_TYPE_NO_MASK:
                    return "NotWearingMask";
                case WARN_TYPE_IR_BLOCKING:
                    return "IR Block";
                case WARN_TYPE_ADAS_FCW:
                    return "FCW";
                case WARN_TYPE_ADAS_HMW:
                    return "HMW";
                case WARN_TYPE_ADAS_PCW:
                    return "PCW";
                default:
                    return "unknown=" + warnType;
            }
        }
    }

    /**
     * SOURCE retention means the annotation only guides lint checks at compile time and is absent
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({OnProcessResult.WARN_TYPE_EYES, OnProcessResult.WARN_TYPE_MOUTH, OnProcessResult.WARN_TYPE_HEAD_UP,
            OnProcessResult.WARN_TYPE_HEAD_DOWN, OnProcessResult.WARN_TYPE_HEAD_LEFT, OnProcessResult.WARN_TYPE_HEAD_RIGHT,
            OnProcessResult.WARN_TYPE_FATIGUE, OnProcessResult.WARN_TYPE_DISTRACT, OnProcessResult.WARN_TYPE_SMOKE,
            OnProcessResult.WARN_TYPE_PHONE, OnProcessResult.WARN_TYPE_CAMERA_COVER, OnProcessResult.WARN_TYPE_DRIVER_ABNORMAL,
            OnProcessResult.WARN_TYPE_DRINK, OnProcessResult.WARN_TYPE_BELT, OnProcessResult.WARN_TYPE_BAD_IMG,
            OnProcessResult.WARN_TYPE_NULL, OnProcessResult.WARN_TYPE_ERR,
            OnProcessResult.WARN_TYPE_NO_MASK, OnProcessResult.WARN_TYPE_IR_BLOCKING,
            OnProcessResult.WARN_TYPE_ADAS_PCW, OnProcessResult.WARN_TYPE_ADAS_HMW, OnProcessResult.WARN_TYPE_ADAS_FCW})
    public @interface WarnType {

    }
}
