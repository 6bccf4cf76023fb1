/*
 * Keeps one set of report settings in TrackAirMMKV under fixed keys with no index suffix. It
 * builds an outgoing record from them, checks incoming records and offers typed readers.
 * encodeParams reads through the string getters, and checkParams reads each field one index above
 * its encodeParams position while also enforcing limits between the check and send intervals.
 * Several getters read keys that encodeParams never writes, such as period enable, start and end
 * time, distance, mileage and compression. The IntDef annotations give lint the allowed byte
 * values for the mode and compression settings.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageFRI {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            // Position n names the key for field n of encodeParams, and null positions have no
            // key. encodeParams fills position 6 with the check interval.
            return new String[] {
                    "AT+GTFRIMODE",
                    null, null, null, null, null,
                    "AT+GTFRICHECK_INTERVAL",
                    "AT+GTFRISEND_INTERVAL",
                    null, null, null,
                    "AT+GTFRICORNER_REPORT",
                    "AT+GTFRIIGF_REPORT_INTERVAL",
                    "AT+GTFRIERI_MASK"
            };
        }

        @Override
        public String[] encodeParams() {
            // Only positions 0, 6, 7, 11, 12 and 13 carry stored values; all other positions are
            // null.
            return new String[] {
                    getFRIModeStr(),
                    null, null, null, null, null,
                    getCheckIntervalStr(),
                    getSendIntervalStr(),
                    null, null, null,
                    getCornerReportStr(),
                    getIGFReportIntervalStr(),
                   getERIMask(),
                    null, null, null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            if (!super.checkParams(params)) {
                return  false;
            }
            // params[7] is the check interval, params[8] the send interval, params[1] the mode,
            // params[12] the corner report, params[13] the IGF interval and params[14] the ERI
            // mask. An empty check interval is treated as "0" before validation.
            String checkIntervalStr = params[7];
            if (TextUtils.isEmpty(checkIntervalStr)) {
                checkIntervalStr = "0";
            }
            if (!MatcherUtil.matchesRange0_86400(checkIntervalStr)) {
                return false;
            }
            int checkInterval = NumberUtils.parseInt(checkIntervalStr);
            String sendIntervalStr = params[8];
            if (!MatcherUtil.matchesRange5_86400(sendIntervalStr)) {
                return false;
            }
            int sendInterval = NumberUtils.parseInt(sendIntervalStr);
            // The check interval may not exceed the send interval; for example, check 60 with send
            // 30 is rejected.
            if (checkInterval > sendInterval) {
                return false;
            }
            // A zero check interval skips the ratio test, which also avoids dividing by zero.
            // Otherwise integer division must give at most 15: check 10 passes with send 150 or
            // 159 but fails with send 160, which gives 16.
            if (checkInterval != 0) {
                if ((sendInterval / checkInterval) > 15) {
                    return false;
                }
            }

            // Mode, corner report, IGF interval and ERI mask are tested only after the interval
            // rules pass.
            return MatcherUtil.matchesRange0_1(params[1]) &&
                    MatcherUtil.matchesRange0_180(params[12]) &&
                    MatcherUtil.matchesRange0$5_86400(params[13]) &&
                    MatcherUtil.matchesRange0_FFFFFFFF(params[14]);
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        public static String getCheckIntervalStr() {
            // A missing key reads as "0", the same value checkParams substitutes for an empty
            // field.
            return TrackAirMMKV.instance().get("AT+GTFRICHECK_INTERVAL", "0");
        }

        public static int getCheckInterval() {
            String checkIntervalStr = getCheckIntervalStr();
            return NumberUtils.parseInt(checkIntervalStr);
        }

        public static String getSendIntervalStr() {
            // A missing key reads as "30". Together with a check interval of "0", this satisfies
            // the interval rules in checkParams.
            return TrackAirMMKV.instance().get("AT+GTFRISEND_INTERVAL", "30");
        }

        public static int getSendInterval() {
            String sendIntervalStr = getSendIntervalStr();
            return NumberUtils.parseInt(sendIntervalStr);
        }

        public static int getIGFReportInterval() {
            String intervalStr = getIGFReportIntervalStr();
            return NumberUtils.parseInt(intervalStr);
        }

        public static String getIGFReportIntervalStr() {
            return TrackAirMMKV.instance().get("AT+GTFRIIGF_REPORT_INTERVAL", "600");
        }

        public static String getPeriodEnable() {
            // Only "1" enables this setting, and a missing key reads as "0".
            return TrackAirMMKV.instance().get("AT+GTFRIPERIOD_ENABLE", "0");
        }

        public static boolean isPeriodEnable() {
            return "1".equals(getPeriodEnable());
        }

        // "HHmm" -> (hour, minute)
        private static Pair<Byte, Byte> getValuePair(String value) {
            // The string needs at least two characters or substring(0, 2) throws. Everything after
            // the first two characters becomes the minute; for example, "0730" gives 7 and 30.
            return new Pair<>(NumberUtils.parseByte(value.substring(0, 2)), NumberUtils.parseByte(value.substring(2)));
        }

        public static String getStartTimeStr() {
            // The "0000" default makes both start and end time 0 and 0.
            return TrackAirMMKV.instance().get("AT+GTFRISTART_TIME", "0000");
        }

        public static String getEndTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTFRIEND_TIME", "0000");
        }

        public static Pair<Byte, Byte> getStartTime() {
            return getValuePair(getStartTimeStr());
        }

        public static Pair<Byte, Byte> getEndTime() {
            return getValuePair(getEndTimeStr());
        }

        public static String getDistanceStr() {
            // Distance and mileage share the default "1000" and are never written by encodeParams.
            return TrackAirMMKV.instance().get("AT+GTFRIDISTANCE", "1000");
        }

        public static String getMileageStr() {
            return TrackAirMMKV.instance().get("AT+GTFRIMILEAGE", "1000");
        }

        public static int getDistance() {
            String distanceStr = getDistanceStr();
            return NumberUtils.parseInt(distanceStr);
        }

        public static int getMileage() {
            String mileageStr = getMileageStr();
            return NumberUtils.parseInt(mileageStr);
        }

        public static String getDiscardNoFix() {
            return TrackAirMMKV.instance().get("AT+GTFRIDISCARD_NO_FIX", "0");
        }

        public static boolean isDiscardNoFix() {
            return "1".equals(getDiscardNoFix());
        }

        public static String getCornerReportStr() {
            return TrackAirMMKV.instance().get("AT+GTFRICORNER_REPORT", "0");
        }

        public static short getCornerReport() {
            return NumberUtils.parseShort(getCornerReportStr());
        }

        public static @FRIMode byte getFRIMode() {
            return NumberUtils.parseByte(getFRIModeStr());
        }

        public static String getFRIModeStr() {
            // A missing key reads as "1", which is FRIMode.FIXED_TIMING_REPORT.
            return TrackAirMMKV.instance().get("AT+GTFRIMODE", "1");
        }

        public static String getCompressedReportStr() {
            return TrackAirMMKV.instance().get("AT+GTFRICOMPRESSED_REPORT", "0");
        }

        public static String getERIMask() {
            return TrackAirMMKV.instance().get("AT+GTFRIERI_MASK", "00000000");
        }

        public static @CompressedReport byte getCompressedReport() {
            return NumberUtils.parseByte(getCompressedReportStr());
        }

        /**
         * flag = false means these are single choices, not bits to combine. Source retention keeps
         * the annotation for lint only.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(flag = false,
                value = {
                        FRIMode.DISABLE,
                        FRIMode.FIXED_TIMING_REPORT,
                        FRIMode.FIXED_DISTANCE_REPORT,
                        FRIMode.FIXED_MILEAGE_REPORT,
                        FRIMode.OPTIMUM_REPORT,
                        FRIMode.FIXED_TIME_OR_MILEAGE_REPORT
                }
        )
        public @interface FRIMode {
            byte DISABLE = 0;
            byte FIXED_TIMING_REPORT = 1;
            byte FIXED_DISTANCE_REPORT = 2;
            byte FIXED_MILEAGE_REPORT = 3;
            byte OPTIMUM_REPORT = 4;
            byte FIXED_TIME_OR_MILEAGE_REPORT = 5;
        }

        /**
         * getCompressedReport returns one of these two bytes, parsed from the stored string, whose
         * missing-key default is "0".
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(flag = false,
                value = {
                        CompressedReport.DO_NOT_COMPRESS_GNSS_LOCATION_REPORT,
                        CompressedReport.COMPRESS_GNSS_LOCATION_REPORT
                })
        public @interface CompressedReport {
            byte DO_NOT_COMPRESS_GNSS_LOCATION_REPORT = 0;
            byte COMPRESS_GNSS_LOCATION_REPORT = 1;
        }
    }
}
