/*
 * Reads the accelerometer and gyroscope at the fastest sensor rate, corrects and scales each
 * sample, and writes it into shared ring buffers in SensorConstant, which callers drain through
 * the read methods. Accelerometer samples have X and Y negated and then get calibration offsets
 * added; the offsets are loaded from SensorMMKV at construction and recomputed from one sample
 * after startManualCalibration. Screen-on registers both sensor listeners, and screen-off
 * unregisters them through exit. Each buffered sample is then passed to every registered
 * SensorDataChangedListener. Write indexes advance in the sensor callbacks and read indexes in the
 * read methods, each wrapping at SENSOR_HISTORY_LENGTH.
 */
package com.ralravex.dashcam.device.executetask.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SensorMMKV;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * G-Sensor
 * <p>
 * 实现对加速度和陀螺仪传感器数据获取
 *
 */
public final class GSensorManager {

    /**
     * Callback for processed samples; both methods receive the SensorEvent after its values were
     * adjusted in place and written to the ring buffer.
     */
    public interface SensorDataChangedListener {

        void onAccelSensorChanged(SensorEvent event);

        void onGyroSensorChanged(SensorEvent event);
    }

    private static final String TAG = "GSensorManager";

    /**
     * Created on the first getInstance call; later calls return it and ignore their Context.
     */
    private static GSensorManager sInstance;

    private Context mContext = null;
    private SensorManager mSensorManager = null;
    private Sensor mAccelSensor = null;
    private Sensor mGyroSensor = null;

    /**
     * Copy-on-write list, so the dispatch loops iterate a snapshot and a listener may add or
     * remove listeners inside a callback without disturbing the loop.
     */
    private final CopyOnWriteArrayList<SensorDataChangedListener> mOnSensorChangedListener =
            new CopyOnWriteArrayList<>();

    /**
     * Keys under which the calibration offsets are stored in SensorMMKV; init reads them, and
     * calibration and resetManualCalibration write them.
     */
    private static String KEY_SNSR_RAW_X_OFFSET = "KEY_SNSR_RAW_X_OFFSET";
    private static String KEY_SNSR_RAW_Y_OFFSET = "KEY_SNSR_RAW_Y_OFFSET";
    private static String KEY_SNSR_RAW_Z_OFFSET = "KEY_SNSR_RAW_Z_OFFSET";

    /**
     * Checked in onScreenOn before registering; exit sets it to false.
     */
    private static boolean IS_REGISTER_SENSOR = false;

    /**
     * 获取实例
     *
     * @return GSensorManager
     */
    public static synchronized GSensorManager getInstance(Context context) {
        // Synchronized on the class, so two threads making the first call at once still share one
        // instance.
        if (sInstance == null) {
            sInstance = new GSensorManager(context);
        }
        return sInstance;
    }

    /**
     * init runs before the screen listener is added, so onScreenOn finds mSensorManager and both
     * Sensor fields already looked up.
     */
    private GSensorManager(Context context) {
        mContext = context;
        init();

        ScreenOnOffManager.getInstance().addListener(new ScreenOnOffManager.ScreenListener() {
            @Override
            public void onScreenOn() {
                ScreenOnOffManager.ScreenListener.super.onScreenOn();
                LoggerUtil.d("0A", TAG, "onScreenOn Start SensorHandler X_OFFSET=" +
                        X_OFFSET + ", Y_OFFSET=" + Y_OFFSET + ", Z_OFFSET=" + Z_OFFSET);
                // Both listeners use SENSOR_DELAY_FASTEST, so the callbacks below run at the
                // highest rate the device delivers.
                if (!IS_REGISTER_SENSOR) {
                    mSensorManager.registerListener(mAccelSensorEventListener,
                            mAccelSensor, SensorManager.SENSOR_DELAY_FASTEST);
                    mSensorManager.registerListener(mGyroSensorEventListener,
                            mGyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }

            @Override
            public void onScreenOff() {
                LoggerUtil.d("0A", TAG, "onScreenOff Exit SensorHandler");
                exit();
            }
        });
    }

    /**
     * The field initializers of X_OFFSET, Y_OFFSET and Z_OFFSET run before the constructor body,
     * so the values loaded here are not overwritten by their 0f defaults.
     */
    private void init() {
        // The offsets saved by the last startManualCalibration, or zero when there has been none.
        X_OFFSET = SensorMMKV.instance().get(KEY_SNSR_RAW_X_OFFSET, 0.0F);
        Y_OFFSET = SensorMMKV.instance().get(KEY_SNSR_RAW_Y_OFFSET, 0.0F);
        Z_OFFSET = SensorMMKV.instance().get(KEY_SNSR_RAW_Z_OFFSET, 0.0F);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Every sensor is listed only for the debug log; the two sensors used come from
        // getDefaultSensor below.
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensors) {
            Log.d(TAG, "---init---List Sensor " + sensor.toString());
        }

        // getDefaultSensor returns null when the device has no sensor of that type.
        mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Passes this manager to SensorHandler once the sensors have been looked up.
        SensorHandler.getInstance(mContext, this);
    }

    /**
     * 退出的时候,注销监听器
     */
    public void exit() {
        // Skips unregistering when init obtained no SensorManager.
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(mAccelSensorEventListener);
            mSensorManager.unregisterListener(mGyroSensorEventListener);
            IS_REGISTER_SENSOR = false;
        }
    }

