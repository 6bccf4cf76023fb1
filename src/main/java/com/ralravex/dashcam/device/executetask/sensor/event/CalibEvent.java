/*
 * Works out and saves a change of axes from the raw accelerometer frame to a calibrated frame,
 * then projects raw samples onto that frame. At each stop, five consecutive samples near 1 g from
 * the shared ring buffer are averaged into a rest vector (zNewData). An integrated braking vector
 * from BrakeEvent, negated and normalised, becomes the x axis. The rest vector with its x
 * component removed becomes the z axis, and z cross x gives y. All state sits in the static
 * sAccelCalibrationData and is gated by calibEnable, zNewReady, xNewReady and accelFinish, while
 * init reloads earlier results from SensorMMKV.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import static com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SENSOR_REFRESH_RATE_HZ;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SensorMMKV;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SensorSupport;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrAcceleration;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrAccelerationArray;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrBrakeData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * process returns at once until init has seen calibrationEnable and set calibEnable, so init must
 * run first; exit does nothing, so the static state outlives the event.
 */
public class CalibEvent implements IEvent {
    private static final String TAG = "CalibEvent";
    /**
     * Set true, the log messages about the calibration will be displayed.
     */
    public static boolean sIsShowCalibDebugLog = false;

    public static void debugLog(String logStr) {
        if (sIsShowCalibDebugLog) {
            Log.d("dev_testCalibEvent", logStr);
        }
    }

    /**
     * Storage keys in SensorMMKV; changing either string leaves values saved under the old key
     * unread.
     */
    private static final String KEY_SNSR_CALIB_COEFF = "KEY_SNSR_CALIB_COEFF";
    private static final String KEY_SNSR_STABLE_PARAM = "KEY_SNSR_STABLE_PARAM";

    /* z_new（statble）可以由重力加速度除以它的二范数得到 */
    public static AccelCalibrationData sAccelCalibrationData = new AccelCalibrationData();

    @Override
    public void init() {
        // Cleared first, so the projection methods return -1 while init runs and stay that way if
        // any check fails; on the disabled path calibEnable keeps its previous value.
        sAccelCalibrationData.accelFinish = false;
        if (!SensorConstant.sSensorArguments.calibrationEnable) {
            return;
        }
        // A false baseline means the first stop seen after the first movement clears zNewReady and
        // forces a fresh rest vector.
        sAccelCalibrationData.zNewStable.isMotion = false;
        sAccelCalibrationData.calibEnable = true;

        // Both loaders run even when the first fails, and their results are summed, so any -1
        // leaves ret nonzero; the stable loader can still fill zNewData and set zNewReady, letting
        // braking calibration proceed.
        int ret = 0;
        ret += event_calibration_angle_init();
        debugLog("---init-event_calibration_angle_init ret = " + ret);
        ret += event_calibration_znew_stable_init();
        debugLog("---init-event_calibration_znew_stable_init ret = " + ret);
        if (ret != 0) {
            return;
        }

        sAccelCalibrationData.accelFinish = true;
    }

    @Override
    public void process() {
        if (!sAccelCalibrationData.calibEnable) {
            return;
        }

        // znew stable calculate finder
        event_calibration_accel_znew();

        // Rest-vector tracking runs whatever the ignition state; only the braking step needs
        // ignition on.
        if (!SensorConstant.SensorAdapter.isIgnitionOn) {
            return;
        }
        // x_new calculate finder
        event_calibration_accel();

    }

    @Override
    public void exit() {
    }

    private int event_calibration_angle_init() {
        SnsrCalibCoeff snsrCalibCoeff = sensor_calib_coeff_read();
        // Nothing stored yet, for example after clear_sensor_calib_coeff or a reset.
        if (null == snsrCalibCoeff) {
            return -1;
        }

        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        int ret = 0;
        // Axes are copied in x, y, z order, and a copy that succeeds stays in accelAngle even if a
        // later axis fails; ret ends between -3 and 0.
        ret += event_calibration_angle_check(accelAngle.xnew, snsrCalibCoeff.x);
        debugLog("---event_calibration_angle_init - event_calibration_angle_check xnew ret = " + ret);
        ret += event_calibration_angle_check(accelAngle.ynew, snsrCalibCoeff.y);
        debugLog("---event_calibration_angle_init - event_calibration_angle_check ynew ret = " + ret);
        ret += event_calibration_angle_check(accelAngle.znew, snsrCalibCoeff.z);
        debugLog("---event_calibration_angle_init - event_calibration_angle_check znew ret = " + ret);
        return ret;
    }

