/*
 * Turns the last GNSS location into report fields and tracks satellite signal data, all through
 * static methods and shared static state. getGNSSInfo builds a fixed seven-string array: accuracy,
 * speed, bearing, altitude, longitude, latitude, UTC time. Protocol config, motion state, OWH mode
 * and the command decide which fields are filled. fillGNSSInfo copies that array into callers'
 * buffers, and getMultiLocationForFRI joins it with cell info into one comma-separated string.
 * addSatellite replaces the shared satellite list, sorted strongest first, and persists the top
 * five to MMKV. The QMS getters return live values when the last state was boot or ignition is on,
 * and otherwise the persisted HDOP, UTC time and satellites.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOWH;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GNSSInfoManager {

    private static final String TAG = "GNSSInfoManager";
    private static final String KEY_GNSS_LAST_HDOP = "KEY_GNSS_LAST_HDOP";
    private static final String KEY_GNSS_LAST_UTC_TIME = "KEY_GNSS_LAST_UTC_TIME";
    private static final String KEY_GNSS_SATELLITE_LIST = "KEY_GNSS_SATELLITE_LIST";
    /**
     * Replaced as a whole by addSatellite and kept sorted by descending signal strength; readers
     * iterate whichever list reference they get.
     */
    private static volatile List<GNSSSatellite> mSatelliteList = new ArrayList<>();
    private static byte mGNSSState;
    /**
     * Scratch counters reset at the start of each getGpsSignalLevel call: [0] counts satellites at
     * 10 or more, [1] at 25 or more, [2] at 20 or more.
     */
    private static final int[] GPS_LEVEL_ARR = new int[3];

    /**
     * SOURCE retention drops the annotation from class files; only its byte constants matter at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GNSSState
    {
        byte NOT_WORKING = 0;
        byte WORKING = 1;
    }

    public static String getLastUTCTime() {
        return getUTCTime(GNSSManager.getLastLocation());
    }

    public static String getUTCTime(GNSSLocation gnssLocation) {
        if (gnssLocation != null)
            return DateTimeUtil.getGMT(gnssLocation.getTime());
        return null;
    }

    /**
     * 将lastUTCTime拆分成byte型数据添加到list里面，到时候组H
     */
    public static void addLastUTCTimeForHex(List<Object> dataList) {
        GNSSLocation lastLocation = GNSSManager.getLastLocation();
        if (lastLocation != null) {
            // A GMT calendar makes the fields UTC; Calendar months are 0-based, hence the +1 for
            // month below.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            calendar.setTimeInMillis(lastLocation.getTime());
            int year = calendar.get(Calendar.YEAR);
            // The year takes two entries (high and low parts), so the list always grows by seven:
            // year high, year low, month, day, hour, minute, second.
            dataList.add(NumberUtils.getHigh(year));
            dataList.add(NumberUtils.getLow(year));
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            dataList.add(month);
            dataList.add(day);
            dataList.add(hour);
            dataList.add(minute);
            dataList.add(second);
        } else {
            // Without a location, seven zeros keep the same layout for the receiver.
            for (int i = 0; i < 7; i++) {
                dataList.add(0);
            }
        }
    }

    public static void fillGNSSInfo(String[] gnssInfoArray, int offset) {
        fillGNSSInfo(null, gnssInfoArray, offset);
    }

    public static void fillGNSSInfo(String cmd, String[] gnssInfoArray, int offset) {
        String[] gnssInfo = getGNSSInfo(cmd, GNSSManager.getLastLocation());
        // All seven fields are copied starting at offset, so the target needs at least offset + 7
        // slots or arraycopy throws; the 8-slot history entry with offset 1 fits exactly.
        System.arraycopy(gnssInfo, 0, gnssInfoArray, offset, gnssInfo.length);
    }

    public static String[] getGNSSInfo(String cmd, GNSSLocation gnssLocation) {
        // Without a location every field stays null; a disabled config flag leaves only its own
        // field null.
        String gnssAccuracy = null;
        String speed = null;
        String bearing = null;
        String altitude = null;
        String longitude = null;
        String latitude = null;
        String gnssUTCTime = null;

        if (gnssLocation != null) {
            gnssAccuracy = String.valueOf(GNSSManager.getGnssAccuracy(gnssLocation));
            if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportSpeed()) {
                // Speed is converted from m/s to km/h only for motion status "12" or "22"; any
                // other status reports zero.
                switch (MotionStateManager.getInstance().getMotionStatus()) {
                    case "12":
                    case "22":
                        speed = NumberUtils.doubleToStr_1(GNSSManager.m_sToKm_h(gnssLocation.getSpeed()));
                        break;
                    default:
                        speed = NumberUtils.doubleToStr_1(0.0);
                        break;
                }
            }
            if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportAzimuth()) {
                // Bearing is rounded to whole degrees.
                bearing = String.valueOf((int) NumberUtils.round(gnssLocation.getBearing(), 0));
            }
            if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportAltitude()) {
                altitude = NumberUtils.doubleToStr_1(gnssLocation.getAltitude());
            }
            // Position is reported in OWH mode 0, for SOS, or in mode 3 during working hours
            if (MessageOWH.At.getOWHMode() == 0 || "SOS".equals(cmd) || (MessageOWH.At.getOWHMode() == 3 && MessageOWH.At.isInWorkingHours())) {
                longitude = NumberUtils.doubleToStr_6(gnssLocation.getLongitude());
                latitude = NumberUtils.doubleToStr_6(gnssLocation.getLatitude());
            }
            // UTC time is filled whenever a location exists, regardless of the flags above.
            gnssUTCTime = getUTCTime(gnssLocation);
        }
        return new String[]{gnssAccuracy, speed, bearing, altitude, longitude, latitude, gnssUTCTime};
    }

    public static String getMultiLocationForFRI(List<Pair<GNSSLocation, String[]>> multiLocationInfoList) {
        StringBuilder builder = new StringBuilder();
        // An empty input list is changed in place: one pair of the last location and current cell
        // info is appended, so there is always at least one entry to output.
        if (multiLocationInfoList.isEmpty()){
            multiLocationInfoList.add(new Pair<>(GNSSManager.getLastLocation(), CellInfoNetworkDataManager.getCellInfo(null)));
        }
        for (int i = 0, size = multiLocationInfoList.size(); i < size; i++) {
            Pair<GNSSLocation, String[]> pair = multiLocationInfoList.get(i);
            String[] gnssInfo = getGNSSInfo(null, pair.first);
            // With ignition off, a present accuracy is replaced by the HDOP when
            // isFixWhenIgnOffForFRI holds, and by "0" otherwise.
            if (!IgnitionManager.getInstance().isIgnitionOn() && gnssInfo[0] != null) {
                gnssInfo[0] = GNSSManager.isFixWhenIgnOffForFRI() ? String.valueOf(GNSSManager.getHdop(pair.first == null ? null : pair.first.getHdop())) : "0";
            }
            // Every field, null or not, ends with a comma, and entries are joined by one more
            // comma, so two entries read "a,…,z,,a2,…,z2," with a trailing comma.
            for (String info : gnssInfo) {
                if (info != null)
                    builder.append(info);
                builder.append(",");
            }
            for (String info : pair.second) {
                if (info != null)
                    builder.append(info);
                builder.append(",");
            }
            if (i != size - 1)
                builder.append(",");
        }
        return builder.toString();
    }

    /**
     * Number of GNSS Position in Buffer: [byte]
     * 获取GNSS位置总数
     */
    public static byte getNumberOfGNSSPosition() {
        // There is no multi-position buffer here: 1 when a last location exists, 0 otherwise.
        return (byte) (GNSSManager.getLastLocation() == null ? 0 : 1);
    }

    /**
     * 获取GNSS状态
     */
    public static byte getGNSSState() {
        return mGNSSState;
    }

    public static void setGNSSState(byte gnssState) {
        mGNSSState = gnssState;
    }

    /**
     * 获取最后一次已保存的HDOP
     */
    public static int getLastGNSSHDOPForQms(){
        // Boot or ignition on gives the live HDOP; otherwise the value saved by saveLastHDOP,
        // defaulting to 0.
        if (SaveStateManager.getInstance().isLastStateBoot() || IgnitionManager.getInstance().isIgnitionOn()) {
            return GNSSManager.getLatestHdop();
        }
        return DefMMKV.instance().getInt(KEY_GNSS_LAST_HDOP, 0);
    }

    /**
     * 获取最后一次已保存的lastUTCTime
     */
    public static String getLastGNSSUTCTimeForQms(){
        if (SaveStateManager.getInstance().isLastStateBoot() || IgnitionManager.getInstance().isIgnitionOn()) {
            return getLastUTCTime();
        }
        // The live UTC time is passed as the default when reading the saved value.
        return DefMMKV.instance().get(KEY_GNSS_LAST_UTC_TIME, getLastUTCTime());
    }

    /**
     * 获取最后一次已保存的最佳卫星参数
     */
    public static List<GNSSSatellite> getBestSatelliteList() {
        if (SaveStateManager.getInstance().isLastStateBoot() || IgnitionManager.getInstance().isIgnitionOn()) {
            // Live state gives the top five of the current list; otherwise the JSON saved by
            // addSatellite is read back.
            return getBestSatelliteListForQms();
        }
        return getBestSatelliteListFromCache();
    }

    private static List<GNSSSatellite> getBestSatelliteListForQms() {
        ArrayList<GNSSSatellite> arrayList = new ArrayList<>();
        for (GNSSSatellite gnssSatellite : mSatelliteList) {
            arrayList.add(gnssSatellite);
            // Stops at five; since addSatellite sorts strongest first, these are the five
            // strongest.
            if (arrayList.size() == 5)
                break;
        }
        return arrayList;
    }

    public static List<GNSSSatellite> getSatelliteList() {
        // Returns the shared list itself, not a copy.
        return mSatelliteList;
    }

    public static int getSatelliteSize() {
        return mSatelliteList.size();
    }

    public static String getSatellitePower(double s) {
        // Rounds to a whole number and caps it at 99: 42.6 gives "43" and 120.0 gives "99".
        return String.valueOf(Math.min((int) NumberUtils.round(s, 0), 99));
    }

    /**
     * GNSS signal level (0-3) derived from the satellite signal strengths
     */
    public static byte getGpsSignalLevel() {
        GPS_LEVEL_ARR[0] = 0;
        GPS_LEVEL_ARR[1] = 0;
        GPS_LEVEL_ARR[2] = 0;
        for (GNSSSatellite gnssSatellite : mSatelliteList) {
            if (gnssSatellite == null)
                continue;
            if (gnssSatellite.getSignalStrength() >= 10) {
                GPS_LEVEL_ARR[0]++;
            }
            if (gnssSatellite.getSignalStrength() >= 25) {
                GPS_LEVEL_ARR[1]++;
            }
            if (gnssSatellite.getSignalStrength() >= 20) {
                GPS_LEVEL_ARR[2]++;
            }
        }
        byte value = 0;
        // Checks the strictest level first, and null satellites are skipped. For strengths 30, 28,
        // 26, 12: three are at 20 or more, which is under four, and three are at 25 or more, so
        // the level is 2. The level is 0 when none of the thresholds is met.
        if (GPS_LEVEL_ARR[2] >= 4) {
            value = 3;
        } else if (GPS_LEVEL_ARR[1] >= 3) {
            value = 2;
        } else if (GPS_LEVEL_ARR[0] >= 3) {
            value = 1;
        }
        return value;
    }

    public static boolean isSignalNormal() {
        int count = 0;
        for (GNSSSatellite gnssSatellite : mSatelliteList) {
            // Signal counts as normal when at least four satellites reach strength 30.
            if (gnssSatellite.getSignalStrength() >= 30) {
                count++;
            }
        }
        return count >= 4;
    }

    public static void addSatellite(List<GNSSSatellite> list) {
        // Sorts the caller's list in place by descending strength, adopts that same list as the
        // shared one, then persists its top five.
        Collections.sort(list, (o1, o2) -> Double.compare(o2.getSignalStrength(), o1.getSignalStrength()));
        mSatelliteList = list;
        saveBestSatelliteList();
    }

    /**
     * 保存最后一次的HDOP
     */
    public static void saveLastHDOP(){
        // Snapshots the live HDOP so getLastGNSSHDOPForQms can return it after ignition off.
        DefMMKV.instance().saveInt(KEY_GNSS_LAST_HDOP, GNSSManager.getLatestHdop());
    }

    /**
     * 保存最后一次的UTCTime
     */
    public static void saveLastUTCTime(){
        DefMMKV.instance().save(KEY_GNSS_LAST_UTC_TIME, getLastUTCTime());
    }

    /**
     * 保存最佳卫星的GPS信息
     */
    private static void saveBestSatelliteList(){
        // Each satellite update overwrites the stored JSON with the current top five.
        String json = GsonUtils.toJson(getBestSatelliteListForQms());
        DefMMKV.instance().save(KEY_GNSS_SATELLITE_LIST, json);
    }

    /**
     * 获取已保存的最佳卫星GPS信息
     */
    private static List<GNSSSatellite> getBestSatelliteListFromCache(){
        String json = DefMMKV.instance().get(KEY_GNSS_SATELLITE_LIST);
        List<GNSSSatellite> satelliteList = null;
        try {
            // Any parse exception is caught and printed, and null is returned.
            satelliteList = GsonUtils.fromJson(json, new TypeToken<List<GNSSSatellite>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return satelliteList;
    }

    public static String toJson(GNSSLocation gnssLocation) throws JSONException {
        // A null location gives a null result.
        String result = null;
        if (gnssLocation != null) {
            result = GNSSLocation.toJson(gnssLocation);
        }
        return result;
    }

    public static GNSSLocation fromJson(String result) throws JSONException {
        // Null or empty input gives null; malformed JSON throws JSONException from the JSONObject
        // constructor.
        if (TextUtils.isEmpty(result))
            return null;
        JSONObject jsonObject = new JSONObject(result);
        return GNSSLocation.fromJson(jsonObject);
    }

}