    /**
     * 加速度传感器监听：处理校准偏移，并写入加速度环形缓冲区
     */
    private SensorEventListener mAccelSensorEventListener = new FilterSensorEventListener() {

        @Override
        public void handleSensorEvent(SensorEvent sensorEvent) {
            // X and Y are negated in the event's own array first, so calibration, the buffer and
            // the listeners all see the flipped axes.
            sensorEvent.values[0] = -sensorEvent.values[0];
            sensorEvent.values[1] = -sensorEvent.values[1];

            // Calibration takes this one sample as the level reference and picks offsets that make
            // it read (0, 0, ±9.81). For example, z = 9.5 gives Z_OFFSET = 0.31 and corrected z =
            // 9.81, and z = -9.6 gives Z_OFFSET = -0.21 and corrected z = -9.81.
            if (IS_START_CALIBRATION) {
                X_OFFSET = -sensorEvent.values[0];
                Y_OFFSET = -sensorEvent.values[1];
                if (sensorEvent.values[2] > 0) {
                    Z_OFFSET = 9.81f - sensorEvent.values[2];
                } else {
                    Z_OFFSET = -9.81f - sensorEvent.values[2];
                }

                // The offsets are persisted, so init restores them the next time the manager is
                // constructed.
                SensorMMKV.instance().save(KEY_SNSR_RAW_X_OFFSET, X_OFFSET);
                SensorMMKV.instance().save(KEY_SNSR_RAW_Y_OFFSET, Y_OFFSET);
                SensorMMKV.instance().save(KEY_SNSR_RAW_Z_OFFSET, Z_OFFSET);

                // Cleared after a single sample, so each startManualCalibration call recalibrates
                // once.
                IS_START_CALIBRATION = false;
            }

            // Offsets are added to every sample, including the one just used for calibration.
            sensorEvent.values[0] += X_OFFSET;
            sensorEvent.values[1] += Y_OFFSET;
            sensorEvent.values[2] += Z_OFFSET;

            // 加速度单位the acceleration values in m/s^2
            SensorConstant.RAW_ACCEL_DATA[SensorConstant.CURRENT_W_SENSOR_DATA_INDEX][0] =
                    (short) (sensorEvent.values[0] * SensorConstant.ACCELEROMETER_CONVER_ADC_RANGE_PER_G);
            // Each axis is scaled by ACCELEROMETER_CONVER_ADC_RANGE_PER_G and cast to short; a
            // float-to-short cast goes through int and keeps only the low 16 bits, so products
            // outside the short range wrap.
            SensorConstant.RAW_ACCEL_DATA[SensorConstant.CURRENT_W_SENSOR_DATA_INDEX][1] =
                    (short) (sensorEvent.values[1] * SensorConstant.ACCELEROMETER_CONVER_ADC_RANGE_PER_G);
            SensorConstant.RAW_ACCEL_DATA[SensorConstant.CURRENT_W_SENSOR_DATA_INDEX][2] =
                    (short) (sensorEvent.values[2] * SensorConstant.ACCELEROMETER_CONVER_ADC_RANGE_PER_G);
            // The write index advances only after all three axes are stored and wraps to 0 at
            // SENSOR_HISTORY_LENGTH. It does not wait for the reader, so unread rows are
            // overwritten once the writer laps the read index.
            SensorConstant.CURRENT_W_SENSOR_DATA_INDEX =
                    (short) ((SensorConstant.CURRENT_W_SENSOR_DATA_INDEX + 1) % SensorConstant.SENSOR_HISTORY_LENGTH);

            // Listeners receive the event after its values were corrected in place and buffered.
            for (SensorDataChangedListener listener : mOnSensorChangedListener) {
                listener.onAccelSensorChanged(sensorEvent);
            }
        }

        @Override
        public void printLogPerSecond(SensorEvent sensorEvent) {
            Log.d(TAG, "RATE_HZ = " + (int) SensorConstant.SENSOR_REFRESH_RATE_HZ +
                    ", ACCEL X=" + sensorEvent.values[0] + ",Y=" + sensorEvent.values[1] +
                    ",Z=" + sensorEvent.values[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            Log.d(TAG, "---mAccelSensor---onAccuracyChanged i = " + i);
        }
    };


    /**
     * 陀螺仪传感器监听：写入陀螺仪环形缓冲区
     */
    private SensorEventListener mGyroSensorEventListener = new FilterSensorEventListener() {

        @Override
        public void handleSensorEvent(SensorEvent sensorEvent) {
            // Gyro values in rad/s are multiplied by 16 and cast to short, so 1 rad/s is stored as
            // 16 and 0.05 rad/s (0.8) truncates to 0.
            SensorConstant.RAW_GYRO_DATA[SensorConstant.CURRENT_W_GYRO_DATA_INDEX][0] =
                    (short) (sensorEvent.values[0] * 16);
            SensorConstant.RAW_GYRO_DATA[SensorConstant.CURRENT_W_GYRO_DATA_INDEX][1] =
                    (short) (sensorEvent.values[1] * 16);
            SensorConstant.RAW_GYRO_DATA[SensorConstant.CURRENT_W_GYRO_DATA_INDEX][2] =
                    (short) (sensorEvent.values[2] * 16);
            SensorConstant.CURRENT_W_GYRO_DATA_INDEX =
                    (short) ((SensorConstant.CURRENT_W_GYRO_DATA_INDEX + 1) % SensorConstant.SENSOR_HISTORY_LENGTH);

            for (SensorDataChangedListener listener : mOnSensorChangedListener) {
                listener.onGyroSensorChanged(sensorEvent);
            }
        }

        @Override
        public void printLogPerSecond(SensorEvent sensorEvent) {
            // 角速度 rad/s
            Log.d(TAG, "RATE_HZ = " + (int) SensorConstant.SENSOR_REFRESH_RATE_HZ +
                    ", Gyro X=" + sensorEvent.values[0] + ",Y=" + sensorEvent.values[1] +
                    ",Z=" + sensorEvent.values[2]);

            // Repeats the ×16 conversion only for logging; the buffer is not touched.
            short Transfer_x = (short) (sensorEvent.values[0] * 16);// x轴角速度值
            short Transfer_y = (short) (sensorEvent.values[1] * 16);// y轴角速度值
            short Transfer_z = (short) (sensorEvent.values[2] * 16);// z轴角速度值

            Log.d(TAG, "Gyro Transfer_X=" + Transfer_x +
                    ",Transfer_Y=" + Transfer_y + ",Transfer_Z=" + Transfer_z);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            Log.d(TAG, "---mGyroSensor---onAccuracyChanged i = " + i);
        }
    };

    /**
     * 按读索引读取一组加速度计数据
     * <p>
     * 返回三轴数据
     */
    public short[] readAccelData() {
        // Returns the buffer row itself rather than a copy, so the writer later overwrites what
        // the caller holds; readAccelArray clones each row it reads.
        short[] sensorData = SensorConstant.RAW_ACCEL_DATA[SensorConstant.CURRENT_R_SENSOR_DATA_INDEX];
        // Advances the read index by one with wrap-around, independently of the write index.
        SensorConstant.CURRENT_R_SENSOR_DATA_INDEX =
                (short) ((SensorConstant.CURRENT_R_SENSOR_DATA_INDEX + 1) % SensorConstant.SENSOR_HISTORY_LENGTH);
        return sensorData;
    }

    /**
     * 按读索引读取一组陀螺仪数据
     * <p>
     * 返回三轴数据
     */
    public short[] readGyroData() {
        short[] sensorData = SensorConstant.RAW_GYRO_DATA[SensorConstant.CURRENT_R_GYRO_DATA_INDEX];
        SensorConstant.CURRENT_R_GYRO_DATA_INDEX =
                (short) ((SensorConstant.CURRENT_R_GYRO_DATA_INDEX + 1) % SensorConstant.SENSOR_HISTORY_LENGTH);
        return sensorData;
    }

    /**
     * 批量读取加速度计数据
     * <p>
     * 返回三轴数据数组，无数据时返回null
     */
    public short[][] readAccelArray() {
        short element_num;

        // The pending count is the distance from the read index to the write index around the
        // ring. For example, with a length of 100, W = 5 and R = 98 give 5 + 100 - 98 = 7; equal
        // indexes give 0, and null is returned.
        if (SensorConstant.CURRENT_W_SENSOR_DATA_INDEX >= SensorConstant.CURRENT_R_SENSOR_DATA_INDEX) {
            element_num = (short) (SensorConstant.CURRENT_W_SENSOR_DATA_INDEX -
                    SensorConstant.CURRENT_R_SENSOR_DATA_INDEX);
        } else {
            element_num = (short) ((SensorConstant.CURRENT_W_SENSOR_DATA_INDEX + SensorConstant.SENSOR_HISTORY_LENGTH)
                    - SensorConstant.CURRENT_R_SENSOR_DATA_INDEX);
        }

        if (element_num > 0) {
            // Reads exactly the pending count. Each readAccelData call advances the read index, so
            // after the loop it equals the write index seen at the start.
            short[][] accelerometer_data = new short[element_num][3];

            for (int i = 0; i < element_num; i++) {
                accelerometer_data[i] = readAccelData().clone();
            }

            return accelerometer_data;
        } else {
            return null;
        }
    }

    /**
     * 批量读取陀螺仪计数据
     * <p>
     * 返回三轴数据数组，无数据时返回null
     */
    public short[][] readGyroArray() {
        short element_num;

        // Same counting as readAccelArray, applied to the gyro write and read indexes.
        if (SensorConstant.CURRENT_W_GYRO_DATA_INDEX >= SensorConstant.CURRENT_R_GYRO_DATA_INDEX) {
            element_num = (short) (SensorConstant.CURRENT_W_GYRO_DATA_INDEX -
                    SensorConstant.CURRENT_R_GYRO_DATA_INDEX);
        } else {
            element_num = (short) ((SensorConstant.CURRENT_W_GYRO_DATA_INDEX + SensorConstant.SENSOR_HISTORY_LENGTH)
                    - SensorConstant.CURRENT_R_GYRO_DATA_INDEX);
        }

        if (element_num > 0) {
            short[][] accelerometer_data = new short[element_num][3];

            for (int i = 0; i < element_num; i++) {
                accelerometer_data[i] = readGyroData().clone();
            }

            return accelerometer_data;
        } else {
            return null;
        }
    }

    /**
     * 注册事件监听器
     *
     * @param listener
     */
    public void addListener(SensorDataChangedListener listener) {
        // Null is ignored, and a listener already in the list is not added again, so it is
        // notified once per sample.
        if (listener == null) {
            return;
        }
        if (!mOnSensorChangedListener.contains(listener)) {
            mOnSensorChangedListener.add(listener);
        }
    }

    /**
     * 移除事件监听器
     *
     * @param listener
     */
    public void removeListener(SensorDataChangedListener listener) {
        if (listener == null) {
            return;
        }
        // Removing a listener that is not registered changes nothing.
        mOnSensorChangedListener.remove(listener);
    }

    // =============================================================================================

    private float X_OFFSET = 0f;
    /**
     * X_OFFSET, Y_OFFSET and Z_OFFSET are added to the accelerometer axes; init loads them from
     * SensorMMKV, and a calibration sample recomputes and saves them.
     */
    private float Y_OFFSET = 0f;
    private float Z_OFFSET = 0f;
    /**
     * Set by startManualCalibration and cleared by the accelerometer callback once it has
     * calibrated.
     */
    private boolean IS_START_CALIBRATION = false;

    public void startManualCalibration() {
        // Only raises the flag; the offsets change on the next accelerometer sample, which arrives
        // only while the listeners are registered.
        IS_START_CALIBRATION = true;
    }

    public void resetManualCalibration() {
        // Writes zero offsets to storage only; the offsets in memory keep their values until they
        // are loaded again or recalibrated.
        SensorMMKV.instance().save(KEY_SNSR_RAW_X_OFFSET, 0.0f);
        SensorMMKV.instance().save(KEY_SNSR_RAW_Y_OFFSET, 0.0f);
        SensorMMKV.instance().save(KEY_SNSR_RAW_Z_OFFSET, 0.0f);
    }

}
