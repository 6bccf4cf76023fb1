/*
 * Holds the three over-speed settings of the TrackAir AT command set, each stored in TrackAirMMKV
 * under its AT key with a default, and maps them to command parameters for encoding and checking.
 * Typed getters parse the stored strings for callers, and OSPMode names the three accepted mode
 * values.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageOSP {
    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTOSPMODE", // 0
                    "AT+GTOSPOVER_SPEED", // 1
                    "AT+GTOSPVALID_TIME", // 2
            };
        }

        @Override
        public String[] encodeParams() {
            // Only the first three positions carry stored values; the remaining six are null.
            return new String[]{
                    getModeStr(), // 0
                    getOverSpeedStr(), // 1
                    getValidTimeStr(), // 2
                    null, // 3
                    null, // 4
                    null, // 5
                    null, // 6
                    null, // 7
                    null,
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // The checks read params one position after the key index: params[1] is the mode
            // (0-2), params[2] the over-speed limit (0-200) and params[3] the valid time (0-3600).
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_2(params[1])
                    && MatcherUtil.matchesRangeDEC(params[2], 0, 200)
                    && MatcherUtil.matchesRangeDEC(params[3], 0, 3600);
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTOSPMODE", "0");
        }

        public static String getOverSpeedStr() {
            return TrackAirMMKV.instance().get("AT+GTOSPOVER_SPEED", "60");
        }

        public static String getValidTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTOSPVALID_TIME", "60");
        }

        /**
         * The default "0" parses to OSPMode.DISABLE.
         */
        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        public static short getOverSpeed() {
            return NumberUtils.parseShort(getOverSpeedStr());
        }

        public static short getValidTime() {
            return NumberUtils.parseShort(getValidTimeStr());
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        /**
         * Byte values matching the 0-2 range that checkParams accepts for the mode.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OSPMode {
            byte DISABLE = 0;
            byte ALARM_BUT_NOT_REPORT = 1;
            byte ALARM_AND_REPORT = 2;
        }
    }
}
