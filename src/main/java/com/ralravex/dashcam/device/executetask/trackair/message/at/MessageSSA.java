/*
 * Stores the continuous-save settings in TrackAirMMKV: a percentage, whether G-sensor and GNSS
 * data are saved, and an overwrite cycle code. getParamsKeys and encodeParams share the same
 * four-slot order. checkParams validates incoming values one position ahead of those slots. The
 * static getters read values back with defaults and convert the cycle code into hours.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageSSA {
    public static class At extends BaseAtMessage {

        /**
         * Defaults to "70" when unset; incoming values must be 50-100.
         */
        private static final String KEY_CONTINUOUSLY_PERCENT = "AT+GTSSACONTINOUSLY_PERCENT";
        /**
         * 0(默认):不保存Gsensor的数据,
         * 1:保存Gsensor的数据
         */
        private static final String KEY_SAVE_GSENSOR_DATA = "AT+GTSSASAVE_GSENSOR_DATA";
        private static final String KEY_SAVE_GNSS_DATA = "AT+GTSSASAVE_GNSS_DATA";
        /**
         * 0(默认):8小时，1:24小时，2:48小时，3:72小时
         */
        private static final String KEY_DATA_OVERWRITE_CYCLE = "AT+GTSSADATA_OVERWRITE_CYCLE";

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    KEY_CONTINUOUSLY_PERCENT,//0
                    KEY_SAVE_GSENSOR_DATA,//1
                    KEY_SAVE_GNSS_DATA,//2
                    KEY_DATA_OVERWRITE_CYCLE//3
            };
        }

        @Override
        public String[] encodeParams() {
            String continouslyPercentStr = getContinouslyPercentStr();
            String saveGSensorDataStr = getSaveGSensorDataStr();
            String saveGnssDataStr = getSaveGnssDataStr();
            String dataOverwriteCycleStr = getDataOverwriteCycleStr();
            // Returns the four stored values followed by four null slots, eight in all.
            return new String[]{continouslyPercentStr, saveGSensorDataStr, saveGnssDataStr, dataOverwriteCycleStr,
                    null, null, null, null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // params[1] to params[4] line up with key slots 0 to 3: percent 50-100, G-sensor flag
            // 0-1, GNSS flag 0-1 and cycle code 0-3.
            return super.checkParams(params)
                    && MatcherUtil.matchesRangeDEC(params[1], 50, 100)
                    && MatcherUtil.matchesRange0_1(params[2])
                    && MatcherUtil.matchesRange0_1(params[3])
                    && MatcherUtil.matchesRange0_3(params[4])
                    ;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        public static String getContinouslyPercentStr() {
            return TrackAirMMKV.instance().get(At.KEY_CONTINUOUSLY_PERCENT, "70");
        }

        public static byte getContinouslyPercent() {
            // A byte is enough because the accepted range tops out at 100 (byte max 127).
            // Byte.parseByte throws NumberFormatException if the stored text is not a number.
            return Byte.parseByte(getContinouslyPercentStr());
        }

        public static String getSaveGSensorDataStr() {
            return TrackAirMMKV.instance().get(At.KEY_SAVE_GSENSOR_DATA, "0");
        }

        public static boolean isSaveGSensorData() {
            return "1".equals(getSaveGSensorDataStr());
        }

        public static String getSaveGnssDataStr() {
            return TrackAirMMKV.instance().get(At.KEY_SAVE_GNSS_DATA, "0");
        }

        public static boolean isSaveGnssData() {
            return "1".equals(getSaveGnssDataStr());
        }

        public static String getDataOverwriteCycleStr() {
            return TrackAirMMKV.instance().get(At.KEY_DATA_OVERWRITE_CYCLE, "0");
        }

        @DataOverwriteCycle
        public static byte getDataOverwriteCycle() {
            // Byte.parseByte throws NumberFormatException on non-numeric stored text; the default
            // "0" parses to HOURS_8.
            return Byte.parseByte(getDataOverwriteCycleStr());
        }

        public static int getDataOverwriteCycleHours() {
            return getDataOverwriteCycleHours(getDataOverwriteCycle());
        }

        public static int getDataOverwriteCycleHours(byte dataOverwriteCycle) {
            // Unknown codes fall into the default branch shared with HOURS_8, e.g. code 5 returns
            // 8, while code 2 returns 48.
            switch (dataOverwriteCycle) {
                case DataOverwriteCycle.HOURS_8:
                default:
                    return 8;
                case DataOverwriteCycle.HOURS_24:
                    return 24;
                case DataOverwriteCycle.HOURS_48:
                    return 48;
                case DataOverwriteCycle.HOURS_72:
                    return 72;
            }
        }

        /**
         * Codes 0-3 map to 8, 24, 48 and 72 hours in getDataOverwriteCycleHours.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface DataOverwriteCycle {
            byte HOURS_8 = 0;
            byte HOURS_24 = 1;
            byte HOURS_48 = 2;
            byte HOURS_72 = 3;
        }

    }
}
