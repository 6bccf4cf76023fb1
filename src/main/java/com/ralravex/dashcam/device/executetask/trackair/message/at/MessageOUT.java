/*
 * Holds output-control settings of the TrackAir AT command set in TrackAirMMKV and maps them to
 * command parameters. Status, duration and toggle count sit at key positions 0-2, and a
 * long-operation value sits at position 16, with positions 3-15 as null keys. Typed getters
 * convert the stored strings for callers.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageOUT {
    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            // Positions matter here. The key at index 16 is paired with params[17] in checkParams,
            // and the nulls keep it at that index.
            return new String[]{
                    "AT+GTOUTOUTPUT1_STATUS", // 0
                    "AT+GTOUTDURATION", // 1
                    "AT+GTOUTTOGGLE_TIMES", // 2
                    null, // 3
                    null, // 4
                    null, // 5
                    null, // 6
                    null, // 7
                    null, // 8
                    null, // 9
                    null, // 10
                    null, // 11
                    null, // 12
                    null, // 13
                    null, // 14
                    null, // 15
                    "AT+GTOUTLONG_OPERATION1", // 16
            };
        }

        @Override
        public String[] encodeParams() {
            // Only position 1 carries a value, the stored long-operation setting; the other six
            // positions are null.
            return new String[]{
                    null, // 0
                    getLongOperation1Str(), // 1
                    null, // 2
                    null, // 3
                    null, // 4
                    null, // 5
                    null, // 6
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // The checks read params one position after the key index: params[1] is the status (0
            // or 1), params[2] the duration and params[3] the toggle count (both 0-255), and
            // params[17] the long operation (0-120).
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_1(params[1])
                    && MatcherUtil.matchesRange0_255(params[2])
                    && MatcherUtil.matchesRange0_255(params[3])
                    && MatcherUtil.matchesRange0_120(params[17]);
        }

        public static String getOutput1StatusStr() {
            return TrackAirMMKV.instance().get("AT+GTOUTOUTPUT1_STATUS", "0");
        }

        public static String getDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTOUTDURATION", "0");
        }

        public static String getToggleTimesStr() {
            return TrackAirMMKV.instance().get("AT+GTOUTTOGGLE_TIMES", "0");
        }

        public static String getLongOperation1Str() {
            return TrackAirMMKV.instance().get("AT+GTOUTLONG_OPERATION1", "0");
        }

        public static boolean isOutput1Status() {
            // Only exactly "1" counts as on; the default "0" gives false.
            return getOutput1StatusStr().equals("1");
        }

        public static int getDuration() {
            // The stored count is scaled by 100. A stored "5" returns 500, and the highest
            // accepted value of 255 gives 25,500.
            return NumberUtils.parseInt(getDurationStr()) * 100;
        }

        public static short getToggleTimes() {
            // Narrowing to short keeps the value unchanged across the 0-255 range that checkParams
            // accepts.
            return (short) NumberUtils.parseInt(getToggleTimesStr());
        }

        public static short getLongOperation1() {
            // The 0-120 range accepted by checkParams fits in a short, so the cast keeps the value
            // unchanged.
            return (short) NumberUtils.parseInt(getLongOperation1Str());
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

    }
}
