/*
 * Detects crash events from accelerometer samples at up to two configured threshold levels and
 * reports them through SensorAdapter. While the device is not moving, a rest reference vector is
 * averaged from recent raw samples. Each process call then walks the newly written samples of the
 * event ring buffer and compares each one, after optional calibration, against that reference and
 * against the previous sample. A level fires once its over-threshold run has lasted long enough
 * and then ended; the highest such level is reported with its peak in g. All state lives in the
 * single static sCrashInfo, and process does nothing until the rest reference is ready.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SensorMMKV;
import com.ralravex.dashcam.device.executetask.sensor.EventManager;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SensorAdapter;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SensorSupport;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrAcceleration;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrCrashParam;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrDataSize;

/**
 * init and exit are empty, so detection runs only from process, using state that
 * event_crash_stable_accel_calculate must have prepared.
 */
public class CrashEvent implements IEvent{
    private static final String TAG = "CrashEvent";
    /**
     * MMKV key under which the crash counter is persisted and read back when sCrashInfo is built.
     */
    private static final String KEY_SNSR_CRASH_COUNT                  = "KEY_SNSR_CRASH_COUNT";
    /**
     * Number of threshold levels; it sizes CrashInfo.level, a configured cnt outside 1..2 disables
     * detection, and level indexes at or above it fall back to 0 in the data lookups.
     */
    public static final short EVENT_CRASH_LEVEL_MAX = 2;

    /**
     * Count of newest raw samples averaged into the rest reference, five per 100 Hz of refresh
     * rate; 400 Hz gives 20.
     */
    public static short EVENT_CRASH_STABLE_NUM = (short)((SensorConstant.SENSOR_REFRESH_RATE_HZ/100)*5);
    /**
     * Single state object shared by every static method here; it is built at class load, so its
     * counter is read from MMKV then.
     */
    public static CrashInfo sCrashInfo = new CrashInfo();

    @Override
    public void process() {
        // Returns early unless the sensor layer reports updated source data, since the analysis
        // reads only the newest written samples.
        if(SensorConstant.SensorSupport.sensor_source_data_is_update() != true){
            return;
        }

        if(event_crash_is_enable() == false){
            return;
        }

        // The reference starts as a zero vector, so nothing runs until
        // event_crash_stable_accel_calculate has set a real one.
        if(event_crash_stable_is_ready() == false){
            return;
        }

        // A result of -1 means no level fired; event_crash_send rejects it, though it still lifts
        // an expired lockout first.
        event_crash_send(event_crash_level_analyse());
    }

    @Override
    public void init() {

    }

    @Override
    public void exit() {

    }

    static SnsrCrashParam sensor_crash_param_get(){
        return SensorConstant.sSensorArguments.crash_param;
    }

    static SnsrDataSize sensor_crash_data_size_get(int level){
        SnsrCrashParam param = sensor_crash_param_get();

        // Levels at or above the maximum fall back to level 0, while a negative level is not
        // clamped.
        if(level >= EVENT_CRASH_LEVEL_MAX){
            level = 0;
        }

        return param.data_size[level];
    }

    static int event_crash_count_increase(boolean num){
        if(num == true){
            // The counter runs 0..255 and wraps; it starts from the persisted value or -1, which
            // the first increment turns into 0.
            ++sCrashInfo.count;
            if(sCrashInfo.count > 255){
                sCrashInfo.count = 0;
            }

            SensorMMKV.instance().saveInt(KEY_SNSR_CRASH_COUNT, sCrashInfo.count);
        }

        return sCrashInfo.count;
    }

    static boolean sensor_crash_data_is_calibration(int level){
        SnsrCrashParam param = sensor_crash_param_get();
        boolean ret = false;

        if(level >= EVENT_CRASH_LEVEL_MAX){
            level = 0;
        }

        // Data type codes 2 and 6 select calibrated data; any other code uses raw samples.
        if((2 == param.data_type[level]) || (6 == param.data_type[level])){
            ret = true;
        }

        return ret;
    }

    static boolean event_crash_is_enable(){
        boolean ret = true;
        SnsrCrashParam param = sensor_crash_param_get();

        // Only 1 or 2 configured levels enable detection, which also keeps cnt - 1 a valid index
        // in event_crash_level_analyse.
        if(param.cnt <= 0 || param.cnt > EVENT_CRASH_LEVEL_MAX){
            ret = false;
            return ret;
        }

        return ret;
    }

    static CrashInfo event_crash_info_get(){
        return sCrashInfo;
    }

    static boolean event_crash_stable_is_ready(){
        return sCrashInfo.stable.ready;
    }

