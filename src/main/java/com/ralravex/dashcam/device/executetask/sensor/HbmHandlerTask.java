/*
 * Decides whether a harsh braking, acceleration or turning event passed to hbm_trigger_event is
 * reported, and reports it from a one-second polling loop. hbm_trigger_event stores the event,
 * stamps pre_tick and runs checkHbm, which gates on HBM mode, motion status, ignition time, GPS
 * fix loss and the speed change against per-band thresholds. A passing event sets trig in the
 * shared HBMInfo, and a failing one is checked once more on the next tick. On each tick, a
 * triggered event is dropped if it comes within 10 s of the last report or more than 3 s after its
 * trigger. Otherwise it posts a CameraMediaEvent and sends reports according to the report mode.
 */
package com.ralravex.dashcam.device.executetask.sensor;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.BrakeEvent;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class HbmHandlerTask {

    private static final String TAG = "HbmHandlerTask";

    /**
     * Minimum previous GPS speed for a harsh event, checked only while the fix has been lost for
     * under 5 s.
     */
    private static final float HBM_SPEED_THRESHOLD = 5.0f;

    private boolean mIsStarting = false;
    private final HBMInfo mHbmInfo = new HBMInfo();
    /**
     * Set when checkHbm rejects a new event; the next polling tick re-checks the stored mLast*
     * values once and then clears it.
     */
    private boolean mIsRedetectHbmInfo = false;
    private int mLastHbmLevel = 0;
    private int mLastHbmType = 0;
    private float[] mLastMaxAccel;
    private float[] mLastAverageAccel;

    /**
     * Speed band limits and per-band delta thresholds used by checkHbm. They start at 0 and are
     * set from outside this class, and a delta threshold of 0 disables that delta check.
     */
    public short mHighSpeed;
    public short mMediumSpeed;
    public short mDeltaHighSpeedBraking;
    public short mDeltaHighSpeedAccel;
    public short mDeltaMediumSpeedBraking;
    public short mDeltaMediumSpeedAccel;
    public short mDeltaLowSpeedBraking;
    public short mDeltaLowSpeedAccel;

    /**
     * State shared by hbm_trigger_event and the polling thread: tick is the last report time,
     * pre_tick the last trigger time, and type encodes level and kind as (1 + level) * 10 + kind.
     * trig is 1 while an event awaits reporting, and rept holds the type last passed to reporting.
     */
    public static class HBMInfo {
        long tick;
        long pre_tick; // 上一次HBM事件触发的时间
        int type;
        int trig;
        int rept;
        float[] max_accel;
        float[] average_accel;
    }

    /**
     * Harsh Braking/Accel/Turn Report Type
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HarshReportType {
        /**
         * The kind is the last decimal digit of type, so these values are compared with type % 10.
         */
        byte HARSH_DEC_TYPE = 0;
        byte HARSH_ACC_TYPE = 1;
        byte HARSH_TURN_TYPE = 2;
    }

    private static class SingleInstanceHolder {
        /**
         * Holder idiom: the instance is created when getInstance first loads the holder class.
         */
        private static final HbmHandlerTask instance = new HbmHandlerTask();
    }

    public static HbmHandlerTask getInstance() {
        return HbmHandlerTask.SingleInstanceHolder.instance;
    }

    /**
     * HBM工作任务
     */
    public void startHbmWorkHandler() {
        // A second call returns without starting another polling loop.
        if (mIsStarting) {
            return;
        }
        mIsStarting = true;
        // Each tick of RxUtil's 1000 ms interval runs hbmWorkProcess on the new-thread scheduler.
        // The subscription is not kept, so nothing here stops the loop.
        RxUtil.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.newThread())
                .subscribe(l -> hbmWorkProcess());
    }

    /**
     * Runs once per second and returns at once when the HBM mode is 0. After the optional
     * re-check, an event is reported only if trig is 1, more than 10 s have passed since tick and
     * no more than 3 s since pre_tick. Every path past the trig check resets trig to 0.
     */
    private void hbmWorkProcess() {
        // 1.检查用户配置 HBM Mode
        if (ProtocolControl.get(IProtocolConfig.HBM.class).getMode() == 0) {
            return;
        }

        // A rejected event gets one more chance; checkHbm reads speed, ignition and GPS state
        // afresh, so the result can differ from the first check.
        if (mIsRedetectHbmInfo) {
            boolean checkHbm = checkHbm(mLastHbmLevel, mLastHbmType);
            LoggerUtil.d("0A", TAG, "hbmWorkProcess redetect hbm " +
                    "mLastHbmType = " + mLastHbmType + ", result = " + checkHbm +
                    ", max_accel_X = " + mLastMaxAccel[0] + ", average_accel_X = " + mLastAverageAccel[0]);

            if (checkHbm) {
                mHbmInfo.trig = 1;
                // For example, level 2 and type 1 give (1 + 2) * 10 + 1 = 31, whose last digit 1
                // is HARSH_ACC_TYPE.
                mHbmInfo.type = (1 + mLastHbmLevel) * 10 + mLastHbmType;
                mHbmInfo.max_accel = mLastMaxAccel;
                mHbmInfo.average_accel = mLastAverageAccel;
            }
            mIsRedetectHbmInfo = false;
        }

        // 2.未触发则不处理
        if (1 != mHbmInfo.trig) {
            return;
        }
        // 3.判断两次HBM事件是否在10秒之外
        if (!isTimeout(mHbmInfo.tick, 10000)) {
            // tick starts at 0, so the first event clears the 10 s gap; an event inside the gap is
            // discarded, not delayed.
            LoggerUtil.e("0A", TAG, "hbmWorkProcess ignore, " +
                    "Two hbm events less than 10 seconds");
            mHbmInfo.trig = 0;
            return;
        }
        // 4.是否在3秒内处理完成
        if (isTimeout(mHbmInfo.pre_tick, 3000)) {
            // pre_tick is the trigger time, so an event that has waited more than 3 s, for example
            // through the re-check path, is discarded.
            LoggerUtil.e("0A", TAG, "hbmWorkProcess ignore, " +
                    "Event processing timed out in 3 seconds");
            mHbmInfo.trig = 0;
            return;
        }

        // The kind digit selects the camera event; a kind other than 0, 1 or 2 posts nothing but
        // is still reported below.
        int hbmKind = mHbmInfo.type % 10;
        long ts = System.currentTimeMillis();
        if (HarshReportType.HARSH_ACC_TYPE == hbmKind) {
            CameraMediaEvent.post(CameraMediaEvent.EventType.HARSH_ACCELERATION, ts, "0");
        } else if (HarshReportType.HARSH_DEC_TYPE == hbmKind) {
            CameraMediaEvent.post(CameraMediaEvent.EventType.HARSH_BRAKING, ts, "1");
        } else if (HarshReportType.HARSH_TURN_TYPE == hbmKind) {
            CameraMediaEvent.post(CameraMediaEvent.EventType.HARSH_TURNING, ts, "2");
        }

        // tick becomes the report time, which starts the next 10 s gap.
        mHbmInfo.trig = 0;
        mHbmInfo.tick = ts;

        // 5.上报HBM事件
        hbm_rtf_create_position_report(mHbmInfo.type, ts, mHbmInfo.max_accel, mHbmInfo.average_accel);
    }

    /**
     * HBM事件触发
     *
     * @param hbmSericesValue 等级
     * @param hbmSericesType  类型
     * @param max_accel       最大加速度
     * @param average_accel   平均加速度
     */
    public void hbm_trigger_event(int hbmSericesValue, int hbmSericesType,
                                  float[] max_accel, float[] average_accel) {
        // Kept for the re-check on the next polling tick in case checkHbm fails now.
        mLastHbmLevel = hbmSericesValue;
        mLastHbmType = hbmSericesType;
        mLastMaxAccel = max_accel;
        mLastAverageAccel = average_accel;

        // 1.记录事件触发时间
        mHbmInfo.pre_tick = System.currentTimeMillis();
        // trig is cleared first, so a new trigger replaces any event still waiting to be reported.
        mHbmInfo.trig = 0;
        // 2.判断HBM状态值
        boolean checkHbm = checkHbm(hbmSericesValue, hbmSericesType);
        LoggerUtil.d("0A", TAG, "hbm_trigger_event checkHbm type = " + hbmSericesType +
                ", result = " + checkHbm + ", max_accel_x = " + max_accel[0] + ", average_accel_ = " + average_accel[0]);
        if (checkHbm) {
            mHbmInfo.trig = 1;
            mHbmInfo.type = (1 + hbmSericesValue) * 10 + hbmSericesType;
            mHbmInfo.max_accel = max_accel;
            mHbmInfo.average_accel = average_accel;
        } else {
            // The event's type and accelerations stay only in the mLast* fields until the
            // re-check.
            mIsRedetectHbmInfo = true;
        }
    }

    /**
     * 创建HBM位置报告并按上报模式发送
     */
    private void hbm_create_position_report(int hbm_type, long eventTime, float[] max_accel,
                                            float[] average_accel) {
        LoggerUtil.d("0A", TAG, "hbm_create_position_report " +
                "hbm_type = " + hbm_type + ", eventTime = " + eventTime +
                ", max_accel_X = " + max_accel[0] + ", average_accel_X = " + average_accel[0]);
        byte HBMReportMode = ProtocolControl.get(IProtocolConfig.HBM.class).getReportMode();
        // Report mode 0 sends HBM only, mode 2 sends HBE only and mode 1 sends both; any other
        // mode sends nothing.
        if (HBMReportMode == 0 || HBMReportMode == 1) {
            ProtocolControl.INSTANCE.REPORT.sendHBM(eventTime, (byte) hbm_type, max_accel);
        }
        if (HBMReportMode == 2 || HBMReportMode == 1) {
            short duration = 0;
            // The duration depends on the kind digit; turning, and any kind other than braking or
            // acceleration, uses the turn-and-brake duration.
            switch (hbm_type % 10) {
                case HarshReportType.HARSH_DEC_TYPE:
                    duration = ProtocolControl.get(IProtocolConfig.HBM.class).getHarshBrakingDuration();
                    break;
                case HarshReportType.HARSH_ACC_TYPE:
                    duration = ProtocolControl.get(IProtocolConfig.HBM.class).getHarshAccelerationDuration();
                    break;
                default:
                    duration = ProtocolControl.get(IProtocolConfig.HBM.class).getTurnAndBrakeDuration();
            }
            ProtocolControl.INSTANCE.REPORT.sendHBE(eventTime, (byte) hbm_type, max_accel, average_accel, duration);
        }
    }

    /**
     * 记录上报类型并创建位置报告
     */
    private void hbm_rtf_create_position_report(int hbm_type, long eventTime, float[] max_accel,
                                                float[] average_accel) {
        // rept records the type handed to reporting before the reports are sent.
        mHbmInfo.rept = hbm_type;
        hbm_create_position_report(hbm_type, eventTime, max_accel, average_accel);
    }

    /**
     * 超时返回true，未超时返回false
     *
     * @param time 起始时间
     * @param ms 毫秒
     * @return 是否超时
     */
    private boolean isTimeout(long time, long ms) {
        // The comparison is strictly greater, so exactly ms elapsed does not count as a timeout,
        // and a time in the future never times out.
        return (System.currentTimeMillis() - time) > ms;
    }

    /**
     * Checks hbm condition.
     *
     * @param hbm_type the hbm type
     * @return TRUE if hbm event is triggered.
     */
    private boolean checkHbm(int hbmSericesValue, int hbm_type) {
        // Treated as seconds: it is compared with 5 and multiplied by 1000 to compare with the
        // millisecond noFixTime below.
        final long ignitionOnDuration = IgnitionManager.getInstance().getDurationOfIgnitionOn();

        // 1. 仅在HBM Mode为1、车辆状态为"22"且点火持续时间超过5秒时检测
        byte HBMMode = ProtocolControl.get(IProtocolConfig.HBM.class).getMode();
        // The mode must be exactly 1 and the motion status the string "22"; with ignition on for 5
        // s or less, the event is rejected.
        if (HBMMode != 1 || !"22".equals(MotionStateManager.getInstance().getMotionStatus())
                || ignitionOnDuration <= 5) {
            return false;
        }

        // 2.获取GPS未定位时间、当前车速及缓冲区中上一次的GPS车速
        long noFixTime = GNSSLossManager.getInstance().getNoFixTime();
        // When the fix has been lost for 5 s or more, every speed check is skipped and the event
        // passes.
        float currentSpeed = SensorConstant.SensorAdapter.getVehicleSpeed();
        // Previous slot in the four-entry GPS ring: wIdx 0 maps to 3, and any other value maps to
        // wIdx - 1.
        final int index = (BrakeEvent.sBrakeInfo.gps.wIdx - 1 < 0 ?
                BrakeEvent.sBrakeInfo.gps.wIdx - 1 + 4 : BrakeEvent.sBrakeInfo.gps.wIdx - 1);
        float preGpsSpeed = BrakeEvent.sBrakeInfo.gps.buff[index].speed;

        LoggerUtil.d("0A", TAG, "checkHbm" +
                " gps speed = " + currentSpeed + ", noFixTime = " + noFixTime +
                ", preGpsSpeed = " + preGpsSpeed + ", level = " + hbmSericesValue +
                ", type = " + hbm_type + ", ignitionOnDuration10 = " + ignitionOnDuration +
                ", gps.Buff = " + Arrays.toString(BrakeEvent.sBrakeInfo.gps.buff));

        // GPS未定位时间过长时不做速度判断
        if (noFixTime < 5000) {
            // 3.上一次GPS车速需大于阈值
            if (preGpsSpeed <= HBM_SPEED_THRESHOLD) {
                return false;
            }

            // 4.点火持续时间需大于GPS未定位时间加5秒
            if (noFixTime + 5000 > ignitionOnDuration * 1000) {
                // For example, noFixTime of 2000 ms with ignition on for 6 s gives 7000 > 6000, so
                // the event is rejected.
                return false;
            }

            // 5. 车速度不小于上次的,不是急刹车
            if (hbm_type == HarshReportType.HARSH_DEC_TYPE && currentSpeed >= preGpsSpeed) {
                // Braking needs the speed to have dropped and acceleration needs it to have risen;
                // turning skips both direction checks.
                return false;
            }
            // 6. 车速度不大于上次的,不是急加速
            else if (hbm_type == HarshReportType.HARSH_ACC_TYPE) {
                if (currentSpeed <= preGpsSpeed) {
                    return false;
                }
            }
            // 如果是当前速度为0,无论是加速还是刹车，都应该上报
            if (currentSpeed > 0.0) { // 对速度默认为0的情况做处理
                // get delta speed. 7.速度变化判断结果返回
                float currentDeltaSpeed = Math.abs(currentSpeed - preGpsSpeed);
                // At or above mHighSpeed uses the high band, at or above mMediumSpeed the medium
                // band, and anything lower the low band. With limits of 80 and 40, a speed of 60
                // uses the medium thresholds; when both limits are 0, every positive speed falls
                // in the high band.
                float deltaSpeedBraking = 0.0f;
                float deltaSpeedAccel = 0.0f;
                String SpeedTypeStr;
                if (currentSpeed >= mHighSpeed) { // W1:High speed 高速
                    deltaSpeedBraking = mDeltaHighSpeedBraking;
                    deltaSpeedAccel = mDeltaHighSpeedAccel;
                    SpeedTypeStr = "H";
                } else if (currentSpeed < mHighSpeed && currentSpeed >= mMediumSpeed) { // W2:Mid speed 中速
                    deltaSpeedBraking = mDeltaMediumSpeedBraking;
                    deltaSpeedAccel = mDeltaMediumSpeedAccel;
                    SpeedTypeStr = "M";
                } else { // W3: Lower speed 低速
                    deltaSpeedBraking = mDeltaLowSpeedBraking;
                    deltaSpeedAccel = mDeltaLowSpeedAccel;
                    SpeedTypeStr = "L";
                }

                LoggerUtil.d("0A", TAG, "SpeedTypeStr = " + SpeedTypeStr +
                        ", mHighSpeed = " + mHighSpeed + ", mMediumSpeed = " + mMediumSpeed +
                        ", currentDeltaSpeed = " + currentDeltaSpeed +
                        ", deltaSpeedBraking = " + deltaSpeedBraking +
                        ", deltaSpeedAccel = " + deltaSpeedAccel);
                // delta is 0.0, means all of delta speed value setting are 0.0. we won't check delta speed.
                // 8. 速度变化需达到对应阈值
                if (hbm_type == HarshReportType.HARSH_DEC_TYPE) {
                    // For example, braking from 75 to 60 gives a delta of 15, which passes a
                    // threshold of 10 and fails one of 20.
                    if (deltaSpeedBraking > 0.0 && currentDeltaSpeed < deltaSpeedBraking) {
                        return false;
                    }
                } else if (hbm_type == HarshReportType.HARSH_ACC_TYPE) {
                    if (deltaSpeedAccel > 0.0 && currentDeltaSpeed < deltaSpeedAccel) {
                        return false;
                    }
                }
            }
        }
        // Also reached when currentSpeed is 0 or less: braking to 0 passes without delta checks,
        // while acceleration was already rejected because 0 is not above preGpsSpeed.
        return true;
    }
}
