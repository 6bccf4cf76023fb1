/*
 * Detects straight-line braking from one GPS speed and heading sample per UTC second. When a
 * qualified deceleration finishes, it records the accelerometer integral taken over that
 * deceleration in a five-slot table that feeds accelerometer calibration. Each process() call
 * fetches a new sample, compares it with the previous second held in a four-slot ring, may arm the
 * ring's flag, and then appends the sample to the ring. The next new second either commits the
 * armed result or drops it. All state lives in the static sBrakeInfo, so init() must run before
 * process(). The table is restored from MMKV on init and can be saved back, averaged or reported
 * as a status.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SensorMMKV;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

import java.util.Calendar;

/**
 * Implements the IEvent cycle with init, process and exit. exit does nothing, so the static state
 * stays as it is until init() replaces it.
 */
public class BrakeEvent implements IEvent {

    /**
     * Storage key under which the braking table is persisted in SensorMMKV as a
     * SnsrBrakeDataArray.
     */
    private static final String KEY_SNSR_BRAKE_PARAM = "KEY_SNSR_BRAKE_PARAM";


    public static final short BRAKE_SPEED_MIN = 30;
    public static final short BRAKE_SPEED_MAX = 400;
    public static final short BRAKE_SPEED_DEFAULT = 30;

    public static final short BRAKE_ACCELERATE_MIN = 6;

    /**
     * Exclusive upper bound on the speed drop between two consecutive seconds;
     * event_brake_gps_data_analyse discards any larger drop.
     */
    public static final short BRAKE_ACCELERATE_MAX = 72;

    public static final short BRAKE_HEADING = 4;
    /**
     * Size of the GPS history ring. event_brake_in_brake_state requires all four cached seconds to
     * be one tick apart, so a brake can arm only after four earlier samples.
     */
    public static final short EVENT_BRAKE_GPS_COUNT = 4;
    /**
     * Sixteen processed seconds: how long analysis keeps running after speed falls below the speed
     * threshold, before heading changes are forced out of range.
     */
    public static final short EVENT_BRAKE_DELAY_TIME = (EVENT_BRAKE_GPS_COUNT * 4);


    private static final String TAG = "BrakeEvent";

    /**
     * 是否展示刹车调试log
     */
    public static boolean sIsShowBrakeDebugLog = false;

    /**
     * Shared detection and calibration state. It is public and static, so every caller reads and
     * mutates the same ring and table.
     */
    public static BrakeInfo sBrakeInfo = new BrakeInfo();
    /**
     * Reused for every new sample. Reuse works because event_brake_gps_data_cache copies its
     * fields into the ring instead of keeping the object.
     */
    private static BrakeGpsData sCacheGpsData = new BrakeGpsData();

    @Override
    public void init() {

        // Order matters: the data init replaces the ring and table with empty objects, and the
        // accel init then refills the table from storage.
        event_brake_data_init();
        event_brake_accel_init();

    }

    @Override
    public void process() {

        // While calibration is disabled or ignition is off, nothing is analysed or cached. The
        // delay counter, duplicate-second filter and ring freeze until both conditions hold again.
        if (!CalibEvent.sAccelCalibrationData.calibEnable) {
            return;
        }


        if (!SensorConstant.SensorAdapter.isIgnitionOn) {
            return;
        }

        event_brake_analyse();

    }

    @Override
    public void exit() {

    }

    /**
     * 刹车事件初始化
     */
    static void event_brake_data_init() {
        // Fresh objects reset the ring index, the armed flag and the table count to zero. The
        // seconds and delay fields of sBrakeInfo keep their values.
        sBrakeInfo.gps = new BrakeGps();
        sBrakeInfo.accel = new BrakeAccel();
    }