    //crash event level analyse
    static int event_crash_level_analyse(){
        int level, shd;
        SnsrCrashParam param = sensor_crash_param_get();

        // Works down from the highest configured level, and the first level whose analysis returns
        // 0 wins. Lower levels are then not analysed for this batch, so their counts and peaks
        // stay untouched. If no level fires, the loop ends with level -1.
        level = param.cnt - 1;
        if(level >= EVENT_CRASH_LEVEL_MAX){
            return -1;
        }

        for( ; level >= 0; --level){
            // Converts the threshold from g to raw counts: rest_acc 1.5 with 1 g at 1000 counts
            // gives 1500.
            shd = (int)(param.threshold[level].rest_acc * SensorSupport.sensor_accel_1g_range_count());
            short sampling = SensorConstant.sSensorArguments.captureFrequency;
            // Duration times capture frequency over 1000 gives a sample count, with a floor of
            // three: 20 at 100 gives 2, which is raised to 3.
            int duration = param.threshold[level].duration * (sampling) / 1000;

            if(duration < 3){
                duration = 3;
            }
            if(0 == event_crash_analyse(level, shd, duration)){
                break;
            }
        }

        return level;
    }

    //crash event analyse
    static int event_crash_analyse(int level, int crash_shold, int duration_shold){
        int ret;
        int stable_shold;
        long tick = SensorSupport.sensor_system_tick_get();
        short calibration[] = new short[3];
        CrashInfo info = event_crash_info_get();
        int range_nrm = SensorSupport.sensor_accel_1g_range_count();
        short accel_buffer[][] = EventManager.SensorEventBuffer.sensor_event_accel_buffer_get();
        int size = EventManager.SensorEventBuffer.sensor_event_accel_buffer_max_count();
        // Start of the newest unread slice: the write index minus the new length, wrapped once
        // into the ring.
        int index = EventManager.SensorEventBuffer.sensor_event_accel_buffer_wr_index_get() - EventManager.SensorEventBuffer.sensor_event_accel_buffer_wr_new_len_get();
        int new_len = EventManager.SensorEventBuffer.sensor_event_accel_buffer_wr_new_len_get();

        if(accel_buffer == null){
            return -1;
        }

        // Deviation below a tenth of 1 g counts as stable, for example 100 when 1 g is 1000
        // counts.
        stable_shold = (int)(range_nrm * 0.1);

        // The reference is calibrated the same way each sample will be, so both sides of every
        // comparison match.
        event_crash_calibration_accel_data(calibration, info.stable.src, level);

        // ret ends up holding the result of the last non-zero sample; with no new samples it stays
        // 0.
        ret = 0;
        if(index < 0){
            index += size;
        }
        for(int i = 0; i < new_len; i++){
            // All-zero samples are treated as empty slots and leave the level state and ret
            // unchanged.
            if((accel_buffer[index][0] == 0) && (accel_buffer[index][1] == 0) && (accel_buffer[index][2] == 0)){

            }
            else{
                ret = event_crash_threshold_compare(calibration, info.level[level], accel_buffer[index], crash_shold, stable_shold, level);
                if(1 == ret){
                    ++info.level[level].duration_count;
                }
                else{
                    // A run shorter than duration_shold is discarded along with its peak, while a
                    // run already long enough keeps its count for the final check.
                    if(info.level[level].duration_count < duration_shold){
                        info.level[level].max_accel = 0;
                        info.level[level].duration_count = 0;
                    }
                }

                if((1 == ret) || (2 == ret)){
                    // Any disturbance, not only a crash, refreshes info.tick, which holds the send
                    // lockout until 1000 ticks pass without one.
                    info.tick = tick;
                }

                // Stores the raw sample, which is calibrated again when it is compared as the
                // previous sample.
                info.level[level].prev_src[0] = accel_buffer[index][0];
                info.level[level].prev_src[1] = accel_buffer[index][1];
                info.level[level].prev_src[2] = accel_buffer[index][2];
            }

            if(++index >= size){
                index = 0;
            }
        }

        // Fires only once the run has ended: the count is reached and the last sample is not a
        // crash. With duration_shold 3, results 1,1,1,0 reach count 3 and return 0, while 1,1,0
        // reset at the 0 and return -1. A run still in progress stays counted for the next call.
        if(info.level[level].duration_count >= duration_shold && 1 != ret){
            info.level[level].duration_count = 0;
            ret = 0;
        }
        else{
            ret = -1;
        }

        return ret;
    }

