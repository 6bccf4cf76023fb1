/*
 * Detects harsh braking and harsh acceleration from the calibrated accelerometer ring buffer and
 * reports when each event starts and ends. After process() passes its gates, event_harsh_analyse
 * runs detection, filtering and sending in that order. event_harsh_threshold_attach finds the
 * largest X deviation among the newest samples and its direction. event_harsh_detech times how
 * long that deviation has lasted, event_harsh_status_filter throttles repeats or turns a quiet
 * cycle into an end event, and event_harsh_send notifies the adapter. All state sits in static
 * fields, so every instance shares it.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Only level 0 is ever produced: the threshold and duration loops each test a single level,
 * max_acc has one row, and event_harsh_send drops higher levels.
 */
public class HarshEvent implements IEvent {

    private static final String TAG = "HarshEvent";

    private static final short HARSH_TIMEOUT_TICK = 100;
    /**
     * Number of start-tick rows, one each for DEC and ACC; event_harsh_calculate_duration_time
     * rejects any new_type at or above it, which covers NONE and both END types.
     */
    private static final short HARSH_TYPE_CNT = 2;
    /**
     * Minimum ticks between two passes of the same type, measured from filter_tick in
     * event_harsh_status_filter.
     */
    private static final short EVENT_HARSH_EQUAL_TIME = 10000;
    /**
     * Shorter gap allowed when the type differs from the last one that passed the filter.
     */
    private static final short EVENT_HARSH_UNEQUAL_TIME = 2000;
    /**
     * Single state record shared by every instance and by all the static methods below.
     */
    public static HarshInfo sHarshInfo = new HarshInfo();

    /**
     * Static rather than local because event_harsh_status_filter may rewrite it to an END type,
     * and the switch in event_harsh_analyse reads it after the filter runs.
     */
    @HarshEvent.HarshType
    private static byte sHarsh_type = 0;
    /**
     * Reset to -1 at each detection; event_harsh_threshold_attach sets it to the matched level,
     * and event_harsh_detech passes it on to the duration check.
     */
    private static int sCurrentHarshLevel = -1;
    /**
     * Tick of the last init(); process() waits 5*12*1000 = 60000 ticks past it, so with init at
     * tick 1000 analysis starts at 61000.
     */
    private long init_tick = -1;
    /**
     * Gates all debugLog output.
     */
    public static boolean sIsShowHarshDebugLog = false;

    @Override
    public void init() {
        init_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        // Clears both start ticks, so the first detection stamps its own tick as its start.
        sHarshInfo.str_tick[HarshType.HARSH_TYPE_DEC][0] = 0;
        sHarshInfo.str_tick[HarshType.HARSH_TYPE_ACC][0] = 0;
    }

    @Override
    public void process() {

        // A cycle only runs on fresh samples, because the scan reads just the newly written part
        // of the buffer.
        if (!SensorConstant.SensorSupport.sensor_source_data_is_update()) {
            return;
        }

        if (!SensorConstant.SensorAdapter.isIgnitionOn) {
            return ;
        }

        // The stable reference and the per-axis transforms come from CalibEvent, so calibration
        // must be finished first.
        if (!CalibEvent.sAccelCalibrationData.accelFinish) {
            return;
        }

        if (SensorConstant.SensorSupport.sensor_system_tick_get()-init_tick < 5*12*1000) {
            return ;
        }

        if (!event_harsh_is_enable()) {
            return;
        }

        event_harsh_analyse();
    }

    @Override
    public void exit() {

    }

    static SensorConstant.SnsrHarshThold sensor_harsh_dec_threshold_get() {
        return SensorConstant.sSensorArguments.harsh_dec_param.threshold;
    }

    static SensorConstant.SnsrDataSize sensor_harsh_dec_threshold_data_size_get() {
        return SensorConstant.sSensorArguments.harsh_dec_param.data_size;
    }

    static SensorConstant.SnsrHarshThold sensor_harsh_acc_threshold_get() {
        return SensorConstant.sSensorArguments.harsh_acc_param.threshold;
    }

    static SensorConstant.SnsrDataSize sensor_harsh_acc_threshold_data_size_get() {
        return SensorConstant.sSensorArguments.harsh_acc_param.data_size;
    }