    /**
     * 刹车事件初始化
     */
    static int event_brake_accel_init() {

        // Restores up to five stored entries, skipping any with a speed drop under 1 or a weight
        // under 0.1. Returns -1 when nothing is stored, and 0 otherwise, even if every entry was
        // skipped.
        int count;
        SensorConstant.SnsrBrakeData[] accel_data;
        BrakeAccel brake_accel = sBrakeInfo.accel;

        /**
         * 数据恢复
         */
        accel_data = sensor_brake_param_read();
        // With no stored data this returns before count is reset, so count keeps the initial value
        // of 0 from the BrakeAccel created in event_brake_data_init.
        if (accel_data == null || accel_data.length <= 0) {
            return -1;
        }

        count = accel_data.length;

        brake_accel.count = 0;//cfg cnt
        // Only the first five stored entries are considered, matching the table size; any later
        // ones are ignored.
        if (count > 5) {
            count = 5;
        }

        for (int i = 0; i < count; i++) {
            //  delta<1m/s^2 or gps数据误差较大 or 刹车指数对应加速度数据失败
            if (accel_data[i].delta_speed < 1 || accel_data[i].brake_weight < 0.1) {
                continue;
            }

            // Writes to slot count rather than i, so skipped entries leave no gaps. For example,
            // stored weights 0.05, 2 and 3 end up in slots 0 and 1 with count 2.
            brake_accel.buff[brake_accel.count].delta_speed =            accel_data[i].delta_speed;
            brake_accel.buff[brake_accel.count].delta_angle =            accel_data[i].delta_angle;
            brake_accel.buff[brake_accel.count].brake_weight =            accel_data[i].brake_weight;

            brake_accel.buff[brake_accel.count].accel_integral[0] =            accel_data[i].average_acc.x;
            brake_accel.buff[brake_accel.count].accel_integral[1] =            accel_data[i].average_acc.y;
            brake_accel.buff[brake_accel.count].accel_integral[2] =           accel_data[i].average_acc.z;

            brake_accel.count++;

        }

        return 0;

    }


    /**
     * 刹车事件分析
     */
    static int event_brake_analyse() {

        // Handles one new GPS second in three steps: fetch, analyse against the ring, then cache.
        // Caching after analysis keeps buff[wIdx] holding the previous second while the new one is
        // judged.
        BrakeGpsData brake_gps_new = sCacheGpsData;

        // Returns early when the sample's UTC second was already handled, so repeated calls within
        // one second neither analyse nor advance the ring.
        if (event_brake_gps_info_get(brake_gps_new) != 0) {
            return -1;
        }

        event_brake_gps_data_analyse(brake_gps_new);

        // This also runs after a calibration trigger, so the newest sample becomes the first entry
        // of the freshly reset ring.
        event_brake_gps_data_cache(brake_gps_new);

        return 0;

    }

    /**
     * 刹车事件获取gps数据
     */
    static int event_brake_gps_info_get(BrakeGpsData gps) {

        // Only the seconds field (0 to 59) of the GPS UTC time is kept for duplicate filtering,
        // while tick stores whole seconds since the epoch.
        Calendar calendar = Calendar.getInstance();
        long currentUtcTime = SensorConstant.SensorAdapter.getGpsUtcTime();
        calendar.setTimeInMillis(currentUtcTime);
        int currentUtcSeconds = calendar.get(Calendar.SECOND);

        // Only the seconds-of-minute are compared. If nothing was accepted in between, a sample
        // exactly one minute after the last accepted one (for example 12:00:07, then 12:01:07) is
        // also dropped.
        if (currentUtcSeconds == sBrakeInfo.seconds) { //过滤重复数据
            return -1;
        }

        sBrakeInfo.seconds = (byte) currentUtcSeconds;


        gps.speed = SensorConstant.SensorAdapter.getVehicleSpeed();
        gps.heading = SensorConstant.SensorAdapter.getVehicleAngle();

        // Truncated to int seconds. event_brake_in_brake_state relies on consecutive cached ticks
        // differing by exactly 1.
        gps.tick = (int) (currentUtcTime / 1000);


        return 0;

    }