    static int event_calibration_znew_stable_init() {
        short[] zNewData = sAccelCalibrationData.zNewData;
        ZNewStableData znewStable = sAccelCalibrationData.zNewStable;
        SnsrAcceleration[] stableData = sensor_stable_param_read();
        LoggerUtil.w("0A", TAG, "event_calibration_znew_stable_init stableData = " + (stableData != null ? Arrays.toString(stableData) : "null"));
        // Missing or empty stored data counts as a failure, so init leaves accelFinish false.
        if (stableData == null || stableData.length <= 0) {
            return -1;
        }

        int wrIdx = 0;
        int stableDataLength = stableData.length;
        znewStable.wrIdx = 0;
        // Capped to the five rows of accelSrcBuff.
        if (stableDataLength > 5) {
            stableDataLength = 5;
        }

        for (int i = 0; i < stableDataLength; i++) {
            /* buffer 完全空的 都是 0 不要*/
            /* 校正座標系的那個buffer 好像只能塞五個 */
            if ((Math.abs(stableData[i].x) < 0.01)
                    && (Math.abs(stableData[i].y) < 0.01)
                    && (Math.abs(stableData[i].z) < 0.01)) {
                continue;
            }
            // The float-to-short cast truncates toward zero, so 12.7 is stored as 12.
            znewStable.accelSrcBuff[znewStable.wrIdx][0] = (short) stableData[i].x;
            znewStable.accelSrcBuff[znewStable.wrIdx][1] = (short) stableData[i].y;
            znewStable.accelSrcBuff[znewStable.wrIdx][2] = (short) stableData[i].z;
            znewStable.wrIdx++;
            LoggerUtil.d("0A", TAG, "event_calibration_znew_stable_init znewStable.accelSrcBuff[" + znewStable.wrIdx + "] = " + stableData[i].x + ", " + stableData[i].y + ", " + stableData[i].z);
        }

        // wrIdx already equals the number loaded, so the next cached sample goes into the first
        // free row.
        znewStable.wrNum = znewStable.wrIdx;
        int s_x = 0, s_y = 0, s_z = 0;
        for (wrIdx = 0; wrIdx < znewStable.wrNum; wrIdx++) {
            s_x += znewStable.accelSrcBuff[wrIdx][0];
            s_y += znewStable.accelSrcBuff[wrIdx][1];
            s_z += znewStable.accelSrcBuff[wrIdx][2];
        }
        // If every entry was skipped, this returns 0 without setting zNewReady and without
        // touching zNewData, so init can still set accelFinish from the stored axes alone.
        if (znewStable.wrNum == 0) {
            return 0;
        }
        // Integer mean of the loaded rows: (10,20,1000) and (12,22,1002) give (11,21,1001).
        zNewData[0] = (short) (s_x / znewStable.wrNum);
        zNewData[1] = (short) (s_y / znewStable.wrNum);
        zNewData[2] = (short) (s_z / znewStable.wrNum);
        LoggerUtil.d("0A", TAG, "event_calibration_znew_stable_init zNewData = " + zNewData[0] + ", " + zNewData[1] + ", " + zNewData[2]);
        LoggerUtil.d("0A", TAG, "event_calibration_znew_stable_init sAccelCalibrationData.zNewData = " + sAccelCalibrationData.zNewData[0] + ", " + sAccelCalibrationData.zNewData[1] + ", " + sAccelCalibrationData.zNewData[2]);
        LoggerUtil.d("0A", TAG, "event_calibration_znew_stable_init zNewStable = " + sAccelCalibrationData.zNewStable);
        sAccelCalibrationData.zNewReady = true;
        return 0;
    }

    static int event_calibration_angle_check(float[] dstAngleCoeff, SnsrAxisCoeff srcSnsrAxisCoeff) {
        // Returns -1 so the caller's sum marks the axis as not restored; a null axis can come from
        // the stored coefficient object.
        if (null == dstAngleCoeff || null == srcSnsrAxisCoeff) {
            return -1;
        }

        float axisCoeffA = Math.abs(srcSnsrAxisCoeff.a);
        float axisCoeffB = Math.abs(srcSnsrAxisCoeff.b);
        float axisCoeffC = Math.abs(srcSnsrAxisCoeff.c);
        double minLimit = 1e-5;
        // All three magnitudes below 1e-5 means no usable axis was stored; signed values are
        // copied unchanged.
        if ((axisCoeffA < minLimit) && (axisCoeffB < minLimit) && (axisCoeffC < minLimit)) {
            return -1;
        }

        dstAngleCoeff[0] = srcSnsrAxisCoeff.a;
        dstAngleCoeff[1] = srcSnsrAxisCoeff.b;
        dstAngleCoeff[2] = srcSnsrAxisCoeff.c;
        return 0;
    }

    /**
     * step 1: 追蹤運動狀態
     * step 2: znew 已準備好 直接return, 否則計算穩定值
     * step 3: znew 準備好了 可以開始算xnew
     */
    static void event_calibration_accel_znew() {
        /** step1 */
        event_calibration_motion_to_rest();

        // Checked after step 1, so a stop detected on this call clears zNewReady and resampling
        // starts on the same call.
        if (sAccelCalibrationData.zNewReady) {
            return;
        }

        /** step 2 */
        int callRet = event_calibration_znew_stable_data_calculate();

        if (callRet != 0) {
            return;
        }

        /** step 3 */
        sAccelCalibrationData.zNewReady = true;
    }

