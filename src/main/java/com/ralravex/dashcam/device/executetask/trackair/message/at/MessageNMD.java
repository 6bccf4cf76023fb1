/*
 * Handles the NMD movement settings: non-movement duration, movement duration and movement
 * threshold, stored as text in TrackAirMMKV and placed at slots 1 to 3 of both the key array and
 * the value array. checkParams range-checks incoming values, and the typed getters scale the
 * stored counts into the numbers callers use.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageNMD {
    public static class At extends BaseAtMessage {
        private static final String KEY_NON_MOVEMENT_DURATION = "AT+GTNMDNON_MOVEMENT_DURATION";
        private static final String KEY_MOVEMENT_DURATION = "AT+GTNMDMOVEMENT_DURATION";
        private static final String KEY_MOVEMENT_THRESHOLD = "AT+GTNMDMOVEMENT_THRESHOLD";

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    null,
                    KEY_NON_MOVEMENT_DURATION,
                    KEY_MOVEMENT_DURATION,
                    KEY_MOVEMENT_THRESHOLD,
                    null, null, null, null,
                    null, null, null, null, null
            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    null,
                    getNonMovementDurationStr(),
                    getMovementDurationStr(),
                    getMovementThresholdStr(),
                    null, null, null, null,
                    null, null, null, null, null
            };
        }


        @Override
        public boolean checkParams(String[] params) {
            // Each check reads one index past the key slot: non-movement duration is params[2] in
            // 1 to 255, movement duration is params[3] in 2 to 50, and threshold is params[4] in 2
            // to 9.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange1_255(params[2])
                    && MatcherUtil.matchesRangeDEC(params[3], 2, 50)
                    && MatcherUtil.matchesRangeDEC(params[4], 2, 9);
        }


        public static String getNonMovementDurationStr() {
            return TrackAirMMKV.instance().get(KEY_NON_MOVEMENT_DURATION, "2");
        }

        public static String getMovementDurationStr() {
            return TrackAirMMKV.instance().get(KEY_MOVEMENT_DURATION, "3");
        }

        public static String getMovementThresholdStr() {
            return TrackAirMMKV.instance().get(KEY_MOVEMENT_THRESHOLD, "4");
        }


        public static short getNonMovementDuration() {
            // Multiplies the stored count by 15; the default 2 gives 30, and the top of the
            // checked range, 255, gives 3825, well inside short.
            return (short) (NumberUtils.parseShort(getNonMovementDurationStr()) * 15);
        }

        public static short getMovementDuration() {
            // Multiplies by 100; the default 3 gives 300 and the checked maximum 50 gives 5000, so
            // the short cast does not wrap.
            return (short) (NumberUtils.parseShort(getMovementDurationStr()) * 100);
        }

        public static byte getMovementThreshold() {
            return NumberUtils.parseByte(getMovementThresholdStr());
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }
    }
}
