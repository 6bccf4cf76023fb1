/*
 * Stores and validates the tow-detection settings carried by AT+GTTOW. getParamsKeys maps message
 * positions to TrackAirMMKV keys, and encodeParams returns the stored values in the same order.
 * The typed getters parse those strings. The rest and motion durations are scaled into seconds and
 * milliseconds, while the threshold is returned as a raw count.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageTOW {
    public static class At extends BaseAtMessage {
        @Override
        public String[] getParamsKeys() {
            // Null slots have no stored setting and are left out of storage.
            return new String[]{
                    "AT+GTTOWTOW_ENABLE",//tow功能
                    "AT+GTTOWTOW_DETECTION_TIME",//检测TOW时间
                    "AT+GTTOWFAKE_TOW_DELAY",
                    "AT+GTTOWREPORT_INTERVAL",//TOW上报时间
                    null,
                    null,
                    null,
                    null,
                    "AT+GTTOWREST_DURATION",//[1-255]*15 seconds
                    "AT+GTTOWMOTION_DURATION",//[1-10]*100 (Range:100ms-1000ms)
                    "AT+GTTOWMOTION_THRESHOLD",
            };
        }

        @Override
        public String[] encodeParams() {
            // Values follow the getParamsKeys order, with nulls in the same unbound slots and
            // further nulls padded at the end.
            return new String[]{
                    getTowEnableStr(),
                    getTowDetectionTimeStr(),
                    getFakeTowDelayStr(),
                    getReportIntervalStr(),
                    null,null,null,null,
                    getRestDurationStr(),
                    getMotionDurationStr(),
                    getMotionThresholdStr(),
                    null,null,null,null,null,null,null,null,
            };
        }
        public static String getTowEnableStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWTOW_ENABLE", "0");
        }

        @Override
        public boolean checkParams(String[] params) {
            // Checks read one position after their key, so params[1] to params[4] are enable
            // (0-1), detection time (5-15), fake tow delay (0-10) and report interval (30-86400).
            // params[9] to params[11] are rest duration (1-255), motion duration (1-10) and
            // threshold (1-9). params[5] to params[8] are not checked.
            return super.checkParams(params) &&
                    MatcherUtil.matchesRange0_1(params[1]) &&
                    MatcherUtil.matchesRangeDEC(params[2],5,15) &&
                    MatcherUtil.matchesRange0_10(params[3]) &&
                    MatcherUtil.matchesRange30_86400(params[4]) &&
                    MatcherUtil.matchesRange1_255(params[9]) &&
                    MatcherUtil.matchesRange1_10(params[10])&&
                    MatcherUtil.matchesRange1_9(params[11]);
        }
        public static String getTowDetectionTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWTOW_DETECTION_TIME", "10");
        }
        public static String getFakeTowDelayStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWFAKE_TOW_DELAY", "1");
        }
        public static String getReportIntervalStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWREPORT_INTERVAL", "300");
        }
        public static String getRestDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWREST_DURATION", "2");
        }
        public static String getMotionDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWMOTION_DURATION", "3");
        }
        public static String getMotionThresholdStr() {
            return TrackAirMMKV.instance().get("AT+GTTOWMOTION_THRESHOLD", "4");
        }

        public static boolean isTowEnable() {
            // Only the exact string "1" enables towing detection, and the stored default is "0".
            return "1".equals(getTowEnableStr());
        }
        public static byte getTowDetectionTime() {
            return NumberUtils.parseByte(getTowDetectionTimeStr());
        }
        public static byte getFakeTowDelay() {
            return NumberUtils.parseByte(getFakeTowDelayStr());
        }
        public static int getReportInterval() {
            return NumberUtils.parseInt(getReportIntervalStr());
        }
        /**
         * Rest duration in seconds (configured value * 15)
         * @return
         */
        public static short getRestDuration() {
            // The stored count is multiplied by 15 and cast to short, so the default "2" gives 30
            // seconds and the maximum 255 gives 3825.
            return (short)(NumberUtils.parseShort(getRestDurationStr())*15);
        }
        /*
        *TOW Maximum Motion Duration (valid range: [1-10]*100 (ms) )
         */
        public static short getMotionDuration() {
            // The stored count is multiplied by 100, so the default "3" gives 300 and the maximum
            // 10 gives 1000.
            return (short)(NumberUtils.parseShort(getMotionDurationStr())*100);
        }
        /*
        *TOW Motion Detection Threshold (valid range: [1-9]*0.1 (g) )*/
        public static byte getMotionThreshold() {
            // Returned unscaled, so the default 4 means 0.4 g in the units given above.
            return NumberUtils.parseByte(getMotionThresholdStr());
        }
    }
}