    /**
     * 刹车事件分析gps数据
     */
    static void event_brake_gps_data_analyse(BrakeGpsData new_gps) {


        // Compares the new sample with the previous second, and either completes an armed brake or
        // checks whether this step starts one. The drop is old minus new speed, so a positive
        // value means slowing down.
        BrakeGpsData old_gps;
        float old_new_delta_speed;
        float old_new_delta_heading;

        float shold_delta_speed_gps = event_brake_threshold_speed_get();
        float shold_delta_speed = event_brake_threshold_delta_speed_get();
        float shold_delta_heading = event_brake_threshold_delta_heading_get();

        old_gps = event_brake_old_gps_data_get();

        old_new_delta_speed = old_gps.speed - new_gps.speed;

        old_new_delta_heading = event_brake_gps_delta_heading_get(old_gps.heading, new_gps.heading);

        // At or above the speed threshold the delay reloads to 16; below it, the delay counts down
        // one per new second. Once it reaches zero, 1000 is added to the heading change, so the
        // heading checks fail for any threshold under 1000. Example: speed drops below the
        // threshold at second t; seconds t to t+15 are analysed normally, and from t+16 nothing
        // arms or triggers until speed rises again.
        if (new_gps.speed >= shold_delta_speed_gps) {
            sBrakeInfo.delay = EVENT_BRAKE_DELAY_TIME;
        } else if (sBrakeInfo.delay > 0) {
            sBrakeInfo.delay--;
        } else {
            old_new_delta_heading += 1000;          //过滤，速度过低
        }

        debugLog(String.format("brake speed %.2f=(%.2f,%.2f),heading %.2f=(%.2f,%.2f)," +
                        "cfg(%.2f,%.2f),tick=%d,%d, gps.flag=%s\r\n",
                old_new_delta_speed, old_gps.speed, new_gps.speed,
                old_new_delta_heading, old_gps.heading, new_gps.heading,
                shold_delta_speed, shold_delta_heading, sBrakeInfo.delay,
                new_gps.tick, sBrakeInfo.gps.flag));

        // A flag armed on the previous second is consumed here whatever the outcome. The brake is
        // committed only if speed is still falling and the heading change is still within
        // threshold. Either way, no new detection can start this second.
        if (sBrakeInfo.gps.flag) {

            sBrakeInfo.gps.flag = false;

            if (old_new_delta_speed > 0 && old_new_delta_heading <= shold_delta_heading) {

                event_brake_trigger_calibration(new_gps);

            }
            return;

        }

        // The per-second drop must lie in the range from the delta-speed threshold up to, but not
        // including, 72. With a threshold of 5, a drop from 40 to 33 (7) passes, while a drop of
        // 80 is rejected.
        if (old_new_delta_speed < shold_delta_speed || old_new_delta_speed >= BRAKE_ACCELERATE_MAX) {
            return;
        }

        // 减速过程中，航向角度应 <=刹车航向阈值
        // 否则转弯+刹车或者直接是转弯
        if (old_new_delta_heading > shold_delta_heading) {
            return;
        }


        // Checks that the four cached seconds form a steady straight deceleration. Returns the
        // largest heading change among them and the new step, or a negative value on failure.
        float max_delta_heading = event_brake_in_brake_state(old_new_delta_heading);
        if (max_delta_heading < 0) {
            return;
        }

        // 校准使用的第一个gps数据
        sBrakeInfo.gps.flag = true;// 为了防止重复使用，此标志在event_brake_trigger_calibration数据更新后重置

        // 计算一段gps速度周期内，角度，刹车加速度指数和累计加速度
        event_brake_accel_integral_calculate(old_new_delta_speed, max_delta_heading);
    }


    static BrakeGpsData event_brake_old_gps_data_get() {

        BrakeGpsData old_gps;
        BrakeGps brake_gps = sBrakeInfo.gps;

        // wIdx points at the slot written last by event_brake_gps_data_cache. So this is the
        // previous second's sample, or an all-zero entry when the ring is fresh, which can never
        // show a positive drop.
        old_gps = brake_gps.buff[brake_gps.wIdx];

        return old_gps;

    }


    static float event_brake_gps_delta_heading_get(float old_heading, float new_heading) {

        float delta_heading;

        // Folds the absolute difference into 0 to 180, so a change across north counts as small:
        // headings 350 and 10 differ by 340, which is returned as 20.
        delta_heading = Math.abs(old_heading - new_heading);

        if (delta_heading > 180) {
            delta_heading = 360 - delta_heading;
        }

        return delta_heading;

    }

