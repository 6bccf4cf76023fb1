/*
 * Detects vehicle rollover by comparing the tilt angles of newly buffered accelerometer samples
 * with a reference attitude, and reports SNSR_TURNOVER_OCCURRED start and end through
 * SensorConstant.SensorAdapter. process() runs only when a nonzero duration enables the feature,
 * dynamic calibration has finished where required, and fresh samples exist.
 * event_turn_over_detection takes a majority vote that marks over, stable or sway, and
 * event_turn_over_analyse debounces that mark with the ticks in the static sTurnInfo so each start
 * or end is sent once. The reference comes from calibration data in dynamic mode or from the
 * configured static acceleration otherwise.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TurnEvent implements IEvent {

    public static final short TURNHARSH_HEADING_CNT = 5;

    public static class TurnGps {
        float   heading;             // 变换方向
        long  time;                // 变换时间
    }

    /**
     * status is the last state sent, EVENT_TURN_OVER or EVENT_TURN_STABLE, and starts at 0; the
     * ticks mark the start of the current over and stable streaks.
     */
    public static class TurnInfo {
        byte  status;              // turnover状态
        long  turn_tick;           // 首次侧翻时间，去除误触发用
        long  stable_tick;         // 首次水平时间，去除误触发用
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventTurnType {
        byte EVENT_TURN_NONE    = 0;
        byte EVENT_TURN_OVER    = 1;
        byte EVENT_TURN_SWAY    = 2;
        byte EVENT_TURN_STABLE  = 3;
        byte EVENT_TURN_LEFT    = 4;
        byte EVENT_TURN_RIGHT   = 5;
    }

    /**
     * Shared by all instances; init leaves it at default zeros, so the first streaks are timed
     * from tick 0.
     */
    public static TurnInfo sTurnInfo = new TurnInfo();

    @Override
    public void init() {

    }

    @Override
    public void process() {

        // A zero duration threshold disables rollover detection.
        if (false ==sensor_turn_over_is_enable()) {
            return;
        }

        /* 动态校正未完成，不进行判定 */
        if (true == sensor_turn_over_is_dynamic_mode() && false == CalibEvent.sAccelCalibrationData.accelFinish) {
            return;
        }

        if (false == SensorConstant.SensorSupport.sensor_source_data_is_update()) {
            return;
        }

        event_turn_over_analyse();
    }

    @Override
    public void exit() {

    }

    static boolean sensor_turn_over_is_enable() {
        return 0 != sensor_turn_over_duration_threshold_get();
    }

    /** 发送状态变化时间阈值 */
    static long sensor_turn_over_duration_threshold_get(){
        return SensorConstant.sSensorArguments.turnover_param.threshold.duration;
    }

    static boolean sensor_turn_over_is_dynamic_mode() {
        // Type 0 is dynamic mode; any other type uses the configured static acceleration as the
        // reference.
        return 0 == SensorConstant.sSensorArguments.turnover_param.type;
    }

    static byte event_turn_over_analyse() {

        long   cur_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        // 获取到最新的标记
        long mark = event_turn_over_detection();
        // 静态模式下，静态加速度不合法时视为水平
        if ((false == sensor_turn_over_is_dynamic_mode()) && (false == sensor_turn_over_static_acc_valid())) {
            // With no usable static reference the vehicle is treated as level, which can end a
            // rollover but never start one.
            mark = EventTurnType.EVENT_TURN_STABLE;
        }

        if (EventTurnType.EVENT_TURN_STABLE != mark && EventTurnType.EVENT_TURN_OVER != mark) {
            /* 摇摆状态重置时间，并退出 */
            sTurnInfo.turn_tick = cur_tick;
            sTurnInfo.stable_tick = cur_tick;
            return EventTurnType.EVENT_TURN_SWAY;
        }

        /* 变成水平，记录时间 */
        if (EventTurnType.EVENT_TURN_STABLE == mark) {
            sTurnInfo.turn_tick = cur_tick;
            /* 判断水平是否达成去抖条件 */
            if ((cur_tick - sTurnInfo.stable_tick) < (sensor_turn_over_duration_threshold_get() + 5000)) {
                // Level must last the duration plus 5000 ticks; until then the previous status is
                // returned. Example: a duration of 3000 needs 8000 ticks of continuous stable
                // marks.
                return sTurnInfo.status;
            }
            /* 仅在侧翻状态下发送恢复，防止重复发送 */
            if (EventTurnType.EVENT_TURN_OVER != sTurnInfo.status) {
                // END is sent only after a START, so a vehicle that was never over reports no
                // recovery.
                return EventTurnType.EVENT_TURN_STABLE;
            }
            sTurnInfo.status = EventTurnType.EVENT_TURN_STABLE;

            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_TURNOVER_OCCURRED, SensorConstant.SnsrTurnoverState.SNSR_TURNOVER_END);
            return EventTurnType.EVENT_TURN_STABLE;
        } else {
            /* 变成侧翻，记录时间 */
            sTurnInfo.stable_tick = cur_tick;
            /* 判断侧翻是否达成去抖条件 */
            if ((cur_tick - sTurnInfo.turn_tick) < sensor_turn_over_duration_threshold_get()) {
                // Until the over streak reaches the duration, the result is reported as stable
                // without changing status.
                return EventTurnType.EVENT_TURN_STABLE;
            }
            /* 防止重复发送 */
            if (EventTurnType.EVENT_TURN_OVER == sTurnInfo.status) {
                // Already reported as over, so START is not repeated.
                return EventTurnType.EVENT_TURN_OVER;
            }
            sTurnInfo.status = EventTurnType.EVENT_TURN_OVER;

            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_TURNOVER_OCCURRED, SensorConstant.SnsrTurnoverState.SNSR_TURNOVER_START);
            return EventTurnType.EVENT_TURN_OVER;
        }

    }

    /**
     * 水平和非水平比例，超出50%则为最终结果
     */
    static long event_turn_over_detection() {

        // acc_data1 holds the reference angles and acc_data2 the current acceleration;
        // acc_max_data holds each sample's angles and then their deviation from the reference.
        SensorConstant.SnsrAcceleration acc_data1 = new SensorConstant.SnsrAcceleration();
        SensorConstant.SnsrAcceleration acc_data2 = new SensorConstant.SnsrAcceleration();
        SensorConstant.SnsrAcceleration acc_max_data = new SensorConstant.SnsrAcceleration();
        int  stable_cnt = 0, turn_cnt = 0, sway_cnt = 0;
        short new_data[] = new short[3];
        short[] calibdata = CalibEvent.sAccelCalibrationData.zNewData;
        short[][] src_data = SensorConstant.SensorSupport.accel_src_buffer_get();
        int  max_count = SensorConstant.SensorSupport.accel_src_buffer_max_count();
        int    idx = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get();
        int    new_len = SensorConstant.SensorSupport.accel_src_buffer_write_new_len_get();
        int    sta_sway_mpu;

        float  turnover_thr = sensor_turn_over_angle_threshold_get();
        // A sample counts as stable only when every axis is below 60% of the angle threshold;
        // between that and the threshold it counts for neither.
        float  turnover_freeturn_thr = 0.6F * turnover_thr;

        if (sensor_turn_over_is_dynamic_mode()) {
            new_data[0] = calibdata[0];
            new_data[1] = calibdata[1];
            new_data[2] = calibdata[2];
            // The calibrated vector is converted through CalibEvent into acc_data2 and then into
            // reference angles in acc_data1; the return codes add up in sta_sway_mpu.
            sta_sway_mpu = CalibEvent.event_calibration_accel_calculate(acc_data2, new_data)
                    + sensor_turn_over_dynamic_angle_get(acc_data1, acc_data2);
        } else {
            // The reference is the angle set of the configured static acceleration, and the result
            // is -1 when that vector is near zero.
            sta_sway_mpu = sensor_turn_over_stable_angle_get(acc_data1);
        }

        // Steps back new_len slots from the write index, wrapping, so the loop visits only the
        // newly written samples, oldest first. Example: max_count 100, idx 2 and new_len 5 give
        // 97.
        idx = idx < new_len? max_count + idx - new_len: idx - new_len;
        for (int i = 0; i < new_len; i++) {

            if (true == sensor_turn_over_is_dynamic_mode()) {
                new_data[0]=src_data[idx][0];
                new_data[1]=src_data[idx][1];
                new_data[2]=src_data[idx][2];
                sta_sway_mpu = sta_sway_mpu + CalibEvent.event_calibration_accel_calculate(acc_data2, new_data)
                        + sensor_turn_over_dynamic_angle_get(acc_max_data, acc_data2);
                // In dynamic mode the x deviation is set to 0, so only y and z can cast a vote.
                acc_max_data.x = 0;
            } else {
                acc_data2.x = (int)src_data[idx][0];
                acc_data2.y = (int)src_data[idx][1];
                acc_data2.z = (int)src_data[idx][2];
                sta_sway_mpu += sensor_turn_over_dynamic_angle_get(acc_max_data, acc_data2);
                // Deviation from the reference angle on x; the y and z deviations follow below for
                // both modes.
                acc_max_data.x= Math.abs(acc_data1.x - acc_max_data.x);
            }
            acc_max_data.y= Math.abs(acc_data1.y - acc_max_data.y);
            acc_max_data.z= Math.abs(acc_data1.z - acc_max_data.z);

            if ((acc_max_data.x > turnover_thr)
                    || (acc_max_data.y > turnover_thr)
                    || (acc_max_data.z > turnover_thr)) {
                turn_cnt++;
            }
            else if ((acc_max_data.x < turnover_freeturn_thr)
                    && (acc_max_data.y  < turnover_freeturn_thr)
                    && (acc_max_data.z  < turnover_freeturn_thr)) {
                stable_cnt++;
            }

            idx = (idx + 1 >= max_count) ? 0 : idx + 1;
        }

        // A negative accumulated return code discards the turn votes; otherwise the vote count
        // replaces it.
        sta_sway_mpu =(sta_sway_mpu < 0? 0 : turn_cnt);
        // A mark needs more than half the new samples. Example: new_len 10 needs 6 turn or 6
        // stable votes, and new_len 0 always gives sway.
        sway_cnt = new_len  >> 1;
        if (sta_sway_mpu > sway_cnt) {
            return EventTurnType.EVENT_TURN_OVER;
        }

        if (stable_cnt > sway_cnt) {
            return EventTurnType.EVENT_TURN_STABLE;
        }

        return EventTurnType.EVENT_TURN_SWAY;
    }

    /**
     * 侧翻角度阈值
     */
    static float sensor_turn_over_angle_threshold_get() {
        return SensorConstant.sSensorArguments.turnover_param.threshold.angle;
    }

    /**
     * 根据加速度，计算车辆姿态
     */
    static int sensor_turn_over_dynamic_angle_get(SensorConstant.SnsrAcceleration angle, SensorConstant.SnsrAcceleration new_data) {
        // Returns 0 after filling angle, or -1 when there is no target or the vector is near zero
        // on all axes.
        if (null == angle) {
            return -1;
        }

        if (Math.abs(new_data.x) < 0.01 && Math.abs(new_data.y) < 0.01 && Math.abs(new_data.z) < 0.01) {
            return -1;
        }

        // Each axis angle is the atan of that axis over the magnitude of the other two, converted
        // to degrees and truncated by the int cast. Example: (1, 0, 1) gives about 45 degrees on x
        // and z and 0 on y before the cast.
        angle.x = (int)(Math.atan(new_data.x / Math.sqrt((new_data.y * new_data.y + new_data.z * new_data.z))) * 180 / (float) Math.PI);
        angle.y = (int)(Math.atan(new_data.y / Math.sqrt((new_data.x * new_data.x + new_data.z * new_data.z))) * 180 / (float) Math.PI);
        angle.z = (int)(Math.atan(new_data.z / Math.sqrt((new_data.x * new_data.x + new_data.y * new_data.y))) * 180 / (float) Math.PI);

        return 0;
    }

    /**
     * 根据静态加速度，计算静态姿态
     */
    static  int sensor_turn_over_stable_angle_get(SensorConstant.SnsrAcceleration stable_angle) {
        // Uses the configured static_acc as the reference vector.
        return sensor_turn_over_dynamic_angle_get(stable_angle, SensorConstant.sSensorArguments.turnover_param.static_acc);
    }

    /**
     * 静态加速度是否合法
     */
    static boolean sensor_turn_over_static_acc_valid() {
        // Valid when any axis has a magnitude of at least 0.01; only all three near zero counts as
        // invalid.
        return !(Math.abs(SensorConstant.sSensorArguments.turnover_param.static_acc.x) < 0.01f)
                || !(Math.abs(SensorConstant.sSensorArguments.turnover_param.static_acc.y) < 0.01f)
                || !(Math.abs(SensorConstant.sSensorArguments.turnover_param.static_acc.z) < 0.01f);
    }
}
