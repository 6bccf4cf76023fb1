/*
 * Holds the on-screen overlay settings for the AT+RECOSD command. These are the date format, which
 * overlay items to show, the speed unit and a signed hour/minute time offset with a
 * daylight-saving flag. Each value is kept as a string in the TrackAirProMMKV store and read back
 * through a static getter that falls back to a constant in Parameters. getParamsKeys and
 * encodeParams return parallel arrays of store keys and current values in command field order.
 * checkParams validates an incoming parameter array field by field.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

/**
 * AT+RECOSD 设置OSD相关内容
 * Format: AT+RECOSD=<Date_format>, <Show_device_name>, <Show_GPS_coordinate>, <Show_GPS_course>, <Show_G-sensor_data>,
 * <Show_speed>, <Speed_unit>, <OSD_sign>, <OSD_Hour_offset>, <OSD_Minute_offset>, <OSD_Daylight_saving>
 */
public class AT_RECOSD extends BaseAT {

    /**
     * Store keys for the eleven settings. Each one is read by a single getter and listed once in
     * getParamsKeys, so renaming a key makes its getter fall back to the default instead of the
     * value already saved.
     */
    private static final String KEY_DATE_FORMAT = "KEY_TRACK_AIR_PRO_RECOSD_DATE_FORMAT";
    private static final String KEY_SHOW_DEVICE_NAME = "KEY_TRACK_AIR_PRO_RECOSD_SHOW_DEVICE_NAME";
    private static final String KEY_SHOW_GPS_COORDINATE = "KEY_TRACK_AIR_PRO_RECOSD_SHOW_GPS_COORDINATE";
    private static final String KEY_SHOW_GPS_AZIMUTH = "KEY_TRACK_AIR_PRO_RECOSD_SHOW_GPS_AZIMUTH";
    private static final String KEY_SHOW_G_SENSOR_DATA = "KEY_TRACK_AIR_PRO_RECOSD_SHOW_G_SENSOR_DATA";
    private static final String KEY_SHOW_SPEED = "KEY_TRACK_AIR_PRO_RECOSD_SHOW_SPEED";
    private static final String KEY_SPEED_UNIT = "KEY_TRACK_AIR_PRO_RECOSD_SPEED_UNIT";
    private static final String KEY_OSD_SIGN = "KEY_TRACK_AIR_PRO_RECOSD_OSD_SIGN";
    private static final String KEY_OSD_HOUR_OFFSET = "KEY_TRACK_AIR_PRO_RECOSD_OSD_HOUR_OFFSET";
    private static final String KEY_OSD_MINUTE_OFFSET = "KEY_TRACK_AIR_PRO_RECOSD_OSD_MINUTE_OFFSET";
    private static final String KEY_OSD_DAYLIGHT_SAVING = "KEY_TRACK_AIR_PRO_RECOSD_OSD_DAYLIGHT_SAVING";


    /**
     * Slot 0 stays null and slots 1 to 11 follow the field order of the command. This array must
     * stay index-aligned with encodeParams, so a new field has to be added at the same position in
     * both and in checkParams.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{null, KEY_DATE_FORMAT, KEY_SHOW_DEVICE_NAME,
                KEY_SHOW_GPS_COORDINATE, KEY_SHOW_GPS_AZIMUTH, KEY_SHOW_G_SENSOR_DATA,
                KEY_SHOW_SPEED, KEY_SPEED_UNIT, KEY_OSD_SIGN, KEY_OSD_HOUR_OFFSET,
                KEY_OSD_MINUTE_OFFSET, KEY_OSD_DAYLIGHT_SAVING};
    }

    /**
     * Each getter reads the store on every call, so the array reflects the values saved at the
     * moment of encoding, in the same slot order as getParamsKeys.
     */
    @Override
    public String[] encodeParams() {
        return new String[]{null, getDateFormatStr(), getShowDeviceNameStr(),
                getShowGPSCoordinateStr(), getShowGPSAzimuthStr(), getShowGsensorDataStr(),
                getShowSpeedStr(), getSpeedUnitStr(), getOSDSignStr(), getOSDHourOffsetStr(),
                getOSDMinuteOffsetStr(), getOSDDaylightSavingStr()};
    }