    /**
     * Commits the pending brake. If the table rejects it, returns -1 and leaves the ring and
     * xNewReady untouched. On success it logs the ring, replaces it with an empty one so the next
     * brake needs four fresh seconds, and sets xNewReady in CalibEvent's calibration data.
     */
    static int event_brake_trigger_calibration(BrakeGpsData gps) {

        /**
         * 更新子刹车加速度数据
         */
        if (event_brake_accel_integral_update() != 0) {
            return -1;
        }

        /**
         * debug
         */

        event_brake_printf_gps_data(gps);

        /**
         * 重置刹车检测
         */
        sBrakeInfo.gps = new BrakeGps();

        /**
         *  更新校准
         */
        CalibEvent.sAccelCalibrationData.xNewReady = true;

        debugLog("---event_brake_trigger_calibration - xNewReady = true");

        return 0;

    }

    /**
     * Puts the current brake into the next free slot while fewer than five are filled. When the
     * table is full, it replaces the entry with the lowest weight, but only if that weight is
     * below the current one (delta_speed minus delta_angle). Example: with weights 3, 1.5, 2, 4, 5
     * and a current weight of 6 − 2 = 4, slot 1 is replaced. A current weight of 1 replaces
     * nothing, logs the whole table and returns -1.
     */
    static int event_brake_accel_integral_update() {

        int mim_idx = -1;

        BrakeAccel brake_accel = sBrakeInfo.accel;

        if (brake_accel.count < 5) {
            mim_idx = brake_accel.count;
        } else {
            // The first non-null slot lighter than the current weight becomes the candidate. Later
            // slots only need to be lighter than the candidate, which is already lighter than the
            // current weight.
            for (int i = 0; i < 5; i++) {
                if (brake_accel.buff[i] == null) {
                    Log.i(TAG, String.format(
                            "---event_brake_accel_integral_update, brake_accel.buff[%s] == null", i)
                    );
                    continue;
                }
                if ((mim_idx < 0)) {
                    if (brake_accel.buff[i].brake_weight < (brake_accel.current.delta_speed - brake_accel.current.delta_angle)) {
                        mim_idx = i;
                    }
                } else if (brake_accel.buff[i].brake_weight < brake_accel.buff[mim_idx].brake_weight) {
                    mim_idx = i;
                }
            }
        }

        debugLog("---event_brake_accel_integral_update brake_accel.count = " + brake_accel.count + ", min_idx = " + mim_idx);

        if ((-1) != mim_idx) {
            // count grows by one on each success and stays capped at 5 once the table is full.
            brake_accel.count++;
            if (brake_accel.count >= 5) {
                brake_accel.count = 5;
            }

            brake_accel.buff[mim_idx].delta_speed = brake_accel.current.delta_speed;
            brake_accel.buff[mim_idx].delta_angle = brake_accel.current.delta_angle;
            // The weight favours large speed drops with small heading changes: a drop of 8 with a
            // heading change of 2 scores 6.
            brake_accel.buff[mim_idx].brake_weight = brake_accel.current.delta_speed - brake_accel.current.delta_angle;

            brake_accel.buff[mim_idx].accel_integral[0] = brake_accel.current.accel_integral[0];
            brake_accel.buff[mim_idx].accel_integral[1] = brake_accel.current.accel_integral[1];
            brake_accel.buff[mim_idx].accel_integral[2] = brake_accel.current.accel_integral[2];

            LoggerUtil.w("0A", TAG, String.format("brake calib success %d,(%d,%d,%d).\r\n",
                    mim_idx, brake_accel.buff[mim_idx].accel_integral[0],
                    brake_accel.buff[mim_idx].accel_integral[1],
                    brake_accel.buff[mim_idx].accel_integral[2]));

            return 0;

        }

        //重要日志
        LoggerUtil.w("0A", TAG, String.format("brake calib fail gps(%.2f,%.2f,%.2f),accel(%d,%d,%d).\r\n",
                brake_accel.current.delta_speed,
                brake_accel.current.delta_angle,
                brake_accel.current.delta_speed - brake_accel.current.delta_angle,
                brake_accel.current.accel_integral[0],
                brake_accel.current.accel_integral[1],
                brake_accel.current.accel_integral[2]));

        for (int i = 0; i < 5; i++) {
            LoggerUtil.w("0A", TAG, String.format("brake calib fail gps[%d]=(%.2f,%.2f,%.2f),accel(%d,%d,%d).\r\n",
                    i, brake_accel.buff[i].delta_speed,
                    brake_accel.buff[i].delta_angle,
                    brake_accel.buff[i].brake_weight,
                    brake_accel.buff[i].accel_integral[0],
                    brake_accel.buff[i].accel_integral[1],
                    brake_accel.buff[i].accel_integral[2]));

        }

        return -1;
    }


