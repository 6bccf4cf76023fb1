/*
 * Describes the GEO AT command, which configures up to twenty geo-fences numbered 0 to MAX_ID.
 * Each fence field is stored under a key made of a base name plus the fence id, such as
 * "AT+GTGEOMODE3". One command instance handles one fence: params[1] holds its id,
 * getPrimaryKeyIndexForMultiple points at that slot, and decodeParams copies it into geoId. For
 * output, encodeParams is driven by curEncodeParamValue, where each of the values 5, 10, 15 and 20
 * from getMultipleEncodeParam selects a batch of five fences. The static getters and setters read
 * and write single fields of a fence and supply defaults.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

import static com.ralravex.dashcam.device.common.data.TrackAirMMKV.instance;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesDoubleRange;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0$5_86400;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_19;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_3;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRangeDEC;

public class MessageGEO {

    /**
     * Highest fence id; ids run from 0 to 19, the same range checkParams accepts.
     */
    public static final byte MAX_ID = 19;

    public static class At extends BaseAtMessage {

        /**
         * Fence id taken from params[1] by decodeParams, or -1 when the array has fewer than two
         * entries.
         */
        public byte geoId;

        @Override
        public String[] getParamsKeys() {
            // The first slot pairs with the fence id in params[1] and has no key. The other
            // entries are base names without the id, and the getters append the id to each one.
            return new String[]{
                    null, "AT+GTGEOMODE", "AT+GTGEOLONGITUDE", "AT+GTGEOLATITUDE", "AT+GTGEORADIUS", "AT+GTGEOCHECK_INTERVAL", null,
                    null, null, null, null, null
            };
        }

        @Override
        public Integer getPrimaryKeyIndexForMultiple() {
            return 1;
        }

        // Encodes the five geo-fences below curEncodeParamValue, 14 fields each
        @Override
        public String[] encodeParams() {
            // curEncodeParamValue must hold an Integer, one of 5, 10, 15 or 20. A value of 10, for
            // example, encodes fences 5 to 9.
            final int count = (Integer) curEncodeParamValue;
            String[] encodeParams = new String[70];
            byte publicParamIndex = 0;
            // Each fence fills a block of 14 slots starting at publicParamIndex * 14: id, mode,
            // longitude, latitude, radius and check interval, then eight nulls. With count 10,
            // fence 7 is the third block, so its radius lands at index 2 * 14 + 4 = 32.
            for (byte i = (byte) (count - 5); i < count; i++) {
                int encodeParamIndex = 0;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = String.valueOf(i);
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = getModeStr(i);
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = getLongitudeStr(i);
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = getLatitudeStr(i);
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = getRadiusStr(i);
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = getCheckIntervalStr(i);
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex++)]   = null;
                encodeParams[publicParamIndex * 14 + (encodeParamIndex)]     = null;
                publicParamIndex++;
            }
            return encodeParams;
        }

        @Override
        public void decodeParams(String[] params) {
            if (params == null || params.length < 2) {
                this.geoId = -1;
                return;
            }
            this.geoId = NumberUtils.parseByte(params[1]);
        }

        @Override
        public List<Object> getMultipleEncodeParam() {
            // The four batch ends together cover fence ids 0 to 19, matching MAX_ID.
            return Arrays.<Object>asList(5, 10, 15, 20);
        }

        @Override
        public boolean checkParams(String[] params) {
            // Seven entries are needed to reach the check interval at params[6].
            if (!super.checkParams(params) || params.length < 7) {
                return false;
            }
            final String geoLongitude = params[3];
            final String geoLatitude = params[4];
            // Coordinates are null-checked before their lengths are read. Each must be at most 11
            // characters and lie within -180 to 180 for longitude or -90 to 90 for latitude.
            // params[2] accepts all four GEOMode values, and the radius must be 50 to 6000000.
            return geoLongitude != null
                    && geoLatitude != null
                    && matchesRange0_19(params[1])
                    && matchesRange0_3(params[2])
                    && geoLongitude.length() <= 11
                    && geoLatitude.length() <= 11
                    && matchesDoubleRange(geoLongitude, -180d, 180d)
                    && matchesDoubleRange(geoLatitude, -90d, 90d)
                    && matchesRangeDEC(params[5], 50, 6000000)
                    && matchesRange0$5_86400(params[6]);
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public boolean isNeedEncodeMultipleParamsWhenReset() {
            return false;
        }

        @Override
        public boolean isCacheInstance() {
            return false;
        }

        @Override
        public String[] getExtraAckParams() {
            // Returns the fence id from params[1] as the single extra acknowledgement field.
            return new String[]{
                    params[1]
            };
        }

        public static String getModeStr(byte geoId) {
            return instance().get("AT+GTGEOMODE" + geoId, "0");
        }

        public static String getLongitudeStr(byte geoId) {
            // The stored value, defaulting to "0", is passed through NumberUtils.doubleToStr_6
            // before it is returned. getLongitude then parses that result back with
            // Double.parseDouble.
            return NumberUtils.doubleToStr_6(
                    instance().get("AT+GTGEOLONGITUDE" + geoId, "0")
            );
        }

        public static String getLatitudeStr(byte geoId) {
            return NumberUtils.doubleToStr_6(
                    instance().get("AT+GTGEOLATITUDE" + geoId, "0")
            );
        }

        public static String getRadiusStr(byte geoId) {
            return instance().get("AT+GTGEORADIUS" + geoId, "50");
        }

        public static String getCheckIntervalStr(byte geoId) {
            return instance().get("AT+GTGEOCHECK_INTERVAL" + geoId, "0");
        }

        /**
         * Trigger mode and trigger report have keys of their own that getParamsKeys does not list,
         * so this command neither encodes nor validates them.
         */
        public static String getTriggerModeStr(byte geoId) {
            return instance().get("AT+GTGEOTRIGGER_MODE" + geoId, "0");
        }

        public static String getTriggerReportStr(byte geoId) {
            return instance().get("AT+GTGEOTRIGGER_REPORT" + geoId, "0");
        }

        public static double getLongitude(byte geoId) {
            // Double.parseDouble throws NumberFormatException if the formatted string is not a
            // number.
            return Double.parseDouble(getLongitudeStr(geoId));
        }

        public static void setLongitude(byte geoId, double longitude) {
            // Saves String.valueOf(double), so the stored text is Java's default double form
            // rather than the formatted form the getters return.
            instance().save("AT+GTGEOLONGITUDE" + geoId, String.valueOf(longitude));
        }

        public static double getLatitude(byte geoId) {
            return Double.parseDouble(getLatitudeStr(geoId));
        }

        public static void setLatitude(byte geoId, double latitude) {
            instance().save("AT+GTGEOLATITUDE" + geoId, String.valueOf(latitude));
        }

        public static int getRadius(byte geoId) {
            return NumberUtils.parseInt(getRadiusStr(geoId));
        }

        public static int getCheckInterval(byte geoId) {
            return NumberUtils.parseInt(getCheckIntervalStr(geoId));
        }

        /**
         * Returns the smallest check interval among fences whose mode is above 0, or 0 when no
         * fence is enabled. For example, fence 2 enabled with 300 and fence 5 enabled with 60 give
         * 60. An enabled fence with interval 0 also makes the result 0.
         */
        public static int getValidMinCheckInterval() {
            int result = Integer.MAX_VALUE;
            for (byte i = 0; i <= MAX_ID; i++) {
                if (getGEOMode(i) > 0) {
                    result = Math.min(result, getCheckInterval(i));
                }
            }
            return result != Integer.MAX_VALUE ? result : 0;
        }

        public static byte getGEOMode(byte geoId) {
            return NumberUtils.parseByte(getModeStr(geoId));
        }

        public static void setGEOMode(byte geoId, byte geoMode) {
            instance().save("AT+GTGEOMODE" + geoId, String.valueOf(geoMode));
        }

        public static byte getTriggerMode(byte geoId) {
            return NumberUtils.parseByte(getTriggerModeStr(geoId));
        }

        public static void setTriggerMode(byte geoId, byte triggerMode) {
            instance().save("AT+GTGEOTRIGGER_MODE" + geoId, String.valueOf(triggerMode));
        }

        public static byte getTriggerReport(byte geoId) {
            return NumberUtils.parseByte(getTriggerReportStr(geoId));
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface GEOMode {
            /**
             * Values for a fence's mode. checkParams accepts 0 to 3, and getValidMinCheckInterval
             * treats any value above DISABLE as enabled.
             */
            byte DISABLE                                = 0;
            byte ENTERING_THE_ZONE                      = 1;
            byte EXITING_THE_ZONE                       = 2;
            byte BOTH_ENTERING_AND_EXITING              = 3;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface TriggerMode {
            /**
             * Trigger mode values, written with setTriggerMode and not checked by checkParams.
             */
            byte DISABLE                                = 0;
            byte AUTO_SET_GEO_FENCE                     = 21;
            byte MANUALLY_ENABLE_GEO_FENCE              = 22;
        }
    }
}
