/*
 * Manages up to 20 zones (ids 0 to MAX_ID) of up to 10 points each, stored per id by appending the
 * id to every TrackAirMMKV key. Points are kept as two comma-separated lists, one of longitudes
 * and one of latitudes. getParamsValues merges an incoming range of points into the stored lists.
 * encodeParams renders one zone per call, with the id taken from curEncodeParamValue, which the
 * framework iterates over the list from getMultipleEncodeParam. The static getters give typed
 * access to a zone's mode, interval and coordinates.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagePEO {

    public static final byte MAX_ID = 19;

    public static class At extends BaseAtMessage {

        public static final int MAX_POINT_SIZE = 10;
        /**
         * Set by decodeParams: the id from params[1], or -1 when the params are missing or too
         * short.
         */
        public byte peoId;

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public String[] getParamsKeys() {
            // The null entry lines up with the zone id slot, which is not stored under its own
            // key.
            return new String[]{
                    null,
                    "AT+GTPEOMODE",
                    "AT+GTPEOSTART_POINT",
                    "AT+GTPEOEND_POINT",
                    "AT+GTPEOLONGITUDE",
                    "AT+GTPEOLATITUDE",
                    "AT+GTPEOCHECK_INTERVAL"
            };
        }

        @Override
        public String[] getParamsValues() {
            String startPointStr = params[3];
            String endPointStr = params[4];
            // Without both point bounds there is nothing to merge, so null is returned.
            if (startPointStr.isEmpty() || endPointStr.isEmpty()) {
                return null;
            }
            // Point numbers arrive 1-based and are converted to 0-based list indexes.
            int startPoint = NumberUtils.parseInt(startPointStr) - 1;
            int endPoint = NumberUtils.parseInt(endPointStr) - 1;
            // Each point takes two slots starting at params[5], and the check interval follows
            // them. For start 2 and end 3, the indexes are 1 and 2, so endPointIndex = 2*2+5 = 9:
            // params[5..8] hold two points and params[9] holds the interval.
            int endPointIndex = (endPoint - startPoint + 1) * 2 + 5;

            String[] values = new String[8];
            // values[0..4] carry the header fields unchanged; values[5], [6] and [7] receive the
            // merged longitudes, the merged latitudes and the interval.
            System.arraycopy(params, 0, values, 0, 5);

            byte id = NumberUtils.parseByte(params[1]);
            List<String> originLongitude = getLocation(id, "AT+GTPEOLONGITUDE");
            List<String> originLatitude = getLocation(id, "AT+GTPEOLATITUDE");

            StringBuilder longitudeBuilder = new StringBuilder();
            StringBuilder latitudeBuilder = new StringBuilder();
            //填充从头到start少的坐标
            for (int i = 0; i < startPoint; i++) {
                longitudeBuilder.append(originLongitude.get(i)).append(",");
                latitudeBuilder.append(originLatitude.get(i)).append(",");
            }

            //拼接参数中的坐标
            for (int i = 5; i < endPointIndex; i++) {
                // The pairs start with longitude at odd index 5, so odd indexes are longitudes and
                // even indexes are latitudes.
                if (i % 2 == 0) {
                    latitudeBuilder.append(params[i]).append(",");
                } else {
                    longitudeBuilder.append(params[i]).append(",");
                }
            }

            //填充endPoint到最后
            for (int i = endPoint + 1; i < MAX_POINT_SIZE; i++) {
                longitudeBuilder.append(originLongitude.get(i)).append(",");
                latitudeBuilder.append(originLatitude.get(i)).append(",");
            }

            //去掉最后的逗号
            String longitude = longitudeBuilder.substring(0, longitudeBuilder.length() - 1);
            String latitude = latitudeBuilder.substring(0, latitudeBuilder.length() - 1);

            values[5] = longitude;
            values[6] = latitude;
            values[7] = params[endPointIndex];

            return values;
        }

        @Override
        public boolean isCacheInstance() {
            return false;
        }

        @Override
        public Integer getPrimaryKeyIndexForMultiple() {
            return 1;
        }

        @Override
        public boolean isNeedEncodeMultipleParamsWhenReset() {
            return false;
        }

        @Override
        public List<Object> getMultipleEncodeParam() {
            // Ids 0 to 19 as Byte values, which encodeParams casts back from curEncodeParamValue.
            List<Object> ids = new ArrayList<>();
            for (byte id = 0; id <= MAX_ID; id++) {
                ids.add(id);
            }
            return ids;
        }

        @Override
        public String[] encodeParams() {
            byte id = (Byte) curEncodeParamValue;
            // Slots 2 and 3, the point bounds, are left null. All points are sent in slot 4, and
            // slots 6 to 13 stay null.
            String[] encodeParams = new String[14];
            encodeParams[0] = String.valueOf(id);
            encodeParams[1] = getModeStr(id);
            encodeParams[2] = null;
            encodeParams[3] = null;

            List<String> longitudes = getLocation(id, "AT+GTPEOLONGITUDE");
            List<String> latitudes = getLocation(id, "AT+GTPEOLATITUDE");

            //如果拉到的不够，则用空去填充
            for (int i = 0, spaceCount = MAX_POINT_SIZE - longitudes.size(); i < spaceCount; i++) {
                longitudes.add(null);
            }

            for (int i = 0, spaceCount = MAX_POINT_SIZE - latitudes.size(); i < spaceCount; i++) {
                latitudes.add(null);
            }

            //去掉尾部的逗号
            StringBuilder builder = new StringBuilder();
            // Builds lon,lat pairs for all 10 points: 20 fields with 19 commas, where a missing
            // coordinate leaves its field empty. Non-empty values are formatted through
            // doubleToStr_6.
            for (int i = 0; i < MAX_POINT_SIZE; i++) {
                //longitude，为空时留空
                if (!TextUtils.isEmpty(longitudes.get(i))) {
                    builder.append(NumberUtils.doubleToStr_6(longitudes.get(i)));
                }
                builder.append(",");
                //latitude，为空时留空
                if (!TextUtils.isEmpty(latitudes.get(i))) {
                    builder.append(NumberUtils.doubleToStr_6(latitudes.get(i)));
                }
                // 9 is the last index for MAX_POINT_SIZE = 10; the two must change together.
                if (i != 9) {
                    //除了最后一个之外每个点都要补一个,
                    builder.append(",");
                }
            }
            encodeParams[4] = builder.toString();
            encodeParams[5] = getCheckIntervalStr(id);
            encodeParams[6] = null;
            encodeParams[7] = null;
            encodeParams[8] = null;
            encodeParams[9] = null;
            encodeParams[10] = null;
            encodeParams[11] = null;
            encodeParams[12] = null;
            encodeParams[13] = null;
            return encodeParams;
        }

        @Override
        public void decodeParams(String[] params) {
            if (params == null || params.length < 2) {
                peoId = -1;
            } else {
                this.peoId = NumberUtils.parseByte(params[1]);
            }
        }

        @Override
        public boolean checkParams(String[] params) {
            // The interval is located by counting from the end of the array, because the number of
            // point fields before it varies.
            String checkInterval = params[params.length - 10];
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_19(params[1])
                    && MatcherUtil.matchesRange0_3(params[2])
                    && MatcherUtil.matchesRange0_10(params[3])
                    && MatcherUtil.matchesRange0_10(params[4])
                    && (params[3].isEmpty() || params[4].isEmpty()
                    || NumberUtils.parseInt(params[3]) <= NumberUtils.parseInt(params[4]))
                    && MatcherUtil.matchesRange0$5_86400(checkInterval);
        }

        @Override
        public String[] getExtraAckParams() {
            // Echoes the zone id so that the acknowledgement names the zone it applies to.
            return new String[]{params[1]};
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PEOMode {
            byte DISABLE = 0x0;
            byte ENTERING_THE_ZONE = 0x1;
            byte EXITING_THE_ZONE = 0x2;
            byte BOTH_ENTERING_AND_EXITING = 0x3;
        }

        public static String getModeStr(byte id) {
            return TrackAirMMKV.instance().get("AT+GTPEOMODE" + id, "0");
        }

        public static String getStartPointStr(byte id) {
            return TrackAirMMKV.instance().get("AT+GTPEOSTART_POINT" + id);
        }

        public static String getEndPointStr(byte id) {
            return TrackAirMMKV.instance().get("AT+GTPEOEND_POINT" + id);
        }

        public static String getCheckIntervalStr(byte id) {
            return TrackAirMMKV.instance().get("AT+GTPEOCHECK_INTERVAL" + id, "0");
        }

        public static int getCheckInterval(byte id) {
            return NumberUtils.parseInt(TrackAirMMKV.instance().get("AT+GTPEOCHECK_INTERVAL" + id, "0"));
        }

        /**
         * 获取有效(模式大于0)的PEO Point最小检查间隔
         */
        public static int getValidMinCheckInterval() {
            int maxCheckInterval = Integer.MAX_VALUE;
            // Takes the smallest interval among zones whose mode is above 0. For example, id 2
            // (mode 1, interval 30) and id 5 (mode 3, interval 10) give 10. When no zone is
            // enabled, the result is 0. The variable holds a minimum despite its name.
            for (byte id = 0; id <= MAX_ID; id++) {
                if (getPEOMode(id) > PEOMode.DISABLE) {
                    maxCheckInterval = Math.min(maxCheckInterval, getCheckInterval(id));
                }
            }
            return maxCheckInterval == Integer.MAX_VALUE ? 0 : maxCheckInterval;
        }

        public static byte getStartPoint(byte id) {
            // The fallback 1 applies only to this byte getter; getStartPointStr returns the raw
            // stored value without a default.
            return NumberUtils.parseByte(TrackAirMMKV.instance().get("AT+GTPEOSTART_POINT" + id, "1"));
        }

        public static byte getEndPoint(byte id) {
            return NumberUtils.parseByte(TrackAirMMKV.instance().get("AT+GTPEOEND_POINT" + id, "3"));
        }

        private static List<String> getLocation(byte id, String key) {
            String value = TrackAirMMKV.instance().get(key + id);
            List<String> strings = new ArrayList<>();
            if (value != null) {
                // The limit -1 keeps empty fields, including trailing ones, so "1.5,,2" gives
                // three entries. The list is then padded with "" to at least 10 entries.
                Collections.addAll(strings, value.split(",", -1));
            }
            //如果拉到的不够，则用空去填充
            for (int i = 0, spaceCount = MAX_POINT_SIZE - strings.size(); i < spaceCount; i++) {
                strings.add("");
            }
            return strings;
        }

        public static List<Double> getLocationForDouble(byte id, String key) {
            List<String> strings = getLocation(id, key);
            List<Double> location = new ArrayList<>(strings.size());

            for (String value : strings) {
                // An empty coordinate reads as 0.0. Any other non-numeric text makes
                // Double.valueOf throw NumberFormatException.
                if (TextUtils.isEmpty(value)) {
                    value = "0";
                }
                location.add(Double.valueOf(value));
            }

            return location;
        }

        public static List<Double> getLatitude(byte id) {
            return getLocationForDouble(id, "AT+GTPEOLATITUDE");
        }

        public static List<Double> getLongitude(byte id) {
            return getLocationForDouble(id, "AT+GTPEOLONGITUDE");
        }

        public static byte getPEOMode(byte id) {
            return NumberUtils.parseByte(getModeStr(id));
        }
    }
}
