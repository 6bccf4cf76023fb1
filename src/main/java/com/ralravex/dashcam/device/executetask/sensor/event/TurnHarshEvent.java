/*
 * Detects harsh turns by pairing two checks that run on every sensor update. The first check flags
 * lateral acceleration that stays outside a band around the resting value for at least the
 * configured duration. The second check flags a GPS heading change that exceeds a limit when
 * compared with up to five earlier one-per-second fixes. An event is reported only when the
 * heading change arrives while the acceleration flag is still live. All progress is kept in the
 * static sTurnHarsh, so accel analysis must run before GPS analysis on each cycle.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import android.util.Log;

import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

import java.util.Calendar;

public class TurnHarshEvent implements IEvent {
    private final static String TAG = "TurnHarshEvent";

    /**
     * State shared by every instance and by both analysis steps; init refreshes only its tick
     * fields.
     */
    public static TurnHarsh sTurnHarsh = new TurnHarsh();
    /**
     * Scratch fix that is reset and refilled by each GPS analysis and then copied into the history
     * ring.
     */
    private static TurnEvent.TurnGps turn_gps = new TurnEvent.TurnGps();

    public static boolean sIsShowTurnHarshDebugLog = false;

    public static class TurnHarsh {
        /**
         * gps_state is 17 from a report until 10000 ticks later, which blocks repeat reports;
         * acc_state is 4 for up to 10000 ticks after an accepted accel detection.
         */
        byte gps_state;
        long gps_tick;
        byte acc_state;
        long acc_tick;
        /**
         * str_tick marks the start of the current run of detections, and stp_tick marks the latest
         * detection.
         */
        long str_tick;
        long stp_tick;

        long gps_sec;
        int gps_idx;
        float[] max_accel = new float[3];
        int max_accel_idx;
        float[] average_accel = new float[3];
        /**
         * Ring of recent GPS fixes indexed by gps_idx; entries with heading below 0.1 are treated
         * as empty.
         */
        TurnEvent.TurnGps[] gps = new TurnEvent.TurnGps[5];

        public TurnHarsh() {
            for (int i = 0; i < gps.length; i++) {
                gps[i] = new TurnEvent.TurnGps();
            }
        }
    }

    @Override
    public void init() {
        // Starting every timer at now makes the elapsed-time tests begin at zero instead of
        // measuring from tick 0.
        sTurnHarsh.str_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        sTurnHarsh.stp_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        sTurnHarsh.acc_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
    }

    @Override
    public void process() {
        // A duration of 0 switches the feature off, because the duration parameter doubles as the
        // enable flag.
        if (0 == sensor_turn_harsh_is_enable()) {
            return;
        }

        if (!CalibEvent.sAccelCalibrationData.accelFinish) {
            return;
        }

        if (!SensorConstant.SensorSupport.sensor_source_data_is_update()) {
            return;
        }

        // Accel runs first so that acc_state is already current when the GPS step tests it in the
        // same cycle.
        event_turn_harsh_accel_analyse();
        event_turn_harsh_gps_analyse();
    }

    static int sensor_turn_harsh_is_enable() {
        return sensor_turn_harsh_duration_param_get();
    }

    static int sensor_turn_harsh_duration_param_get() {
        return SensorConstant.sSensorArguments.turnharsh_param.duration;
    }

    static long event_turn_harsh_accel_analyse() {
        long sys_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
        long turn_state = event_turn_harsh_accel_detection();

        debugLog(String.format(
                "sensor turn harsh event_turn_harsh_accel_analyse sys_tick:%d,turn_state:%d.\r\n",
                sys_tick, turn_state));

        // 4: harsh turn detected by the accelerometer
        if (4 == turn_state) {
            sTurnHarsh.stp_tick = sys_tick;

            // Detections must continue for the full duration before they count: with a duration of
            // 300, a run that began at str_tick 990 is accepted only from tick 1290.
            if ((sys_tick - sTurnHarsh.str_tick) < sensor_turn_harsh_duration_param_get()) {
                return 0;
            }

            // Restarting the run here means a continuous swerve must last another full duration
            // before it can be accepted again.
            sTurnHarsh.str_tick = sys_tick;
            sTurnHarsh.acc_tick = sys_tick;
            sTurnHarsh.acc_state = 4;

            debugLog(String.format("sensor turn harsh accel occurred:%d,tick:%d.\r\n", sTurnHarsh.gps_state, sTurnHarsh.str_tick));

            return 4;
        } else {
            // Once more than 500 ticks pass without a detection, the run start follows the clock,
            // so a later run measures its duration from the last quiet call.
            if ((sys_tick - sTurnHarsh.stp_tick) > 500) {
                sTurnHarsh.str_tick = sys_tick;
            }

            // The accel flag expires after 10000 ticks, which bounds how late a GPS heading change
            // can still be paired with it.
            if ((sys_tick - sTurnHarsh.acc_tick) > 10000) {
                sTurnHarsh.acc_state = 0;
            }
        }

        return 0;
    }

    static long event_turn_harsh_accel_detection() {
        float xnew = 0;
        float ynew = 0;
        float znew = 0;
        float y = 0;
        short[] accel_ary = new short[3];

        // The lateral value of the calibrated resting vector is the reference that every new
        // sample is compared against.
        short[] znew_data = CalibEvent.sAccelCalibrationData.zNewData;
        short[][] accel_buffer = SensorConstant.SensorSupport.accel_src_buffer_get();
        int accel_max_cnt = SensorConstant.SensorSupport.accel_src_buffer_max_count();
        int accel_wr_idx = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get() - 1;
        int src_buffer_new_len = SensorConstant.SensorSupport.accel_src_buffer_write_new_len_get();
        int turn_harsh = 0;

        accel_ary[0] = znew_data[0];
        accel_ary[1] = znew_data[1];
        accel_ary[2] = znew_data[2];

        y = CalibEvent.event_calibration_ynew_calculate(accel_ary);

        // Band width in raw counts; for example, a rest_acc of 0.3 with a 1g count of 1024 gives
        // 307.2.
        float y_state = sensor_turn_harsh_accel_param_get() * SensorConstant.SensorSupport.sensor_accel_1g_range_count();

        // Walks back src_buffer_new_len slots from accel_wr_idx and wraps below zero; with a count
        // of 100, an index of 3 and a length of 5, it starts at 98.
        int src_idx = accel_wr_idx - src_buffer_new_len;
        if (src_idx < 0)
            src_idx += accel_max_cnt;

        for (int i = 0; i < src_buffer_new_len; i++) {
            accel_ary[0] = accel_buffer[src_idx][0];
            accel_ary[1] = accel_buffer[src_idx][1];
            accel_ary[2] = accel_buffer[src_idx][2];

            xnew = CalibEvent.event_calibration_xnew_calculate(accel_ary);
            ynew = CalibEvent.event_calibration_ynew_calculate(accel_ary);
            znew = CalibEvent.event_calibration_znew_calculate(accel_ary);

            // Any single sample outside the band makes the whole batch count as a detection.
            if (Math.abs(ynew - y) > y_state) {
                turn_harsh++;

                // Keeps the sample with the largest lateral magnitude and its ring index, so the
                // later average can centre on that peak; the peak persists across batches until a
                // report resets it.
                if (Math.abs(sTurnHarsh.max_accel[1]) < Math.abs(ynew)) {
                    sTurnHarsh.max_accel[0] = xnew;
                    sTurnHarsh.max_accel[1] = ynew;
                    sTurnHarsh.max_accel[2] = znew;
                    sTurnHarsh.max_accel_idx = src_idx;
                    debugLog("event_turn_harsh_accel_detection sTurnHarsh.max_accel_idx = " + sTurnHarsh.max_accel_idx
                    + ", max_X = " + sTurnHarsh.max_accel[0] + ", max_Y = " + sTurnHarsh.max_accel[1] + ", max_Z = " + sTurnHarsh.max_accel[2]);
                }
            }

            ++src_idx;
            if (src_idx >= accel_max_cnt) {
                src_idx = 0;
            }
        }

        if (turn_harsh > 0)
            return 4;

        return 0;
    }

    static float sensor_turn_harsh_accel_param_get() {
        return SensorConstant.sSensorArguments.turnharsh_param.rest_acc;
    }

    static void event_turn_harsh_gps_analyse() {
        float delta_heading = 0;
        int turn_harsh = 0;

        turn_gps.time = 0;
        turn_gps.heading = 0;

        SensorConstant.SensorSupport.sensor_system_tick_get();

        // Returns without touching the history when the GPS second has not changed or the fix is
        // lost, so each ring entry represents a distinct second.
        if (0 != event_turn_harsh_gps_info_get(turn_gps))
            return;

        debugLog("event_turn_harsh_gps_analyse sTurnHarsh.acc_state = " + sTurnHarsh.acc_state);
        // Compares the current heading with every stored fix, which spans about five seconds, and
        // stops at the first empty entry or the first change over the limit.
        for (int i = 0; i < 5; ++i) {
            if (turn_gps.time == 0)
                break;

            if (turn_gps.heading < 0.1)
                break;

            if (sTurnHarsh.gps[i].heading < 0.1)
                break;

            delta_heading = BrakeEvent.event_brake_gps_delta_heading_get(sTurnHarsh.gps[i].heading, turn_gps.heading);

            debugLog("event_turn_harsh_gps_analyse delta_heading = " + delta_heading);
            if (delta_heading > sensor_turn_harsh_heading_param_get()) {
                turn_harsh = 1;
                break;
            }
        }

        // 17: turn harsh event code
        if ((1 == turn_harsh) && (4 == sTurnHarsh.acc_state)
                && (17 != sTurnHarsh.gps_state)) {
            // The report consumes the accel flag and starts the 10000-tick hold that blocks
            // another report.
            sTurnHarsh.gps_tick = SensorConstant.SensorSupport.sensor_system_tick_get();
            sTurnHarsh.acc_state = 0;
            sTurnHarsh.gps_state = 17;

            Log.d(TAG, String.format(
                    "sensor turn harsh gps occurred time %d,param:%.2f,%.4f,%d.\r\n", turn_gps.time,
                    sensor_turn_harsh_heading_param_get(),
                    sensor_turn_harsh_accel_param_get(),
                    sensor_turn_harsh_duration_param_get()));
            debugLog("For HBE TURN getMaxAccel " + sTurnHarsh.max_accel[0] + "," + sTurnHarsh.max_accel[1] + "," + sTurnHarsh.max_accel[2]
            + ", max_accel_idx = " + sTurnHarsh.max_accel_idx );
            // Number of samples spanning the duration; for example, 50 Hz and 300 ms give 15.
            int average_count = (int) (SensorConstant.SENSOR_REFRESH_RATE_HZ
                    * (SensorConstant.sSensorArguments.turnharsh_param.duration / 1000.0f));
            sTurnHarsh.average_accel = HarshEvent.getAverageAccel(sTurnHarsh.max_accel_idx, average_count, 2);
            SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_TURNHARSH_OCCURRED, sTurnHarsh.max_accel, sTurnHarsh.average_accel);
            // A fresh zero array lets the next peak search start over; the handler keeps the array
            // it was given.
            sTurnHarsh.max_accel = new float[3];
        }

        // The hold ends 10000 ticks after the last report.
        if ((SensorConstant.SensorSupport.sensor_system_tick_get() - sTurnHarsh.gps_tick) > 10 * 1000) {
            sTurnHarsh.gps_state = 0;
        }

        // Advances before writing, so gps_idx always points at the newest fix.
        sTurnHarsh.gps_idx++;
        if (sTurnHarsh.gps_idx >= 5)
            sTurnHarsh.gps_idx = 0;

        sTurnHarsh.gps[sTurnHarsh.gps_idx].time = turn_gps.time;
        sTurnHarsh.gps[sTurnHarsh.gps_idx].heading = turn_gps.heading;
    }

    static int event_turn_harsh_gps_info_get(TurnEvent.TurnGps gps) {
        long gps_time = SensorConstant.SensorAdapter.getGpsUtcTime();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(gps_time);
        // Only the second-of-minute is compared, so it serves solely to tell consecutive polls
        // apart.
        long gps_sec = c.get(Calendar.SECOND);

        if (gps_sec == sTurnHarsh.gps_sec) {
            return -1;
        }

        sTurnHarsh.gps_sec = gps_sec;

        // The heading is stored before the loss check, but time is left at 0 on loss and the
        // caller returns early.
        gps.heading = SensorConstant.SensorAdapter.getVehicleAngle();
        if (SensorConstant.SensorAdapter.getVehicleIsLossGps()) {
            debugLog("event_turn_harsh_gps_info_get return -1");
            return -1;
        }

        gps.time = gps_time;

        return 0;
    }

    static float sensor_turn_harsh_heading_param_get() {
        return SensorConstant.sSensorArguments.turnharsh_param.delta_heading;
    }

    public static void debugLog(String str) {
        if(sIsShowTurnHarshDebugLog) {
            Log.d("gino_test" + TAG, str);
        }
    }

    @Override
    public void exit() {
    }
}