    /**
     * The checks run from params[2] to params[12], one slot past the keyed slots 1 to 11. The sign
     * test sits on params[9] and the sign key on slot 8, so params[n] is checked with the rule for
     * keys[n-1].
     */
    @Override
    public boolean checkParams(String[] params) {
        // Because && short-circuits, elements up to params[12] are dereferenced only after
        // super.checkParams passes; otherwise a short array or a null element would throw. The
        // length tests come first: one-character fields must be empty or one character long, and
        // the hour and minute must be at most two characters. Worked example: hour "12" passes the
        // length test and bounds 0 to 12, "13" fails the bounds, and "123" is rejected by length
        // before matchesRangeDEC runs. The date format is the only switch that admits 2.
        return super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && (params[3].length() == 1 || params[3].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && (params[5].length() == 1 || params[5].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && (params[7].length() == 1 || params[7].isEmpty())
                && (params[8].length() == 1 || params[8].isEmpty())
                && (params[9].length() == 1 || params[9].isEmpty()) && MatcherUtil.matchesOffsetSign(params[9])
                && params[10].length() <= 2 && params[11].length() <= 2
                && (params[12].length() == 1 || params[12].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), params[2])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[3])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[4])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[5])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[6])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[7])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[8]) && MatcherUtil.matchesRangeDEC(params[10], 0, 12)
                && MatcherUtil.matchesRangeDEC(params[11], 0, 59) && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[12]);

    }

    /**
     * Defaults used when nothing has been stored. With the sign "+" and both offsets "0", the
     * default time offset is +0:00 with daylight saving off. GPS coordinates and speed are the
     * only overlay items shown by default.
     */
    private static final class Parameters {
        private static final String DATE_FORMAT = "0";

        private static final String SHOW_DEVICE_NAME = "0";

        private static final String SHOW_GPS_COORDINATE = "1";

        private static final String SHOW_GPS_AZIMUTH = "0";

        private static final String SHOW_G_SENSOR_DATA = "0";

        private static final String SHOW_SPEED = "1";

        private static final String SPEED_UNIT = "0";

        private static final String OSD_SIGN = "+";

        private static final String OSD_HOUR_OFFSET = "0";

        private static final String OSD_MINUTE_OFFSET = "0";

        private static final String OSD_DAYLIGHT_SAVING = "0";
    }

    /**
     * Every getter follows the same pattern: it reads its key from the TrackAirProMMKV singleton
     * and passes the matching Parameters constant as the fallback.
     */
    public static String getDateFormatStr() {
        return TrackAirProMMKV.instance().get(KEY_DATE_FORMAT, Parameters.DATE_FORMAT);
    }

    public static String getShowDeviceNameStr() {
        return TrackAirProMMKV.instance().get(KEY_SHOW_DEVICE_NAME, Parameters.SHOW_DEVICE_NAME);
    }

    public static String getShowGPSCoordinateStr() {
        return TrackAirProMMKV.instance().get(KEY_SHOW_GPS_COORDINATE, Parameters.SHOW_GPS_COORDINATE);
    }

    public static String getShowGPSAzimuthStr() {
        return TrackAirProMMKV.instance().get(KEY_SHOW_GPS_AZIMUTH, Parameters.SHOW_GPS_AZIMUTH);
    }

    public static String getShowGsensorDataStr() {
        return TrackAirProMMKV.instance().get(KEY_SHOW_G_SENSOR_DATA, Parameters.SHOW_G_SENSOR_DATA);
    }

    public static String getShowSpeedStr() {
        return TrackAirProMMKV.instance().get(KEY_SHOW_SPEED, Parameters.SHOW_SPEED);
    }

    public static String getSpeedUnitStr() {
        return TrackAirProMMKV.instance().get(KEY_SPEED_UNIT, Parameters.SPEED_UNIT);
    }

    public static String getOSDSignStr() {
        return TrackAirProMMKV.instance().get(KEY_OSD_SIGN, Parameters.OSD_SIGN);
    }

    public static String getOSDHourOffsetStr() {
        return TrackAirProMMKV.instance().get(KEY_OSD_HOUR_OFFSET, Parameters.OSD_HOUR_OFFSET);
    }

    public static String getOSDMinuteOffsetStr() {
        return TrackAirProMMKV.instance().get(KEY_OSD_MINUTE_OFFSET, Parameters.OSD_MINUTE_OFFSET);
    }

    public static String getOSDDaylightSavingStr() {
        return TrackAirProMMKV.instance().get(KEY_OSD_DAYLIGHT_SAVING, Parameters.OSD_DAYLIGHT_SAVING);
    }

}
