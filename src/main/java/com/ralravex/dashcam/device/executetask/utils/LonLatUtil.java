/*
 * Geometry helpers on longitude and latitude in degrees. getDistance returns the great-circle
 * distance in metres using the haversine formula, and isInCircle compares it with a fence radius.
 * isPointInPoly decides polygon membership by casting a ray toward higher latitude and counting
 * edge crossings. isInRectangleArea checks a latitude band and a longitude span that may wrap
 * across 180 degrees.
 */
package com.ralravex.dashcam.device.executetask.utils;

import java.util.List;

public class LonLatUtil {


    /**
     * 地球半径，单位米
     **/
    private static final double EARTH_RADIUS = 6378137;

    /**
     * 计算两个经度纬度之间的距离，结果以米为单位
     *
     * @return 米
     */
    public static synchronized double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {

        double radLat1 = rad(latitude1);
        double radLat2 = rad(latitude2);
        double latDifference = radLat1 - radLat2;
        double lonDifference = rad(longitude1) - rad(longitude2);
        // Haversine central angle. For example, (0,0) and (0,1) give latDifference 0.0174533 rad
        // and a central angle of about 0.0174533, which is 111319.49 m after scaling.
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDifference / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(lonDifference / 2), 2)));

        double roundingFactor = 10000; // 保留4位小数
        distance = distance * EARTH_RADIUS;
        // Rounds to 4 decimals by scaling by 10000, rounding and dividing, so 111319.490793
        // becomes 111319.4908.
        distance = Math.round(distance * roundingFactor) / roundingFactor;

        return distance;
    }

    public static synchronized boolean isInCircle(double longitude1, double latitude1, double longitude2, double latitude2, int fence) {
        // fence is in metres and the boundary counts as inside (<=).
        return Math.abs(getDistance(longitude1, latitude1, longitude2, latitude2)) <= fence;
    }

    private static synchronized double rad(double d) {
        return d * Math.PI / 180.0;
    }


    /**
     * 判断点是否在多边形内
     *
     * @param point   待判断的坐标点
     * @param polygon 多边形坐标点列表（按照顺时针或者逆时针连成的线）
     * @return false表示在多边形外，true表示在多边形内（边界上也表示在多边形内）
     */
    public static synchronized boolean isPointInPoly(List<LocationPoint> polygon, LocationPoint point) {
        int nCross = 0;
        int nCount = polygon.size();

        // The polygon must not be empty, because get(0) runs first. The loop then walks edges p1
        // to p2, and i % nCount closes the last edge back to vertex 0.
        LocationPoint p1 = polygon.get(0);
        for (int i = 1; i <= nCount; i++) {
            // A point equal to the current vertex counts as inside.
            if (point.longitude == p1.longitude && point.latitude == p1.latitude) {
                return true;
            }
            LocationPoint p2 = polygon.get(i % nCount);
            // 点在线的两端之外
            if (point.longitude < Math.min(p1.longitude, p2.longitude) || point.longitude > Math.max(p1.longitude, p2.longitude)) {
                p1 = p2;
                continue;
            }
            // 点在线的中间
            if (point.longitude > Math.min(p1.longitude, p2.longitude) && point.longitude < Math.max(p1.longitude, p2.longitude)) {
                // 点的y在交于线的y坐标以下，则是线以下
                if (point.latitude <= Math.max(p1.latitude, p2.latitude)) {
                    if (p1.longitude == p2.longitude && point.latitude >= Math.min(p1.latitude, p2.latitude)) {
                        return true;
                    }
                    // Horizontal edge: a point at the edge's latitude lies on it. Otherwise the
                    // point is below the edge and the ray crosses it.
                    if (p1.latitude == p2.latitude) {
                        if (p1.latitude == point.latitude) {
                            return true;
                        } else {
                            ++nCross;
                        }
                    }
                    else {
                        // Linear interpolation of the edge latitude at the point's longitude. For
                        // p1 (0,0), p2 (10,10) and point (5,3), crossY is 5; 3 < 5, so one
                        // crossing is counted.
                        double crossY = (point.longitude - p1.longitude) * (p2.latitude - p1.latitude) / (p2.longitude - p1.longitude) + p1.latitude;
                        // A difference under 2e-10 degrees is treated as lying on the edge and so
                        // inside.
                        if (Math.abs(point.latitude - crossY) < 0.0000000002) {
                            return true;
                        }
                        if (point.latitude < crossY) {
                            // 求交点
                            ++nCross;
                        }
                    }
                }
            } else {
                // 点的经度与端点p2相同时，结合下一条边判断是否穿越
                if (point.longitude == p2.longitude && point.latitude <= p2.latitude) {
                    // The ray passes exactly through vertex p2, so the next vertex p3, wrapping
                    // with % nCount, decides the count. If p1 and p3 lie on opposite sides of the
                    // point's longitude, the ray crosses once. If they lie on the same side,
                    // adding 2 keeps the parity unchanged.
                    LocationPoint p3 = polygon.get((i + 1) % nCount);
                    if (point.longitude >= Math.min(p1.longitude, p3.longitude) && point.longitude <= Math.max(p1.longitude, p3.longitude)) {
                        ++nCross;
                    } else {
                        nCross += 2;
                    }
                }
            }
            p1 = p2;
        }
        // An odd number of crossings means inside.
        return nCross % 2 != 0;
    }

    /**
     * 矩形区域判定
     * <p>
     * 当区域跨0经度线时 区域范围可能在左半球或者右半球也可能左右半球都占
     */
    public static boolean isInRectangleArea(double lon, double lat, double startLon, double endLon, double startLat, double endLat) {
        // The latitude band is checked first, with both bounds inclusive and in either order.
        if (!isInRange(lat, startLat, endLat)) {
            return false;
        }
        // A positive product means both longitudes are in the same hemisphere, so a plain range
        // test is enough.
        if (startLon * endLon > 0) {
            if (isInRange(lon, startLon, endLon)) {
                return true;
            }
        } else if (Math.abs(startLon) + Math.abs(endLon) < 180) {
            if (isInRange(lon, startLon, endLon)) {
                return true;
            }
        } else {
            // Otherwise the area wraps across 180. For startLon 170 and endLon -170, lon 175 falls
            // in [170,180] and lon -175 falls in [-180,-170], but lon 0 matches neither.
            double leftStartPoint = Math.max(startLon, endLon);
            boolean inMaxSide = isInRange(lon, leftStartPoint, 180);
            double leftEndPoint = Math.min(startLon, endLon);
            boolean inMinSide = isInRange(lon, leftEndPoint, -180);
            return inMaxSide || inMinSide;
        }
        return false;
    }

    private static boolean isInRange(double point, double start, double end) {

        // The test is inclusive and independent of argument order, so callers may pass bounds
        // either way round.
        return point >= Math.min(start, end) && point <= Math.max(start, end);
    }

    /**
     * A mutable point with public fields. isPointInPoly compares these doubles with ==, so a point
     * is inside by vertex match only when the coordinates are exactly equal.
     */
    public static class LocationPoint {
        public double longitude;
        public double latitude;

        public LocationPoint(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        public String toString() {
            return "LocationPoint{" +
                    "longitude=" + longitude +
                    ", latitude=" + latitude +
                    '}';
        }
    }
}