    /*
     * Uses the calibrated accelerometer data when the level is configured for
     * calibrated data and a calibration is available, otherwise the raw data.
     */
    static void event_crash_calibration_accel_data(short[] dst, short[] src, int level){
        SnsrAcceleration calibration = new SnsrAcceleration();

        if(sensor_crash_data_is_calibration(level) && (CalibEvent.event_calibration_accel_calculate(calibration, src) == 0)){
            dst[0] = (short)calibration.x;
            dst[1] = (short)calibration.y;
            dst[2] = (short)calibration.z;
        }
        else if(sensor_crash_data_is_calibration(level) && ((ZNewCalibEvent.event_znew_calibration_accel_calculate(calibration, src) == 0))){
            dst[0] = src[0];
            dst[1] = src[1];
            dst[2] = (short)calibration.z;
        }
        else{
            dst[0] = src[0];
            dst[1] = src[1];
            dst[2] = src[2];
        }
    }

    //condition: stable < buff < crash
    static int event_crash_threshold_compare(short[] stable_src, CrashLevel level_info, short[] buffer_src, int crash_shold, int stable_shold, int level){
        int ret;
        int x,y,z;
        int bx,by,bz;
        int max_accel;
        short buffer[] = new short[3];
        short prev[] = new short[3];

        event_crash_calibration_accel_data(buffer, buffer_src, level);

        x = Math.abs(stable_src[0] - buffer[0]);
        y = Math.abs(stable_src[1] - buffer[1]);
        z = Math.abs(stable_src[2] - buffer[2]);

        // Preliminary result: 0 when within stable_shold of the reference on every axis, 2
        // otherwise.
        if((x < stable_shold) && (y < stable_shold) && (z < stable_shold)){
            ret = 0;
        }
        else{
            ret = 2;
        }

        // Near the reference on all axes, so a crash can only come from a sudden jump from the
        // previous sample.
        if((x < crash_shold) && (y < crash_shold) && (z < crash_shold)){
            event_crash_calibration_accel_data(prev, level_info.prev_src, level);

            bx = Math.abs(prev[0] - buffer[0]);
            by = Math.abs(prev[1] - buffer[1]);
            bz = Math.abs(prev[2] - buffer[2]);

            // keeps the result against the stable value only while also stable against the previous sample
            if(!((bx < stable_shold) && (by < stable_shold) && (bz < stable_shold))){
                ret = 2;
            }

            // A jump from the previous sample that reaches crash_shold on any axis counts as a
            // crash, and its largest axis delta updates the peak.
            if((bx < crash_shold) && (by < crash_shold) && (bz < crash_shold)){

            }
            else{
                max_accel = event_crash_max_delta(bx,by,bz);
                if(max_accel > level_info.max_accel){
                    level_info.max_accel = max_accel;
                }
                ret = 1;
            }
        }
        else{
            // Any axis at or beyond crash_shold against the reference is a crash, and the peak
            // keeps the largest deviation seen in the run.
            max_accel = event_crash_max_delta(x,y,z);
            if(max_accel > level_info.max_accel){
                level_info.max_accel = max_accel;
            }

            ret = 1;
        }

        return ret;
    }

    static int event_crash_send(int level){
        long tick = SensorSupport.sensor_system_tick_get();
        CrashInfo info = event_crash_info_get();
        Integer index = 0;
        int total = 0;
        float g = 0;
        byte crash_event = (byte)0x01;
        byte crash_event_high_shock = (byte)0x12;
        boolean high = false;

        // The lockout set by a report is lifted once 1000 ticks have passed since info.tick, which
        // the analysis refreshes on every disturbed sample.
        if((info.status == true) && (tick - info.tick) >= 1000){
            info.status = false;
            info.tick = tick;
        }

        if(level < 0 || level >= EVENT_CRASH_LEVEL_MAX){
            return -1;
        }

        // Only one report per lockout; a level that fires while locked is dropped and its peak is
        // not reset here.
        if(info.status == true){
            return -1;
        }
        info.status = true;

        total = SensorSupport.sensor_accel_1g_range_count();
        // Peak in g: 2500 counts with 1 g at 1000 counts gives 2.5.
        g = (float)info.level[level].max_accel / total;
        // High shock is judged against level 0's threshold, whichever level fired.
        if(g >= sensor_crash_param_get().threshold[0].high_shock_acc){
            high = true;
        }

        //send event
        SensorAdapter.onEventHandler(crash_event, level, index, high, g);
        LoggerUtil.d("0A", TAG, String.format("sensor crash event report %.2f,%d,%d,%d.\r\n", g, level, index, index));

        if(high){
            SensorAdapter.onEventHandler(crash_event_high_shock, g);
            LoggerUtil.d("0A", TAG, String.format("sensor high shock event report %.2f.\r\n", g));
        }

        // Clears the peak so the next report measures a new run.
        info.level[level].max_accel = 0;

        return 0;
    }