    /**
     * Logs the ring from oldest to newest (the walk starts at the slot after wIdx), then the new
     * sample labelled as index 4, then the first three values of CalibEvent's zNewData. It is
     * called before the ring is reset, so the logged seconds are the ones that qualified the
     * brake.
     */
    static void event_brake_printf_gps_data(BrakeGpsData gps) {

        int idx;

        BrakeGps brake_gps = sBrakeInfo.gps;

        short[] accel_data = CalibEvent.sAccelCalibrationData.zNewData;

        idx = brake_gps.wIdx;


        for (int i = 0; i < EVENT_BRAKE_GPS_COUNT; i++) {
            idx++;
            if (idx >= EVENT_BRAKE_GPS_COUNT) {
                idx = 0;
            }

            LoggerUtil.d("0A", TAG, String.format("brake gps data[%d-%d] %.2f,%.2f,%d.\r\n",
                    idx, i, brake_gps.buff[idx].speed, brake_gps.buff[idx].heading, brake_gps.buff[idx].tick));
        }

        LoggerUtil.d("0A", TAG, String.format("brake gps data[4] %.2f,%.2f,%d.\r\n",
                gps.speed, gps.heading, gps.tick));


        LoggerUtil.d("0A", TAG, String.format("brake znew data %s,(%d,%d,%d).\r\n",
                CalibEvent.sAccelCalibrationData.zNewReady,
                accel_data[0], accel_data[1], accel_data[2]));

    }