    /** step 1 */
    static void event_calibration_motion_to_rest() {
        boolean motion_status = event_motion_is_motion();

        // Only changes of state act: moving to stopped clears zNewReady so gravity is sampled
        // again at every stop, while stopped to moving just records the flag.
        if (sAccelCalibrationData.zNewStable.isMotion != motion_status) {
            sAccelCalibrationData.zNewStable.isMotion = motion_status;

            if (!motion_status) {
                /* motion -> not motion */
                sAccelCalibrationData.zNewReady = false;
            }
        }
    }

    /** step 2 */
    static int event_calibration_znew_stable_data_calculate() {
        short[][] accel_src_buff = SensorSupport.accel_src_buffer_get();
        int write_idx = SensorSupport.accel_src_buffer_wr_index_get();
        int max_src_count = SensorSupport.accel_src_buffer_max_count();
        int buff_index = 0, idx = 0;
        int sum_idx_x = 0, sum_idx_y = 0, sum_idx_z = 0;
        /* 從寫入位置往回 5 筆開始讀, 不足時繞回緩衝區尾端 */
        buff_index = (write_idx >= 5) ? write_idx : write_idx + max_src_count;
        buff_index = buff_index - 5;

        for (; idx < 5; idx++) {
            float count_2 = (float) Math.sqrt(Math.pow(accel_src_buff[buff_index][0], 2) + Math.pow(accel_src_buff[buff_index][1], 2) + Math.pow(accel_src_buff[buff_index][2], 2));
            // The magnitude must lie within 10% of the 1 g count; with a count of 1024 that is
            // 921.6 to 1126.4.
            float count_min = (float) (SensorSupport.sensor_accel_1g_range_count() * 0.9);
            float count_max = (float) (SensorSupport.sensor_accel_1g_range_count() * 1.1);

            // The first sample out of range ends the loop, so all five in a row must look like
            // pure gravity, or the call returns -1 and retries on the next process call.
            if ((count_2 < count_min) || (count_2 > count_max)) {
                break;
            }

            sum_idx_x += accel_src_buff[buff_index][0];
            sum_idx_y += accel_src_buff[buff_index][1];
            sum_idx_z += accel_src_buff[buff_index][2];

            buff_index++;
            if (buff_index >= max_src_count) {
                buff_index = 0;
            }
        }

        if (idx < 5) {
            return -1;
        }

        // Integer division truncates toward zero, so a sum of -7 gives -1.
        event_calibration_znew_stable_data_cache(sum_idx_x / 5, sum_idx_y / 5, sum_idx_z / 5);
        return 0;
    }

    static void event_calibration_znew_stable_data_cache(int x, int y, int z) {
        short[] ctmp = new short[3];
        short[] zNewData = sAccelCalibrationData.zNewData;
        ZNewStableData znewStable = sAccelCalibrationData.zNewStable;

        // An all-zero zNewData means no average exists yet, so the first sample is accepted
        // without comparison.
        if (zNewData[0] != 0 || zNewData[1] != 0 || zNewData[2] != 0) {
            ctmp[0] = (short) Math.abs(zNewData[0] - x);
            ctmp[1] = (short) Math.abs(zNewData[1] - y);
            ctmp[2] = (short) Math.abs(zNewData[2] - z);
            // A quarter of the 1 g count; with 1024 a sample whose axis differs from the current
            // average by more than 256 is dropped.
            int compare_value = SensorSupport.sensor_accel_1g_range_count() >> 2;

            if ((ctmp[0] > compare_value) || (ctmp[1] > compare_value) || (ctmp[2] > compare_value)) {
                // The drop is silent; the caller still returns 0 and sets zNewReady, so the
                // existing average stays in use.
                return;
            }
        }

        // Wraps before writing, making accelSrcBuff a five-row ring.
        if (znewStable.wrIdx >= 5) {
            znewStable.wrIdx = 0;
        }

        znewStable.accelSrcBuff[znewStable.wrIdx][0] = (short) x;
        znewStable.accelSrcBuff[znewStable.wrIdx][1] = (short) y;
        znewStable.accelSrcBuff[znewStable.wrIdx][2] = (short) z;

        znewStable.wrIdx++;
        znewStable.wrNum++;
        // Rows 0 to wrNum-1 are always the filled ones, because wrIdx starts at 0, or at wrNum
        // after init, and advances with it.
        if (znewStable.wrNum >= 5) {
            znewStable.wrNum = 5;
        }

        int s_x = 0, s_y = 0, s_z = 0;
        // Averages the filled rows, including the new one, with integer truncation, replacing
        // zNewData on every accepted sample.
        for (int count = 0; count < znewStable.wrNum; count++) {
            s_x += znewStable.accelSrcBuff[count][0];
            s_y += znewStable.accelSrcBuff[count][1];
            s_z += znewStable.accelSrcBuff[count][2];
        }

        zNewData[0] = (short) (s_x / znewStable.wrNum);
        zNewData[1] = (short) (s_y / znewStable.wrNum);
        zNewData[2] = (short) (s_z / znewStable.wrNum);
        return;
    }

