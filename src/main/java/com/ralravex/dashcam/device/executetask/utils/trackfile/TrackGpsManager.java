/*
 * Records GNSS fixes as fixed 22-byte binary records in hourly track files, with storage and
 * writing left to the RalravexFileStorageManager base class. The single instance registers with
 * the event bus when it is created. Each SSA configuration event reruns init, which either starts
 * storage and joins the GNSSManager listeners, or releases storage and leaves them. While
 * registered, onLocation packs each fix that arrives with ignition on and passes it to write, and
 * getFileRelativePath picks the file for the current hour.
 */
package com.ralravex.dashcam.device.executetask.utils.trackfile;

import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECSSA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 保存轨迹定位数据，每小时一个文件：年月日/年月日_时0000.qgps
 */
public final class TrackGpsManager extends RalravexFileStorageManager implements GNSSManager.LocationChangeListener {
    private static final String TAG = "TrackGps";

    private String mFileName;
    /**
     * Calendar fields from the last path lookup. They all start at zero, so the first lookup
     * always builds a file name.
     */
    private short mYear;
    private byte mMonth;
    private byte mDay;
    private byte mHourOfDay;

    private TrackGpsManager() {
        // Registering here makes the subscribers below live from the first getInstance call.
        EventBus.getDefault().register(this);
    }

    private static class SingleHolder {
        private final static TrackGpsManager INSTANCE = new TrackGpsManager();
    }

    public static TrackGpsManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageSSA.At messageSSA) {
        init();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(AT_RECSSA messageSSA) {
        init();
    }

    @Override
    public void init() {
        // This check is rerun on every SSA event, so GNSS saving can be switched on or off at
        // runtime.
        if (ProtocolControl.get(IProtocolConfig.SSA.class).isSaveGnssData()) {
            super.init();
            LoggerUtil.i("060A", TAG, "Add listener");
            GNSSManager.addListener(this);
        } else {
            LoggerUtil.i("060A", TAG, "Remove listener");
            release();
            GNSSManager.removeListener(this);
        }
    }

    @Override
    public String getRootPath() {
        return FileUtils.getTrackPath(Utils.getApp());
    }

    @Override
    public String getFileRelativePath() {
        Calendar calendar = Calendar.getInstance();
        short year = (short) calendar.get(Calendar.YEAR);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hourOfDay = (byte) calendar.get(Calendar.HOUR_OF_DAY);

        // 每小时生成一个新记录文件
        if (year != mYear ||
                month != mMonth ||
                mDay != day ||
                hourOfDay != mHourOfDay) {

            // The name is rebuilt only when the year, month, day or hour differs from the last
            // call. For example, calls at 10:05 and 10:59 share one file, and a call at 11:00
            // starts another.
            mFileName = DateTimeUtil.getYYYYMMdd()
                    + "/"
                    + DateTimeUtil.getYyyyMMdd_HH()
                    + "0000"
                    + ".qgps";
        }

        mYear = year;
        mMonth = month;
        mDay = day;
        mHourOfDay = hourOfDay;

        return mFileName;
    }

    @Override
    public byte[] getFileType() {
        return "QG".getBytes();
    }

    @Override
    public byte[] getTime() {
        // Header time is the wall clock at the moment of the call, while records carry the fix's
        // own time.
        return parseTime(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public byte getEventType() {
        return 0;
    }

    @Override
    public byte getFVer() {
        return 1;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onLocation(GNSSLocation location) {
        // A null fix, or a fix with ignition off, is dropped without writing.
        if (location == null || !IgnitionManager.getInstance().isIgnitionOn()) {
            Log.i(TAG, "onLocation: ign off");
            return;
        }

        // Layout is accuracy (1 byte), speed (2), bearing (2), altitude (2), longitude (4) and
        // latitude (4), which leaves 7 bytes for the timestamp.
        byte[] d = new byte[22];
        int index = 0;
        int gpsAccuracy = GNSSManager.getGnssAccuracy(location);
        d[index++] = (byte) gpsAccuracy;

        // Speed is stored as km/h times ten, truncated to a short, so 12.5 km/h gives 125. Each
        // 16-bit value is split by getHigh and then getLow.
        short speed = (short) (GNSSManager.m_sToKm_h(location.getSpeed()) * 10);
        d[index++] = NumberUtils.getHigh(speed);
        d[index++] = NumberUtils.getLow(speed);

        // Bearing is rounded to whole degrees before scaling, so 87.6 becomes 88 and is stored as
        // 880. Altitude below follows the same rule and may be negative.
        short bearing = (short) (NumberUtils.round(location.getBearing(), 0) * 10);
        d[index++] = NumberUtils.getHigh(bearing);
        d[index++] = NumberUtils.getLow(bearing);

        short altitude = (short) (NumberUtils.round(location.getAltitude(), 0) * 10);
        d[index++] = NumberUtils.getHigh(altitude);
        d[index++] = NumberUtils.getLow(altitude);

        // Coordinates are stored as degrees times a million, truncated, so a longitude of 113.5
        // gives 113500000, which is hex 06C3DF60.
        String lon = NumberUtils.toHexString((long) (location.getLongitude() * 1e6), 8);
        String lat = NumberUtils.toHexString((long) (location.getLatitude() * 1e6), 8);
        // Only the last eight hex digits are used, two per byte, so "06C3DF60" becomes bytes 06 C3
        // DF 60. Latitude is packed the same way.
        int lonStartIndex = lon.length() - 8;
        int lonLen = lon.length();
        while (lonStartIndex < lonLen) {
            d[index++] = (byte) NumberUtils.parseInt(lon.substring(lonStartIndex, lonStartIndex += 2), 16);
        }
        int latStartIndex = lat.length() - 8;
        int latLen = lat.length();
        while (latStartIndex < latLen) {
            d[index++] = (byte) NumberUtils.parseInt(lat.substring(latStartIndex, latStartIndex += 2), 16);
        }

        // The fix's own time, passed through parseTime, fills the bytes after latitude.
        byte[] timestamp = parseTime(location.getTime());
        for (byte ts : timestamp) {
            d[index++] = ts;
        }
        write(d);
    }

}