    /**
     * Keeps the peak sample of the current run. It is called from event_harsh_threshold_attach
     * before event_harsh_detech updates new_type, so new_type still holds the previous cycle's
     * type. On a type change the peak is replaced outright; otherwise only a larger absolute X
     * replaces it.
     */
    static void event_harsh_update_max_acc(float[] max_acc, int max_accel_idx, int level, int harsh_type) {
        if (level < 1) {

            if (sHarshInfo.new_type != harsh_type) {
                /*
                 * case: harsh type transfer
                 */
                sHarshInfo.max_acc[level][0] = max_acc[0];
                sHarshInfo.max_acc[level][1] = max_acc[1];
                sHarshInfo.max_acc[level][2] = max_acc[2];
                sHarshInfo.max_accel_idx = max_accel_idx;
            } else if (Math.abs(sHarshInfo.max_acc[level][0]) < Math.abs(max_acc[0])) {
                sHarshInfo.max_acc[level][0] = max_acc[0];
                sHarshInfo.max_acc[level][1] = max_acc[1];
                sHarshInfo.max_acc[level][2] = max_acc[2];
                sHarshInfo.max_accel_idx = max_accel_idx;
            }
        }
    }

    /**
     * DEC and ACC double as row indices into str_tick, so they must stay 0 and 1, below
     * HARSH_TYPE_CNT.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HarshType {
        byte HARSH_TYPE_DEC = 0x00;
        byte HARSH_TYPE_ACC = 0x01;
        byte HARSH_TYPE_NONE = 0x02;
        byte HARSH_TYPE_DEC_END = 0x03;
        byte HARSH_TYPE_ACC_END = 4;
    }

    public static class HarshInfo {
        /**
         * Start tick per type and level, where 0 means not started.
         */
        long[][] str_tick;
        /**
         * Peak calibrated X, Y, Z for level 0; replaced with zeros after each send.
         */
        float[][] max_acc;
        /**
         * Ring-buffer slot of that peak, used as the centre of the averaging window.
         */
        int max_accel_idx;

        /**
         * Type of the current detection run, NONE between runs.
         */
        @HarshType
        byte new_type;
        /**
         * Last type sent; set to its END value once the end is reported, so each end goes out only
         * once.
         */
        @HarshType
        byte report_type;
        /**
         * Last type that passed the filter; starts as DEC (0).
         */
        @HarshType
        byte old_type;
        /**
         * Ticks from report_tick to the end event.
         */
        long duration_time;
        long report_tick;
        /**
         * Tick of the last cycle that passed the filter.
         */
        long filter_tick;
        int report_level;
        int level;

