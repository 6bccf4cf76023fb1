/*
 * Holds one shared set of GNSS position data decoded from NMEA text. getGNSSData clears the
 * used-satellite IDs and the signal map on the singleton, then walks a batch of sentences, copies
 * raw fields from GSA, RMC, GGA and GSV into string fields, and hands the GSV satellites to
 * GNSSInfoManager. Other fields are never reset, so a field missing from a batch keeps its earlier
 * value. Getters parse the strings on demand, and isEmpty tells whether enough fields have
 * arrived.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.SlowLogControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 提供GNSS信息
 */
public class GNSSData {
    public static final String TAG = "GNSSData";
    /**
     * Raw NMEA field text, kept as strings and parsed only in the getters; null until a matching
     * sentence arrives.
     */
    String gsaNavMode = null;
    String hdop = null;
    String latitude = null;
    String rmcStatus = null;
    String longitude = null;
    /**
     * Hemisphere flags from RMC fields 4 and 6; ddMMToDD does not apply them.
     */
    boolean isSouthLatitude = false;
    boolean isWestLongitude = false;
    String date = null;
    String time = null;
    String speed = null;
    String degree = null;
    String altitude = null;
    public static final short MAX_SPEED = 220;
    /**
     * Satellite IDs from GSA fields 3 to 14, appended across every GSA sentence in a batch.
     */
    final List<String> idOfSatelliteUsedForFix = new ArrayList<>();
    /**
     * Satellite ID to signal strength text from GSV, keyed by ID alone, so a later satellite with
     * the same ID replaces the earlier value.
     */
    final ArrayMap<String, String> svId$SignalStrength = new ArrayMap<>();

    private GNSSData() {}

    /**
     * Class initialization creates the single instance on the first getInstance call.
     */
    private static class SingleHolder {
        private static final GNSSData INSTANCE = new GNSSData();
    }

    public static GNSSData getInstance() {
        return SingleHolder.INSTANCE;
    }

