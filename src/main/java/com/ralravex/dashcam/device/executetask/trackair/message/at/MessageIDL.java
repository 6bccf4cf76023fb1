/*
 * Stores and validates the IDL idling settings: mode, time to idling, time to movement and
 * debounce distance, each held as text in the TrackAirMMKV store under its own key with a default.
 * The four keys fill slots 0 to 3 of getParamsKeys, matching the first four values of
 * encodeParams, and checkParams range-checks incoming values. Typed getters parse the stored text
 * into byte or short for callers.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageIDL {
    public static class At extends BaseAtMessage {
        private static final String KEY_MODE = "AT+GTIDLMODE";
        private static final String KEY_TIME_TO_IDLING = "AT+GTIDLTIME_TO_IDLING";
        private static final String KEY_TIME_TO_MOVEMENT = "AT+GTIDLTIME_TO_MOVEMENT";
        private static final String KEY_DEBOUNCE_DISTANCE = "AT+GTIDLDEBOUNCE_DISTANCE";

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    KEY_MODE,
                    KEY_TIME_TO_IDLING,
                    KEY_TIME_TO_MOVEMENT,
                    KEY_DEBOUNCE_DISTANCE
            };
        }

        @Override
        public String[] encodeParams() {
            // Only the first four slots carry values; the eleven trailing nulls hold no setting.
            return new String[]{
                    getModeStr(),
                    getTimeToIdlingStr(),
                    getTimeToMovementStr(),
                    getDebounceDistanceStr(),
                    null, null, null, null, null, null,
                    null, null, null, null, null
            };
        }


        @Override
        public boolean checkParams(String[] params) {
            // Params sit one index past the key slots: mode is params[1] and must be 0 or 1, time
            // to idling is params[2] in 1 to 30, time to movement is params[3] in 1 to 5, and
            // debounce distance is params[4], checked against 100 to 9999.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_1(params[1])
                    && MatcherUtil.matchesRange1_30(params[2])
                    && MatcherUtil.matchesRangeDEC(params[3], 1, 5)
                    && MatcherUtil.matchesRangeDEC(params[4], 100, 9999, 0);
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get(KEY_MODE, "0");
        }

        public static String getTimeToIdlingStr() {
            return TrackAirMMKV.instance().get(KEY_TIME_TO_IDLING, "2");
        }

        public static String getTimeToMovementStr() {
            return TrackAirMMKV.instance().get(KEY_TIME_TO_MOVEMENT, "1");
        }

        public static String getDebounceDistanceStr() {
            return TrackAirMMKV.instance().get(KEY_DEBOUNCE_DISTANCE, "0");
        }

        public static byte getTimeToIdling() {
            return NumberUtils.parseByte(getTimeToIdlingStr());
        }

        public static byte getTimeToMovement() {
            return NumberUtils.parseByte(getTimeToMovementStr());
        }

        /**
         * A short is wide enough for the 9999 upper bound checked above.
         */
        public static short getDebounceDistance() {
            return NumberUtils.parseShort(getDebounceDistanceStr());
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }
    }
}