    /**
     * Walks the ring from the oldest slot to the newest. Each neighbouring pair must be exactly
     * one tick apart with strictly falling speed, and every pair of cached headings must differ by
     * no more than the heading threshold. Returns -1 on any failure, otherwise the largest heading
     * difference found, seeded with the caller's new-step change.
     */
    static float event_brake_in_brake_state(float max_delta_heading) {

        float shold_delta_heading;

        int idx_prev, idx_next, idx_end;
        short timeInterval = 1;
        float old_new_delta_heading;
        BrakeGps brake_gps = sBrakeInfo.gps;

        shold_delta_heading = event_brake_threshold_delta_heading_get();

        // A heading threshold below 0.1 disables arming altogether.
        if (shold_delta_heading < 0.1) {
            return -1;
        }

        LoggerUtil.w("0A", TAG, "---event_brake_in_brake_state--- shold_delta_heading=" + shold_delta_heading);

        //gps state verify 
        idx_end = (EVENT_BRAKE_GPS_COUNT - 1);

        // Starting at wIdx and incrementing before use makes the walk begin at the oldest slot.
        idx_prev = brake_gps.wIdx;

        for (int i = 0; i < idx_end; i++) {

            idx_prev++;
            if (idx_prev >= EVENT_BRAKE_GPS_COUNT) {
                idx_prev = 0;
            }

            idx_next = idx_prev + 1;
            if (idx_next >= EVENT_BRAKE_GPS_COUNT) {
                idx_next = 0;
            }

            //  相邻gps数据时间戳间隔必须为1s
            if (timeInterval != Math.abs(brake_gps.buff[idx_prev].tick - brake_gps.buff[idx_next].tick)) {
                LoggerUtil.w("0A", TAG, String.format("brake calib fail tick (%d,%d),%d,%d.\r\n",
                        brake_gps.buff[idx_prev].tick, brake_gps.buff[idx_next].tick, idx_prev, idx_next));
                return -1;
            }

            //  speed[prev]>speed[next]
            if (brake_gps.buff[idx_prev].speed <= brake_gps.buff[idx_next].speed) {
                LoggerUtil.w("0A", TAG, String.format("brake calib fail <speed> %.2f<=%.2f,%d,%d.\r\n",
                        brake_gps.buff[idx_prev].speed, brake_gps.buff[idx_next].speed, idx_prev, idx_next));

                return -1;
            }

            // The inner loop compares idx_prev with every later cached slot. Across the three
            // outer passes this checks all six pairs of the four headings, not only neighbours.
            for (int j = (i + 1); j < EVENT_BRAKE_GPS_COUNT; j++) {

                old_new_delta_heading = event_brake_gps_delta_heading_get(brake_gps.buff[idx_prev].heading, brake_gps.buff[idx_next].heading);

                //  heading<=shold_delta_heading
                if (old_new_delta_heading > shold_delta_heading) {
                    LoggerUtil.w("0A", TAG, String.format("brake calib fail heading %.2f>%.2f=delta(%.2f,%.2f),%d,%d.\r\n",
                            old_new_delta_heading, shold_delta_heading,
                            brake_gps.buff[idx_prev].heading, brake_gps.buff[idx_next].heading,
                            idx_prev, idx_next));
                    return -1;
                }

                if (old_new_delta_heading > max_delta_heading) {
                    max_delta_heading = old_new_delta_heading;
                }


                idx_next++;

                if (idx_next >= EVENT_BRAKE_GPS_COUNT) {
                    idx_next = 0;
                }


            }

            // GPS数据时间戳
            // GPS速度数据降序(speed[prev]>speed[next])
            // GPS航向数值不并出现较大角度变化
            // 减速过程中角度值不要超出范围
        }

        debugLog("---event_brake_in_brake_state--- max_delta_heading = " + max_delta_heading);

        return max_delta_heading;

    }

    /**
     * Records the pending brake's speed drop and peak heading change in current, and fills its
     * integral from CalibEvent. The table itself changes only if the next second confirms the
     * brake.
     */
    static void event_brake_accel_integral_calculate(float speed, float heading) {

        int[] accel_xnew = new int[3];

        BrakeAccel brake_accel = sBrakeInfo.accel;

        /**
         * 子加速度数据
         */
        brake_accel.current.delta_speed = speed;
        brake_accel.current.delta_angle = heading;
        // The array is created zeroed for each call, and its three values after this call are
        // copied into current for the trigger to store.
        CalibEvent.event_calibration_xnew_integration(accel_xnew);
        brake_accel.current.accel_integral[0] = accel_xnew[0];
        brake_accel.current.accel_integral[1] = accel_xnew[1];
        brake_accel.current.accel_integral[2] = accel_xnew[2];

        LoggerUtil.w("0A", TAG, String.format("brake accel integral calculate(%d,%d,%d).\r\n",
                accel_xnew[0], accel_xnew[1], accel_xnew[2]));
    }

    static void event_brake_gps_data_cache(BrakeGpsData gps) {

        BrakeGps brake_gps = sBrakeInfo.gps;

        // Advances wIdx before writing, so wIdx always marks the newest slot and the slot after it
        // (wrapping) the oldest. Fields are copied, so the caller's object can be reused.
        brake_gps.wIdx++;
        if (brake_gps.wIdx >= EVENT_BRAKE_GPS_COUNT) {
            brake_gps.wIdx = 0;
        }

        brake_gps.buff[brake_gps.wIdx].tick = gps.tick;
        brake_gps.buff[brake_gps.wIdx].speed = gps.speed;
        brake_gps.buff[brake_gps.wIdx].heading = gps.heading;
    }

    static float event_brake_threshold_speed_get() {
        // Speed at or above which the delay counter is reloaded.
        return SensorConstant.sSensorArguments.brake_param.speed_thold;
    }


    static float event_brake_threshold_delta_speed_get() {
        // Minimum per-second speed drop that can arm a brake.
        return SensorConstant.sSensorArguments.brake_param.delta_speed;
    }


