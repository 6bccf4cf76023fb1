/*
 * Builds Android Location objects that also carry receiver fields (satellites in use, signal
 * strength, nav mode, RMC status, HDOP, real-time and PDS flags). They come either from parsed
 * GNSSData through create or from a JSON snapshot through fromJson, and toJson writes the matching
 * snapshot. create converts the speed, signs latitude and longitude by hemisphere, and falls back
 * to GNSSManager's last known bearing when the data has none. copyLockLocation overwrites one
 * instance's motion and position with another's, and toString serialises through Gson.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.location.Location;
import android.location.LocationManager;

import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 由GNSS数据生成的Location对象
 */
public class GNSSLocation extends Location {

    /***
     * 使用中的卫星数
     */
    private int numberOfSatellitesInUse;

    /***
     * 接收机实时信号强度
     */
    private double signalStrength;

    /**
     * Filled in create from the GSA navigation mode of GNSSData and carried in the JSON snapshot
     * under navMode.
     */
    private int navMode;

    private String rmcStatus;

    private boolean isRealTimeLocation;

    //水平精度因子
    private String hdop;

    private boolean isFromPDS;

    /**
     * Private, so instances come only from create or fromJson; the argument becomes Location's
     * provider.
     */
    private GNSSLocation(String provider) {
        super(provider);
    }

    private GNSSLocation(Location location) {
        super(location);
    }

    public int getNumberOfSatellitesInUse() {
        return numberOfSatellitesInUse;
    }

    public void setNumberOfSatellitesInUse(int numberOfSatellitesInUse) {
        this.numberOfSatellitesInUse = numberOfSatellitesInUse;
    }

    public double getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(double signalStrength) {
        this.signalStrength = signalStrength;
    }

    public int getNavMode() {
        return navMode;
    }

    public void setNavMode(int navMode) {
        this.navMode = navMode;
    }

    public String getRmcStatus() {
        return rmcStatus;
    }

    public void setRmcStatus(String rmcStatus) {
        this.rmcStatus = rmcStatus;
    }

    public boolean isRealTimeLocation() {
        return isRealTimeLocation;
    }

    public void setRealTimeLocation(boolean realTimeLocation) {
        isRealTimeLocation = realTimeLocation;
    }

    public String getHdop() {
        return hdop;
    }

    public void setHdop(String hdop) {
        this.hdop = hdop;
    }

    public void setFromPDS(boolean fromPDS) {
        isFromPDS = fromPDS;
    }

    public boolean isFromPDS() {
        return isFromPDS;
    }

    public static GNSSLocation create(GNSSData data, long time) {
        // The provider here is always GPS_PROVIDER; accuracy and elapsed-realtime nanos are not
        // set on this path.
        GNSSLocation location = new GNSSLocation(LocationManager.GPS_PROVIDER);
        location.setHdop(data.hdop);
        location.setNavMode(data.getGsaNavMode());
        location.setRmcStatus(data.getRmcStatus());
        // Location speed is in metres per second, so the source speed is divided by 3.6, treating
        // it as km/h: 72 becomes 20.0.
        location.setSpeed((float) (data.getSpeed() / 3.6));
        location.setTime(time);

        double longitude = data.ddMMToDD(data.longitude);
        // The hemisphere flags decide the sign: a west longitude or a south latitude turns the
        // converted value negative, following Location's signed-degree convention.
        longitude = data.isWestLongitude ? -longitude : longitude;
        location.setLongitude(longitude);

        double latitude = data.ddMMToDD(data.latitude);
        latitude = data.isSouthLatitude ? -latitude : latitude;
        location.setLatitude(latitude);

        // An empty degree string, or a parse that yields null, means this data has no course, so
        // the previous fix's bearing is reused; with no previous fix the bearing stays unset.
        Float bearing = StringUtils.isEmpty(data.degree) ? null : NumberUtils.parseFloat(data.degree);
        if (bearing == null) {
            Location lastLocation = GNSSManager.getLastLocation();
            if (lastLocation != null) {
                location.setBearing(lastLocation.getBearing());
            }
        } else {
            location.setBearing(bearing);
        }
        location.setAltitude(data.getAltitude());
        return location;
    }

    public static GNSSLocation fromJson(JSONObject json) throws JSONException {
        // Keys mirror the getter names that toJson writes. A missing numeric key comes back as NaN
        // from optDouble or 0 from optLong and optInt, and a missing string comes back empty, so a
        // partial snapshot does not throw.
        String provider = json.optString("getProvider");
        GNSSLocation location = new GNSSLocation(provider);
        location.setAccuracy((float) json.optDouble("getAccuracy"));
        location.setAltitude(json.optDouble("getAltitude"));
        location.setBearing((float) json.optDouble("getBearing"));
        location.setElapsedRealtimeNanos(json.optLong("getElapsedRealtimeNanos"));
        location.setLatitude(json.optDouble("getLatitude"));
        location.setLongitude(json.optDouble("getLongitude"));
        location.setSpeed((float) json.optDouble("getSpeed"));
        location.setTime(json.optLong("getTime"));
        // Satellite count, signal strength and the real-time and PDS flags are not in the
        // snapshot, so after a round trip they hold 0, 0.0 and false.
        location.setHdop(json.optString("hdop"));
        location.setNavMode(json.optInt("navMode"));
        location.setRmcStatus(json.optString("rmcStatus"));
        return location;
    }

    public static String toJson(GNSSLocation location) throws JSONException {
        JSONObject json = new JSONObject();
        // json.put with a NaN or infinite double throws JSONException, which is why this method
        // declares it; for example, an altitude of NaN aborts serialisation.
        json.put("getAccuracy", location.getAccuracy());
        json.put("getAltitude", location.getAltitude());
        json.put("getBearing", location.getBearing());
        json.put("getElapsedRealtimeNanos", location.getElapsedRealtimeNanos());
        json.put("getLatitude", location.getLatitude());
        json.put("getLongitude", location.getLongitude());
        json.put("getProvider", location.getProvider());
        json.put("getSpeed", location.getSpeed());
        json.put("getTime", location.getTime());
        json.put("hdop", location.getHdop());
        json.put("navMode", location.getNavMode());
        json.put("rmcStatus", location.getRmcStatus());
        return json.toString();
    }

    /***
     * 把锁定位置的速度、方向、高度和经纬度复制给最后一个位置对象
     * @param lastLocation 目标位置
     * @param lockLocation 锁定时缓存的位置
     */
    public static void copyLockLocation(GNSSLocation lastLocation,
                                        GNSSLocation lockLocation) {
        // Only speed, bearing, altitude and coordinates are copied; time, provider, accuracy and
        // the receiver fields of lastLocation keep their own values.
        lastLocation.setSpeed(lockLocation.getSpeed());
        lastLocation.setBearing(lockLocation.getBearing());
        lastLocation.setAltitude(lockLocation.getAltitude());
        lastLocation.setLongitude(lockLocation.getLongitude());
        lastLocation.setLatitude(lockLocation.getLatitude());
    }

    @Override
    public String toString() {
        try {
            // Gson reflects over the fields; if that throws, the stack trace is printed and
            // Location's own toString is returned instead.
            return GsonUtils.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }
}