    static void event_calibration_accel() {
        /* not ready can not run this function */
        if (!sAccelCalibrationData.zNewReady) {
            return;
        }

        int ret = event_calibration_xnew_brake_data_get();
        if (ret != 0) {
            return;
        }
        //当车辆刹车时，获取加速度积分数据，用于构建x轴并计算x值
        event_calibration_accel_angle_calculate();
    }

    static int event_calibration_xnew_brake_data_get() {
        XNewData xNewData = sAccelCalibrationData.xNewData;
        // One-shot flag, cleared before integrating, so a failed integration is not retried on the
        // same brake sample.
        if (!sAccelCalibrationData.xNewReady) {
            return -1;
        }
        sAccelCalibrationData.xNewReady = false;
        /* x derect acceleration integration */
        return BrakeEvent.event_brake_accel_integration_get(xNewData.src);
    }

    static void event_calibration_accel_angle_calculate() {
        boolean ret = true;
        // `&&` stops at the first failure, so znew and ynew are not recomputed when xnew failed.
        // accelFinish is set only when all three succeed.
        ret = ret && event_calibration_xnew_angle_calculate();
        LoggerUtil.d("0A", TAG, "---event_calibration_accel_angle_calculate, xnew_ret = " + ret);
        ret = ret && event_calibration_znew_angle_calculate();
        LoggerUtil.d("0A", TAG, "---event_calibration_accel_angle_calculate, znew_ret = " + ret);
        ret = ret && event_calibration_ynew_angle_calculate();
        LoggerUtil.d("0A", TAG, "---event_calibration_accel_angle_calculate, ynew_ret = " + ret);
        if (!ret) {
            return;
        }

        // Must be set before saving, because aad_sensor_calib_coeff_get returns null while
        // accelFinish is false.
        sAccelCalibrationData.accelFinish = true;
        //保存加速度计校准角度值到ＭＭＫＶ
        event_calibration_accel_angle_save();
        //发送制动和校准完成的消息
        BrakeEvent.event_brake_accel_calib_send();
    }
    
    /*
     * 使用刹车时的积分值
     * 这里垂直方向的向量是需要刹车 跟停车的两种状态算出来的
     */
    static boolean event_calibration_xnew_angle_calculate() {
        float[] xnew = new float[3];
        double traversal_product = 0.0;
        XNewData xNewData = sAccelCalibrationData.xNewData;
        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;

        // The squared length is cached in xNewData and reused by the z-axis step, which therefore
        // has to run after this one.
        xNewData.square = (float) (Math.pow(xNewData.src[0], 2) + Math.pow(xNewData.src[1], 2) + Math.pow(xNewData.src[2], 2));
        traversal_product = Math.sqrt(xNewData.square);
        if (traversal_product > 1e-5f) {
            // Negated and normalised: src (0,-300,400) has length 500 and gives xnew (0, 0.6,
            // -0.8).
            xnew[0] = (float) ((-xNewData.src[0]) / traversal_product);
            xnew[1] = (float) ((-xNewData.src[1]) / traversal_product);
            xnew[2] = (float) ((-xNewData.src[2]) / traversal_product);
        } else {
            return false;
        }

        LoggerUtil.d("0A", TAG, String.format("calib xnew (%.2f,%.2f,%.2f),%.2f,(%d,%d,%d).\r\n",
                xnew[0], xnew[1], xnew[2], traversal_product, xNewData.src[0], xNewData.src[1], xNewData.src[2]));
        return event_calibration_angle_set(accelAngle.xnew, xnew);
    }

    static boolean event_calibration_angle_set(float[] dst, float[] src) {
        boolean ret = false;
        if ((src != null) && (dst != null)) {
            dst[0] = src[0];
            dst[1] = src[1];
            dst[2] = src[2];
            ret = true;
        }
        return ret;
    }

