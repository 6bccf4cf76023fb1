/*
 * Handles AT+GTASC, which carries three thresholds at params[1] to params[3], each stored under
 * its own key. Incoming values are range-checked. Encoding reads the stored strings, with "30",
 * "5" and "5" passed as defaults, and the numeric getters parse those same strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageASC {

    /**
     * AT+GTASC
     * 格式： AT+GTASC=Brake_Speed_Threshold, Delta_Speed_Threshold, Delta_Heading_Threshold$
     */
    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            // Key i pairs with params[i + 1], which is the layout checkParams indexes.
            return new String[]{
                    "AT+GTASCBRAKE_SPEED_THRESHOLD",
                    "AT+GTASCDELTA_SPEED_THRESHOLD",
                    "AT+GTASCDELTA_HEADING_THRESHOLD"};
        }

        @Override
        public String[] encodeParams() {
            // Three stored values followed by nine null slots, twelve entries in all.
            return new String[]{
                    getBrakeSpeedThresholdStr(),
                    getDeltaSpeedThresholdStr(),
                    getDeltaHeadingThresholdStr(),
                    null, null, null, null, null, null, null, null, null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // The inherited check runs first. The length test guards params[3]. The brake speed
            // must be 30 to 400 and the delta speed 5 to 72, while the heading goes through
            // matchesRange0_5.
            return super.checkParams(params)
                    && params.length > 3
                    && MatcherUtil.matchesRangeDEC(params[1], 30, 400)
                    && MatcherUtil.matchesRangeDEC(params[2], 5, 72)
                    && MatcherUtil.matchesRange0_5(params[3])
                    ;
        }

        public static String getBrakeSpeedThresholdStr() {
            return TrackAirMMKV.instance().get("AT+GTASCBRAKE_SPEED_THRESHOLD", "30");
        }

        public static String getDeltaSpeedThresholdStr() {
            return TrackAirMMKV.instance().get("AT+GTASCDELTA_SPEED_THRESHOLD", "5");
        }

        public static String getDeltaHeadingThresholdStr() {
            return TrackAirMMKV.instance().get("AT+GTASCDELTA_HEADING_THRESHOLD", "5");
        }

        public static short getBrakeSpeedThreshold() {
            // Parsed as short because the accepted brake range reaches 400, which does not fit in
            // a byte.
            return NumberUtils.parseShort(getBrakeSpeedThresholdStr());
        }

        public static byte getDeltaSpeedThreshold() {
            // Byte suffices here because the accepted maximum is 72.
            return NumberUtils.parseByte(getDeltaSpeedThresholdStr());
        }

        public static byte getDeltaHeadingThreshold() {
            return NumberUtils.parseByte(getDeltaHeadingThresholdStr());
        }

        @Override
        public boolean isNeedPost() {
            // ASC replies are posted, like BSI and BTS and unlike BMK.
            return true;
        }
    }


}
