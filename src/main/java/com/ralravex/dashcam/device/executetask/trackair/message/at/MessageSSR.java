/*
 * Stores the stop and start timing settings in TrackAirMMKV: mode, time to stop, time to start,
 * start speed, long-stop time, time unit and location source. checkParams validates incoming
 * values one position ahead of the key slots, and the ranges it allows for the start and stop
 * times depend on the chosen time unit. decodeParams ignores its argument and reinitializes
 * SSRManager. The static getters return the stored strings, or their parsed numbers, with
 * defaults.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.SSRManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageSSR {
    public static class At extends BaseAtMessage {
        private static final String KEY_MODE = "AT+GTSSRMODE";
        private static final String KEY_TIME_TO_STOP = "AT+GTSSRTIME_TO_STOP";
        private static final String KEY_TIME_TO_START = "AT+GTSSRTIME_TO_START";
        private static final String KEY_START_SPEED = "AT+GTSSRSTART_SPEED";
        private static final String KEY_LONG_STOP = "AT+GTSSRLONG_STOP";
        private static final String KEY_TIME_UNIT = "AT+GTSSRTIME_UNIT";
        /**
         * 0 小猴儿最后一次给的GNSS位置信息
         * 1 实时去取GNSS位置
         */
        private static final String KEY_LOCATION_SWITCH = "AT+GTSSRLOCATION_SWITCH";

        @Override
        public String[] getParamsKeys() {
            // Seven key slots; encodeParams adds an eighth null slot after them.
            return new String[]{
                    //0
                    KEY_MODE,
                    //1
                    KEY_TIME_TO_STOP,
                    //2
                    KEY_TIME_TO_START,
                    //3
                    KEY_START_SPEED,
                    //4
                    KEY_LONG_STOP,
                    //5
                    KEY_TIME_UNIT,
                    //6
                    KEY_LOCATION_SWITCH
            };
        }

        @Override
        public String[] encodeParams() {
            String modeStr = getModeStr();
            String timeToStopStr = getTimeToStopStr();
            String timeToStartStr = getTimeToStartStr();
            String startSpeedStr = getStartSpeedStr();
            String longStopStr = getLongStopStr();
            String timeUnitStr = getTimeUnitStr();
            String locationSwitchStr = getLocationSwitchStr();
            return new String[]{modeStr, timeToStopStr, timeToStartStr, startSpeedStr, longStopStr, timeUnitStr, locationSwitchStr, null};
        }

        @Override
        public void decodeParams(String[] params) {
            // Ignores its argument and calls SSRManager's init each time a decode happens.
            SSRManager.getInstance().init();
        }

        @Override
        public boolean checkParams(String[] params) {
            if (!super.checkParams(params)) {
                return false;
            }
            // Positions are one ahead of the key slots: params[6] is the time unit (slot 5),
            // params[3] time to start (slot 2) and params[2] time to stop (slot 1).
            final String timeUnit = params[6];
            String timeToStartStr = params[3];
            String timeToStopStr = params[2];
            // The unit is checked first because it selects the ranges below; anything other than 0
            // or 1 rejects the message.
            if (!MatcherUtil.matchesRange0_1(timeUnit)) {
                return false;
            }
            // 时间单位为分钟与秒时的取值范围不同
            if (String.valueOf(TimeUnit.MINUTE).equals(timeUnit)) {
                // In minutes (unit 0), start must be 1-5 and stop 1-30.
                if (!(MatcherUtil.matchesRange1_5(timeToStartStr) && MatcherUtil.matchesRange1_30(timeToStopStr))) {
                    return false;
                }
            } else {
                // In seconds, start must be 5-300 and stop 5-1800; e.g. unit "1" with start "10"
                // and stop "60" passes, but the same numbers fail under unit "0" because 10
                // exceeds 5.
                if (!(MatcherUtil.matchesRangeDEC(params[3], 5, 300) &&
                        MatcherUtil.matchesRangeDEC(params[2], 5, 1800))) {
                    return false;
                }
            }
            // Then checks long stop 0-43200, mode 0-1, start speed 1-10 and location switch 0-1.
            return MatcherUtil.matchesRangeDEC(params[5], 0, 43200)
                    && MatcherUtil.matchesRange0_1(params[1])
                    && MatcherUtil.matchesRange1_10(params[4])
                    && MatcherUtil.matchesRange0_1(params[7]);
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get(At.KEY_MODE, "0");
        }

        public static String getTimeToStopStr() {
            // Defaults to 2 under the default unit 0 (minutes), inside the 1-30 minute range.
            return TrackAirMMKV.instance().get(At.KEY_TIME_TO_STOP, "2");
        }

        public static String getTimeToStartStr() {
            // Defaults to 1 minute, the lowest start time allowed in minutes.
            return TrackAirMMKV.instance().get(At.KEY_TIME_TO_START, "1");
        }

        public static String getStartSpeedStr() {
            return TrackAirMMKV.instance().get(At.KEY_START_SPEED, "5");
        }

        public static String getLongStopStr() {
            return TrackAirMMKV.instance().get(At.KEY_LONG_STOP, "0");
        }

        public static String getTimeUnitStr() {
            return TrackAirMMKV.instance().get(At.KEY_TIME_UNIT, "0");
        }

        public static String getLocationSwitchStr() {
            return TrackAirMMKV.instance().get(At.KEY_LOCATION_SWITCH, "0");
        }

        public static int getTimeToStop() {
            // Parsed as an int because in seconds the stop time goes up to 1800 and the start
            // time up to 300, beyond a byte.
            return NumberUtils.parseInt(getTimeToStopStr());
        }

        public static int getTimeToStart() {
            return NumberUtils.parseInt(getTimeToStartStr());
        }

        public static byte getStartSpeed() {
            // checkParams limits start speed to 1-10, which fits in a byte.
            return NumberUtils.parseByte(getStartSpeedStr());
        }

        public static int getLongStop() {
            // Returns an int because long stop can reach 43200, above the short maximum of 32767.
            return NumberUtils.parseInt(getLongStopStr());
        }

        @TimeUnit
        public static byte getTimeUnit() {
            return NumberUtils.parseByte(getTimeUnitStr());
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        @LocationSwitch
        public static byte getLocationSwitch() {
            return NumberUtils.parseByte(getLocationSwitchStr());
        }

        /**
         * Selects which range set checkParams applies to the start and stop times.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface TimeUnit {
            byte MINUTE = 0;
            byte SECOND = 1;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface LocationSwitch {
            byte LAST_KNOWN_GNSS_POS = 0;
            byte REAL_TIME_GNSS_POS = 1;
        }
    }
}
