/*
 * Samples accelerometer and gyroscope readings at most about once a second into fixed 19-byte
 * records in hourly track files, with storage and writing left to the RalravexFileStorageManager
 * base class. The single instance registers with the event bus when it is created, and each SSA
 * configuration event reruns init, which either starts storage and registers with GSensorManager
 * or releases storage and unregisters. Gyro callbacks only cache the latest event. Accelerometer
 * callbacks with ignition on cache theirs and, once the save interval has passed, combine both
 * cached readings with the TMA UTC time and write a record.
 */
package com.ralravex.dashcam.device.executetask.utils.trackfile;

import android.hardware.SensorEvent;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.sensor.GSensorManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSSA;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECSSA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 保存轨迹传感器数据，每小时一个文件：年月日/年月日_时0000.qsen
 */
public final class TrackSensorManager extends RalravexFileStorageManager implements GSensorManager.SensorDataChangedListener {
    private static final String TAG = "TrackSensor";
    /**
     * Minimum gap between saved records, in milliseconds. The check is strictly greater than this,
     * so records are always more than one second apart.
     */
    private static final short SAVE_INTERVAL = 1000;    // 保存间隔 1秒
    private static final short SAVE_COUNT_PER_SEC = 1;     // 每秒保存次数

    /**
     * Latest reading from each sensor. The gyro reading stays null until the first gyro event
     * arrives.
     */
    private SensorEvent mLastAccelSensorEvent;
    private SensorEvent mLastGyroSensorEvent;
    /**
     * Starting at zero makes the first accelerometer event with ignition on save at once.
     */
    private long mLastSaveTime = 0;


    private String mFileName;
    /**
     * Calendar fields from the last path lookup. Starting at zero forces the first lookup to build
     * a name.
     */
    private short mYear;
    private byte mMonth;
    private byte mDay;
    private byte mHourOfDay;


    private TrackSensorManager() {
        EventBus.getDefault().register(this);
    }

    private static class SingleHolder {
        private final static TrackSensorManager INSTANCE = new TrackSensorManager();
    }

    public static TrackSensorManager getInstance() {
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
        // This check is rerun on every SSA event, so G-sensor saving can change at runtime.
        if (ProtocolControl.get(IProtocolConfig.SSA.class).isSaveGSensorData()) {
            super.init();
            LoggerUtil.i("060A", TAG, "Add listener");
            GSensorManager.getInstance(Utils.getApp()).addListener(this);
        } else {
            LoggerUtil.i("060A", TAG, "Remove listener");
            release();
            GSensorManager.getInstance(Utils.getApp()).removeListener(this);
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

            // The name is rebuilt only when the year, month, day or hour changed since the last
            // call, so all records within one clock hour share a file.
            mFileName = DateTimeUtil.getYYYYMMdd()
                    + "/"
                    + DateTimeUtil.getYyyyMMdd_HH()
                    + "0000"
                    + ".qsen";
        }

        mYear = year;
        mMonth = month;
        mDay = day;
        mHourOfDay = hourOfDay;

        return mFileName;
    }

    @Override
    public byte[] getFileType() {
        return "QS".getBytes();
    }

    @Override
    public byte[] getTime() {
        // Header time is the wall clock at the moment of the call, while records use the
        // TMA-derived UTC.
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
    public void onAccelSensorChanged(SensorEvent sensorEvent) {

        // With ignition off, accelerometer events are neither cached nor saved, but gyro events
        // are still cached.
        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            Log.i(TAG, "onAccelSensorChanged: ign off");
            return;
        }

        mLastAccelSensorEvent = sensorEvent;
        // This throttles saving. If the last save was at t=5000 ms, an event at 6000 is skipped
        // and one at 6001 saves.
        if (System.currentTimeMillis() - mLastSaveTime > SAVE_INTERVAL) {
            mLastSaveTime = System.currentTimeMillis();

            SensorEvent accelSensorEvent = mLastAccelSensorEvent;
            SensorEvent gyroSensorEvent = mLastGyroSensorEvent;

            // Layout is accel X, Y, Z and gyro X, Y, Z at 2 bytes each, high byte first, which
            // leaves 7 bytes for the timestamp.
            byte[] d = new byte[19];
            int index = 0;

            // A missing reading leaves its six bytes zero by only advancing the index, which keeps
            // later fields at fixed offsets.
            if (accelSensorEvent == null) {
                index = 6;
            } else {
                // 转换为mg为单位
                short accelSensorX = (short) ((accelSensorEvent.values[0] / 9.81F * 1000));
                short accelSensorY = (short) ((accelSensorEvent.values[1] / 9.81F * 1000));
                short accelSensorZ = (short) ((accelSensorEvent.values[2] / 9.81F * 1000));

                d[index++] = (byte) ((accelSensorX >> 8) & 0xFF);
                d[index++] = (byte) (accelSensorX & 0xFF);

                d[index++] = (byte) ((accelSensorY >> 8) & 0xFF);
                d[index++] = (byte) (accelSensorY & 0xFF);

                d[index++] = (byte) ((accelSensorZ >> 8) & 0xFF);
                d[index++] = (byte) (accelSensorZ & 0xFF);
            }

            if (gyroSensorEvent == null) {
                index += 6;
            } else {
                // Android reports angular speed in rad/s, so these values are milliradians per
                // second. For example, 0.5 rad/s gives 500, written as 0x01 0xF4.
                short gyroSensorX = (short) ((gyroSensorEvent.values[0] * 1000));
                short gyroSensorY = (short) ((gyroSensorEvent.values[1] * 1000));
                short gyroSensorZ = (short) ((gyroSensorEvent.values[2] * 1000));

                d[index++] = (byte) ((gyroSensorX >> 8) & 0xFF);
                d[index++] = (byte) (gyroSensorX & 0xFF);

                d[index++] = (byte) ((gyroSensorY >> 8) & 0xFF);
                d[index++] = (byte) (gyroSensorY & 0xFF);

                d[index++] = (byte) ((gyroSensorZ >> 8) & 0xFF);
                d[index++] = (byte) (gyroSensorZ & 0xFF);
            }

            // The timestamp comes from the TMA-derived UTC, not from the sensor event.
            byte[] timestamp = parseTime(MessageTMA.At.getUtcFromTMA());
            for (byte ts : timestamp) {
                d[index++] = ts;
            }

            write(d);

        }
    }

    @Override
    public void onGyroSensorChanged(SensorEvent sensorEvent) {
        // This only caches the reading. The next throttled accelerometer save picks it up, and
        // gyro events alone never write a record.
        mLastGyroSensorEvent = sensorEvent;
    }

}