        public HarshInfo() {
            str_tick = new long[HARSH_TYPE_CNT][1];
            max_acc = new float[1][3];
        }
    }

    /**
     * True when either threshold set has a count above zero and at most one; otherwise process()
     * never analyses.
     */
    static boolean event_harsh_is_enable() {
        SensorConstant.SensorArguments sensorArgs = SensorConstant.sSensorArguments;
        if ((sensorArgs.harsh_dec_param.threshold.cnt > 0 &&
                sensorArgs.harsh_dec_param.threshold.cnt <= 1) ||
                (sensorArgs.harsh_acc_param.threshold.cnt > 0 &&
                        sensorArgs.harsh_acc_param.threshold.cnt <= 1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the filter drops the cycle, otherwise 0. A -1 from detection never reaches
     * the switch, because the filter drops every value other than DEC, ACC and NONE.
     */
    static int event_harsh_analyse() {
        sHarsh_type = event_harsh_detech(sHarshInfo);

        debugLog("event_harsh_analyse harsh harsh_type = " + sHarsh_type);

        if (event_harsh_status_filter(sHarshInfo, sHarsh_type)) {
            return -1;
        }

        debugLog("event_harsh_analyse harsh after filter harsh_type = " + sHarsh_type);
        switch (sHarsh_type) {
            case HarshType.HARSH_TYPE_DEC:
                // report harsh event
                event_harsh_send(sHarshInfo, HarshType.HARSH_TYPE_DEC);
                break;
            case HarshType.HARSH_TYPE_ACC:
                event_harsh_send(sHarshInfo, HarshType.HARSH_TYPE_ACC);
                break;
            case HarshType.HARSH_TYPE_DEC_END:
                event_harsh_send(sHarshInfo, HarshType.HARSH_TYPE_DEC_END);
                break;
            case HarshType.HARSH_TYPE_ACC_END:
                event_harsh_send(sHarshInfo, HarshType.HARSH_TYPE_ACC_END);
                break;
            case HarshType.HARSH_TYPE_NONE:
            default:
                break;
        }

        return 0;
    }

    /**
     * Replaces both types' start ticks with zeros, so a type change restarts timing for DEC and
     * ACC alike.
     */
    private static void initHarshInfoData(HarshInfo harsh) {
        harsh.str_tick = new long[HARSH_TYPE_CNT][1];
    }

    /**
     * Returns DEC or ACC once a crossing has lasted the configured duration, NONE when nothing
     * crossed, and -1 while a crossing is still too short. Start ticks persist across calls while
     * the type holds, so the duration accumulates. A NONE cycle sets new_type to NONE, so the next
     * crossing reinitialises the ticks and timing restarts.
     */
    @HarshType
    static byte event_harsh_detech(HarshInfo harsh) {
        int i;
        long plse;
        int level;

        plse = SensorConstant.SensorSupport.sensor_system_tick_get();

        // Must come before the attach call, which sets it to 0 only on a crossing.
        sCurrentHarshLevel = -1;

        // if harsh new type(ACC/DEC) is not the same as the old, renew the harsh info.
        @HarshType byte harsh_type;
        harsh_type = event_harsh_threshold_attach(sCurrentHarshLevel);

        debugLog("event_harsh_detech harsh_type = " + harsh_type + ", max_accel_X = " + harsh.max_acc[0][0]);

        if (harsh_type == HarshType.HARSH_TYPE_DEC) {
            if (harsh.new_type != harsh_type) {
                harsh.new_type = harsh_type;
                initHarshInfoData(harsh);
            }
            // Stamps the start only once, so later cycles measure from the first crossing.
            for (i = 0; i <= sCurrentHarshLevel; i++) {
                if (0 == harsh.str_tick[harsh_type][i]) {
                    harsh.str_tick[harsh_type][i] = plse;
                }
            }
            // Clears start ticks above the current level; with level 0 the loop above leaves i at
            // 1, so this loop does nothing.
            for (; i < 1; i++) {
                harsh.str_tick[harsh_type][i] = 0;
            }

            level = event_harsh_calculate_duration_time(harsh, plse,
                    sCurrentHarshLevel);
            sCurrentHarshLevel = level;
            // Still too short: new_type and the start tick are kept for the next cycle.
            if (level < 0) {
                return -1;
            }
            harsh.level = level;
        } else if (HarshType.HARSH_TYPE_ACC == harsh_type) {
            // Same steps as the DEC branch, using the ACC row.
            if (harsh.new_type != harsh_type) {
                harsh.new_type = harsh_type;
                initHarshInfoData(harsh);
            }

            for (i = 0; i <= sCurrentHarshLevel; i++) {
                if (0 == harsh.str_tick[harsh_type][i]) {
                    harsh.str_tick[harsh_type][i] = plse;
                }
            }

            for (; i < 1; i++) {
                harsh.str_tick[harsh_type][i] = 0;
            }
            level = event_harsh_calculate_duration_time(harsh, plse,
                    sCurrentHarshLevel);
            sCurrentHarshLevel = level;
            if (level < 0) {
                return -1;
            }
            harsh.level = level;
        } else {
            harsh.new_type = HarshType.HARSH_TYPE_NONE;
            return HarshType.HARSH_TYPE_NONE;
        }
        return harsh_type;
    }

    /**
     * Scans the newest samples for the largest deviation of calibrated X from the stable X and
     * picks DEC or ACC from its sign. It then compares that deviation with the chosen type's
     * level-0 threshold, scaled by the 1g count. On a crossing it sets sCurrentHarshLevel and
     * updates the stored peak.
     */
    @HarshType
    static byte event_harsh_threshold_attach(int level) {
        int i;
        float harsh_threshold;
        float max_abs_march;
        float[] max_motion = new float[3];
        float stable_xnew;
        float tmp_abs_march;
        float motion_xnew;
        float motion_ynew;
        float motion_znew;
        @HarshType byte harsh_march_type = HarshType.HARSH_TYPE_DEC;

        short[] accel_src = new short[3];
        short[] stable_src;
        // The reference X is computed from the calibration's zNewData sample.
        stable_src = CalibEvent.sAccelCalibrationData.zNewData;
        accel_src[0] = stable_src[0];
        accel_src[1] = stable_src[1];
        accel_src[2] = stable_src[2];
        stable_xnew = CalibEvent.event_calibration_xnew_calculate(accel_src);

        /* motion */

        short[][] accel_src_buffered = SensorConstant.SensorSupport.accel_src_buffer_get();
        // Buffer length, used below to wrap indices.
        int AccelSrcWrIdx = SensorConstant.SensorSupport.accel_src_buffer_max_count();

        // Starts at the slot before the write index, then steps back by the new length with wrap.
        // With buffer size 100, write index 5 and 3 new samples, the scan reads slots 1, 2, 3;
        // with write index 1 it starts at 0-3+100 = 97.
        int accel_read_idx = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get() - 1;

        int accel_new_len = SensorConstant.SensorSupport.accel_src_buffer_write_new_len_get();

        SensorConstant.SnsrHarshThold harsh_shold = sensor_harsh_dec_threshold_get();

        debugLog("event_harsh_threshold_attach origin accel_read_idx = " + accel_read_idx);

        // from (present index) to (present index) - (new data count)
        // get max course in accel axis X.
        accel_read_idx = accel_read_idx - accel_new_len < 0 ? accel_read_idx - accel_new_len + AccelSrcWrIdx : accel_read_idx - accel_new_len;
        debugLog("event_harsh_threshold_attach accel_new_len = " + accel_new_len + ", accel_read_idx = " + accel_read_idx);

        int max_abs_val_index = 0; // 偏离稳定值最大数据的index
        max_abs_march = 0;
        for (i = 0; i < accel_new_len; i++) {
            accel_src = accel_src_buffered[accel_read_idx];
            motion_xnew = CalibEvent.event_calibration_xnew_calculate(accel_src);
            motion_ynew = CalibEvent.event_calibration_ynew_calculate(accel_src);
            motion_znew = CalibEvent.event_calibration_znew_calculate(accel_src);
            tmp_abs_march = Math.abs(motion_xnew - stable_xnew);

            // Strictly greater, so on ties the earliest sample wins; if no sample deviates,
            // max_motion stays zero and the type stays DEC.
            if (tmp_abs_march > max_abs_march) {
                max_abs_march = tmp_abs_march;
                max_motion[0] = motion_xnew;
                max_motion[1] = motion_ynew;
                max_motion[2] = motion_znew;
                max_abs_val_index = accel_read_idx;

                debugLog("event_harsh_threshold_attach max_motion_xnew = " + motion_xnew
                        + ", max_motion_ynew = " + motion_ynew
                        + ", max_motion_znew = " + motion_znew
                        + ", stable_xnew = " + stable_xnew
                        + ", max_accel_idx = " + accel_read_idx);

                // Set to ACC whenever a new maximum lies above the stable xnew, and to DEC when it
                // lies at or below it.
                if (motion_xnew > stable_xnew) {
                    harsh_march_type = HarshType.HARSH_TYPE_ACC;
                } else {
                    harsh_march_type = HarshType.HARSH_TYPE_DEC;
                }
            }

            // Steps forward, wrapping from the last slot back to 0.
            accel_read_idx = accel_read_idx + 1 >= AccelSrcWrIdx ? 0 : accel_read_idx + 1;
        }

        // Chooses which threshold set to compare against, DEC by default.
        if (harsh_march_type == HarshType.HARSH_TYPE_ACC) {
            harsh_shold = sensor_harsh_acc_threshold_get();
        }

        // A direction whose set has no levels reports NONE even when the other set is enabled.
        if (harsh_shold.cnt == 0) {
            return HarshType.HARSH_TYPE_NONE;
        }

        // calc the harsh level from max harsh level.
        harsh_threshold = -1;
        // Starts at min(cnt, 1) - 1, which is 0 for any count of 1 or more, so only rest_acc[0] is
        // tested. Example: rest_acc[0] of 0.3 with a 1g count of 1000 gives a threshold of 300; a
        // deviation of 320 breaks with i = 0, while one of 300 falls through to i = -1.
        for (i = (harsh_shold.cnt > 1 ? 1 : harsh_shold.cnt) - 1; i >= 0; i--) {
            harsh_threshold = harsh_shold.rest_acc[i] * SensorConstant.SensorSupport.sensor_accel_1g_range_count();
            debugLog("event_harsh_threshold_attach max_abs_march = " + max_abs_march
                    + ",  harsh_shold.rest_acc[" + i + "] = " + harsh_shold.rest_acc[i]
                    + ", harsh_shold_threshold = " + harsh_threshold);
            if (max_abs_march > harsh_threshold) {
                break;
            }
        }

        debugLog("event_harsh_threshold_attach harsh_level = " + i);

        if ((i < 0) || (max_abs_march <= harsh_threshold)) {
            // give a invalid value to indicate there is not an HBE event
            return HarshType.HARSH_TYPE_NONE;
        }

        sCurrentHarshLevel = i;

        // Runs before event_harsh_detech updates new_type, which event_harsh_update_max_acc relies
        // on.
        event_harsh_update_max_acc(max_motion, max_abs_val_index, i, harsh_march_type);

        return harsh_march_type;
    }

    /**
     * Returns 0 once the current type's start tick is set, its set has at least one level and the
     * elapsed ticks reach duration[0]; otherwise it returns -1, including for NONE and END types.
     * Example: with start 1000 and duration 500, tick 1400 gives -1 and tick 1500 gives 0.
     */
    static int event_harsh_calculate_duration_time(HarshInfo harsh, long tick, int level) {
        int i;
        SensorConstant.SnsrHarshThold harsh_shold;
        if (harsh.new_type >= HARSH_TYPE_CNT) {
            return -1;
        }

        if (HarshType.HARSH_TYPE_ACC == harsh.new_type) {
            harsh_shold = sensor_harsh_acc_threshold_get();
        } else {
            harsh_shold = sensor_harsh_dec_threshold_get();
        }

        // calc the harsh level from max harsh level.
        for (i = 0; i >= 0; i--) {
            if ((0 != harsh.str_tick[harsh.new_type][i]) &&
                    (i < harsh_shold.cnt) &&
                    ((tick - harsh.str_tick[harsh.new_type][i]) >= harsh_shold.duration[i])) {
                // Only levels at or above the one passed in count; event_harsh_detech passes 0.
                if (i >= level) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns true to drop the cycle. DEC and ACC pass only after a gap since the last pass: 2000
     * ticks when the type changed, 10000 when it repeats, so a sustained event is re-sent at most
     * every 10000 ticks. NONE passes once after a report and rewrites sHarsh_type and report_type
     * to the matching END value; any other value, including -1, is dropped.
     */
    static boolean event_harsh_status_filter(HarshInfo harsh, @HarshEvent.HarshType byte harsh_type) {
        long plse = SensorConstant.SensorSupport.sensor_system_tick_get();

        if ((harsh_type == HarshType.HARSH_TYPE_DEC) || (HarshType.HARSH_TYPE_ACC == harsh_type)) {
            // 若后一次报警的类型与前一次的不一致，即使时间不满足EVENT_HARSH_EQUAL_TIME，也报警
            if (harsh.old_type != harsh_type) {
                if ((plse - harsh.filter_tick) < EVENT_HARSH_UNEQUAL_TIME) {
                    return true;
                }

                // Updated only when the cycle passes, so dropped cycles do not push back the next
                // allowed time.
                harsh.old_type = harsh_type;
                harsh.filter_tick = plse;
                debugLog(String.format("harsh type=%d,%d,tick=%d,\r\n",
                        harsh_type, harsh.level, plse));
                debugLog("harsh type=" + harsh_type + ", max_accel_x = " + harsh.max_acc[0][0]);
                return false;
            } else {
                // if EVENT_HARSH_EQUAL_TIME is not satisified, return
                if ((plse - harsh.filter_tick) < EVENT_HARSH_EQUAL_TIME) {
                    return true;
                }

                harsh.filter_tick = plse;
                debugLog(String.format("harsh interval type=%d,%d,tick=%d.\r\n",
                        harsh_type, harsh.level, plse));
                return false;
            }
        } else if (HarshType.HARSH_TYPE_NONE == harsh_type) {

            // 若上一次报警为DEC， 更改上一次报警时间后的DEC类型
            if (harsh.report_type == HarshType.HARSH_TYPE_DEC) {
                sHarsh_type = HarshEvent.HarshType.HARSH_TYPE_DEC_END;
                harsh.report_type = HarshType.HARSH_TYPE_DEC_END;
                // Measured from the last report, not from the first crossing: a report at 20000
                // followed by a quiet cycle at 23500 gives 3500.
                harsh.duration_time = Math.abs(plse - harsh.report_tick);

                // log
                debugLog(String.format("harsh dec end tick %d,%d,%d,%d.\r\n",
                        plse, harsh.level, harsh.report_tick,
                        harsh.duration_time));
                return false;
            }

            // 若上一次报警为ACC， 更改上一次报警时间后的ACC类型
            if (harsh.report_type == HarshType.HARSH_TYPE_ACC) {
                sHarsh_type = HarshType.HARSH_TYPE_ACC_END;
                harsh.report_type = HarshType.HARSH_TYPE_ACC_END;
                harsh.duration_time = Math.abs(plse - harsh.report_tick);

                // log
                debugLog(String.format("harsh acc end tick %d,%d,%d,%d.\r\n",
                        plse, harsh.level, harsh.report_tick,
                        harsh.duration_time));

                return false;
            }
        }

        return true;
    }

    //<editor-fold desc="report event">

    /*
     *********************************************************************************************************
     *                                    @ report event
     *********************************************************************************************************
     */

    static void event_harsh_send(HarshInfo harsh, int harsh_type) {
        // Only level 0 has a stored peak; higher levels are dropped.
        int level = harsh.level;
        if (level >= 1) {
            return;
        }

        // Copied before max_acc is replaced, so the handler receives the peak from this run.
        float[] max_accel = new float[3];
        max_accel[0] = harsh.max_acc[level][0];
        max_accel[1] = harsh.max_acc[level][1];
        max_accel[2] = harsh.max_acc[level][2];
        int max_accel_idx = harsh.max_accel_idx;
        if (harsh_type == HarshEvent.HarshType.HARSH_TYPE_DEC) {
            harsh.report_type = HarshEvent.HarshType.HARSH_TYPE_DEC;
            harsh.report_level = level;
            harsh.report_tick = SensorConstant.SensorSupport.sensor_system_tick_get();

            debugLog("For HBE DEC getMaxAccel " + max_accel[0] + ","
                    + max_accel[1] + "," + max_accel[2] + ", max_accel_idx = " + max_accel_idx);

            // Averages duration[0]/1000 * SENSOR_REFRESH_RATE_HZ samples around the peak,
            // truncated to int, so the duration is read as milliseconds; for example 500 at a rate
            // of 100 averages 50 samples.
            float[] averageAccel = getAverageAccel(max_accel_idx,
                    (int) ((float) SensorConstant.sSensorArguments.harsh_dec_param.threshold.duration[0] / 1000 * SensorConstant.SENSOR_REFRESH_RATE_HZ), HarshType.HARSH_TYPE_DEC);

            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_HARSH_DEC_OCCURRED, level, null, null, max_accel, averageAccel);

            LoggerUtil.d("0A", HarshEvent.TAG, String.format("HarshEvent abrupt decel[%d], max_acc_X[%f], average_acc_X[%f]\r\n", level, max_accel[0], averageAccel[0]));
            // A fresh zero peak means the end event carries only peaks found after this report.
            harsh.max_acc = new float[1][3];
        } else if (harsh_type == HarshEvent.HarshType.HARSH_TYPE_ACC) {
            harsh.report_type = HarshEvent.HarshType.HARSH_TYPE_ACC;
            harsh.report_level = level;
            harsh.report_tick = SensorConstant.SensorSupport.sensor_system_tick_get();

            debugLog("For HBE ACC getMaxAccel " + max_accel[0] + ","
                    + max_accel[1] + "," + max_accel[2] + ", max_accel_idx = " + max_accel_idx);

            float[] averageAccel = getAverageAccel(max_accel_idx,
                    (int) ((float) SensorConstant.sSensorArguments.harsh_acc_param.threshold.duration[0] / 1000 * SensorConstant.SENSOR_REFRESH_RATE_HZ), HarshType.HARSH_TYPE_ACC);

            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_HARSH_ACC_OCCURRED, level, null, null, max_accel, averageAccel);
            LoggerUtil.d("0A", HarshEvent.TAG, String.format("HarshEvent abrupt accel[%d], max_acc_X[%f], average_acc_X[%f]\r\n", level, max_accel[0], averageAccel[0]));

            harsh.max_acc = new float[1][3];
        } else if (HarshEvent.HarshType.HARSH_TYPE_DEC_END == harsh_type) {
            // Sends the peak tracked since the report, which is all zeros if no crossing came in
            // between.
            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_HARSH_DEC_EXTRA_INFO, harsh.report_level, harsh.duration_time, max_accel);

            harsh.max_acc = new float[1][3];
        } else if (HarshEvent.HarshType.HARSH_TYPE_ACC_END == harsh_type) {
            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_HARSH_ACC_EXTRA_INFO, harsh.report_level, harsh.duration_time, max_accel);
            harsh.max_acc = new float[1][3];
        }

    }

    //</editor-fold>

    public static float[] getAverageAccel(int maxAccelIndex, int accelCount, int type) {
        // Takes the window's newest slot as half the count past the peak, but not past the write
        // index. It then walks back accelCount slots with wrap and returns the mean calibrated X,
        // Y, Z. A count of 0 leaves every sum at 0 and yields NaN.
        float[] averageAccel = new float[3];
        float motion_xnew, motion_ynew, motion_znew;
        short[][] accel_src_buffered = SensorConstant.SensorSupport.accel_src_buffer_get();

        // Example with size 100, write index 40 and count 50: peak 30 gives 55, which is clamped
        // to 40, so slots 40..0 and then 99..91 are read. Peak 80 gives 105, which wraps to 5, so
        // slots 5..0 and then 99..56 are read.
        int accel_read_idx = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get();

        // 若最大值处于缓存数据的中间部分，index前后各取一半，位于缓存数据两侧，index前后各取
        // 全部数据，只不过是index大侧的部分或index小侧的部分被取走了。
        accel_read_idx = maxAccelIndex >= accel_read_idx
                ? (maxAccelIndex + (accelCount/ 2) >= SensorConstant.SensorSupport.accel_src_buffer_max_count()
                ? (maxAccelIndex + (accelCount / 2) - SensorConstant.SensorSupport.accel_src_buffer_max_count() >= accel_read_idx
                ? (accel_read_idx)
                : (maxAccelIndex + (accelCount / 2) - SensorConstant.SensorSupport.accel_src_buffer_max_count()))
                : (maxAccelIndex + (accelCount / 2)))
                : (maxAccelIndex + (accelCount / 2) >= accel_read_idx ? accel_read_idx : maxAccelIndex + (accelCount / 2));

        debugLog("For HBE getAverageAccel maxAccelIndex = " + maxAccelIndex + ", accelCount = " + accelCount + ", accelReadIdx = " + accel_read_idx + ", type = " + type);

        for (int i = 0; i < accelCount; i++) {

            motion_xnew = CalibEvent.event_calibration_xnew_calculate(accel_src_buffered[accel_read_idx]);
            motion_ynew = CalibEvent.event_calibration_ynew_calculate(accel_src_buffered[accel_read_idx]);
            motion_znew = CalibEvent.event_calibration_znew_calculate(accel_src_buffered[accel_read_idx]);
            debugLog("For HBE getAverageAccel accelReadIdx = " + accel_read_idx + ", motion_xnew = " + motion_xnew + ", motion_ynew = " + motion_ynew + ", motion_znew = " + motion_znew);
            averageAccel[0] = averageAccel[0] + motion_xnew;
            averageAccel[1] = averageAccel[1] + motion_ynew;
            averageAccel[2] = averageAccel[2] + motion_znew;

            // Steps backward, wrapping from 0 to the last slot.
            accel_read_idx = accel_read_idx -1 < 0 ? accel_read_idx + SensorConstant.SensorSupport.accel_src_buffer_max_count() - 1: accel_read_idx -1;
        }

        averageAccel[0] = averageAccel[0] / accelCount;
        averageAccel[1] = averageAccel[1] / accelCount;
        averageAccel[2] = averageAccel[2] / accelCount;

        debugLog("For HBE getAverageAccel averageAccel[X] = " + averageAccel[0] + ", averageAccel[Y] = " + averageAccel[1] + ", averageAccel[Z] = " + averageAccel[2]);

        return averageAccel;
    }

    /**
     * Writes to Log.d with the prefixed tag, but only while sIsShowHarshDebugLog is set.
     */
    public static void debugLog(String logStr) {
        if (sIsShowHarshDebugLog) {
            Log.d("kai_test"+ TAG, logStr);
        }
    }
}