    /*
     * z_new 是逻辑上的 z 轴：由稳定值的方向减去与 x_new 同向的分量后再归一化得到
     */
    static boolean event_calibration_znew_angle_calculate() {
        float[] znew = new float[3];
        XNewData xNewData = sAccelCalibrationData.xNewData;
        short[] zNewData = sAccelCalibrationData.zNewData;
        float traversal_product_z = 0;
        boolean ret = false;
        double traversal_product = 0.0;
        float inner_products = 0;
        double znew_length = 0.0;

        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        // Length of the rest vector, used to scale it to a unit vector.
        traversal_product_z = (float) Math.sqrt(Math.pow(zNewData[0], 2) + Math.pow(zNewData[1], 2) + Math.pow(zNewData[2], 2));
        if (traversal_product_z > 1e-5f) {
            znew[0] = (float) zNewData[0] / traversal_product_z;
            znew[1] = (float) zNewData[1] / traversal_product_z;
            znew[2] = (float) zNewData[2] / traversal_product_z;
            ret = true;
        }

        Log.w(TAG, String.format("calib pre-znew %s,(%.2f,%.2f,%.2f),%.2f,(%d,%d,%d).\r\n",
                ret, znew[0], znew[1], znew[2], traversal_product_z, zNewData[0], zNewData[1], zNewData[2]));
        /* 內積運算 XA = |X||A|cosθ */
        inner_products = xNewData.src[0] * zNewData[0] + xNewData.src[1] * zNewData[1] + xNewData.src[2] * zNewData[2];
        /* 減去跟xnew在同方向上的向量，算出與xnew垂直的向量 */
        traversal_product = xNewData.square * traversal_product_z;
        // Dividing by |src|² times |rest| projects the unit rest vector onto src; with src
        // (1000,0,0) and rest (600,0,800), the unit (0.6,0,0.8) loses 0.6 along x and becomes
        // (0,0,0.8).
        if (traversal_product > 1e-5f) {
            znew[0] = (float) (znew[0] - (xNewData.src[0] * inner_products / traversal_product));
            znew[1] = (float) (znew[1] - (xNewData.src[1] * inner_products / traversal_product));
            znew[2] = (float) (znew[2] - (xNewData.src[2] * inner_products / traversal_product));
        } else {
            ret = false;
        }

        Log.w(TAG, String.format("calib smit-znew %s,(%.2f,%.2f,%.2f),(%.2f,%.2f,%.2f),(%d,%d,%d).\r\n",
                ret, znew[0], znew[1], znew[2], traversal_product, inner_products, xNewData.square, xNewData.src[0], xNewData.src[1], xNewData.src[2]));
        /* 算出單位向量，斜邊長等於１  */
        znew_length = Math.sqrt(Math.pow(znew[0], 2) + Math.pow(znew[1], 2) + Math.pow(znew[2], 2));
        // Renormalising turns (0,0,0.8) into (0,0,1); accelAngle.znew is written only when the
        // length exceeds 1e-5, and ret reports whether every step passed.
        if (znew_length > 1e-5f) {
            znew[0] = (float) (znew[0] / znew_length);
            znew[1] = (float) (znew[1] / znew_length);
            znew[2] = (float) (znew[2] / znew_length);

            event_calibration_angle_set(accelAngle.znew, znew);
        } else {
            ret = false;
        }

        LoggerUtil.d("0A", TAG, String.format("calib znew %s,(%.2f,%.2f,%.2f),%.2f.\r\n",
                ret, znew[0], znew[1], znew[2], znew_length));
        return ret;
    }

    static boolean event_calibration_ynew_angle_calculate() {
        float[] ynew = new float[3];
        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        // Cross product znew × xnew; with the unit, orthogonal inputs x (1,0,0) and z (0,0,1) it
        // gives y (0,1,0) and so needs no normalising.
        ynew[0] = (accelAngle.znew[1] * accelAngle.xnew[2] - accelAngle.znew[2] * accelAngle.xnew[1]);
        ynew[1] = (accelAngle.znew[2] * accelAngle.xnew[0] - accelAngle.znew[0] * accelAngle.xnew[2]);
        ynew[2] = (accelAngle.znew[0] * accelAngle.xnew[1] - accelAngle.znew[1] * accelAngle.xnew[0]);

        event_calibration_angle_set(accelAngle.ynew, ynew);
        LoggerUtil.d("0A", TAG, String.format("calib ynew x(%.2f,%.2f,%.2f),y(%.2f,%.2f,%.2f),z(%.2f,%.2f,%.2f).\r\n",
                accelAngle.xnew[0], accelAngle.xnew[1], accelAngle.xnew[2],
                accelAngle.ynew[0], accelAngle.ynew[1], accelAngle.ynew[2],
                accelAngle.znew[0], accelAngle.znew[1], accelAngle.znew[2]));
        return true;
    }

    /**
     * 在拟合成功后保存数据用于计算x, y, z三轴角度值
     */
    static void event_calibration_accel_angle_save() {
        SnsrCalibCoeff snsrCalibCoeff;
        // Five entries are preallocated so the getters below can fill them in place; entries past
        // wrNum keep their constructor values.
        SnsrBrakeData[] snsrBrakeData = new SnsrBrakeData[5];
        SnsrAcceleration[] stableData = new SnsrAcceleration[5];
        for (int i = 0; i < 5; i++) {
            snsrBrakeData[i] = new SnsrBrakeData();
            stableData[i] = new SnsrAcceleration();
        }

        // Not null here, since the caller sets accelFinish before calling.
        snsrCalibCoeff = aad_sensor_calib_coeff_get();
        BrakeEvent.event_brake_data_accel_get(snsrBrakeData);
        event_calibration_znew_stable_data_get(stableData);
        sensor_calib_coeff_write(snsrCalibCoeff);
        BrakeEvent.sensor_brake_param_write(snsrBrakeData);
        sensor_stable_param_write(stableData);
    }

