/*
 * Builds and validates the parameters of a geofence command for up to 40 numbered zones, keeping
 * each zone's settings in TrackAirProMMKV. getMultipleEncodeParam supplies the ids 1 to 40.
 * encodeParams turns the current id into an eight-slot array laid out like KEYS_OF_PARAMS and
 * fills it from the static getters. For received data, checkParams validates the params array,
 * decodeParams takes the zone id from params[1], and getParamsValues joins the trailing coordinate
 * pairs into one comma-separated string.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AT_GEO extends BaseAT {

    public byte geoId;
    /**
     * Highest zone id: the upper bound of the id range checkParams accepts and the number of ids
     * getMultipleEncodeParam lists.
     */
    public static final byte MAX_ID = 40;

    @Override
    public boolean isCacheInstance() {
        return false;

    }

    /**
     * Keys get the zone id appended, so zone 7's radius is stored under
     * KEY_TRACK_AIR_PRO_GEO_RADIUS7.
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_GEO_MODE";
    private static final String KEY_CHECK_INTERVAL = "KEY_TRACK_AIR_PRO_GEO_CHECK_INTERVAL";
    private static final String KEY_RADIUS = "KEY_TRACK_AIR_PRO_GEO_RADIUS";
    private static final String KEY_POINT_NUMBER = "KEY_TRACK_AIR_PRO_GEO_POINT_NUMBER";
    private static final String KEY_LONGITUDE_LATITUDE = "KEY_TRACK_AIR_PRO_GEO_LONGITUDE_LATITUDE";

    // value of mode   KEY_MODE = 0，1，2，3

    // value of check interval  KEY_CHECK_INTERVAL = 5∼86400

    // value of radius          KEY_RADIUS = 100∼100000

    // value of number of point  KEY_POINT_NUMBER = 1∼10
    // 中心点的数量

    // value of longitude,latitude format :"longitude1|latitude1,longitude2|latitude2,...,..."
    private static final String[] KEYS_OF_PARAMS = {
            null,
            KEY_MODE,
            null,
            null,
            KEY_CHECK_INTERVAL,
            KEY_RADIUS,
            KEY_POINT_NUMBER,
            KEY_LONGITUDE_LATITUDE,
    };

    @Override
    public String[] getParamsKeys() {
        return KEYS_OF_PARAMS.clone();
    }

    @Override
    public String[] encodeParams() {
        // getMultipleEncodeParam lists Integers 1 to 40, whose text parses as a byte; non-numeric
        // text or a value outside -128..127 makes Byte.parseByte throw NumberFormatException.
        String geoIdStr = curEncodeParamValue.toString();
        byte geoIdInt = Byte.parseByte(geoIdStr);

        // Slots follow KEYS_OF_PARAMS index for index, with slots 2 and 3 left null like their
        // keys.
        String[] paramsValues = new String[8];
        paramsValues[0] = geoIdStr;
        paramsValues[1] = getModeStr(geoIdInt);
        paramsValues[2] = null;
        paramsValues[3] = null;
        paramsValues[4] = getCheckIntervalStr(geoIdInt);
        paramsValues[5] = getRadiusStr(geoIdInt);
        paramsValues[6] = getPointNumberStr(geoIdInt);
        paramsValues[7] = getLongitudeLatitudeStr(geoIdInt);
        return paramsValues;
    }

    @Override
    public void decodeParams() {
        super.decodeParams();
        // The zone id sits at index 1, one place after its slot in KEYS_OF_PARAMS, which is the
        // same layout checkParams expects.
        geoId = NumberUtils.parseByte(params[1]);
    }

    @Override
    public boolean checkParams(String[] params) {
        if (params.length < 8) {
            return false;
        }
        int pointNumber = NumberUtils.parseInt(params[7]);
        // Requires one entry for every point, so a count of 3 needs a length of 11 or more, and
        // the loop below stays within bounds.
        if (pointNumber > params.length - 8) {
            return false;
        }
        int index = 8;
        // A count of zero or less skips this loop and then fails the 1 to 10 range check at the
        // end.
        for (int i = 0; i < pointNumber; i++) {
            String lonAndLat = params[index++];
            if (!lonAndLat.contains("|")) {
                return false;
            }
            // The pipe is escaped because split takes a regex; split also drops trailing empty
            // strings, so "113.123456|" gives one part and fails.
            String[] lonAndLats = lonAndLat.split("\\|");
            if(lonAndLats.length != 2) {
                return false;
            }

            try {
                String lon = lonAndLats[0];
                String lat = lonAndLats[1];

                if(isNotLonLatFormat(lon)) {
                    return false;
                }

                if(isNotLonLatFormat(lat)) {
                    return false;
                }

                // Text like "1a3.123456" passes the dot test but makes parseDouble throw, and the
                // catch turns that into false.
                double _lon = Double.parseDouble(lon);
                if(_lon < -180 || _lon > 180) {
                    return false;
                }
                double _lat = Double.parseDouble(lat);
                if(_lat < -90 || _lat > 90) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // The fixed fields are checked next: id in one or two characters and 1 to MAX_ID, mode in
        // one character or empty and 0 to 3, interval 5 to 86400, radius 100 to 100000 and point
        // count 1 to 10, each with a length cap.
        return super.checkParams(params)
                            && (params[1].length() == 2 || params[1].length() == 1)
                            && (params[2].length() == 1 || params[2].isEmpty())
                            && params[5].length() <= 5
                            && params[6].length() <= 6
                            && params[7].length() <= 2
                            && MatcherUtil.matchesRangeDEC(params[1], 1, MAX_ID)
                            && MatcherUtil.matchesRangeDEC(params[2], 0, 3)
                            && MatcherUtil.matchesRangeDEC(params[5], 5, 86400)
                            && MatcherUtil.matchesRangeDEC(params[6], 100, 100000)
                            && MatcherUtil.matchesRangeDEC(params[7], 1, 10);
    }

    /**
     * 用于判断经纬度格式是否正确
     */
    private static boolean isNotLonLatFormat(String lonLat) {
        // A true result means malformed: "113.123456" passes, but "113", "113.12" and "1.2.3"
        // fail; only the six characters after the dot are counted, not the part before it or a
        // sign.
        if(!lonLat.contains(".")) {
            return true;
        }

        String[] split = lonLat.split("\\.");
        if(split.length != 2) {
            return true;
        }

        // 小数点后面必须有六位数
        return split[1].length() != 6;
    }

    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        // Index 1 is where decodeParams and checkParams read the zone id.
        return 1;
    }

    @Override
    public List<Object> getMultipleEncodeParam() {
        List<Object> geoIdList = new ArrayList<>();
        for(int i=1; i<=MAX_ID; i++) {
            geoIdList.add(i);
        }
        return geoIdList;
    }

    @Override
    public String[] getParamsValues() {
        // The result has nine slots: indexes 0 to 7 are copied as they are and index 8 holds the
        // joined points. params must hold 8 plus the point count entries, which checkParams
        // ensures.
        String[] values = new String[getParamsKeys().length + 1];
        // 先把前边8个给拷贝过来
        System.arraycopy(params, 0, values, 0, 8);

        // 其余的经纬度点用逗号拼接
        StringBuilder sb = new StringBuilder();
        int pointNumber = NumberUtils.parseInt(params[7]);
        int index = 8;
        for (int i = 0; i < pointNumber; i++) {
            sb.append(params[index++]);
            // The comma goes only between entries, so "a|b" and "c|d" become "a|b,c|d", the form
            // that getLongitudeLatitude splits apart.
            if(i != pointNumber -1) {
                sb.append(",");
            }
        }

        values[8] = sb.toString();
        return values;
    }
