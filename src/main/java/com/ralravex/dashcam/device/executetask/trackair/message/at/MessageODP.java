/*
 * Describes the AT+GTODP settings: mode, threshold voltage and debounce time are listed as keys,
 * encoded from values stored in TrackAirMMKV, followed by five nulls, and checked on input. Typed
 * getters parse the stored strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageODP {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                "AT+GTODPMODE",
                "AT+GTODPTHRESHOLD_VOLTAGE",
                "AT+GTODPDEBOUNCE_TIME",
            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                getModeStr(),
                getThresholdVoltageStr(),
                getDebounceTimeStr(),

                null,
                null,
                null,
                null,
                null,
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // Index 2 must lie in 8000–32000 and index 3 in 0–255, each one past the threshold and
            // debounce keys in getParamsKeys; index 1 gets no check in this override.
            return super.checkParams(params) &&
                MatcherUtil.matchesRangeDEC(params[2], 8000, 32000) &&
                MatcherUtil.matchesRange0_255(params[3]);
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTODPMODE", "1");
        }

        public static String getThresholdVoltageStr() {
            return TrackAirMMKV.instance().get("AT+GTODPTHRESHOLD_VOLTAGE", "11300");
        }

        public static String getDebounceTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTODPDEBOUNCE_TIME", "6");
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        public static int getThresholdVoltage() {
            // Integer.parseInt here and Short.parseShort below throw NumberFormatException on a
            // non-numeric stored value, and parseShort also rejects anything above 32767.
            return Integer.parseInt(getThresholdVoltageStr());
        }

        public static short getDebounceTime() {
            return Short.parseShort(getDebounceTimeStr());
        }
    }

}
