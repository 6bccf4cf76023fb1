/*
 * Holds the crash-detection settings (mode, sensor frequency and threshold, sensor and GNSS
 * recording choices, sample counts around a crash, and a high-shock mode and threshold) in
 * TrackAirProMMKV. getParamsKeys and encodeParams share a sixteen-slot layout in which slots 0,
 * 11, 14 and 15 carry no value. checkParams enforces a length limit and a value range for each
 * slot before data is accepted. The byte getters turn the three stored GNSS sample settings into
 * counts by multiplying by 10. The nested annotations list the string codes used as defaults for
 * frequency and the two recording choices.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class AT_CRASH extends BaseAT {


    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_CRASH_MODE";
    private static final String KEY_SENSOR_FREQUENCY = "KEY_TRACK_AIR_PRO_CRASH_SENSOR_FREQUENCY";
    private static final String KEY_CRASH_THRESHOLD = "KEY_TRACK_AIR_PRO_CRASH_CRASH_THRESHOLD";
    private static final String KEY_RECORD_SENSOR_DATA = "KEY_TRACK_AIR_PRO_CRASH_RECORD_SENSOR_DATA";
    private static final String KEY_SENSOR_TIME_BEFORE_CRASH = "KEY_TRACK_AIR_PRO_CRASH_SENSOR_TIME_BEFORE_CRASH";
    private static final String KEY_SENSOR_TIME_AFTER_CRASH = "KEY_TRACK_AIR_PRO_CRASH_SENSOR_TIME_AFTER_CRASH";
    private static final String KEY_RECORD_GNSS_DATA = "KEY_TRACK_AIR_PRO_CRASH_RECORD_GNSS_DATA";
    private static final String KEY_GNSS_0_2HZ_SAMPLES_BEFORE_CRASH = "KEY_TRACK_AIR_PRO_CRASH_GNSS_0_2HZ_SAMPLES_BEFORE_CRASH";
    private static final String KEY_GNSS_1HZ_SAMPLES_BEFORE_CRASH = "KEY_TRACK_AIR_PRO_CRASH_GNSS_1HZ_SAMPLES_BEFORE_CRASH";
    private static final String KEY_GNSS_1HZ_SAMPLES_AFTER_CRASH = "KEY_TRACK_AIR_PRO_CRASH_GNSS_1HZ_SAMPLES_AFTER_CRASH";

    private static final String KEY_HIGH_SHOCK_MODE = "KEY_TRACK_AIR_PRO_CRASH_HIGH_SHOCK_MODE";
    private static final String KEY_HIGH_SHOCK_THRESHOLD = "KEY_TRACK_AIR_PRO_CRASH_HIGH_SHOCK_THRESHOLD";


    @Override
    public String[] getParamsKeys() {
        // Order must match encodeParams slot for slot. Slot 11 is null in both arrays, so it is
        // neither stored nor reported.
        return new String[]{null,
                KEY_MODE,
                KEY_SENSOR_FREQUENCY, KEY_CRASH_THRESHOLD, KEY_RECORD_SENSOR_DATA,
                KEY_SENSOR_TIME_BEFORE_CRASH, KEY_SENSOR_TIME_AFTER_CRASH, KEY_RECORD_GNSS_DATA,
                KEY_GNSS_0_2HZ_SAMPLES_BEFORE_CRASH, KEY_GNSS_1HZ_SAMPLES_BEFORE_CRASH, KEY_GNSS_1HZ_SAMPLES_AFTER_CRASH,
                null, KEY_HIGH_SHOCK_MODE, KEY_HIGH_SHOCK_THRESHOLD, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null, getModeStr(),
                getSensorFrequencyStr(), getCrashThresholdStr(), getRecordSensorDataStr(),
                getSensorTimeBeforeCrashStr(), getSensorTimeAfterCrashStr(), getRecordGNSSDataStr(),
                getGNSS02HzSamplesBeforeCrashStr(), getGNSS1HzSamplesBeforeCrashStr(), getGNSS1HzSamplesAfterCrashStr(),
                null, getHighShockModeStr(), getHighShockThresholdStr(), null, null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        /*
         * param index
         * 2 --> sensor frequency
         * 3 --> crash threshold
         * 4 --> record sensor data
         * 5 --> sensor time before crash
         * 6 --> sensor time after crash
         * 7 --> Record GNSS data
         * 8 --> GNSS 0.2Hz samples before crash
         * 9 --> GNSS 1Hz samples before crash
         * 10 --> GNSS 1Hz samples after crash
         * 12 --> high shock mode
         * 13 --> high shock threshold
         */
        return super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && params[3].length() <= 3
                && params[4].length() <= 3
                && (params[5].length() == 1 || params[5].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && (params[7].length() == 1 || params[7].isEmpty())
                && (params[8].length() == 1 || params[8].isEmpty())
                && (params[9].length() == 1 || params[9].isEmpty())
                && (params[10].length() == 1 || params[10].isEmpty())
                && (params[11].length() == 1 || params[11].isEmpty())
                && (params[13].length() == 1 || params[13].isEmpty())
                && params[14].length() <= 3
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[2])
                && MatcherUtil.matcherArr(Arrays.asList(100, 200, 400), params[3])
                && MatcherUtil.matchesRangeDEC(params[4], 1, 40)
                && MatcherUtil.matchesRangeDEC(params[5], 0, 2)
                && MatcherUtil.matchesRangeDEC(params[6], 1, 8)
                && MatcherUtil.matchesRangeDEC(params[7], 1, 8)
                && MatcherUtil.matchesRangeDEC(params[8], 0, 2)
                && MatcherUtil.matchesRangeDEC(params[9], 0, 2)
                && MatcherUtil.matchesRangeDEC(params[10], 0, 2)
                && MatcherUtil.matchesRangeDEC(params[11], 0, 2)
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[13])
                && MatcherUtil.matchesRangeDEC(params[14], 1, 40);
    }


    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "0");
    }

    public static String getSensorFrequencyStr() {
        return TrackAirProMMKV.instance().get(KEY_SENSOR_FREQUENCY, SensorFrequency.FREQ_100);
    }

    public static String getCrashThresholdStr() {
        // The defaults "15" for the threshold, "8" and "7" for the sensor times, and "23" for the
        // high-shock threshold all lie inside the ranges checkParams accepts.
        return TrackAirProMMKV.instance().get(KEY_CRASH_THRESHOLD, "15");
    }

    public static String getRecordSensorDataStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_SENSOR_DATA, RecordSensorData.ACCEL_DATA);
    }

    public static String getSensorTimeBeforeCrashStr() {
        return TrackAirProMMKV.instance().get(KEY_SENSOR_TIME_BEFORE_CRASH, "8");
    }

    public static String getSensorTimeAfterCrashStr() {
        return TrackAirProMMKV.instance().get(KEY_SENSOR_TIME_AFTER_CRASH, "7");
    }

    public static String getRecordGNSSDataStr() {
        return TrackAirProMMKV.instance().get(KEY_RECORD_GNSS_DATA, RecordGNSSData.MINI_LOCATION);
    }

    public static String getGNSS02HzSamplesBeforeCrashStr() {
        return TrackAirProMMKV.instance().get(KEY_GNSS_0_2HZ_SAMPLES_BEFORE_CRASH, "1");
    }

    public static String getGNSS1HzSamplesBeforeCrashStr() {
        return TrackAirProMMKV.instance().get(KEY_GNSS_1HZ_SAMPLES_BEFORE_CRASH, "1");
    }

    public static String getGNSS1HzSamplesAfterCrashStr() {
        return TrackAirProMMKV.instance().get(KEY_GNSS_1HZ_SAMPLES_AFTER_CRASH, "2");
    }

    public static String getHighShockModeStr() {
        return TrackAirProMMKV.instance().get(KEY_HIGH_SHOCK_MODE, "0");
    }

    public static String getHighShockThresholdStr() {
        return TrackAirProMMKV.instance().get(KEY_HIGH_SHOCK_THRESHOLD, "23");
    }

    public static byte getGNSS02HzSamplesBeforeCrash() {
        // A stored "1" becomes 10 samples and "2" becomes 20. Because checkParams limits these
        // settings to 0 to 2, the product stays within byte range.
        return (byte) (NumberUtils.parseByte(getGNSS02HzSamplesBeforeCrashStr()) * 10);
    }

    public static byte getGNSS1HzSamplesBeforeCrash() {
        return (byte) (NumberUtils.parseByte(getGNSS1HzSamplesBeforeCrashStr()) * 10);
    }

    public static byte getGNSS1HzSamplesAfterCrash() {
        return (byte) (NumberUtils.parseByte(getGNSS1HzSamplesAfterCrashStr()) * 10);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorFrequency {
        String FREQ_100 = "100";
        String FREQ_200 = "200";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RecordSensorData {
        String NONE = "0";
        String ACCEL_DATA = "1";
        String ACCEL_GYRO_DATA = "2";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RecordGNSSData {
        String NONE = "0";
        String MINI_LOCATION = "1";
        String FULL_LOCATION = "2";

    }

}