    static float event_brake_threshold_delta_heading_get() {
        // Maximum heading change tolerated, both for the new step and among cached seconds.
        return SensorConstant.sSensorArguments.sldAngleThold;
    }

    /**
     * 刹车参数
     */
    public static class SensorBrakeParameter {
        /**
         * One table entry: speed drop, heading change, weight (drop minus heading change for
         * detected brakes) and three integrated axis values.
         */
        volatile float delta_speed;
        volatile float delta_angle;
        volatile float brake_weight;
        volatile int[] accel_integral = new int[3];
    }

    /**
     * 刹车数据
     */
    public static class BrakeAccel {
        /**
         * Pending brake awaiting confirmation; event_brake_accel_integral_update copies it into
         * buff.
         */
        volatile SensorBrakeParameter current = new SensorBrakeParameter();
        /**
         * All five entries are allocated in the constructor. Only the first count entries are
         * meaningful, since filling always proceeds from slot 0 until the table is full.
         */
        volatile SensorBrakeParameter[] buff = new SensorBrakeParameter[5];
        /**
         * Starts at 0, so no slot counts as filled until an entry is stored or restored.
         */
        volatile int count = 0;

        public BrakeAccel() {
            for (int i = 0; i < buff.length; i++) {
                buff[i] = new SensorBrakeParameter();
            }
        }
    }


    /**
     * GPS 参数
     */
    public static class BrakeGpsData {
        public volatile int tick;
        public volatile float speed;
        public volatile float heading;

        @Override
        public String toString() {
            return "BrakeGpsData{" +
                    "tick=" + tick +
                    ", speed=" + speed +
                    ", heading=" + heading +
                    '}';
        }
    }

    /**
     * GPS 数据
     */
    public static class BrakeGps {
        /**
         * Index of the newest written slot. It starts at 0, so the first cached sample lands in
         * slot 1.
         */
        public volatile byte wIdx = 0;
        public volatile BrakeGpsData[] buff = new BrakeGpsData[EVENT_BRAKE_GPS_COUNT];
        /**
         * Set when a step passes all checks; the next new second clears it.
         */
        public volatile boolean flag;

        public BrakeGps() {
            for (int i = 0; i < buff.length; i++) {
                buff[i] = new BrakeGpsData();
            }
        }
    }

    /**
     * 刹车事件数据
     */
    public static class BrakeInfo {
        /**
         * Seconds-of-minute of the last accepted GPS time. It starts at 0, so a first sample whose
         * seconds field is 0 is dropped as a duplicate.
         */
        public volatile byte seconds;
        public volatile BrakeGps gps;
        public volatile BrakeAccel accel;
        /**
         * Seconds left before low speed blocks detection; see event_brake_gps_data_analyse.
         */
        public volatile int delay;

        public BrakeInfo() {
            gps = new BrakeGps();
            accel = new BrakeAccel();
        }
    }


    /**
     * 提供给java 层调用
     */

    public static int event_brake_data_accel_get(SensorConstant.SnsrBrakeData[] brake_data) {

        // Copies the filled table entries, in place, into the caller's existing array elements.
        // The array needs at least count elements, each already holding an average_acc. Returns -1
        // only for a null array.
        BrakeAccel brake_accel = sBrakeInfo.accel;
        int count = 0;


        if (brake_data == null) {
            return -1;
        }

        count = brake_accel.count;
        if (count > 5) {
            count = 5;
        }


        for (int i = 0; i < count; i++) {
            brake_data[i].delta_speed = brake_accel.buff[i].delta_speed;
            brake_data[i].delta_angle = brake_accel.buff[i].delta_angle;
            brake_data[i].brake_weight = brake_accel.buff[i].brake_weight;
            brake_data[i].average_acc.x = brake_accel.buff[i].accel_integral[0];
            brake_data[i].average_acc.y = brake_accel.buff[i].accel_integral[1];
            brake_data[i].average_acc.z = brake_accel.buff[i].accel_integral[2];
        }

        return 0;
    }