    //accel (0,0,09.8) data stable judgment and calculate
    static int event_crash_stable_accel_calculate(int motion){
        short _src;
        CrashInfo info = event_crash_info_get();
        int x, y, z, num;
        long tick;
        short accel_buffer[][] = SensorSupport.accel_src_buffer_get();
        // Reads the newest samples of the raw source buffer rather than the event buffer, with the
        // start wrapped once into the ring.
        int index = SensorSupport.accel_src_buffer_wr_index_get() - EVENT_CRASH_STABLE_NUM;
        int size = SensorSupport.accel_src_buffer_max_count();

        if(accel_buffer == null){
            return -1;
        }

        if(true != event_crash_is_enable()){
            return -1;
        }

        tick = SensorSupport.sensor_system_tick_get();

        // While moving, it only stamps stable.tick, so a ready reference cannot refresh until 1000
        // ticks after motion stops.
        if(motion != 0){
            info.stable.tick = tick;
            return -1;
        }

        num = 0;
        x = 0;y = 0;z = 0;

        if(index < 0){
            index += size;
        }

        for(int i = 0; i < EVENT_CRASH_STABLE_NUM; i++){
            // All-zero samples are neither summed nor counted, so the average covers real samples
            // only.
            if(((_src = accel_buffer[index][0]) == 0) && (accel_buffer[index][1] == 0) && (accel_buffer[index][2] == 0)){

            }
            else{
                num++;
                x += _src;
                y += accel_buffer[index][1];
                z += accel_buffer[index][2];
            }

            if(++index >= size){
                index = 0;
            }
        }

        if(num > 0){

        }
        else{
            return -1;
        }

        // Once a reference exists, refresh is limited to once per 1000 ticks; the first reference
        // is taken at once.
        if((info.stable.ready == true) && (tick - info.stable.tick) < 1000){
            return -1;
        }

        info.stable.ready = true;
        info.stable.tick = tick;

        // The integer average truncates toward zero: sums of 20 and -5 over 3 samples give 6 and
        // -1.
        info.stable.src[0] = (short)(x / num);
        info.stable.src[1] = (short)(y / num);
        info.stable.src[2] = (short)(z / num);

        // Levels without a previous sample get the reference as one, so the first jump check does
        // not compare against zero.
        for(int i = 0; i < EVENT_CRASH_LEVEL_MAX; i++){
            if(info.level[i].prev_src[0] == 0 && info.level[i].prev_src[1] == 0 && info.level[i].prev_src[2] == 0){
                info.level[i].prev_src[0] = info.stable.src[0];
                info.level[i].prev_src[1] = info.stable.src[1];
                info.level[i].prev_src[2] = info.stable.src[2];
            }
        }

        return 0;
    }

    /**
     * Returns the largest of the three deltas; on ties it picks the later argument, which has the
     * same value.
     */
    static int event_crash_max_delta(int x, int y, int z){
        int ret;

        if(x > y){
            if(x > z){
                ret = x;
            }
            else{
                ret = z;
            }
        }
        else{
            if(y > z){
                ret = y;
            }
            else{
                ret = z;
            }
        }

        return ret;
    }

    /**
     * Holds the persisted report counter, the send lockout flag, the last disturbance tick, the
     * rest reference and the per-level run state.
     */
    public static class CrashInfo{
        int count;
        boolean status;
        long tick;
        CrashStable stable;
        CrashLevel[] level;

        public CrashInfo(){
            // Defaults to -1 when nothing is stored.
            count = SensorMMKV.instance().getInt(KEY_SNSR_CRASH_COUNT, -1);
            stable = new CrashStable();
            level = new CrashLevel[EVENT_CRASH_LEVEL_MAX];
            for(int i = 0; i < EVENT_CRASH_LEVEL_MAX; i++){
                level[i] = new CrashLevel();
            }
        }
    };

    public static class CrashStable{
        /**
         * ready becomes true at the first reference and is never cleared in this code; tick marks
         * the last refresh or motion.
         */
        boolean ready;
        long tick;
        short[] src = new short[3];
    };

    public static class CrashLevel{
        char status;
        /**
         * Crash samples counted in the current run; prev_src holds the last raw sample and
         * max_accel the largest axis delta in counts.
         */
        int duration_count;
        short[] prev_src = new short[3];
        int max_accel;
    };
}