    static void event_calibration_znew_stable_data_get(SnsrAcceleration[] stable_data) {
        ZNewStableData znewStable = sAccelCalibrationData.zNewStable;
        if (stable_data == null) {
            return;
        }
        // wrNum never exceeds 5 in this class; the cap matches the preallocated array length.
        int stableDataLength = znewStable.wrNum;
        if (stableDataLength > 5) {
            stableDataLength = 5;
        }

        for (int count = 0; count < stableDataLength; count++) {
            stable_data[count].x = znewStable.accelSrcBuff[count][0];
            stable_data[count].y = znewStable.accelSrcBuff[count][1];
            stable_data[count].z = znewStable.accelSrcBuff[count][2];
        }
        return;
    }

    static int event_calibration_xnew_integration(int[] xnew) {
        int buff_index = 0, buff_max = 0, count;
        buff_index = SensorSupport.accel_src_buffer_wr_index_get();
        buff_max = SensorSupport.accel_src_buffer_max_count();
        short[][] accel_src_data = SensorSupport.accel_src_buffer_get();
        short[] zNewData = sAccelCalibrationData.zNewData;
        if (xnew == null) {
            return -1;
        }

        // Reading starts SENSOR_REFRESH_RATE_HZ slots past the write index and wraps once; for
        // example, with 100 slots, write index 95 and a rate of 10 it starts at slot 5.
        buff_index = (buff_index + SENSOR_REFRESH_RATE_HZ >= buff_max) ? buff_index + SENSOR_REFRESH_RATE_HZ - buff_max : buff_index + SENSOR_REFRESH_RATE_HZ;
        xnew[0] = 0;
        xnew[1] = 0;
        xnew[2] = 0;

        // Sums twice SENSOR_REFRESH_RATE_HZ samples, each minus the rest vector, so the result
        // integrates only the change from rest on every axis.
        for (count = 0; count < SENSOR_REFRESH_RATE_HZ * 2; count++) {
            xnew[0] += (accel_src_data[buff_index][0] - zNewData[0]);
            xnew[1] += (accel_src_data[buff_index][1] - zNewData[1]);
            xnew[2] += (accel_src_data[buff_index][2] - zNewData[2]);
            buff_index++;
            if (buff_index >= buff_max) {
                buff_index = 0;
            }
        }

        return 0;
    }

    /**
     * Same as the public overload below, but the int fields truncate each projection toward zero.
     */
    static int event_calibration_accel_calculate(SnsrAcceleration accel_dst, short[] accel_src) {
        if (!sAccelCalibrationData.accelFinish) {
            return -1;
        }

        if ((accel_src == null) || (accel_dst == null)) {
            return -1;
        }

        // Each output is the dot product of the raw sample with one calibrated axis; with the axes
        // from the example above, a raw (0,600,800) gives x 0, y 600, z 800.
        accel_dst.x = (int) event_calibration_xnew_calculate(accel_src);
        accel_dst.y = (int) event_calibration_ynew_calculate(accel_src);
        accel_dst.z = (int) event_calibration_znew_calculate(accel_src);
        return 0;
    }

    public static int event_calibration_accel_calculate(float[] dst, short[] src) {
        if (!sAccelCalibrationData.accelFinish) {
            return -1;
        }

        if ((src == null) || (dst == null)) {
            return -1;
        }

        dst[0] = event_calibration_xnew_calculate(src);
        dst[1] = event_calibration_ynew_calculate(src);
        dst[2] = event_calibration_znew_calculate(src);
        return 0;
    }

    static float event_calibration_xnew_calculate(short[] src) {
        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        if (src == null) {
            return 0;
        }

        return event_calibration_xyz_calculate(src, accelAngle.xnew);
    }

    /**
     * Takes separate components rather than an array, and returns 0 when no axis array exists.
     */
    static float event_calibration_xnew_calculate(int x, int y, int z) {
        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        if (accelAngle == null || accelAngle.xnew == null) {
            return 0;
        }

        return (x * accelAngle.xnew[0] + y * accelAngle.xnew[1] + z * accelAngle.xnew[2]);
    }

    static float event_calibration_ynew_calculate(short[] src) {
        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        if (src == null) {
            return 0;
        }

        return event_calibration_xyz_calculate(src, accelAngle.ynew);
    }

    static float event_calibration_znew_calculate(short[] src) {
        AccelAngleData accelAngle = sAccelCalibrationData.accelAngle;
        if (src == null) {
            return 0;
        }

        return event_calibration_xyz_calculate(src, accelAngle.znew);
    }

    static float event_calibration_xyz_calculate(short[] src, float[] xyz) {
        float ret = 0;
        if ((src == null) || (xyz == null)) {
            return ret;
        }

        // Dot product of a raw sample with one unit axis, giving the component along that axis in
        // raw counts.
        return (src[0] * xyz[0] + src[1] * xyz[1] + src[2] * xyz[2]);
    }

