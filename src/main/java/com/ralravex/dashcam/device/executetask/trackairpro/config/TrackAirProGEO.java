/*
 * Exposes geofence settings for zone IDs 1 to 40 by parsing the strings AT_GEO stores for each
 * zone. Mode, radius, check interval and point count are parsed numbers. Coordinates come from one
 * shared string per zone, split into a longitude list or a latitude list. getValidMinCheckInterval
 * combines getMode and getCheckInterval across every zone.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_GEO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.ArrayList;
import java.util.List;

public class TrackAirProGEO implements IProtocolConfig.GEO {

    @Override
    public byte getMode(byte geoID) {
        return NumberUtils.parseByte(AT_GEO.getModeStr(geoID));
    }

    @Override
    public int getRadius(byte geoID) {
        return NumberUtils.parseInt(AT_GEO.getRadiusStr(geoID));
    }

    @Override
    public int getCheckInterval(byte geoID) {
        return NumberUtils.parseInt(AT_GEO.getCheckIntervalStr(geoID));
    }

    /**
     * Scans zones 1 to 40 and keeps the smallest check interval among zones whose mode is above
     * zero. For example, enabled zones with intervals 30 and 10 give 10. If no zone is enabled, it
     * returns 0 rather than Integer.MAX_VALUE.
     */
    @Override
    public int getValidMinCheckInterval() {
        int min = Integer.MAX_VALUE;
        for (byte i = 1; i <= 40; i++) {
            byte mode = getMode(i);
            if (mode > 0) {
                int ci = getCheckInterval(i);
                min = Math.min(min, ci);
            }
        }
        if (min == Integer.MAX_VALUE) {
            return 0;
        }
        return min;
    }

    @Override
    public int getPointNumber(byte geoID) {
        return NumberUtils.parseInt(AT_GEO.getPointNumberStr(geoID));
    }

    @Override
    public List<Double> getLongitude(byte geoID) {
        return getLocationInfoByType(geoID, true);
    }

    @Override
    public List<Double> getLatitude(byte geoID) {
        return getLocationInfoByType(geoID, false);
    }

    /**
     * Expects pairs in the form "lon|lat,lon|lat". Index 0 of each pair is the longitude and index
     * 1 the latitude, so "121.5|25.0,121.6|25.1" gives longitudes [121.5, 121.6]. Pairs without a
     * pipe are skipped. An empty stored string returns null, not an empty list.
     */
    private List<Double> getLocationInfoByType(byte geoID, boolean getLongitude) {
        String locationInfo = AT_GEO.getLongitudeLatitudeStr(geoID);
        if (!TextUtils.isEmpty(locationInfo)) {
            List<Double> list = new ArrayList<>();
            String[] points = locationInfo.split(",");
            for (String point : points) {
                if (!TextUtils.isEmpty(point) && point.contains("|")) {
                    String[] locationArr = point.split("\\|");
                    list.add(NumberUtils.parseDouble(locationArr[getLongitude ? 0 : 1]));
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public byte getMaxID() {
        // 0x28 is 40, the same upper bound the loop in getValidMinCheckInterval uses.
        return 0x28;
    }
}
