/*
 * Decides, from the accelerometer ring buffer and optionally GPS speed, whether the vehicle is
 * moving or at rest, and reports each change as SNSR_MOTION_CHANGED through
 * SensorConstant.SensorAdapter.onEventHandler. process() hands off to ship mode, which reports by
 * ignition alone, or skips the call when no new samples exist; otherwise event_motion_analyse runs
 * the chain. In that chain motion_detech_variation counts large pairwise differences among recent
 * samples, event_motion_gps_assist may upgrade rest to motion from vehicle speed,
 * event_motion_detech applies duration thresholds, and only a changed decision is sent. All state
 * lives in the static sMotionRest shared by every instance, and init() seeds its ticks with the
 * current time so durations are measured from then.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MotionEvent implements IEvent {

    public static final short EVEN_MOTION_LEVEL_DEFAULT = 5;

    public static final short EVENT_MOTION_REST_TIME = 1000;

    /**
     * Minimum rest heartbeat interval returned by sensor_motion_keep_time_get, in the same tick
     * units as sensor_system_tick_get.
     */
    public static final short EVENT_MOTION_KEEP_TIME = 2 * 60;

    /**
     * Size of the sample window compared pairwise in motion_detech_variation; ten samples give at
     * most 45 pairs.
     */
    public static final short EVENT_MOTION_COMPARE_COUNT = 10;

    public static final short EVENT_MOTION_MAX_LEVEL = 20;


    /**
     * Single shared detector state; every instance and every static method reads and writes this
     * one object.
     */
    public static MotionRest sMotionRest = new MotionRest();

    /**
     * Rest acceleration thresholds as fractions of 1 g, indexed by the configured sensitivity
     * level; levels at or above EVENT_MOTION_MAX_LEVEL fall back to index 4, which holds 0.05.
     */
    public static float[] MOTION_SENSITIVITY_LEVEL = {0.03f, 0.035f, 0.04f, 0.045f, 0.05f, 0.07f, 0.09f, 0.12f, 0.15f,
            0.18f,
            0.09f, 0.1f, 0.11f, 0.12f, 0.13f, 0.14f, 0.15f, 0.16f, 0.17f, 0.18f};
    /**
     * Length of the state being reported; cleared at the start of each analysis and set by
     * event_motion_detech only when a duration threshold is met.
     */
    static private long sDurationTime;

    /**
     * Number of differing sample pairs that must be exceeded to call it motion; each variation
     * pass resets it to 0 and then event_motion_threshold_get sets it to 6.
     */
    static private int motion_count_thr = 0;

    /**
     * Statuses hold MotionStatus values and ticks come from sensor_system_tick_get; keep_time is
     * read through sensor_motion_keep_time_get, which raises anything below EVENT_MOTION_KEEP_TIME
     * to that minimum.
     */
    public static class MotionRest {
        byte new_status;  // 最新状态
        /**
         * Last status actually sent; event_motion_analyse sends only when a new decision differs
         * from it.
         */
        byte old_status;  // 上一状态
        long rest_tick;   // 停留开始时间
        long motion_tick; // 运动开始时间 or 一段停留心跳
        long keep_time;   // 全程保持停留时间

        GpsAssist gps_assist = new GpsAssist();
        MotionSta statistics = new MotionSta();
    }

    /**
     * In the shown code status only takes MOTION_STATUS_NONE, MOTION_STATUS_OFF when GPS says
     * moving, or MOTIONLESS_STATUS_OFF when GPS says at rest, whatever the ignition state.
     */
    public static class GpsAssist {
        long rest_tick;     // 停留开始时间
        long motion_tick;   // 运动开始时间
        byte status;        // GPS运动状态
        long no_fix_tick;   // GPS失去锁定时间
    }

    /**
     * Kept by event_motion_rest_statistics; status may also hold the STA values, which mark a
     * sensor-only state that has not been reported.
     */
    public static class MotionSta {
        byte status;
        long rest_tick;     // 停留开始时间
        long motion_tick;   // 运动开始时间
    }

    /**
     * Statuses ending in ON or OFF follow the ignition state at detection time, and NONE means no
     * decision yet. The STA values appear only in statistics.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MotionStatus {
        byte MOTION_STATUS_NONE = 0;
        byte MOTION_STATUS_OFF  = 3;
        byte MOTION_STATUS_ON   = 4;
        byte MOTIONLESS_STATUS_ON   = 2;
        byte MOTIONLESS_STATUS_OFF  = 1;
        byte MOTIONLESS_STATUS_STA  = 5;
        byte MOTION_STATUS_STA    = 6;
    }

    @Override
    public void init() {
        // Every tick starts at the same current time, so all duration thresholds count from
        // initialisation; keep_time is left as it is.
        sMotionRest.new_status = MotionStatus.MOTION_STATUS_NONE;
        sMotionRest.old_status = MotionStatus.MOTION_STATUS_NONE;
        sMotionRest.rest_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        sMotionRest.motion_tick = sMotionRest.rest_tick;
        sMotionRest.gps_assist.status = MotionStatus.MOTION_STATUS_NONE;
        sMotionRest.gps_assist.rest_tick   = sMotionRest.rest_tick;
        sMotionRest.gps_assist.motion_tick = sMotionRest.rest_tick;
        sMotionRest.statistics.status      = MotionStatus.MOTION_STATUS_NONE;
        sMotionRest.statistics.rest_tick   = sMotionRest.rest_tick;
        sMotionRest.statistics.motion_tick = sMotionRest.rest_tick;
    }

    @Override
    public void process() {

        // Ship environment reports motion from the ignition state on every call and bypasses
        // accelerometer analysis entirely.
        if (true == event_environment_type_ship()) {
            return;
        }

        // Analysis runs only when new accelerometer data has arrived, so all timers are checked
        // only on those calls.
        if (false == SensorConstant.SensorSupport.sensor_source_data_is_update()) {
            return;
        }

        event_motion_analyse();
    }

    @Override
    public void exit() {

    }

    /* ignon运动判定阈值 */
    static long sensor_motion_on_duration_threshold_get(){
        return SensorConstant.sSensorArguments.ignon_movement_param.threshold.duration;
    }

    /* ignoff运动判定阈值 */
    static long sensor_motion_off_duration_threshold_get(){
        return SensorConstant.sSensorArguments.ignoff_movement_param.threshold.duration;
    }

    /**
     * 是否是船舶模式
     */
    static boolean event_environment_type_ship() {
        // environmentType 1 selects ship mode; this check also sends the ship-mode event as a side
        // effect.
        if (1 == SensorConstant.sSensorArguments .environmentType) {
            event_motion_environment_type_ship();
            return true;
        }
        return false;
    }

    /**
     * 船舶模式, 按ign状态直接发送运动
     */
    static void event_motion_environment_type_ship() {
        if (!(event_motion_ignition_on() == true)) {
            // Sent on every process call, not only on change, always with a zero duration.
            event_motion_rest_send(MotionStatus.MOTION_STATUS_OFF, 0);
        } else {
            event_motion_rest_send(MotionStatus.MOTION_STATUS_ON, 0);
        }
    }

    /** ign是否为开 */
    static boolean event_motion_ignition_on() {
        return SensorConstant.SensorAdapter.isIgnitionOn;
    }

    static void event_motion_rest_send(byte motionStatus, long duration_time) {

        // 转换为上报状态值
        int new_status = 0;
        // Maps internal statuses to report codes: MOTIONLESS_STATUS_ON gives 1, MOTION_STATUS_OFF
        // 2 and MOTION_STATUS_ON 3; any other value, MOTIONLESS_STATUS_OFF included, is sent as 0.
        if (MotionStatus.MOTIONLESS_STATUS_ON == motionStatus) {
            new_status = 1;
        } else if (MotionStatus.MOTION_STATUS_OFF == motionStatus) {
            new_status = 2;
        } else if (MotionStatus.MOTION_STATUS_ON == motionStatus) {
            new_status = 3;
        }

        SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_MOTION_CHANGED, (byte)new_status, duration_time);
        return;
    }

    /* 运动分析 */
    static int event_motion_analyse() {

        int new_status;

        // Cleared first so a call that reaches no threshold leaves a zero duration.
        sDurationTime = 0;
        new_status = event_motion_detech();
        // Only decisive statuses 1 to 4 are sent, and only when they differ from the last one
        // sent. A NONE result leaves old_status alone, so a status is not resent while detection
        // keeps returning it or NONE.
        if (MotionStatus.MOTIONLESS_STATUS_OFF<=new_status &&MotionStatus.MOTION_STATUS_ON>=new_status && sMotionRest.old_status != new_status){
            sMotionRest.old_status = (byte)new_status;
            event_motion_rest_send((byte)new_status, sDurationTime);
        }

        // Statistics run on every call with both the decided status and the raw post-GPS status,
        // even when nothing was sent.
        event_motion_rest_statistics((byte)new_status, sMotionRest.new_status);
        return 0;

    }

    /** 运动状态检测 */
    static byte event_motion_detech() {

        long   cur_tick = SensorConstant.SensorSupport.sensor_system_tick_get();// 当前时间
        byte gps_status;                                        // GPS运动状态
        boolean ignon_status = event_motion_ignition_on();      // IGN状态


        // The raw accelerometer decision comes first, then GPS may upgrade rest to motion; the
        // combined result is stored as new_status.
        byte snr_status = motion_detech_variation(ignon_status);
        gps_status = event_motion_gps_assist(snr_status);
        sMotionRest.new_status = gps_status;

        if (MotionStatus.MOTION_STATUS_ON == gps_status) {
            // Any motion result restarts the rest timer, so rest must be continuous to reach its
            // thresholds.
            sMotionRest.rest_tick = cur_tick;
            /* 发送ign on运动事件 */
            if ((cur_tick - sMotionRest.motion_tick) >= sensor_motion_on_duration_threshold_get()) {
                // motion_tick only moves during long rests, so short pauses do not restart motion
                // timing. Example: threshold 3000, motion_tick 10000 and now 13500 give
                // MOTION_STATUS_ON with a duration of 3500.
                sDurationTime = cur_tick - sMotionRest.motion_tick;
                return MotionStatus.MOTION_STATUS_ON;
            }
        } else if (MotionStatus.MOTION_STATUS_OFF == gps_status) {
            sMotionRest.rest_tick = cur_tick;
            /* 发送ign off运动事件 */
            if ((cur_tick - sMotionRest.motion_tick) >= sensor_motion_off_duration_threshold_get()) {
                sDurationTime = cur_tick - sMotionRest.motion_tick;
                return MotionStatus.MOTION_STATUS_OFF;
            }
        } else if (MotionStatus.MOTIONLESS_STATUS_ON == gps_status) {
            /* 停留心跳 */
            if ((cur_tick - sMotionRest.rest_tick) >= sensor_motion_keep_time_get()) {
                // Heartbeat: once rest has lasted the keep time, motion_tick follows the clock, so
                // later motion is timed from now; shorter pauses keep the earlier motion start.
                sMotionRest.motion_tick = cur_tick;
            }
            /* 发送ign on停留事件 */
            if ((cur_tick - sMotionRest.rest_tick) >= sensor_motionless_on_duration_threshold_get()) {
                // Example: rest_tick 5000, now 65000 and threshold 60000 give MOTIONLESS_STATUS_ON
                // with a duration of 60000.
                sDurationTime = cur_tick - sMotionRest.rest_tick;
                return MotionStatus.MOTIONLESS_STATUS_ON;
            }
        } else if (MotionStatus.MOTIONLESS_STATUS_OFF == gps_status) {
            /* 停留心跳 */
            if ((cur_tick - sMotionRest.rest_tick) >= sensor_motion_keep_time_get()) {
                sMotionRest.motion_tick = cur_tick;
            }
            /* 发送ign off停留事件 */
            if ((cur_tick - sMotionRest.rest_tick) >= sensor_motionless_off_duration_threshold_get()) {
                sDurationTime = cur_tick - sMotionRest.rest_tick;
                return MotionStatus.MOTIONLESS_STATUS_OFF;
            }
        }


        // No duration threshold was met, so no decision is made and nothing is sent for this call.
        return MotionStatus.MOTION_STATUS_NONE;
    }

    /**
     * Counts pairs among the ten samples before the write index whose difference on any axis
     * exceeds the rest threshold. More than motion_count_thr such pairs means motion, and the
     * ignition state picks the ON or OFF variant.
     */
    static byte motion_detech_variation(boolean ignon_status) {
        int  event_thr, count = 0, outer_idx;
        short[][] src_data = null;
        int  idx = 0, src_tail, max_count;
        short x_dif, y_dif, z_dif;
        short    srcx, srcy, srcz, temp_srcx, temp_srcy, temp_srcz;

        // Cleared here, then set by event_motion_threshold_get on the next line.
        motion_count_thr = 0;
        event_thr = event_motion_threshold_get();

        src_data = SensorConstant.SensorSupport.accel_src_buffer_get();
        src_tail = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get();
        max_count = SensorConstant.SensorSupport.accel_src_buffer_max_count();
        if (null == src_data) {
            return MotionStatus.MOTION_STATUS_NONE;
        }

        // Starts one slot before the window so the first increment lands on the oldest of the ten
        // samples. Example with max_count 100: src_tail 3 gives idx 92, so the window is 93 to 99
        // followed by 0 to 2.
        idx = src_tail < EVENT_MOTION_COMPARE_COUNT+1 ? max_count + src_tail- EVENT_MOTION_COMPARE_COUNT-1 : src_tail - EVENT_MOTION_COMPARE_COUNT-1;
        // Nine outer samples, each compared with every later sample in the window.
        for (outer_idx = 0; outer_idx < EVENT_MOTION_COMPARE_COUNT - 1; outer_idx++) {
            idx = (idx + 1 >= max_count) ? 0 : idx + 1;
            srcx=src_data[idx][0];
            srcy=src_data[idx][1];
            srcz=src_data[idx][2];
            // All-zero readings are treated as empty slots and left out of every pair.
            if (srcx == 0 && srcy == 0 && srcz == 0) {
                continue;
            }
            int in_idx = idx;
            for (int j = outer_idx + 1; j < EVENT_MOTION_COMPARE_COUNT; j++) {
                in_idx = (in_idx + 1 >= max_count) ? 0 : in_idx + 1;
                temp_srcx=src_data[in_idx][0];
                temp_srcy=src_data[in_idx][1];
                temp_srcz=src_data[in_idx][2];
                if (temp_srcx == 0 && temp_srcy == 0 && temp_srcz == 0) {
                    continue;
                }
                // Per-axis absolute difference in raw counts, on the same count scale as
                // event_thr.
                x_dif = (short)Math.abs(src_data[idx][0]-src_data[in_idx][0]);
                y_dif = (short)Math.abs(src_data[idx][1]-src_data[in_idx][1]);
                z_dif = (short)Math.abs(src_data[idx][2]-src_data[in_idx][2]);
                if(x_dif>event_thr || y_dif>event_thr ||z_dif>event_thr){
                    count++;
                }
            }
        }
        // The pair count is also handed to the crash event logic.
        CrashEvent.event_crash_stable_accel_calculate(count);
        // Example: with the threshold of 6, seven or more differing pairs mean motion.
        if (count > motion_count_thr) {
            return (ignon_status ?  MotionStatus.MOTION_STATUS_ON :  MotionStatus.MOTION_STATUS_OFF);
        } else {
            return (ignon_status ?  MotionStatus.MOTIONLESS_STATUS_ON :  MotionStatus.MOTIONLESS_STATUS_OFF);
        }
    }

    /* 停留判定阈值 */
    static int event_motion_threshold_get(){

        float acc_thrd;

        //阈值下限为2%，避免校准有偏差时误触发
        if (event_motion_ignition_on() == true){
            acc_thrd = sensor_motionless_on_accel_threshold_get();
        }
        else {
            acc_thrd = sensor_motionless_off_accel_threshold_get();
        }

        acc_thrd = acc_thrd < 0.02 ? 0.02f : acc_thrd;

        // Converts the fraction of 1 g into raw counts. Example: 0.05 at 1000 counts per g gives
        // 50.
        acc_thrd = acc_thrd * SensorConstant.SensorSupport.sensor_accel_1g_range_count();

        // The number of pairs above the threshold must exceed this for motion to be declared.
        motion_count_thr = 6;

        return (int)acc_thrd;
    }

    /* ign off停留时间阈值 */
    static long sensor_motionless_off_duration_threshold_get(){
        return SensorConstant.sSensorArguments.ignoff_motionless_param.threshold.duration;
    }

    /* ign on加速度阈值 */
    static float sensor_motionless_on_accel_threshold_get(){

        // Mode 0 uses the configured rest_acc directly; any other mode looks the value up by
        // sensitivity level.
        if (SensorConstant.sSensorArguments .ignon_motionless_param.threshold.mode == 0) {
            return SensorConstant.sSensorArguments .ignon_motionless_param.threshold.rest_acc;
        }

        int index = SensorConstant.sSensorArguments .ignon_motionless_param.threshold.sensitivity;
        // Levels at or above 20 fall back to level 4, which is 0.05.
        index = index >= EVENT_MOTION_MAX_LEVEL ? 4 : index;
        return MOTION_SENSITIVITY_LEVEL[index];
    }


    /* ign off加速度阈值 */
    static float sensor_motionless_off_accel_threshold_get(){
        if (SensorConstant.sSensorArguments .ignoff_motionless_param.threshold.mode == 0) {
            return SensorConstant.sSensorArguments .ignoff_motionless_param.threshold.rest_acc;
        }
        int index = SensorConstant.sSensorArguments .ignoff_motionless_param.threshold.sensitivity;
        index = index >= EVENT_MOTION_MAX_LEVEL ? 4 : index;
        return MOTION_SENSITIVITY_LEVEL[index];
    }

    /* GPS辅助判断, 根据GPS的车速进行加权判断 */
    static byte event_motion_gps_assist(byte motion_status) {

        // A negative value means GPS aid is inactive.
        float speed_threshold = sensor_gps_speed_threshold_get();

        // 若辅助引擎功能关闭，直接返回传感器判定结果
        if (speed_threshold < 0.1) {
            // Thresholds below 0.1, including the -1 returned for an inactive aid, leave the
            // sensor result unchanged and the GPS timers untouched.
            return motion_status;
        }

        long cur_tick = SensorConstant.SensorSupport.sensor_system_tick_get();// 当前时间

        /** GPS移动判定(超过最小车速认为有移动) */
        if (SensorConstant.SensorAdapter.getVehicleSpeed() >= speed_threshold) {
            // Speed at or above the threshold restarts the GPS rest timer; after movement_duration
            // of continuous speed the GPS status becomes MOTION_STATUS_OFF, which serves here as
            // the GPS moving flag.
            sMotionRest.gps_assist.rest_tick = cur_tick;
            sMotionRest.gps_assist.no_fix_tick = cur_tick;
            if (cur_tick - sMotionRest.gps_assist.motion_tick >= sensor_gps_motion_duration_threshold_get()) {
                sMotionRest.gps_assist.status = MotionStatus.MOTION_STATUS_OFF;
            }
        } else {  /** GPS停留判定 */
            // Low speed restarts the GPS motion timer; after motionless_duration the GPS status
            // becomes MOTIONLESS_STATUS_OFF. Before either duration is reached the previous GPS
            // status is kept.
            sMotionRest.gps_assist.motion_tick = cur_tick;
            sMotionRest.gps_assist.no_fix_tick = cur_tick;
            if (cur_tick - sMotionRest.gps_assist.rest_tick >= sensor_gps_motionless_duration_threshold_get()) {
                sMotionRest.gps_assist.status = MotionStatus.MOTIONLESS_STATUS_OFF;
            }
        }

        /* 辅助GPS运动判定 */
        if (MotionStatus.MOTION_STATUS_ON == motion_status || MotionStatus.MOTION_STATUS_OFF == motion_status) {
            // GPS never overrides a motion decision made by the sensor.
            return motion_status;
        }

        // GPS movement upgrades sensor rest to motion while keeping the ignition variant; GPS rest
        // never downgrades a decision.
        if (MotionStatus.MOTION_STATUS_OFF == sMotionRest.gps_assist.status) {
            if (MotionStatus.MOTIONLESS_STATUS_ON == motion_status) {
                return MotionStatus.MOTION_STATUS_ON;
            } else if (MotionStatus.MOTIONLESS_STATUS_OFF == motion_status) {
                return MotionStatus.MOTION_STATUS_OFF;
            }
        }

        return motion_status;
    }

    /* ign on停留时间阈值 */
    static long sensor_motionless_on_duration_threshold_get(){
        return SensorConstant.sSensorArguments .ignon_motionless_param.threshold.duration;
    }

    static float sensor_gps_speed_threshold_get() {
        // -1 signals an inactive aid, which is below the 0.1 cut-off used by
        // event_motion_gps_assist.
        if (!SensorConstant.sSensorArguments .motion_aid_param.active) {
            return -1.f;
        }
        return SensorConstant.sSensorArguments.motion_aid_param.vehicle_speed_thold;
    }

    /* 运动判定阈值 */
    static long sensor_gps_motion_duration_threshold_get(){
        return SensorConstant.sSensorArguments .motion_aid_param.movement_duration;
    }
    /* 停留判定阈值 */
    static long sensor_gps_motionless_duration_threshold_get(){
        return SensorConstant.sSensorArguments .motion_aid_param.motionless_duration;
    }
    /* 停留心跳间隔，不低于EVENT_MOTION_KEEP_TIME */
    static long sensor_motion_keep_time_get(){
        // Example: a keep_time of 0 gives 120, while 300 gives 300.
        if (sMotionRest.keep_time <EVENT_MOTION_KEEP_TIME) {
            return EVENT_MOTION_KEEP_TIME;
        }
        return sMotionRest.keep_time;
    }

    /* 运动状态统计 */
    static void event_motion_rest_statistics(byte report_status, byte motion_status) {
        // 检测到停留发送
        if (MotionStatus.MOTIONLESS_STATUS_OFF == report_status || MotionStatus.MOTIONLESS_STATUS_ON == report_status) {
            // A decided rest status records when it was decided.
            sMotionRest.statistics.status = report_status;
            sMotionRest.statistics.rest_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        }
        // 检测到运动发送
        else if (MotionStatus.MOTION_STATUS_ON == report_status || MotionStatus.MOTION_STATUS_OFF == report_status) {
            // A decided motion status records when it was decided.
            sMotionRest.statistics.status = report_status;
            sMotionRest.statistics.motion_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        }

        // 仅包含传感器状态
        else if (MotionStatus.MOTIONLESS_STATUS_OFF == motion_status || MotionStatus.MOTIONLESS_STATUS_ON == motion_status) {
            // With no decision but a sensor rest state, the result is marked as unreported rest.
            sMotionRest.statistics.status = MotionStatus.MOTIONLESS_STATUS_STA;
        } else if (MotionStatus.MOTION_STATUS_ON == motion_status || MotionStatus.MOTION_STATUS_OFF == motion_status) {
            // With no decision but sensor motion, the result is marked as unreported motion when
            // the last report was motion. If nothing has been reported yet, the mark is set only
            // the first time, and rest_tick is stamped then.
            if (MotionStatus.MOTION_STATUS_OFF == sMotionRest.old_status || MotionStatus.MOTION_STATUS_ON == sMotionRest.old_status) {
                sMotionRest.statistics.status = MotionStatus.MOTION_STATUS_STA;
            } else if (MotionStatus.MOTION_STATUS_NONE == sMotionRest.old_status && MotionStatus.MOTION_STATUS_STA != sMotionRest.statistics.status) {
                sMotionRest.statistics.status = MotionStatus.MOTION_STATUS_STA;
                sMotionRest.statistics.rest_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
            }
        }

        return;
    }

    /** 当前是否为运动状态 */
    static boolean event_motion_is_motion() {
        // 4 is the value of MOTION_STATUS_ON, so this is true when the last report was motion with
        // either ignition state.
        return 4== sMotionRest.old_status || MotionStatus.MOTION_STATUS_OFF == sMotionRest.old_status;
    }
}
