/*
 * Holds the accelerometer and gyroscope settings, shared sample buffers and detection parameter
 * structures for the dashcam's sensor event logic, plus helpers that feed GNSS data in and route
 * detected events out. The static block derives ADC counts per g from the default 16 g range, and
 * init(Context) may switch to a 4 g, 200 Hz setup and reallocate the history buffers to match.
 * SensorSupport pulls FIFO arrays from sGsensorManager, copies accelerometer rows into its own
 * ring buffer and forwards every sample to EventManager.SensorEventBuffer.
 * SensorAdapter.onEventHandler counts each event through EventManager and then sends it either to
 * DurationEvent or to the registered sSensorEventHandler. SensorSupport sizes its buffer from
 * SENSOR_HISTORY_LENGTH when that nested class is first loaded, so whether that happens before or
 * after init decides its size.
 */
package com.ralravex.dashcam.device.executetask.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.sensor.event.DurationEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class SensorConstant {
    private static final String TAG = "SensorConstant";
    /**
     * Standard gravity in m/s², used as the divisor that turns counts per g into counts per m/s².
     */
    public static final float ACCELEROMETER_G = 9.81f;
    /**
     * Full-scale accelerometer range in g; starts at 16 and is changed to 4 only by init when the
     * matching sensor is found.
     */
    public static short ACCELEROMETER_RANGE = 16;
    public static final float FLOAT_AVAILABLE = 0.00001f;
    /**
     * ADC counts per 1 m/s², derived from the counts per g divided by 9.81; with the 16 g default
     * that is 2047 / 9.81 ≈ 208.7.
     */
    public static float ACCELEROMETER_CONVER_ADC_RANGE_PER_G;
    /**
     * Whole ADC counts for 1 g, using integer division of the signed 16-bit maximum by the range:
     * 32767 / 16 = 2047, or 32767 / 4 = 8191 after init.
     */
    public static int ACCELEROMETER_SHORT_RANGE_PER_G;
    /**
     * Number of columns in each buffer row; X, Y and Z below are the column indices into those
     * rows.
     */
    public static final short AXIS_COUNT = 3;
    public static final short X = 0;
    public static final short Y = 1;
    public static final short Z = 2;
    public static final float GYROSCOPE_CONVER_ADC_RANGE_PER_DEGREE = 16.0f;
    public static final short BRAKE_ACCEL_DATA_COUNT = 5;
    public static final short MAX_ADC_NUMBER = 32767;
    public static final short GYROSCOPE_RANGE = 2000;
    /**
     * Sampling rate in Hz that sizes the history buffers; 400 by default, lowered to 200 by init
     * for the 4 g sensor.
     */
    public static short SENSOR_REFRESH_RATE_HZ = 400;
    public static final short ACTUAL_SENSOR_REFRESH_RATE_HZ = 500;
    /**
     * Rows of history covering four seconds at SENSOR_REFRESH_RATE_HZ: 400 × 4 = 1600, or 200 × 4
     * = 800 after init; it is computed once at class load and recomputed only in init.
     */
    public static short SENSOR_HISTORY_LENGTH = (short) (SENSOR_REFRESH_RATE_HZ * 4);
    /**
     * Accelerometer history indexed [row][axis]; volatile covers only the array reference, so
     * replacing the array in init is seen by other threads but element writes carry no such
     * guarantee.
     */
    public static volatile short[][] RAW_ACCEL_DATA = new short[SENSOR_HISTORY_LENGTH][AXIS_COUNT];
    /**
     * Write and read positions for RAW_ACCEL_DATA; init replaces the array without resetting them.
     */
    public static volatile short CURRENT_W_SENSOR_DATA_INDEX = 0;
    public static volatile short CURRENT_R_SENSOR_DATA_INDEX = 0;
    /**
     * Gyroscope history with the same shape as RAW_ACCEL_DATA, and its own write and read
     * positions below.
     */
    public static volatile short[][] RAW_GYRO_DATA = new short[SENSOR_HISTORY_LENGTH][AXIS_COUNT];
    public static volatile short CURRENT_W_GYRO_DATA_INDEX = 0;
    public static volatile short CURRENT_R_GYRO_DATA_INDEX = 0;
    /**
     * Detection parameters; null until assigned elsewhere, and nothing in this class fills it.
     */
    public static SensorArguments sSensorArguments = null;
    /**
     * Source of FIFO arrays for SensorSupport.accel_axis_array_save, which dereferences it without
     * a check, so it must be set before sensor reads start.
     */
    public static GSensorManager sGsensorManager = null;
    /**
     * Fixes the length of the per-level arrays in SnsrHarshThold.
     */
    public static final short HARSH_LEVEL_CNT = 1;       // 只有一个等级
    public static final short LOOPER_ID_USER = 3;
    /**
     * Receives every event that SensorAdapter.onEventHandler does not hand to DurationEvent; while
     * it is null those events are only logged and counted.
     */
    public static SensorEventHandler sSensorEventHandler;
    /**
     * The default accelerometer's name must equal this string exactly before init will consider
     * the 4 g, 200 Hz configuration.
     */
    private static final String SENSOR_NAME_ICM40607K_ACCEL = "ICM40607K Accelerometer";

    static {
        // Runs at class load with the 16 g default, so the derived values are correct before init
        // is ever called; init repeats the same two steps after changing the range.
        ACCELEROMETER_SHORT_RANGE_PER_G = MAX_ADC_NUMBER / ACCELEROMETER_RANGE;
        // 数字 / X(份) / 重力加速度 = 份
        ACCELEROMETER_CONVER_ADC_RANGE_PER_G = ACCELEROMETER_SHORT_RANGE_PER_G / ACCELEROMETER_G;
    }

    public static final short SNSR_TURNOVER_STATIC = 1;
    public static final short SNSR_TURNOVER_DYNAMIC = 0;

    /**
     * Reconfigures range, rate and buffers only when the default accelerometer exists, has the
     * matching name and reports a 5000 µs minimum delay; in every other case the 16 g, 400 Hz
     * defaults stay. Reallocating the arrays discards any samples already stored in them.
     */
    public static void init(Context context){
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); //获取加速感应器
        LoggerUtil.i("0A", TAG, "init-sensor: " + sensor);
        if (sensor != null){
            if (SENSOR_NAME_ICM40607K_ACCEL.equals(sensor.getName())){
                int minDelay = sensor.getMinDelay();
                // getMinDelay is in microseconds, so 5000 µs means at most 1,000,000 / 5000 = 200
                // samples per second, matching the 200 Hz set below.
                if (minDelay == 5000){
                    LoggerUtil.i("0A", TAG, "sensor(4G, 200Hz): " + sensor.getName() + ", minDelay: " + sensor.getMinDelay());
                    ACCELEROMETER_RANGE = 4;
                    SENSOR_REFRESH_RATE_HZ = 200;
                    // Must be recomputed here because the static block derived these from the 16 g
                    // range: 32767 / 4 = 8191 counts per g, 8191 / 9.81 ≈ 835 counts per m/s².
                    ACCELEROMETER_SHORT_RANGE_PER_G = MAX_ADC_NUMBER / ACCELEROMETER_RANGE;
                    // 数字 / X(份) / 重力加速度 = 份
                    ACCELEROMETER_CONVER_ADC_RANGE_PER_G = ACCELEROMETER_SHORT_RANGE_PER_G / ACCELEROMETER_G;
                    // History length follows the new rate, 200 × 4 = 800 rows, and both buffers
                    // are reallocated to that size.
                    SENSOR_HISTORY_LENGTH = (short) (SENSOR_REFRESH_RATE_HZ * 4);
                    RAW_ACCEL_DATA = new short[SENSOR_HISTORY_LENGTH][AXIS_COUNT];
                    RAW_GYRO_DATA = new short[SENSOR_HISTORY_LENGTH][AXIS_COUNT];
                }
            }
        }
    }

    /**
     * Source-retention annotation used only as a namespace of byte codes; constants declared in an
     * annotation type are implicitly public static final.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrCalibStatus
    {
        byte SNSR_CALIB_NONE = 0;
        byte SNSR_CALIB_COARSE = 1;
        byte SNSR_CALIB_FINE = 2;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrCalibZnewStatus
    {
        byte SNSR_ZNEW_CALIB_NONE = 0;
        byte SNSR_ZNEW_CALIB_XYZ = 1;
        byte SNSR_ZNEW_CALIB_Z = 2;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrDataBlockType
    {
        byte SNSR_DATA_EVENT_PRE = 0;
        byte SNSR_DATA_EVENT_POST = 1;
        byte SNSR_CALDATA_EVENT_PRE = 2;
        byte SNSR_CALDATA_EVENT_POST = 3;
        byte SNSR_CALZNEW_EVENT_PRE = 4;
        byte SNSR_CALZNEW_EVENT_POST = 5;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface DurationDataType
    {
        byte DURATION_ACCEL_SRC_DATA = 0;
        byte DURATION_ACCEL_ADJUST_DATA = 1;
        byte DURATION_ACCEL_ADJUST_ZNEW = 2;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrEnvType
    {
        byte SNSR_ENV_VEHICLE = 0;
        byte SNSR_ENV_SHIP = 1;
    };

    /**
     * Event codes that SensorAdapter.onEventHandler switches on; every code listed here has a case
     * there.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrEventId
    {
        byte SNSR_CALIB_FINISHED = 0;       // 标定完成
        byte SNSR_CRASH_OCCURRED = 1;       // 触发碰撞
        byte SNSR_LEFT_BEND_OCCURRED = 2;   // 触发左急转
        byte SNSR_RIGHT_BEND_OCCURRED = 3;  // 触发右急转
        byte SNSR_HARSH_ACC_OCCURRED = 4;   // 触发急加速
        byte SNSR_HARSH_ACC_EXTRA_INFO = 5; // 急加速额外信息
        byte SNSR_HARSH_DEC_OCCURRED = 6;   // 触发急减速
        byte SNSR_HARSH_DEC_EXTRA_INFO = 7; // 急减速额外信息
        byte SNSR_SHAKE_OCCURRED = 8;       // 触发震动
        byte SNSR_TURNOVER_OCCURRED = 9;    // 触发翻转
        byte SNSR_MOTION_CHANGED = 10;      // 车辆运动状态改变
        byte SNSR_IGN_ON_OCCURRED = 11;     // 车辆点火
        byte SNSR_IGN_OFF_OCCURRED = 12;    // 车辆熄火
        byte SNSR_RESET_OCCURRED = 13;      // input_args被重置
        byte SNSR_FREEFALL_OCCURRED = 14;   // 车俩进入自由落体
        byte SNSR_CALIB_ZNEW_FINISHED = 15; // 标定完成
        byte SNSR_FLIGHT_OCCURRED = 16;     // 触发飞起
        byte SNSR_TURNHARSH_OCCURRED = 17;  // 触发急转弯
        byte SNSR_HIGH_SHOCK_OCCURRED = 18; // 触发高震动
    };

    /**
     * Callback that receives the event code and the same varargs payload the detector passed to
     * SensorAdapter.onEventHandler, unchanged.
     */
    public interface SensorEventHandler {
        void onEventHandler(byte eventId, Object... objects);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrDataType
    {
        byte SNSR_DATA_NONE =  0;
        byte SNSR_DATA_ACC = 1;
        byte SNSR_DATA_CALACC = 2;
        byte SNSR_DATA_ANG = 3;
        byte SNSR_DATA_CALANG = 4;
        byte SNSR_DATA_ACC_ANG = 5;
        byte SNSR_DATA_CALACC_ANG = 6;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrDetectionMode
    {
        byte DETECTION_MODE_ACC = 0;
        byte DETECTION_MODE_SENS = 1;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrMotionStatus
    {
        byte SNSR_MOTIONLESS_IGNOFF = 0;
        byte SNSR_MOTIONLESS_IGNON = 1;
        byte SNSR_MOVEMENT_IGNOFF = 2;
        byte SNSR_MOVEMENT_IGNON = 3;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrTurnoverState
    {
        byte SNSR_TURNOVER_START = 0;
        byte SNSR_TURNOVER_END = 1;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrHarshLevel
    {
        byte SNSR_HARSH_LEVEL1 = 0;
        byte SNSR_HARSH_LEVEL2 = 1;
        byte SNSR_HARSH_LEVEL3 = 2;
        byte SNSR_HARSH_LEVEL4 = 3;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrCrashLevel
    {
        byte SNSR_CRASH_LEVEL1 = 0;
        byte SNSR_CRASH_LEVEL2 = 1;
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnsrFlightState
    {
        byte SNSR_FLIGHT_UP = 0;
        byte SNSR_FLIGHT_DOWN = 1;
    };

    /**
     * All tuning values for event detection gathered in one object; its parameter fields start as
     * null and must be allocated by whoever fills it.
     */
    public static class SensorArguments {
        public float localGravitation;
        public short environmentType;
        public short captureFrequency;
        public short maxEventPreSize;
        public SnsrAidParam motion_aid_param;
        public SnsrCrashParam crash_param;

        public SnsrHarshParam harsh_acc_param;
        public SnsrHarshParam harsh_dec_param;

        public SnsrBrakeParam brake_param;
        public SnsrTurnharshParam turnharsh_param;

        public SnsrBendParam left_bend_param;
        public SnsrBendParam right_bend_param;

        public SnsrShakeParam shake_param;


        public SnsrMotionParam ignon_movement_param;
        public SnsrMotionParam ignon_motionless_param;

        public SnsrMotionParam ignoff_movement_param;
        public SnsrMotionParam ignoff_motionless_param;

        public SnsrIgnitionParam ignon_param;
        public SnsrIgnitionParam ignoff_param;

        public SnsrTurnoverParam turnover_param;   // 翻转检测，标定
        public SnsrFreefallParam freefall_param;   // 自由落体
        public short accelerometerRange;  // 重力加速计量程
        public boolean calibrationEnable; // 标定使能
        public float sldAngleThold;
        public boolean gyroscopeEnable;   // 陀螺仪使能
    }

    /**
     * Holds one block of sensor data; data is allocated here but its acc and ang arrays start as
     * null.
     */
    public static class SnsrDataBlock {
        public int type;
        public int idx;
        public SnsrData data = new SnsrData();
    }

    public static class SnsrData {
        public int cnt;
        public SnsrAcceleration[] acc;    // 加速计或者标定加速计数据
        public SnsrAngularrate[] ang;   // 陀螺仪
    }

    /**
     * Event counters and durations held in static fields, so every instance shares one set of
     * values.
     */
    public static class SnsrStatistics {
        public static int calibration_count;
        public static int crash_count;
        public static int harsh_acc_count;
        public static int harsh_dec_count;
        public static int ignition_count;
        public static int ignoff_motion_count;
        public static int ignon_motion_count;
        public static int left_bend_count;
        public static int motionless_duration;
        public static int movement_duration;
        public static int right_bend_count;
        public static int shake_count;
    }

    public static class SnsrAidParam {
        public long movement_duration;
        public long motionless_duration;
        public boolean active;
        public float vehicle_speed_thold;
        public long no_fix_duration; //持续时间，单位是百毫秒
    }

    public static class SnsrBrakeParam {
        public float speed_thold; // 速度，单位依经纬度信息而定
        public float delta_speed; // 速度变量，单位依经纬度信息而定
    }

    /**
     * Parcelable wrapper so an array of brake records can cross a Parcel; writeToParcel and the
     * Parcel constructor use the matching typed-array calls.
     */
    public static class SnsrBrakeDataArray implements Parcelable {
        public SnsrBrakeData[] data;

        public SnsrBrakeDataArray(SnsrBrakeData[] data) {
            this.data = data;
        }

        /**
         * createTypedArray pairs with writeTypedArray below, and each element is rebuilt through
         * SnsrBrakeData.CREATOR.
         */
        protected SnsrBrakeDataArray(Parcel in) {
            data = in.createTypedArray(SnsrBrakeData.CREATOR);
        }

        @Override
        public String toString() {
            return "SnsrBrakeDataArray{" +
                    "data=" + Arrays.toString(data) +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedArray(data, flags);
        }

        public static final Creator<SnsrBrakeDataArray> CREATOR = new Creator<SnsrBrakeDataArray>() {
            @Override
            public SnsrBrakeDataArray createFromParcel(Parcel in) {
                return new SnsrBrakeDataArray(in);
            }

            @Override
            public SnsrBrakeDataArray[] newArray(int size) {
                return new SnsrBrakeDataArray[size];
            }
        };
    }

    /**
     * Brake record whose Parcel constructor reads fields in the same order writeToParcel writes
     * them; adding or moving a field needs the same change in both places.
     */
    public static class SnsrBrakeData implements Parcelable {
        public float delta_speed;   // 速度改变，单位依经纬度信息而定
        public float delta_angle;   // 角度改变，单位依经纬度信息而定
        public int reserved0;       // 暂无用
        public int reserved1;       // 暂无用
        public float brake_weight;  // 制动轻重
        public SnsrAcceleration average_acc; // 平均加速度

        /**
         * Allocates average_acc so a record built here never has a null average; a record read
         * from a Parcel holds whatever was written.
         */
        public SnsrBrakeData() {
            this.average_acc = new SnsrAcceleration();
        }

        protected SnsrBrakeData(Parcel in) {
            delta_speed = in.readFloat();
            delta_angle = in.readFloat();
            reserved0 = in.readInt();
            reserved1 = in.readInt();
            brake_weight = in.readFloat();
            // Reads the nested acceleration last, mirroring its position in writeToParcel.
            average_acc = in.readParcelable(SnsrAcceleration.class.getClassLoader());
        }

        @Override
        public String toString() {
            return "SnsrBrakeData{" +
                    "delta_speed=" + delta_speed +
                    ", delta_angle=" + delta_angle +
                    ", reserved0=" + reserved0 +
                    ", reserved1=" + reserved1 +
                    ", brake_weight=" + brake_weight +
                    ", average_acc=" + average_acc +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(delta_speed);
            dest.writeFloat(delta_angle);
            dest.writeInt(reserved0);
            dest.writeInt(reserved1);
            dest.writeFloat(brake_weight);
            dest.writeParcelable(average_acc, flags);
        }

        public static final Creator<SnsrBrakeData> CREATOR = new Creator<SnsrBrakeData>() {
            @Override
            public SnsrBrakeData createFromParcel(Parcel in) {
                return new SnsrBrakeData(in);
            }

            @Override
            public SnsrBrakeData[] newArray(int size) {
                return new SnsrBrakeData[size];
            }
        };
    }

    public static class SnsrTurnharshParam {
        public float delta_heading; // 转弯的刚性角度，单位依经纬度信息而定
        public float rest_acc;  // 余力，单位依经纬度信息而定
        public int duration;    // 持续时间，单位毫秒
    }

    /**
     * Crash detection split into cnt levels; the three arrays hold one entry per level and are not
     * allocated here.
     */
    public static class SnsrCrashParam {
        public int cnt; // 碰撞事件分级数
        public byte[] data_type;    // 数据类型
        public SnsrCrashThold[] threshold;  // 门限
        public SnsrDataSize[] data_size;    // 数据大小
    }

    public static class SnsrHarshParam {
        public byte data_type;
        public SnsrHarshThold threshold = new SnsrHarshThold();
        public SnsrDataSize data_size = new SnsrDataSize();
    }

    public static class SnsrBendParam {
        public byte data_type;
        public SnsrBendThold threshold = new SnsrBendThold();
        public SnsrDataSize data_size = new SnsrDataSize();
    }

    public static class SnsrShakeParam {
        public byte data_type;
        public SnsrShakeThold threshold = new SnsrShakeThold();
        public SnsrDataSize data_size = new SnsrDataSize();
    }

    /**
     * Sample counts kept before and after an event and the packet size, shared by the harsh, bend
     * and shake parameter types.
     */
    public static class SnsrDataSize {
        public short pre_size;
        public short post_size;
        public short pack_size;
    }

    /**
     * Its fields have package access only, unlike the public fields of the other threshold types.
     */
    public static class SnsrBendThold {
        float rest_acc; // 余力
        int duration;   // 持续时间
    }

    public static class SnsrShakeThold {
        float rest_acc; // 余力
        int duration;   // 持续时间
    }

    /**
     * Per-level thresholds; the arrays hold HARSH_LEVEL_CNT entries (one) and cnt starts at 1 to
     * match.
     */
    public static class SnsrHarshThold {
        public float[] rest_acc = new float[SensorConstant.HARSH_LEVEL_CNT];
        public int[] duration = new int[SensorConstant.HARSH_LEVEL_CNT];
        public int cnt = 1;    // 分级数
    }

    public static class SnsrIgnitionParam {
        public SnsrIgnitionThold threshold = new SnsrIgnitionThold();
    }

    public static class SnsrMotionParam {
        public SnsrMotionThold threshold = new SnsrMotionThold();
    }

    public static class SnsrCrashThold {
        public float rest_acc;
        public int duration;
        public float high_shock_acc;
    }

    public static class SnsrIgnitionThold {
        public float rest_acc;
        public long duration;
        public int sensitivity; // 灵敏度
        public byte mode;
    }

    public static class SnsrMotionThold {
        public float rest_acc;
        public long duration;
        public int sensitivity; // 灵敏度
        public byte mode;
    }

    /**
     * Connects the detection code to vehicle data from GNSS and the TMA message, and is the entry
     * point for every detected event.
     */
    public static class SensorAdapter {
        private static final String TAG = "SensorAdapter";

        /**
         * Multiplies the last GNSS speed by 3.6, the m/s to km/h factor, so 10 becomes 36; returns
         * 0 without a fix, which looks the same as standing still.
         */
        public static float getVehicleSpeed() {
            GNSSLocation gnssLocation = GNSSManager.getLastLocation();
            if (gnssLocation != null) {
                return gnssLocation.getSpeed() * 3.6f;
            }
            return 0;
        }

        public static boolean getVehicleIsLossGps() {
            return LocationFailedManager.getInstance().isLoss();
        }

        /**
         * Returns the last GNSS bearing, or 0 when there is no location, which cannot be told
         * apart from a real bearing of 0.
         */
        public static float getVehicleAngle() {
            GNSSLocation gnssLocation = GNSSManager.getLastLocation();
            if (gnssLocation != null) {
                return gnssLocation.getBearing();
            }
            return 0;
        }

        public static long getGpsUtcTime() {
            return MessageTMA.At.getUtcFromTMA();
        }

        /**
         * Always returns false, so any check that needs this extra crash condition never passes.
         */
        public static boolean crashExtraCondSatisfied() {
            return false;
        }

        public static boolean isIgnitionOn = false;

        /**
         * Logs the payload, records statistics through EventManager, then routes the event. Crash,
         * bend, harsh acceleration/deceleration and shake events go to DurationEvent; every other
         * listed code goes to sSensorEventHandler, and any unlisted code is only logged and
         * counted.
         */
        public static void onEventHandler(byte eventId, Object... objects) {
            StringBuffer sb = new StringBuffer();
            // A null varargs array is skipped here, but crash events still read objects[1] below.
            if (objects != null) {
                for (Object object : objects) {
                    sb.append(object).append(", ");
                }
            }
            Log.d(TAG, "---onEventHandler--- eventId = " + eventId + ", objects = " + sb.toString());
            EventManager.sensor_events_statistic(eventId, objects);
            switch (eventId) {
                case SnsrEventId.SNSR_CRASH_OCCURRED: {
                    // A crash payload needs at least two entries with an Integer in the second;
                    // the value 1 selects the post-event allocation, and any other value the
                    // ordinary one.
                    if (1 == (int) objects[1]) {
                        DurationEvent.event_duration_malloc_post(eventId, objects);
                    } else {
                        DurationEvent.event_duration_malloc(eventId, objects);
                    }
                    break;
                }
                case SnsrEventId.SNSR_LEFT_BEND_OCCURRED:
                case SnsrEventId.SNSR_RIGHT_BEND_OCCURRED:
                case SnsrEventId.SNSR_HARSH_ACC_OCCURRED:
                case SnsrEventId.SNSR_HARSH_DEC_OCCURRED:
                case SnsrEventId.SNSR_SHAKE_OCCURRED: {
                    DurationEvent.event_duration_malloc(eventId, objects);
                    break;
                }
                case SnsrEventId.SNSR_CALIB_FINISHED:
                case SnsrEventId.SNSR_HARSH_ACC_EXTRA_INFO:
                case SnsrEventId.SNSR_HARSH_DEC_EXTRA_INFO:
                case SnsrEventId.SNSR_TURNOVER_OCCURRED:
                case SnsrEventId.SNSR_MOTION_CHANGED:
                case SnsrEventId.SNSR_IGN_ON_OCCURRED:
                case SnsrEventId.SNSR_IGN_OFF_OCCURRED:
                case SnsrEventId.SNSR_RESET_OCCURRED:
                case SnsrEventId.SNSR_FREEFALL_OCCURRED:
                case SnsrEventId.SNSR_CALIB_ZNEW_FINISHED:
                case SnsrEventId.SNSR_FLIGHT_OCCURRED:
                case SnsrEventId.SNSR_TURNHARSH_OCCURRED:
                case SnsrEventId.SNSR_HIGH_SHOCK_OCCURRED: {
                    // Checked on every call, so a handler registered later starts receiving events
                    // at once.
                    if (SensorConstant.sSensorEventHandler != null) {
                        SensorConstant.sSensorEventHandler.onEventHandler(eventId, objects);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Turnover detection settings: a type code, the acceleration recorded at rest and the angle
     * and duration thresholds, with both objects allocated eagerly.
     */
    public static class SnsrTurnoverParam {
        public int type;
        public SnsrAcceleration static_acc = new SnsrAcceleration();
        public SnsrTurnoverThold threshold = new SnsrTurnoverThold();
    }

    public static class  SnsrFreefallParam {
        public SnsrFreefallThold threshold = new SnsrFreefallThold();
    }

    public static class SnsrTurnoverThold {
        public long duration;
        public float angle;
    }

    public static class SnsrFreefallThold {
        public int duration;
        public float rest_acc;
    }

    /**
     * Acceleration sample as integer counts; each axis is volatile on its own, so a reader may see
     * x, y and z from different updates. The Parcel order is x, y, z.
     */
    public static class SnsrAcceleration implements Parcelable {
        public volatile int x;
        public volatile int y;
        public volatile int z;

        public SnsrAcceleration() {

        }

        protected SnsrAcceleration(Parcel in) {
            x = in.readInt();
            y = in.readInt();
            z = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(x);
            dest.writeInt(y);
            dest.writeInt(z);
        }

        @Override
        public String toString() {
            return "SnsrAcceleration{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    '}';
        }

        public static final Creator<SnsrAcceleration> CREATOR = new Creator<SnsrAcceleration>() {
            @Override
            public SnsrAcceleration createFromParcel(Parcel in) {
                return new SnsrAcceleration(in);
            }

            @Override
            public SnsrAcceleration[] newArray(int size) {
                return new SnsrAcceleration[size];
            }
        };
    }

    /**
     * Angular-rate sample with the same layout and Parcel order as SnsrAcceleration, but without a
     * toString override.
     */
    public static class SnsrAngularrate implements Parcelable {
        public volatile int x;
        public volatile int y;
        public volatile int z;

        public SnsrAngularrate() {

        }

        protected SnsrAngularrate(Parcel in) {
            x = in.readInt();
            y = in.readInt();
            z = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(x);
            dest.writeInt(y);
            dest.writeInt(z);
        }

        public static final Creator<SnsrAngularrate> CREATOR = new Creator<SnsrAngularrate>() {
            @Override
            public SnsrAngularrate createFromParcel(Parcel in) {
                return new SnsrAngularrate(in);
            }

            @Override
            public SnsrAngularrate[] newArray(int size) {
                return new SnsrAngularrate[size];
            }
        };
    }

    /**
     * Parcelable wrapper for an acceleration array, rebuilt element by element through
     * SnsrAcceleration.CREATOR.
     */
    public static class SnsrAccelerationArray implements Parcelable {
        public SnsrAcceleration[] data;

        public SnsrAccelerationArray(SnsrAcceleration[] data) {
            this.data = data;
        }

        protected SnsrAccelerationArray(Parcel in) {
            data = in.createTypedArray(SnsrAcceleration.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedArray(data, flags);
        }

        public static final Creator<SnsrAccelerationArray> CREATOR = new Creator<SnsrAccelerationArray>() {
            @Override
            public SnsrAccelerationArray createFromParcel(Parcel in) {
                return new SnsrAccelerationArray(in);
            }

            @Override
            public SnsrAccelerationArray[] newArray(int size) {
                return new SnsrAccelerationArray[size];
            }
        };

        @Override
        public String toString() {
            return "SnsrAccelerationArray{" +
                    "data=" + Arrays.toString(data) +
                    '}';
        }
    }

    /**
     * Describes one crash event: its id, its level and the largest residual acceleration found
     * before it.
     */
    public static class SnsrCrashInfo {
        public int event_id;
        public byte crash_level;
        public float max_rest_acc_pre;
    }

    /**
     * Static bridge from the sensor FIFO to the event buffers, built around one shared ring
     * buffer.
     */
    public static class SensorSupport {
        /**
         * Created when SensorSupport is first loaded, so the ring holds as many rows as
         * SENSOR_HISTORY_LENGTH had at that moment.
         */
        private static SensorMiddleSupportData sSensorMiddleSupportData = new SensorMiddleSupportData();

        public static class SensorMiddleSupportData {
            volatile short[][] accelBuff;
            /**
             * Index of the next row to write, kept in 0 to SENSOR_HISTORY_LENGTH − 1;
             * accel_new_len is the row count of the last accelerometer batch saved.
             */
            volatile int accel_index;
            volatile int accel_new_len;
            /**
             * False while sensor_read_fifo_data is copying a batch and true once it finishes.
             */
            volatile boolean update;

            public SensorMiddleSupportData() {
                this.accelBuff = new short[SensorConstant.SENSOR_HISTORY_LENGTH][AXIS_COUNT];
            }
        }

        public static int accel_src_buffer_wr_index_get() {
            return sSensorMiddleSupportData.accel_index;
        }

        /**
         * Wrap point for the ring, read from the current SENSOR_HISTORY_LENGTH instead of the
         * length of accelBuff.
         */
        public static int accel_src_buffer_max_count() {
            return SensorConstant.SENSOR_HISTORY_LENGTH;
        }

        public static int accel_src_buffer_write_new_len_get() {
            return sSensorMiddleSupportData.accel_new_len;
        }

        /**
         * Copies each accelerometer row into the ring and hands it to the event buffer as a
         * one-sample update, then forwards each gyro row with a count of 0. With 1600 rows, index
         * 1598 and 4 new samples, rows 1598, 1599, 0 and 1 are written and the index ends at 2.
         */
        public static void accel_axis_src_save(short[][] accel, short[][] gyro) {
            int max_count = accel_src_buffer_max_count();

            // When accel is null or empty nothing is stored or forwarded, gyro samples included,
            // and accel_new_len keeps its earlier value.
            if (sSensorMiddleSupportData.accelBuff != null && accel != null && accel.length > 0) {
                sSensorMiddleSupportData.accel_new_len = accel.length;
                for (int i = 0; i < accel.length; i++) {
                    sSensorMiddleSupportData.accelBuff[sSensorMiddleSupportData.accel_index][X] = accel[i][X];
                    sSensorMiddleSupportData.accelBuff[sSensorMiddleSupportData.accel_index][Y] = accel[i][Y];
                    sSensorMiddleSupportData.accelBuff[sSensorMiddleSupportData.accel_index][Z] = accel[i][Z];
                    EventManager.SensorEventBuffer.sensor_event_accel_gyro_src_update(
                            accel[i], null, 1, accel.length);
                    sSensorMiddleSupportData.accel_index++;
                    // 环形缓冲区，写满后回到起点
                    if (sSensorMiddleSupportData.accel_index >= max_count) {
                        sSensorMiddleSupportData.accel_index = 0;
                    }
                }
                if (gyro != null) {
                    for (int i = 0; i < gyro.length; i++) {
                        EventManager.SensorEventBuffer.sensor_event_accel_gyro_src_update(
                                null, gyro[i], 1, 0);
                    }
                }
            }
        }

        /**
         * Replaces the ring storage; the write index is kept and still wraps at
         * SENSOR_HISTORY_LENGTH, so the new array needs at least that many rows.
         */
        public static void accel_src_buffer_set(short[][] buf) {
            if (buf != null) {
                sSensorMiddleSupportData.accelBuff = buf;
            }
        }

        public static short[][] accel_src_buffer_get() {
            return sSensorMiddleSupportData.accelBuff;
        }

        /**
         * Returns 0 when either the accelerometer or the gyro array has data and −1 when both are
         * null or empty.
         */
        public static int accel_axis_array_save() {
            short[][] gsensor_data = sGsensorManager.readAccelArray();
            short[][] gyro_data =  sGsensorManager.readGyroArray();
            if ((gsensor_data != null && gsensor_data.length > 0) || (gyro_data != null && gyro_data.length > 0)) {
                accel_axis_src_save(gsensor_data, gyro_data);
                return 0;
            }
            return -1;
        }

        /**
         * Clears update before the copy and sets it again after, so a poller of
         * sensor_source_data_is_update sees false while the copy is under way; it ends up true
         * even when the result is −1.
         */
        public static int sensor_read_fifo_data() {
            sSensorMiddleSupportData.update = false;
            int result = accel_axis_array_save();
            sSensorMiddleSupportData.update = true;
            return result;
        }

        public static boolean sensor_source_data_is_update() {
            return sSensorMiddleSupportData.update;
        }

        /**
         * Counts per 1 g, 2047 at 16 g or 8191 after init switches to 4 g.
         */
        public static int sensor_accel_1g_range_count() {
            return SensorConstant.ACCELEROMETER_SHORT_RANGE_PER_G;
        }

        /**
         * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes, so
         * differences between ticks stay reliable.
         */
        public static long sensor_system_tick_get() {
            return SystemClock.elapsedRealtime();
        }
    }
}