    /**
     * Averages each axis over the filled entries with integer division, which truncates: x values
     * 10, 11 and 13 give 34 / 3 = 11. Running sums are logged first, so logging happens even when
     * -1 is returned for an empty table or a null array.
     */
    public static int event_brake_accel_integration_get(int[] accel_xnew) {
        BrakeAccel brake_accel = sBrakeInfo.accel;
        int count = 0;
        int accel0 = 0;
        int accel1 = 0;
        int accel2 = 0;


        count = brake_accel.count;
        if (count >= 5) {
            count = 5;
        }

        for (int i = 0; i < count; i++) {

            accel0 += brake_accel.buff[i].accel_integral[0];


            accel1 += brake_accel.buff[i].accel_integral[1];


            accel2 += brake_accel.buff[i].accel_integral[2];


            LoggerUtil.w("0A", TAG,
                    String.format("brake accel integral %d,(%d,%d,%d),(%d,%d,%d).\r\n",
                            i, accel0, accel1, accel2,
                            brake_accel.buff[i].accel_integral[0],
                            brake_accel.buff[i].accel_integral[1],
                            brake_accel.buff[i].accel_integral[2])
            );
        }

        if (count == 0 || accel_xnew == null) {
            return -1;
        }

        accel_xnew[0] = accel0 / count;
        accel_xnew[1] = accel1 / count;
        accel_xnew[2] = accel2 / count;


        LoggerUtil.w("0A", TAG,
                String.format("brake accel integral average %d,(%d,%d,%d).\r\n",
                        count, accel_xnew[0], accel_xnew[1], accel_xnew[2])
        );

        return 0;
    }

    public static byte aad_sensor_calib_status_get() {
        // Status code: 2 when all five slots are filled, 1 when only some are, 0 when the table is
        // empty.
        if (sBrakeInfo.accel.count >= 5) {
            return 0x02;
        } else if (sBrakeInfo.accel.count > 0) {
            return 0x01;
        }
        return 0;
    }

    /**
     * 刹车事件，分析完毕发送刹车信息
     */
    public static void event_brake_accel_calib_send() {
        // Reports the current table status through the sensor adapter's event handler, under
        // SNSR_CALIB_FINISHED.
        SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_CALIB_FINISHED, aad_sensor_calib_status_get());
    }

    /**
     * 从mmkv读出刹车数据
     */
    private static SensorConstant.SnsrBrakeData[] sensor_brake_param_read() {

        // Yields null when nothing is stored under the key; event_brake_accel_init then keeps an
        // empty table.
        SensorConstant.SnsrBrakeDataArray snsrBrakeDataArray = SensorMMKV.instance().get(KEY_SNSR_BRAKE_PARAM, SensorConstant.SnsrBrakeDataArray.class, null);
        LoggerUtil.d("0A", TAG, "sensor_brake_param_read SnsrBrakeDataArray = " + snsrBrakeDataArray);
        return snsrBrakeDataArray != null ? snsrBrakeDataArray.data : null;
    }

    /**
     * 刹车数据存入mmkv
     */
    public static void sensor_brake_param_write(SensorConstant.SnsrBrakeData[] snsrBrakeDataArray) {

        // A null array is passed to saveParcelable as null; otherwise it is wrapped in a
        // SnsrBrakeDataArray.
        SensorConstant.SnsrBrakeDataArray brakeDataArray = snsrBrakeDataArray == null ? null : new SensorConstant.SnsrBrakeDataArray(snsrBrakeDataArray);
        LoggerUtil.d("0A", TAG, "sensor_brake_param_write SnsrBrakeDataArray = " + brakeDataArray);

        SensorMMKV.instance().saveParcelable(KEY_SNSR_BRAKE_PARAM, brakeDataArray);
    }

    /**
     * 调试使用
     * @param logStr 日志内容
     */
    public static void debugLog(String logStr){
        // Output goes to logcat under the tag dev_testBrakeEvent only while sIsShowBrakeDebugLog
        // is true, but callers still build the message string each time.
        if(sIsShowBrakeDebugLog){
            Log.d("dev_test" + TAG,logStr);
        }
    }
}