///////////////////////////////////////////////////////////////////////////////////////////
//                                        GEOID Start
///////////////////////////////////////////////////////////////////////////////////////////


    public static String getModeStr(byte geoId) {
        return TrackAirProMMKV
                .instance()
                .get(KEY_MODE + geoId, "0");
    }

    public static String getCheckIntervalStr(byte geoId) {
        return TrackAirProMMKV
                .instance()
                .get(KEY_CHECK_INTERVAL + geoId, "60");
    }

    public static String getRadiusStr(byte geoId) {
        return TrackAirProMMKV
                .instance()
                .get(KEY_RADIUS + geoId, "100");
    }

    public static String getPointNumberStr(byte geoId) {
        return TrackAirProMMKV
                .instance()
                .get(KEY_POINT_NUMBER + geoId, "1");
    }

    public static String getLongitudeLatitudeStr(byte geoId) {
        return TrackAirProMMKV
                .instance()
                .get(KEY_LONGITUDE_LATITUDE+geoId, "0.000000|0.000000");
    }

    public static List<String> getLongitudeLatitude(byte geoId) {
        // Arrays.asList gives a fixed-size list, and the default string yields a single entry.
        return Arrays.asList(getLongitudeLatitudeStr(geoId).split(","));
    }

///////////////////////////////////////////////////////////////////////////////////////////
//                                        GEOID End
///////////////////////////////////////////////////////////////////////////////////////////
}