    // NMEA sentence time format
    private final static ThreadLocal<SimpleDateFormat> FORMAT_FOR_GPS = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // SimpleDateFormat keeps parse state, so each thread gets its own copy. The pattern
            // reads the RMC date ddmmyy followed by the time, in GMT: "230394" + "123519.000".
            SimpleDateFormat f = new SimpleDateFormat("ddMMyyHHmmss.SSS");
            f.setTimeZone(TimeZone.getTimeZone("gmt"));
            return f;
        }
    };

    /**
     * Returns epoch milliseconds, or null when parsing fails; a null date or time becomes the text
     * "null" and fails to parse.
     */
    private Long parseGpsUtcTime(String date, String time) {
        String dateStr = date + time;
        SimpleDateFormat df = FORMAT_FOR_GPS.get();
        if (df == null) {
            return null;
        }
        Long result = null;
        try {
            Date date1 = df.parse(dateStr);
            if (date1 != null) {
                result = date1.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    void printData(List<String> nmeaStringList, boolean isUserSend) {
        // Logs only for a user request or with NMEA logging on, and only when SlowLogControl.isLog
        // allows this instance's hash; sentences are joined with no separator.
        if (!isUserSend && !GNSSManager.isOpenNmeaLog) {
            return;
        }
        if (!SlowLogControl.isLog(this.hashCode())) {
            return;
        }
        LoggerUtil.i("0601", TAG, "nav mode=" + gsaNavMode + ",HDOP=" + hdop + ",speed=" + speed + ",status=" + rmcStatus + ",degree=" + degree + ",alt=" + altitude + ",lat=" + latitude + ",lon=" + longitude + ",date=" + date + ",time=" + time);
        StringBuilder sb = new StringBuilder();
        for (String s : nmeaStringList) {
            sb.append(s);
        }
        LoggerUtil.i("0601", TAG, "NMEA=" + sb.toString().trim());
    }

    /**
     * Converts DDMM.MMMMM/DDDMM.MMMMM to DD.DDDDD
     */
    public double ddMMToDD(String ddmm) {
        // The sign is not applied. Example: "3723.2475" divided by 100 is 37.232475, so deg is 37,
        // then 37 + 23.2475 / 60 = 37.387458.
        double l = NumberUtils.parseDouble(ddmm);
        int deg = (int) (l / 100);
        return deg + (l - deg * 100) / 60;
    }

    /**
     * True if any of these eight fields is empty; rmcStatus and degree are not checked.
     */
    boolean isEmpty() {
        return TextUtils.isEmpty(gsaNavMode)
                || TextUtils.isEmpty(hdop)
                || TextUtils.isEmpty(date)
                || TextUtils.isEmpty(time)
                || TextUtils.isEmpty(speed)
                || TextUtils.isEmpty(altitude)
                || TextUtils.isEmpty(latitude)
                || TextUtils.isEmpty(longitude);
    }

    public int getGsaNavMode() {
        // Parsed as a double, then truncated to int.
        return (int) NumberUtils.parseDouble(gsaNavMode); // 3 -> 3D fix
    }

    public String getRmcStatus() {
        return rmcStatus; // A -> valid data, v -> invalid data
    }

    public double getHdop() {
        return NumberUtils.parseDouble(hdop);
    }

    public Long getUtcTime() {
        return parseGpsUtcTime(date, time);
    }

    /**
     * @return 单位 千米/小时
     */
    public float getSpeed() {
        // Speed arrives in knots, and 1.852 converts it to km/h, so "10.0" gives 18.52.
        return (float) (NumberUtils.parseDouble(speed) * 1.852);
    }

    public double getAltitude() {
        return NumberUtils.parseDouble(altitude);
    }

    public GNSSLocation getLocation(long curTime) {
        // Passes this shared instance and the caller's time to GNSSLocation.create.
        return GNSSLocation.create(this, curTime);
    }

    /**
     * Returns the singleton, not a new object, so callers share the result and a later call
     * overwrites it. Each sentence is matched by substring in the order GSA, RMC, GGA, GSV; a
     * sentence that does not start with "$" is logged and skipped.
     */
    public static GNSSData getGNSSData(List<String> nmeaStringList) {
        GNSSData gnssData = getInstance();
        List<GNSSSatellite> gnssSatellites = new ArrayList<>();
        gnssData.idOfSatelliteUsedForFix.clear();
        gnssData.svId$SignalStrength.clear();
        for (String originNMEA : nmeaStringList) {
            if (!originNMEA.startsWith("$")) {
                LoggerUtil.i("0601", TAG, "NMEA=" + originNMEA + " is not start with $");
                continue;
            }
            if (originNMEA.contains("GSA")) { //$--GSA,a,x,xx,xx,xx,xx,xx,xx,xx,xx,xx,xx,xx,x.x,x.x,x.x,*hh
                // A limit of -1 keeps empty trailing fields so indexes stay fixed; 17 fields are
                // needed to reach HDOP at index 16.
                String[] nmea = originNMEA.split(",", -1);
                if (nmea.length < 17) {
                    LoggerUtil.i("0601", TAG, "NMEA=" + originNMEA + " length wrong");
                    continue;
                }
                gnssData.gsaNavMode = nmea[2];
                // GGA also writes hdop, so whichever of GSA or GGA comes later in the list wins.
                gnssData.hdop = nmea[16];
                // GNSS satellites used
                for (int i = 3; i < 15; i++) {
                    String satId = nmea[i];
                    if (!TextUtils.isEmpty(satId)) gnssData.idOfSatelliteUsedForFix.add(satId);
                }
            } else if (originNMEA.contains("RMC")) { //$--RMC,xxxxxx.xx,A,xxxx.xxxx,q,xxxxx.xxxx,r,x.xs,xy.y,xxxxxx,x.y,w*hh
                String[] nmea = originNMEA.split(",", -1);
                if (nmea.length < 10) {
                    LoggerUtil.i("0601", TAG, "NMEA=" + originNMEA + " length wrong");
                    continue;
                }
                // Ten fields reach the date at index 9; field 1 is time, 2 status, 3 and 5
                // position, 7 speed, 8 course.
                gnssData.isSouthLatitude = "S".equalsIgnoreCase(nmea[4]);
                gnssData.isWestLongitude = "W".equalsIgnoreCase(nmea[6]);
                gnssData.rmcStatus = nmea[2];
                gnssData.latitude = nmea[3];
                gnssData.longitude = nmea[5];
                gnssData.date = nmea[9];
                gnssData.time = nmea[1];
                gnssData.speed = nmea[7];
                gnssData.degree = nmea[8];
            } else if (originNMEA.contains("GGA")) { //$--GGA,xxxxxx.xx,xxxx.xxxx,q,xxxxx.xxxx,r,x,xx,x.s,xx.x,y.y,z,e.e,t*hh
                String[] nmea = originNMEA.split(",", -1);
                if (nmea.length < 10) {
                    LoggerUtil.i("0601", TAG, "NMEA=" + originNMEA + " length wrong");
                    continue;
                }
                // GGA field 8 is HDOP and field 9 is altitude.
                gnssData.hdop = nmea[8];
                gnssData.altitude = nmea[9];
            } else if (originNMEA.contains("GSV")) { //$--GSV,x,x,xx,xx,xx,xx,xx.xx,xx,xx*hh
                // The checksum is cut at the last '*' before splitting, so it does not stick to
                // the last strength field.
                int index = originNMEA.lastIndexOf('*');//有的NMEA没有校验和参数
                if (index != -1) {
                    originNMEA = originNMEA.substring(0, index);
                }

                String[] nmea = originNMEA.split(",", -1);
                if (nmea.length < 5){
                    LoggerUtil.i("0601", TAG, "NMEA=" + originNMEA + " length wrong");
                    continue;
                }
                // Talker ID between "$" and "GSV", for example "GP" from "$GPGSV".
                String gnssId = originNMEA.substring(1, originNMEA.indexOf("GSV"));
                // satellite with signal strength
                for (int i = 4; i < nmea.length; i = i + 4) {
                    if (nmea.length - i < 4) {
                        break;
                    }
                    String svId = nmea[i];
                    String elev = nmea[i + 1];
                    String az = nmea[i + 2];
                    String cno = nmea[i + 3];
                    GNSSSatellite gnssSatellite = new GNSSSatellite();
                    gnssSatellite.setGnssId(gnssId);
                    gnssSatellite.setSvId(svId);
                    gnssSatellite.setSvSignalStrength(cno);
                    // Satellites without an ID or a strength are still listed but are not put in
                    // the strength map.
                    if (!TextUtils.isEmpty(svId) && !TextUtils.isEmpty(cno)) {
                        gnssData.svId$SignalStrength.put(svId, cno);
                    }
                    gnssSatellite.setElevation(elev);
                    gnssSatellite.setAzimuth(az);
                    gnssSatellites.add(gnssSatellite);
                }
            }
        }
        // A fresh list is built on each call and passed on; it is not kept here.
        GNSSInfoManager.addSatellite(gnssSatellites);
        return gnssData;
    }

    public int getNumberOfSatellitesInUse() {
        // Counts the IDs gathered from all GSA sentences of the last batch.
        return idOfSatelliteUsedForFix.size();
    }

    /**
     * 取使用的最高的三个GPS信号强度平均值
     */
    public double getSignalStrength() {
        // Used satellites with no known strength count as 0. The list is sorted ascending, up to
        // three values are summed from the top, and the sum is always divided by 3: [40, 35, 20,
        // 10] gives 31.67, a single 30 gives 10, and no satellites give 0.
        double result = 0;
        List<Double> noList = new ArrayList<>();
        double no;
        for (String svId : idOfSatelliteUsedForFix) {
            no = 0;
            String cno = svId$SignalStrength.get(svId);
            if (!TextUtils.isEmpty(cno)) {
                no = NumberUtils.parseDouble(cno);
            }
            noList.add(no);
        }
        Collections.sort(noList);
        int count = 3;
        for (int i = noList.size() - 1; i >= 0; i--) {
            count--;
            result += noList.get(i);
            if (count <= 0) {
                break;
            }
        }

        return result /= 3;
    }

    @Override
    public String toString() {
        return "Valid NMEA," +
                "nav mode=" + gsaNavMode +
                ",HDOP=" + hdop +
                ",speed=" + speed +
                ",status=" + rmcStatus +
                ",degree=" + degree +
                ",alt=" + altitude +
                ",lat=" + latitude +
                ",lon=" + longitude +
                ",date=" + date +
                ",time=" + time;
    }
}
