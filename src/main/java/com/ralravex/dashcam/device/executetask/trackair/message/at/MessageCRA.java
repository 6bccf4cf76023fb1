/*
 * Defines the crash-detection settings for the AT+GTCRA keys as a nested At message. Each setting
 * is read from the TrackAirMMKV store with a default, and is offered both as a string for encoding
 * and as a parsed byte, short or boolean for callers. getParamsKeys and encodeParams return
 * parallel 13-slot arrays with nulls at positions 3 and 9. checkParams validates an incoming
 * array, including that the crash threshold does not exceed the high-shock sensitivity. The
 * sampling frequency mode is fixed at 0 rather than stored.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageCRA {
    /**
     * 碰撞开关
     */
    public static class At extends BaseAtMessage {
        @Override
        public String[] getParamsKeys() {
            // Positions 3 and 9 are null and have no getter; encodeParams puts null at the same
            // positions so each value lines up with its key.
            return new String[]{
                    "AT+GTCRAMODE",
                    "AT+GTCRACRASH_THRESHOLD",
                    "AT+GTCRAHIGH_SHOCK_SENSITIVITY",
                    null,
                    "AT+GTCRASAMPLING_START",
                    "AT+GTCRASAMPLES_BEFORE_CRASH",
                    "AT+GTCRASAMPLES_AFTER_CRASH",
                    "AT+GTCRAREPORT_ACC_MODE",
                    "AT+GTCRAREPORT_GYRO_DATA",
                    null, //保留
                    "AT+GTCRAADD_GNSS_DATA",
                    "AT+GTCRAGNSS_TIME_BEFORE_CRASH",
                    "AT+GTCRAGNSS_TIME_AFTER_CRASH",
                    };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getModeStr(),
                    getCrashThresholdStr(),
                    getHighShockSensitivityStr(),
                    null,
                    getSamplingStartStr(),
                    getSamplesBeforeCrashStr(),
                    getSamplesAfterCrashStr(),
                    getReportACCModeStr(),
                    getReportGyroDataStr(),
                    null, //保留
                    getAddGNSSDataStr(),
                    getGNSSTimeBeforeCrashStr(),
                    getGNSSTimeAfterCrashStr(),
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // The range checks come before the comparison, and && short-circuits, so both parseInt
            // calls only see strings already matched as 1 to 160. The defaults 15 and 23 pass
            // since 15 <= 23, while a threshold of 30 with a sensitivity of 20 fails. params[4]
            // and params[10] are not checked here.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_2(params[1])
                    && MatcherUtil.matchesRangeDEC(params[2], 1, 160)
                    && MatcherUtil.matchesRangeDEC(params[3], 1, 160)
                    && NumberUtils.parseInt(params[2]) <= NumberUtils.parseInt(params[3])
                    && MatcherUtil.matchesRange0_1(params[5])
                    && MatcherUtil.matchesRange1_1600(params[6])
                    && MatcherUtil.matchesRange1_1600(params[7])
                    && MatcherUtil.matchesRange0_1(params[8])
                    && MatcherUtil.matchesRange0_1(params[9])
                    && MatcherUtil.matchesRange0_1(params[11])
                    && MatcherUtil.matchesRange0_120(params[12])
                    && MatcherUtil.matchesRange0_120(params[13])
                    ;
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAMODE", "0");
        }

        public static String getCrashThresholdStr() {
            return TrackAirMMKV.instance().get("AT+GTCRACRASH_THRESHOLD", "15");
        }

        public static String getHighShockSensitivityStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAHIGH_SHOCK_SENSITIVITY", "23");
        }

        public static String getSamplingStartStr() {
            return TrackAirMMKV.instance().get("AT+GTCRASAMPLING_START", "1");
        }

        public static String getSamplesBeforeCrashStr() {
            // The default of 500 samples, before and after, falls in the 1 to 1600 range that
            // checkParams accepts.
            return TrackAirMMKV.instance().get("AT+GTCRASAMPLES_BEFORE_CRASH", "500");
        }

        public static String getSamplesAfterCrashStr() {
            return TrackAirMMKV.instance().get("AT+GTCRASAMPLES_AFTER_CRASH", "500");
        }

        public static String getReportACCModeStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAREPORT_ACC_MODE", "0");
        }

        /**
         * sampling_frequency_mode
         * 0 - Disable
         * 2 - Enable 100Hz
         * 3 - Enable 200Hz
         * 4 - Enable 400Hz
         *
         */
        public static String getSamplingFrequencyModeStr() {
            // Always "0", neither stored nor among the keys, so getSamplingFrequencyMode yields 0,
            // the value SamplingFrequencyMode names DISABLE.
            return String.valueOf(0);
        }

        public static String getReportGyroDataStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAREPORT_GYRO_DATA", "0");
        }

        public static String getAddGNSSDataStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAADD_GNSS_DATA", "0");
        }

        public static String getGNSSTimeBeforeCrashStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAGNSS_TIME_BEFORE_CRASH", "30");
        }

        public static String getGNSSTimeAfterCrashStr() {
            return TrackAirMMKV.instance().get("AT+GTCRAGNSS_TIME_AFTER_CRASH", "30");
        }

        public static short getCrashThreshold() {
            // Parsed as a short because accepted values run up to 160, above the byte limit of
            // 127.
            return NumberUtils.parseShort(getCrashThresholdStr());
        }

        public static short getHighShockSensitivity() {
            return NumberUtils.parseShort(getHighShockSensitivityStr());
        }

        public static byte getSamplingStart() {
            return NumberUtils.parseByte(getSamplingStartStr());
        }

        public static short getSamplesBeforeCrash() {
            // A short holds the accepted range of 1 to 1600; a byte would not.
            return NumberUtils.parseShort(getSamplesBeforeCrashStr());
        }

        public static short getSamplesAfterCrash() {
            return NumberUtils.parseShort(getSamplesAfterCrashStr());
        }

        public static boolean isReportACCMode() {
            // Only the exact string "1" counts as on; any other stored value reads as off.
            return "1".equals(getReportACCModeStr());
        }

        public static boolean isReportGyroData() {
            return "1".equals(getReportGyroDataStr());
        }

        public static boolean isAddGNSSData() {
            return "1".equals(getAddGNSSDataStr());
        }

        public static byte getGNSSTimeBeforeCrash() {
            // A byte is enough because accepted values stop at 120, under 127.
            return NumberUtils.parseByte(getGNSSTimeBeforeCrashStr());
        }

        public static byte getGNSSTimeAfterCrash() {
            return NumberUtils.parseByte(getGNSSTimeAfterCrashStr());
        }


        public static byte getMode() {
            // Results map onto CRAMode: 0 is disable, 1 is enable and 2 is the three-axis mode,
            // the same 0 to 2 range that checkParams allows for this slot.
            return NumberUtils.parseByte(getModeStr());
        }

        public static byte getSamplingFrequencyMode() {
            return NumberUtils.parseByte(getSamplingFrequencyModeStr());
        }

        /**
         * This IntDef has source retention, so the constants only guide lint on byte values;
         * nothing enforces them at run time.
         */
        @IntDef({CRAMode.DISABLE, CRAMode.ENABLE, CRAMode.ACCORDANCE_WITH_THREE_AXIS})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CRAMode {
            byte DISABLE = 0;
            byte ENABLE = 1;
            byte ACCORDANCE_WITH_THREE_AXIS = 2;
        }

        /**
         * Value 1 is not part of this set: the modes jump from DISABLE at 0 straight to 100 Hz at
         * 2.
         */
        @IntDef({SamplingFrequencyMode.DISABLE, SamplingFrequencyMode.HZ_100, SamplingFrequencyMode.HZ_200, SamplingFrequencyMode.HZ_400})
        @Retention(RetentionPolicy.SOURCE)
        public @interface SamplingFrequencyMode {
            byte DISABLE = 0;
            byte HZ_100 = 2;
            byte HZ_200 = 3;
            byte HZ_400 = 4;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }
    }
}
