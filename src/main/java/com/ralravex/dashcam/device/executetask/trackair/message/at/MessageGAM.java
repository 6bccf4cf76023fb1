/*
 * Describes the GAM AT command: six motion and GNSS settings kept in the shared TrackAirMMKV store
 * under "AT+GTGAM..." keys, each with a default. getParamsKeys, encodeParams and checkParams share
 * one order, with checkParams reading params[1] to params[6]. The typed getters parse the stored
 * strings into byte or short values for callers.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;

import static com.ralravex.dashcam.device.common.data.TrackAirMMKV.instance;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_1;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRangeDEC;

public class MessageGAM {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[] {"AT+GTGAMMODE", "AT+GTGAMSPEED_MODE", "AT+GTGAMMOTION_SPEED_THRESHOLD",
                    "AT+GTGAMMOTION_CUMULATIVE_TIME", "AT+GTGAMMOTIONLESS_CUMULATIVE_TIME", "AT+GTGAMGNSS_FIX_FAILURE_TIMEOUT"
            };
        }

        @Override
        public String[] encodeParams() {
            // Six stored values in key order, followed by four null slots, for ten entries in all.
            return new String[]{
                    getModeStr(), getSpeedModeStr(), getMotionSpeedThresholdStr(), getMotionCumulativeTimeStr(), getMotionlessCumulativeTimeStr(),
                    getGNSSFixFailureTimeoutStr(), null, null, null, null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // Allowed ranges: mode and speed mode 0 or 1, motion speed threshold 5 to 50, motion
            // cumulative time 10 to 100, motionless cumulative time 10 to 250, and GNSS fix
            // failure timeout 5 to 1800.
            return super.checkParams(params)
                    && matchesRange0_1(params[1])
                    && matchesRange0_1(params[2])
                    && matchesRangeDEC(params[3], 5, 50)
                    && matchesRangeDEC(params[4], 10, 100)
                    && matchesRangeDEC(params[5], 10, 250)
                    && matchesRangeDEC(params[6], 5, 1800)
                    ;
        }

        public static String getModeStr() {
            return instance().get("AT+GTGAMMODE", "1");
        }

        public static String getSpeedModeStr() {
            return instance().get("AT+GTGAMSPEED_MODE", "1");
        }

        public static String getMotionSpeedThresholdStr() {
            return instance().get("AT+GTGAMMOTION_SPEED_THRESHOLD", "25");
        }

        public static String getMotionCumulativeTimeStr() {
            return instance().get("AT+GTGAMMOTION_CUMULATIVE_TIME", "10");
        }

        public static String getMotionlessCumulativeTimeStr() {
            return instance().get("AT+GTGAMMOTIONLESS_CUMULATIVE_TIME", "60");
        }

        public static String getGNSSFixFailureTimeoutStr() {
            return instance().get("AT+GTGAMGNSS_FIX_FAILURE_TIMEOUT", "60");
        }

        /**
         * A byte holds the whole 5 to 50 range that checkParams accepts; the same is true of the
         * 10 to 100 motion cumulative time below.
         */
        public static byte getMotionSpeedThreshold() {
            return NumberUtils.parseByte(getMotionSpeedThresholdStr());
        }

        public static byte getMotionCumulativeTime() {
            return NumberUtils.parseByte(getMotionCumulativeTimeStr());
        }

        /**
         * Parsed as a short because values up to 250 exceed the byte maximum of 127. The GNSS
         * timeout below reaches 1800 and is parsed as a short for the same reason.
         */
        public static short getMotionlessCumulativeTime() {
            return NumberUtils.parseShort(getMotionlessCumulativeTimeStr());
        }

        public static short getGNSSFixFailureTimeout() {
            return NumberUtils.parseShort(getGNSSFixFailureTimeoutStr());
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        public static byte getSpeedMode() {
            return NumberUtils.parseByte(getSpeedModeStr());
        }
    }
}