    static boolean event_motion_is_motion() {
        return MotionEvent.event_motion_is_motion();
    }

    public static SnsrCalibCoeff aad_sensor_calib_coeff_get() {
        AccelAngleData angle_data = sAccelCalibrationData.accelAngle;

        // Returns null until a full calibration exists, so the saved coefficients always describe
        // finished axes.
        if (!sAccelCalibrationData.accelFinish) return null;
        SnsrCalibCoeff snsrCalibCoeff = new SnsrCalibCoeff();
        // Each axis's a, b, c are the x, y, z parts of its unit vector, the same layout
        // event_calibration_angle_check reads back; offset is always 0.
        snsrCalibCoeff.x.a = angle_data.xnew[0];
        snsrCalibCoeff.x.b = angle_data.xnew[1];
        snsrCalibCoeff.x.c = angle_data.xnew[2];
        snsrCalibCoeff.x.offset = 0;
        snsrCalibCoeff.y.a = angle_data.ynew[0];
        snsrCalibCoeff.y.b = angle_data.ynew[1];
        snsrCalibCoeff.y.c = angle_data.ynew[2];
        snsrCalibCoeff.y.offset = 0;
        snsrCalibCoeff.z.a = angle_data.znew[0];
        snsrCalibCoeff.z.b = angle_data.znew[1];
        snsrCalibCoeff.z.c = angle_data.znew[2];
        snsrCalibCoeff.z.offset = 0;

        return snsrCalibCoeff;
    }

    public static SnsrCalibCoeff sensor_calib_coeff_read() {
        // Returns the given default, null, when the key holds nothing.
        SnsrCalibCoeff snsrCalibCoeff = SensorMMKV.instance().get(KEY_SNSR_CALIB_COEFF, SnsrCalibCoeff.class, null);
        LoggerUtil.d("0A", TAG, "sensor_calib_coeff_read snsrCalibCoeff = " + snsrCalibCoeff);
        return snsrCalibCoeff;
    }

    public static void clear_sensor_calib_coeff() {
        // Saving null under the key makes the next sensor_calib_coeff_read return null, so the
        // next init fails the angle check.
        sensor_calib_coeff_write(null);
    }

    private static void sensor_calib_coeff_write(SnsrCalibCoeff snsrCalibCoeff) {
        LoggerUtil.d("0A", TAG, "sensor_calib_coeff_write snsrCalibCoeff = " + snsrCalibCoeff);
        SensorMMKV.instance().saveParcelable(KEY_SNSR_CALIB_COEFF, snsrCalibCoeff);
    }

    public static SnsrAcceleration[] sensor_stable_param_read() {
        SnsrAccelerationArray snsrAccelerationArray = SensorMMKV.instance().get(KEY_SNSR_STABLE_PARAM, SnsrAccelerationArray.class, null);
        LoggerUtil.d("0A", TAG, "sensor_stable_param_read SnsrAccelerationArray = " + snsrAccelerationArray);
        if (snsrAccelerationArray != null) {
            return snsrAccelerationArray.data;
        }

        return null;
    }

    private static void sensor_stable_param_write(SnsrAcceleration[] stableDatas) {
        // A null array is saved as null, which is how reset clears the stored rest data.
        SnsrAccelerationArray snsrAccelerationArray = stableDatas == null ? null : new SnsrAccelerationArray(stableDatas);
        LoggerUtil.d("0A", TAG, "sensor_stable_param_write SnsrAccelerationArray = " + snsrAccelerationArray);
        SensorMMKV.instance().saveParcelable(KEY_SNSR_STABLE_PARAM, snsrAccelerationArray);
    }

    public static int aad_sensor_calibration_reset() {
        // Replaces the inner objects, clears the flags and wipes all three stored records;
        // calibEnable is left as it was, so process starts a fresh calibration from the next stop.
        sAccelCalibrationData.accelAngle = new AccelAngleData();
        sAccelCalibrationData.zNewStable = new ZNewStableData();
        sAccelCalibrationData.zNewData = new short[3];
        sAccelCalibrationData.zNewReady = false;
        sAccelCalibrationData.xNewReady = false;
        ZNewCalibEvent.event_znew_calibration_set_finish(false);
        BrakeEvent.event_brake_data_init();
        sAccelCalibrationData.accelFinish = false;
        sensor_calib_coeff_write(null);
        BrakeEvent.sensor_brake_param_write(null);
        sensor_stable_param_write(null);
        return 0;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SelfCalibrationStatus {
        byte DISABLE = 0;
        byte NOT_DONE = 1;
        byte SUCCESSFUL = 2;
    }

    /**
     * Parcelable form of the three calibrated axes; writeToParcel and the Parcel constructor must
     * keep the same x, y, z order.
     */
    public static class SnsrCalibCoeff implements Parcelable {
        public SnsrAxisCoeff x;
        public SnsrAxisCoeff y;
        public SnsrAxisCoeff z;

        /**
         * Creates all three axes so aad_sensor_calib_coeff_get can assign fields straight away.
         */
        protected SnsrCalibCoeff() {
            this.x = new SnsrAxisCoeff();
            this.y = new SnsrAxisCoeff();
            this.z = new SnsrAxisCoeff();
        }

        protected SnsrCalibCoeff(Parcel in) {
            // readParcelable returns null for an axis that was written as null, and
            // event_calibration_angle_check then rejects it.
            x = in.readParcelable(SnsrAxisCoeff.class.getClassLoader());
            y = in.readParcelable(SnsrAxisCoeff.class.getClassLoader());
            z = in.readParcelable(SnsrAxisCoeff.class.getClassLoader());
        }

        @Override
        public String toString() {
            return "SnsrCalibCoeff{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.x, flags);
            dest.writeParcelable(this.y, flags);
            dest.writeParcelable(this.z, flags);
        }

        public static final Parcelable.Creator<SnsrCalibCoeff> CREATOR = new Parcelable.Creator<SnsrCalibCoeff>() {
            @Override
            public SnsrCalibCoeff createFromParcel(Parcel in) {
                return new SnsrCalibCoeff(in);
            }

            @Override
            public SnsrCalibCoeff[] newArray(int size) {
                return new SnsrCalibCoeff[size];
            }
        };
    }

    public static class SnsrAxisCoeff implements Parcelable {
        public float a;
        public float b;
        public float c;
        public float offset;

        protected SnsrAxisCoeff() {
        }

        /**
         * Fields are read in the exact order writeToParcel writes them: a, b, c, offset.
         */
        protected SnsrAxisCoeff(Parcel in) {
            a = in.readFloat();
            b = in.readFloat();
            c = in.readFloat();
            offset = in.readFloat();
        }

        @Override
        public String toString() {
            return "SnsrAxisCoeff{" +
                    "a=" + a +
                    ", b=" + b +
                    ", c=" + c +
                    ", offset=" + offset +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.a);
            dest.writeFloat(this.b);
            dest.writeFloat(this.c);
            dest.writeFloat(this.offset);
        }

        public static final Creator<SnsrAxisCoeff> CREATOR = new Creator<SnsrAxisCoeff>() {
            @Override
            public SnsrAxisCoeff createFromParcel(Parcel in) {
                return new SnsrAxisCoeff(in);
            }

            @Override
            public SnsrAxisCoeff[] newArray(int size) {
                return new SnsrAxisCoeff[size];
            }
        };
    }

    public static class AccelCalibrationData {
        /**
         * Set only by init, and gates all work in process.
         */
        public volatile boolean calibEnable = false;
        /**
         * True once a rest average exists; cleared at each stop and by reset.
         */
        public volatile boolean zNewReady = false;
        /**
         * Consumed and cleared by event_calibration_xnew_brake_data_get.
         */
        public volatile boolean xNewReady = false;
        /**
         * Means accelAngle holds usable axes; the projection methods and the coefficient getter
         * check it.
         */
        public volatile boolean accelFinish = false;
        /**
         * volatile covers only these references, so replacing an object, as reset does, is visible
         * to other threads, but writes to array elements get no such guarantee.
         */
        public volatile AccelAngleData accelAngle = new AccelAngleData();
        public volatile ZNewStableData zNewStable = new ZNewStableData();
        /**
         * Averaged rest vector in raw counts; all zeros means no average yet.
         */
        public volatile short[] zNewData = new short[3];  // z_new represent
        public volatile XNewData xNewData = new XNewData();
    }

    public static class XNewData {
        /**
         * Squared length of src, written by the x-axis step and read by the z-axis step.
         */
        public volatile float square;  // 加速度向量平方
        public volatile int[] src = new int[3];  // 加速度向量积分值
    }

    public static class ZNewStableData {
        public volatile boolean isMotion;
        /**
         * Next row to write, wrapped to 0 before a write once it reaches 5.
         */
        public volatile short wrIdx;
        /**
         * Number of filled rows, capped at 5.
         */
        public volatile short wrNum;  // write number
        public volatile short[][] accelSrcBuff = new short[5][3];  // z_new represent sequence, [0] X, [1] Y, [2] Z

        @Override
        public String toString() {
            return "ZNewStableData{" +
                    "isMotion=" + isMotion +
                    ", wrIdx=" + wrIdx +
                    ", wrNum=" + wrNum +
                    ", accelSrcBuff=" + Arrays.deepToString(accelSrcBuff) +
                    '}';
        }
    }

    public static class AccelAngleData {
        /**
         * Unit vectors of the calibrated axes in raw sensor coordinates, used as dot-product
         * weights.
         */
        public volatile float[] xnew = new float[3];  // 加速度计校准后的新坐标系的x轴
        public volatile float[] ynew = new float[3];  // 加速度计校准后的新坐标系的y轴
        public volatile float[] znew = new float[3];  // 加速度计校准后的新坐标系的z轴
    }
}
