/*
 * Runs the G-sensor pipeline. It builds a shared SensorConstant.SensorArguments with built-in
 * detection defaults, overlays them with protocol configuration, and then polls the sensor FIFO
 * every 100 ms on its own thread, letting each IEvent detector run in turn. Detectors report back
 * through mSensorEventHandler, which turns crash, harsh-driving, calibration, motion and
 * high-shock events into CraHandlerTask or HbmHandlerTask work, ProtocolControl reports, or camera
 * recording requests. Configuration messages arriving on EventBus reapply the matching parameter
 * group at run time. Ignition and screen listeners restart the polling thread, and the ignition
 * listener keeps the motion status in step with the ignition state.
 */
package com.ralravex.dashcam.device.executetask.sensor;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.dispatch.CrashReceiver;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrEventId;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrMotionStatus;
import com.ralravex.dashcam.device.executetask.sensor.event.BrakeEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.CalibEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.CrashEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.DurationEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.HarshEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.IEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.MotionEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.TurnEvent;
import com.ralravex.dashcam.device.executetask.sensor.event.TurnHarshEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageASC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCRA;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGAM;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageHBM;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNMD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTOW;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CRASH;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_HBM;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lazy singleton whose constructor does all setup but does not start polling. The polling thread
 * comes from start(), called directly or by the ignition-on and screen-on listeners.
 */
public class SensorHandler {
    private static final String TAG = "SensorHandler";

    /**
     * Target length of one polling cycle in ms. The loop sleeps only for whatever part of it
     * remains after process() returns.
     */
    private static final int INTERVAL = 100; // 100ms

    // high-shock threshold used when high-shock detection is disabled
    private static final float DISABLE_HIGH_SHOCK_THRESHOLD = 99;

    private static SensorHandler sInstance;

    /**
     * Both worker tasks are fetched when the class loads and are shared through static fields.
     * init() starts their work handlers only after every parameter group has been applied.
     */
    private static HbmHandlerTask sHbmHandlerTask = HbmHandlerTask.getInstance();
    private static CraHandlerTask sCraHandlerTask = CraHandlerTask.getInstance();
    /**
     * Static detector list, walked in this fixed order by init() once and by process() on every
     * cycle, so both act on the same detector objects.
     */
    private static IEvent[] sEvents = new IEvent[] {
            new MotionEvent(),
            new CrashEvent(),
            new BrakeEvent(),
            new CalibEvent(),
            new HarshEvent(),
            new TurnEvent(),
            new TurnHarshEvent(),
            new DurationEvent()
    };

    /**
     * Handle of the current polling thread. The loop compares itself with this field on each pass,
     * so replacing or clearing it ends an older thread even if mIsRunning has been set true again.
     */
    public Thread sSensorHandlerThread;

    /**
     * Timing scratch values written by the polling loop on every cycle; -1 is only their value
     * before the first cycle.
     */
    private long startTime = -1;
    private long elapsedTime = -1;
    /**
     * Keep-polling flag. exit() clears it, start() sets it, and the listeners call start() when it
     * is false or when the thread handle is null.
     */
    public boolean mIsRunning = true;
    private long sleepTime = -1;
    private long count = 0;

    /**
     * Wall-clock ms of the last parking notification that passed the rate limit. Starting at -1
     * makes the first interval far larger than one minute, so the first call is never throttled.
     */
    private static long sLastSleepCraTime = -1;

    /**
     * Keeps SensorAdapter's ignition flag and the motion status in step with ignition changes. The
     * motion handler below writes two-digit codes: the first digit is 1 for ignition off and 2 for
     * on, and the second is 1 for stopped and 2 for moving.
     */
    private IgnitionManager.IgnitionListener mIgnitionListener = new IgnitionManager.IgnitionListener() {
        @Override
        public void onIgnitionOn() {
            SensorConstant.SensorAdapter.isIgnitionOn = true;
            MotionStateManager motionStateManager = MotionStateManager.getInstance();

            // Swaps only the ignition digit and keeps the stopped or moving state. For example,
            // stopped with ignition off ("11") becomes "21" and "12" becomes "22"; any status
            // already marked ignition on is left alone.
            switch (motionStateManager.getMotionStatus()) {
                case "11":
                    motionStateManager.onStopped("21");
                    break;
                case "12":
                    motionStateManager.onMoving("22");
                    break;
                default:
                    break;
            }

            // Ignition on also revives polling if exit() stopped it or it never started. Ignition
            // off does not stop polling.
            if (!mIsRunning || sSensorHandlerThread == null) {
                SensorHandler.this.start();
            }
        }

        @Override
        public void onIgnitionOff() {
            SensorConstant.SensorAdapter.isIgnitionOn = false;
            MotionStateManager motionStateManager = MotionStateManager.getInstance();

            // Mirror of the ignition-on mapping: "21" goes back to "11" and "22" to "12", while
            // statuses already marked ignition off are unchanged.
            switch (motionStateManager.getMotionStatus()) {
                case "21":
                    motionStateManager.onStopped("11");
                    break;
                case "22":
                    motionStateManager.onMoving("12");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Screen on restarts polling under the same condition as ignition on; screen off has no effect
     * on sensing.
     */
    ScreenOnOffManager.ScreenListener mScreenListener = new ScreenOnOffManager.ScreenListener() {
        @Override
        public void onScreenOn() {
            if (!mIsRunning || sSensorHandlerThread == null) {
                SensorHandler.this.start();
            }
        }

        @Override
        public void onScreenOff() {

        }
    };

    private SensorHandler(GSensorManager gsm) {
        init(gsm);
    }

    /**
     * Only the first call creates the instance and runs init() with its gsm; later calls return
     * that instance and ignore both arguments. Being synchronized, two concurrent first calls
     * cannot both build an instance and run init().
     */
    public static synchronized SensorHandler getInstance(Context ctx, GSensorManager gsm) {
        if (sInstance == null) {
            sInstance = new SensorHandler(gsm);
        }
        return sInstance;
    }

    /**
     * Installed as SensorConstant.sSensorEventHandler. Detectors call it with an event id and an
     * event-specific argument list, and each case below unpacks that list by position.
     */
    private SensorConstant.SensorEventHandler mSensorEventHandler = new SensorConstant.SensorEventHandler() {
        @Override
        public void onEventHandler(byte bEvtId, Object... obj) {

            LoggerUtil.d("0A", TAG, "---onEventHandler--- eventId = " + bEvtId);

            switch (bEvtId) {
                case SnsrEventId.SNSR_CRASH_OCCURRED:
                    // Crash events are dropped entirely while the ignition is off: no GPS time is
                    // taken, no recording is requested and no report is built.
                    if (!IgnitionManager.getInstance().isIgnitionOn()) {
                        return;
                    }
                    // obj[0] is the crash info and obj[1] the current data frame, while obj[2] is
                    // not read. obj[3] is an optional boolean crash flag; a value of another type
                    // is caught and leaves the flag false.
                    SensorConstant.SnsrCrashInfo snsr_crash_info = (SensorConstant.SnsrCrashInfo) obj[0];
                    SensorConstant.SnsrDataBlock data_block = (SensorConstant.SnsrDataBlock) obj[1];
                    boolean crashFlag = false;
                    if (obj.length >= 4) {
                        try {
                            crashFlag = (boolean) obj[3];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    final SensorConstant.SensorArguments args = SensorConstant.sSensorArguments;
                    final long utc = System.currentTimeMillis();
                    int total = 0;
                    // Frame types 0 and 2 are counted against pre_size, and any other type against
                    // post_size.
                    if (data_block.type == 0 || 2 == data_block.type) {
                        // Only the frame with index 1 triggers the crash bookkeeping and the
                        // camera recording request, so frames with other indexes only add to the
                        // report.
                        if (1 == data_block.idx) {
                            // The GPS time goes to save_event_crash, while the recording request
                            // and the report use the wall-clock time captured above.
                            long crash_time_utc = SensorConstant.SensorAdapter.getGpsUtcTime();
                            save_event_crash(crash_time_utc);

                            cam_req_record_crash(utc); // 通知开始录制视频
                        }
                        // Frame count is pre_size divided by pack_size, rounded up. With the init
                        // defaults, 1000 / 50 gives 20 frames; a pre_size of 1010 would give 20
                        // plus 1 for the remainder, 21. Only data_size[0] is used, whichever crash
                        // threshold fired.
                        int npkt = 0;
                        npkt = args.crash_param.data_size[0].pre_size
                                / args.crash_param.data_size[0].pack_size;
                        npkt += ((args.crash_param.data_size[0].pre_size
                                % args.crash_param.data_size[0].pack_size) != 0) ? 1 : 0;

                        total = npkt;
                    } else {
                        // Same rounded-up division for the post-crash part, using post_size with
                        // the pack_size of data_size[0].
                        int npkt = 0;
                        npkt = args.crash_param.data_size[0].post_size
                                / args.crash_param.data_size[0].pack_size;
                        npkt += ((args.crash_param.data_size[0].post_size
                                % args.crash_param.data_size[0].pack_size) != 0) ? 1 : 0;

                        total = npkt;
                    }

                    LoggerUtil.i("0A", TAG, String.format("gsensor crash occurred level:" + "%d,accel:%.4f,frame type:%d,total frame:%d,frame seq:%d,data num:%d.\r\n",
                            snsr_crash_info.crash_level,
                            snsr_crash_info.max_rest_acc_pre,
                            data_block.type,
                            total,
                            data_block.idx,
                            data_block.data.cnt));

                    // Every frame, not only the first, is passed to CraHandlerTask together with
                    // the computed total, the wall-clock time and the crash flag.
                    sCraHandlerTask.cra_crd_create_event_report(
                            snsr_crash_info, data_block, total, utc, crashFlag);
                    break;
                case SnsrEventId.SNSR_LEFT_BEND_OCCURRED:
                    LoggerUtil.i("0A", TAG, "snsr abrupt left!\r\n");
                    break;
                case SnsrEventId.SNSR_RIGHT_BEND_OCCURRED:
                    LoggerUtil.i("0A", TAG, "snsr abrupt right!\r\n");
                    break;
                case SnsrEventId.SNSR_HARSH_ACC_OCCURRED:
                    // For harsh acceleration, obj[0] is anything whose text parses as an int, and
                    // obj[3] and obj[4] are optional three-element arrays of maximum and average
                    // acceleration. A parse failure leaves 0, and a missing or null array leaves
                    // zeros.
                    int hbm_acc_duration_axis = 0;
                    float[] max_acc_before = new float[3];
                    float[] avg_acc_before = new float[3];

                    try {
                        hbm_acc_duration_axis = Integer.parseInt(obj[0].toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (obj.length >= 4) {
                        Object max_acc_before_obj = obj[3];
                        if (max_acc_before_obj != null) {
                            max_acc_before = (float[]) obj[3];
                        }
                    }

                    if (obj.length >= 5) {
                        Object avg_acc_before_obj = obj[4];
                        if (avg_acc_before_obj != null) {
                            avg_acc_before = (float[]) obj[4];
                        }
                    }

                    // Only the first element of each array is logged; the full arrays go to the
                    // HBM task.
                    LoggerUtil.i("0A", TAG, String.format("gsensor abrupt accel[%d], max_accel_X[%f], average_accel_X[%f].\r\n",
                            hbm_acc_duration_axis, max_acc_before[0], avg_acc_before[0]));

                    sHbmHandlerTask.hbm_trigger_event(
                            hbm_acc_duration_axis, HbmHandlerTask.HarshReportType.HARSH_ACC_TYPE,
                            max_acc_before, avg_acc_before);
                    break;
                case SnsrEventId.SNSR_HARSH_DEC_OCCURRED:
                    // Same positional unpacking and fallbacks as harsh acceleration, reported with
                    // the deceleration type.
                    int hbm_dec_duration_axis = 0;
                    float[] max_dec_before = new float[3];
                    float[] avg_dec_before = new float[3];

                    try {
                        hbm_dec_duration_axis = Integer.parseInt(obj[0].toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (obj.length >= 4) {
                        Object max_dec_before_obj = obj[3];
                        if (max_dec_before_obj != null) {
                            max_dec_before = (float[]) obj[3];
                        }
                    }

                    if (obj.length >= 5) {
                        Object avg_dec_before_obj = obj[4];
                        if (avg_dec_before_obj != null) {
                            avg_dec_before = (float[]) obj[4];
                        }
                    }

                    LoggerUtil.i("0A", TAG, String.format("gsensor abrupt decel[%d], max_accel_X[%f], average_accel_X[%f].\r\n",
                            hbm_dec_duration_axis, max_dec_before[0], avg_dec_before[0]));

                    sHbmHandlerTask.hbm_trigger_event(
                            hbm_dec_duration_axis, HbmHandlerTask.HarshReportType.HARSH_DEC_TYPE,
                            max_dec_before, avg_dec_before);
                    break;
                case SnsrEventId.SNSR_TURNHARSH_OCCURRED:
                    // A harsh turn passes the maximum array in obj[0] and the average array in
                    // obj[1]. The log shows their second element, and the HBM task receives 0 in
                    // place of a duration value.
                    float[] hash_max_accel = new float[3];
                    float[] hash_average_accel = new float[3];
                    if (obj != null && obj.length > 0) {
                        hash_max_accel = (float[]) obj[0];
                    }
                    if (obj.length >= 2) {
                        Object hash_av_accel_obj = obj[1];
                        if (hash_av_accel_obj != null) {
                            hash_average_accel = (float[]) obj[1];
                        }

                    }

                    LoggerUtil.i("0A", TAG, String.format("Hash turn occur! max_accel_Y = %f, average_accel_Y = %f \r\n",
                            hash_max_accel[1], hash_average_accel[1]));
                    sHbmHandlerTask.hbm_trigger_event(
                            0,
                            HbmHandlerTask.HarshReportType.HARSH_TURN_TYPE, hash_max_accel, hash_average_accel);
                    break;
                // Calibration completion is reported straight away as an ASC report.
                case SnsrEventId.SNSR_CALIB_FINISHED:
                    LoggerUtil.d("0A", TAG, "gsensor calibration ok.\r\n");
                    asc_create_event_report();
                    break;
                case SnsrEventId.SNSR_MOTION_CHANGED:

                    // The motion detector passes its status in obj[0]; text that does not parse as
                    // an int falls back to 0.
                    int movement_type = 0;
                    try {
                        movement_type = Integer.parseInt(obj[0].toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Each status maps to the two-digit code that the ignition listener rewrites
                    // when the ignition changes.
                    switch (movement_type) {
                        case SnsrMotionStatus.SNSR_MOTIONLESS_IGNOFF:
                            LoggerUtil.i("0A", TAG,
                                    "gsensor motionless occurred wait notify - " +
                                            "SNSR_MOTIONLESS_IGNOFF.\r\n");
                            MotionStateManager.getInstance().onStopped("11");
                            break;
                        case SnsrMotionStatus.SNSR_MOTIONLESS_IGNON:
                            LoggerUtil.i("0A", TAG,
                                    "gsensor motionless occurred wait notify - " +
                                            "SNSR_MOTIONLESS_IGNON.\r\n");
                            MotionStateManager.getInstance().onStopped("21");
                            break;
                        case SnsrMotionStatus.SNSR_MOVEMENT_IGNOFF:
                            LoggerUtil.i("0A", TAG,
                                    "gsensor movement occurred notify - " +
                                            "SNSR_MOVEMENT_IGNOFF.\r\n");
                            MotionStateManager.getInstance().onMoving("12");
                            break;
                        case SnsrMotionStatus.SNSR_MOVEMENT_IGNON:
                            LoggerUtil.i("0A", TAG,
                                    "gsensor movement occurred notify - " +
                                            "SNSR_MOVEMENT_IGNON.\r\n");
                            MotionStateManager.getInstance().onMoving("22");
                            break;
                        default:
                            break;
                    }
                    break;
                case SnsrEventId.SNSR_HIGH_SHOCK_OCCURRED:
                    // High shock, like a crash, is ignored with the ignition off; otherwise it
                    // leads to an automatic emergency call if one is configured.
                    if (!IgnitionManager.getInstance().isIgnitionOn()) {
                        return;
                    }
                    performAutoEmergencyCall();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a fresh argument set with built-in defaults, publishes it, and then lets the protocol
     * update methods overwrite parts of it before listeners, EventBus and detectors are hooked up.
     * The update methods read SensorConstant.sSensorArguments rather than this local variable, so
     * the publish step must come before them.
     */
    private void init(GSensorManager gsm) {
        SensorConstant.SensorArguments sensorArguments = new SensorConstant.SensorArguments();

        sensorArguments.calibrationEnable = true;
        sensorArguments.gyroscopeEnable = false;
        sensorArguments.accelerometerRange = SensorConstant.ACCELEROMETER_RANGE;
        sensorArguments.localGravitation = 9.81f;
        sensorArguments.captureFrequency = SensorConstant.SENSOR_REFRESH_RATE_HZ;
        sensorArguments.maxEventPreSize = 1600;  //触发事件最大存储数量
        sensorArguments.sldAngleThold = 2.0f;   //　自动校准用，过滤角速度阈值
        // Two crash thresholds and data sizes are allocated. updateCraParam rewrites cnt and only
        // entry 0, so entry 1 keeps these defaults.
        sensorArguments.crash_param = new SensorConstant.SnsrCrashParam();
        sensorArguments.crash_param.cnt = 1;  //启用撞击检测的数量
        sensorArguments.crash_param.threshold = new SensorConstant.SnsrCrashThold[2];
        sensorArguments.crash_param.threshold[0] = new SensorConstant.SnsrCrashThold();
        sensorArguments.crash_param.threshold[0].rest_acc = 1.3f;  //　触发事件静态加速度阈值
        sensorArguments.crash_param.threshold[0].duration = 20; //　检测时间
        sensorArguments.crash_param.threshold[1] = new SensorConstant.SnsrCrashThold();
        sensorArguments.crash_param.threshold[1].rest_acc = 2f;
        sensorArguments.crash_param.threshold[1].duration = 20;
        sensorArguments.crash_param.data_type = new byte[2];
        sensorArguments.crash_param.data_type[0] = 2;
        sensorArguments.crash_param.data_type[1] = 2;
        sensorArguments.crash_param.data_size = new SensorConstant.SnsrDataSize[2];
        sensorArguments.crash_param.data_size[0] = new SensorConstant.SnsrDataSize();
        // With pack size 50, these sizes give 20 frames before and 20 after a crash, until
        // updateCraParam replaces them with configured sample counts.
        sensorArguments.crash_param.data_size[0].pre_size = 1000;
        sensorArguments.crash_param.data_size[0].post_size = 1000;
        sensorArguments.crash_param.data_size[0].pack_size = 50;  //　一帧的大小
        sensorArguments.crash_param.data_size[1] = new SensorConstant.SnsrDataSize();
        sensorArguments.crash_param.data_size[1].pre_size = 1000;
        sensorArguments.crash_param.data_size[1].post_size = 1000;
        sensorArguments.crash_param.data_size[1].pack_size = 50;

        // Shake data sizes are zero here, and no update method in this class changes shake_param.
        sensorArguments.shake_param = new SensorConstant.SnsrShakeParam();
        sensorArguments.shake_param.threshold = new SensorConstant.SnsrShakeThold();
        sensorArguments.shake_param.threshold.rest_acc = 0.013f;
        sensorArguments.shake_param.threshold.duration = 500;
        sensorArguments.shake_param.data_type = 1;
        sensorArguments.shake_param.data_size = new SensorConstant.SnsrDataSize();
        sensorArguments.shake_param.data_size.pre_size = 0;
        sensorArguments.shake_param.data_size.post_size = 0;
        sensorArguments.shake_param.data_size.pack_size = 0;

        //--------------------------左急转------Start----------------------------------
        sensorArguments.left_bend_param = new SensorConstant.SnsrBendParam();
        // The bend threshold and duration are overwritten by updateHbmParam later in init, so only
        // data_type and the zero data sizes keep these values.
        sensorArguments.left_bend_param.threshold.rest_acc = 0.016f;
        sensorArguments.left_bend_param.threshold.duration = 300;
        sensorArguments.left_bend_param.data_type = 1;
        sensorArguments.left_bend_param.data_size.pre_size = 0;
        sensorArguments.left_bend_param.data_size.post_size = 0;
        sensorArguments.left_bend_param.data_size.pack_size = 0;
        //--------------------------左急转-------End---------------------------------

        //--------------------------右急转-------Start--------------------------------
        sensorArguments.right_bend_param = new SensorConstant.SnsrBendParam();
        sensorArguments.right_bend_param.threshold.rest_acc = 0.016f;
        sensorArguments.right_bend_param.threshold.duration = 300;
        sensorArguments.right_bend_param.data_type = 1;
        sensorArguments.right_bend_param.data_size.pre_size = 0;
        sensorArguments.right_bend_param.data_size.post_size = 0;
        sensorArguments.right_bend_param.data_size.pack_size = 0;
        //--------------------------右急转-------End--------------------------------

        //----------------------急加速---------Start-----------------------------------
        sensorArguments.harsh_acc_param = new SensorConstant.SnsrHarshParam();
        // rest_acc, duration and cnt are overwritten by updateHbmParam later in init; the same
        // holds for harsh_dec_param below.
        sensorArguments.harsh_acc_param.threshold.rest_acc[0] = 0.010f;
        sensorArguments.harsh_acc_param.threshold.duration[0] = 200;
        sensorArguments.harsh_acc_param.threshold.cnt = 1;
        sensorArguments.harsh_acc_param.data_type = 1;
        sensorArguments.harsh_acc_param.data_size.pre_size = 0;
        sensorArguments.harsh_acc_param.data_size.post_size = 0;
        sensorArguments.harsh_acc_param.data_size.pack_size = 0;
        //----------------------急加速------End----------------------------------------

        //----------------------急减速--------Start-----------------------------------
        sensorArguments.harsh_dec_param = new SensorConstant.SnsrHarshParam();
        sensorArguments.harsh_dec_param.threshold.rest_acc[0] = 0.010f;
        sensorArguments.harsh_dec_param.threshold.duration[0] = 200;
        sensorArguments.harsh_dec_param.threshold.cnt = 1;
        sensorArguments.harsh_dec_param.data_type = 1;
        sensorArguments.harsh_dec_param.data_size.pre_size = 0;
        sensorArguments.harsh_dec_param.data_size.post_size = 0;
        sensorArguments.harsh_dec_param.data_size.pack_size = 0;
        //----------------------急减速------END----------------------------------------

        sensorArguments.ignoff_motionless_param = new SensorConstant.SnsrMotionParam();
        // Sensitivity and duration of the four motion groups are overwritten by updateNMDParam
        // later in init, so rest_acc 4.0 and mode 1 remain.
        sensorArguments.ignoff_motionless_param.threshold.mode = 1;
        sensorArguments.ignoff_motionless_param.threshold.rest_acc = 4.0f;
        sensorArguments.ignoff_motionless_param.threshold.sensitivity = 4;  //动作幅度阈值
        sensorArguments.ignoff_motionless_param.threshold.duration = 15 * 1000;  //静止时长

        sensorArguments.ignon_motionless_param = new SensorConstant.SnsrMotionParam();
        sensorArguments.ignon_motionless_param.threshold.mode = 1;
        sensorArguments.ignon_motionless_param.threshold.rest_acc = 4.0f;
        sensorArguments.ignon_motionless_param.threshold.sensitivity = 4;
        sensorArguments.ignon_motionless_param.threshold.duration = 15 * 1000;

        sensorArguments.ignoff_movement_param = new SensorConstant.SnsrMotionParam();
        sensorArguments.ignoff_movement_param.threshold.mode = 1;
        sensorArguments.ignoff_movement_param.threshold.rest_acc = 4.0f;
        sensorArguments.ignoff_movement_param.threshold.sensitivity = 4;
        sensorArguments.ignoff_movement_param.threshold.duration = 300;

        sensorArguments.ignon_movement_param = new SensorConstant.SnsrMotionParam();
        sensorArguments.ignon_movement_param.threshold.mode = 1;
        sensorArguments.ignon_movement_param.threshold.rest_acc = 4.0f;
        sensorArguments.ignon_movement_param.threshold.sensitivity = 4;
        sensorArguments.ignon_movement_param.threshold.duration = 300;

        // The ignition-detection durations, 60 * 1000 and 30 * 1000, are not changed by any update
        // method in this class.
        sensorArguments.ignoff_param = new SensorConstant.SnsrIgnitionParam();
        sensorArguments.ignoff_param.threshold.mode = 1;
        sensorArguments.ignoff_param.threshold.rest_acc = 4.0f;
        sensorArguments.ignoff_param.threshold.sensitivity = 4;
        sensorArguments.ignoff_param.threshold.duration = 60 * 1000;

        sensorArguments.ignon_param = new SensorConstant.SnsrIgnitionParam();
        sensorArguments.ignon_param.threshold.mode = 1;
        sensorArguments.ignon_param.threshold.rest_acc = 4.0f;
        sensorArguments.ignon_param.threshold.sensitivity = 4;
        sensorArguments.ignon_param.threshold.duration = 30 * 1000;

        //----------------------------急转弯----------Start------------------
        sensorArguments.turnover_param = new SensorConstant.SnsrTurnoverParam();
        // turnover_param and freefall_param keep their own class defaults. turnharsh_param is
        // filled in by updateHbmParam.
        sensorArguments.freefall_param = new SensorConstant.SnsrFreefallParam();

        sensorArguments.turnharsh_param = new SensorConstant.SnsrTurnharshParam();
        //----------------------------急转弯----------END------------------

        sensorArguments.brake_param = new SensorConstant.SnsrBrakeParam();
        // These brake values, like sldAngleThold above, are overwritten by updateAscParam later in
        // init.
        sensorArguments.brake_param.speed_thold = 30.0f;
        sensorArguments.brake_param.delta_speed = 5.0f;

        // Every motion-aid value set here is overwritten by updateGamParam later in init.
        sensorArguments.motion_aid_param = new SensorConstant.SnsrAidParam();
        sensorArguments.motion_aid_param.active = false;
        sensorArguments.motion_aid_param.vehicle_speed_thold = 25;
        sensorArguments.motion_aid_param.motionless_duration = 10000;
        sensorArguments.motion_aid_param.movement_duration = 60000;
        sensorArguments.motion_aid_param.no_fix_duration = 60000;

        // Publishing must precede the update calls below and the detector init, all of which reach
        // the arguments through this static field.
        SensorConstant.sSensorArguments = sensorArguments;
        SensorConstant.sGsensorManager = gsm;
        // The event buffer is allocated before any detector is initialised or polled.
        EventManager.SensorEventBuffer.sensor_event_src_buffer_malloc();

        updateCraParam();
        updateNMDParam();
        updateHbmParam();
        updateAscParam();
        updateGamParam();

        ScreenOnOffManager.getInstance().addListener(
                mScreenListener, 99);

        // The flag is seeded from the current state because the listener added next only updates
        // it on later changes.
        SensorConstant.SensorAdapter.isIgnitionOn = IgnitionManager.getInstance().isIgnitionOn();

        IgnitionManager.getInstance().addListener(mIgnitionListener, 120);

        // Guarded because EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The handler is installed before the detectors are initialised and before any polling can
        // call it.
        SensorConstant.sSensorEventHandler = mSensorEventHandler;

        for (IEvent event : sEvents) {
            event.init();
        }

        sHbmHandlerTask.startHbmWorkHandler();
        sCraHandlerTask.startCraWorkHandler();
    }

    /**
     * One cycle reads the FIFO first and then runs every detector in array order. Because the
     * method is synchronized on the instance, an old and a new polling thread can never run a
     * cycle at the same time.
     */
    private synchronized void process() {
        SensorConstant.SensorSupport.sensor_read_fifo_data();
        for (IEvent event : sEvents) {
            event.process();
        }
    }

    /**
     * While a thread handle exists this only sets the flag; a new thread is created only when the
     * handle is null.
     */
    public void start() {
        mIsRunning = true;
        if (sSensorHandlerThread == null) {
            sSensorHandlerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The identity check ends this thread once exit() has cleared the handle or a
                    // newer thread has replaced it.
                    while (mIsRunning && Thread.currentThread() == sSensorHandlerThread) {
                        startTime = SystemClock.elapsedRealtime();
                        process();
                        elapsedTime = SystemClock.elapsedRealtime() - startTime;
                        // Fixed-rate pacing: if process() took 30 ms the thread sleeps 70 ms, and
                        // if it took 100 ms or more the next cycle starts at once.
                        sleepTime = INTERVAL - elapsedTime;

                        count++;
                        if (count > 50) {
                            count = 0;
                        }
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            sSensorHandlerThread.setName("SensorHandlerThread");
            sSensorHandlerThread.start();
        }
    }

    /**
     * Clears the flag and drops the handle so that a later start() builds a new thread; the
     * interrupt cuts short a pending sleep.
     */
    public void exit() {
        mIsRunning = false;
        if (sSensorHandlerThread != null && !sSensorHandlerThread.isInterrupted()) {
            sSensorHandlerThread.interrupt();
            sSensorHandlerThread = null;
        }
    }

    /**
     * Mode 0 disables crash detection: cnt becomes 0, acceleration reporting is turned off, and
     * the remaining crash parameters keep their previous values.
     */
    private void updateCraParam() {
        final SensorConstant.SensorArguments sa = SensorConstant.sSensorArguments;
        final SensorConstant.SnsrCrashParam cra_param = sa.crash_param;

        if (ProtocolControl.get(IProtocolConfig.CRA.class).getMode() == 0) {
            cra_param.cnt = 0;
            CraHandlerTask.getInstance().enableAccReport(false);
            return;
        }

        sa.captureFrequency = SensorConstant.SENSOR_REFRESH_RATE_HZ;

        // Mode 1 selects data type 5 and mode 2 type 6; any other nonzero mode keeps the current
        // data type.
        switch (ProtocolControl.get(IProtocolConfig.CRA.class).getMode()) {
            case 1:
                cra_param.data_type[0] = 5;
                break;
            case 2:
                cra_param.data_type[0] = 6;
                break;
            default:
                break;
        }

        cra_param.cnt = 1;
        // Configured values are in tenths: a crash threshold of 13 gives 1.3, matching the init
        // default.
        cra_param.threshold[0].rest_acc = ProtocolControl.get(IProtocolConfig.CRA.class).getCrashThreshold() / 10f;

        // With high shock disabled, the threshold is set to 99 rather than left at its previous
        // value. When enabled, a sensitivity of 25 gives 2.5.
        float highShockVal = DISABLE_HIGH_SHOCK_THRESHOLD;
        if (ProtocolControl.get(IProtocolConfig.CRA.class).isHighShockEnable()) {
            highShockVal = ProtocolControl.get(IProtocolConfig.CRA.class)
                    .getHighShockSensitivity() / 10f;
        }

        cra_param.threshold[0].high_shock_acc = highShockVal;

        // The duration is fixed at 40 whenever crash detection is on, replacing the init default
        // of 20.
        cra_param.threshold[0].duration = 40;
        cra_param.data_size[0].pre_size = ProtocolControl.get(IProtocolConfig.CRA.class).getSamplesBeforeCrash();
        cra_param.data_size[0].post_size = ProtocolControl.get(IProtocolConfig.CRA.class).getSamplesAfterCrash();
        // Frame size is 100 samples on the TrackAirPro protocol and 50 otherwise, so 1000
        // pre-crash samples become 10 or 20 frames in the crash handler.
        cra_param.data_size[0].pack_size = (short)
                (ProtocolControl.INSTANCE.isTrackAirPro() ? 100 : 50);

        CraHandlerTask.getInstance()
                .enableAccReport(ProtocolControl.get(IProtocolConfig.CRA.class).isReportAccMode());
    }

    private void updateTowParam() {
        final SensorConstant.SensorArguments sa = SensorConstant.sSensorArguments;
        sa.ignon_movement_param.threshold.mode = 1;
        sa.ignon_movement_param.threshold.sensitivity = MessageTOW.At.getMotionThreshold();
        sa.ignon_movement_param.threshold.duration = MessageTOW.At.getMotionDuration();

        sa.ignoff_movement_param.threshold.mode = 1;
        sa.ignoff_movement_param.threshold.sensitivity = MessageTOW.At.getMotionThreshold();
        sa.ignoff_movement_param.threshold.duration = MessageTOW.At.getMotionDuration();

        sa.ignon_motionless_param.threshold.mode = 1;
        sa.ignon_motionless_param.threshold.sensitivity = MessageTOW.At.getMotionThreshold();
        sa.ignon_motionless_param.threshold.duration = MessageTOW.At.getRestDuration() * 1000;

        sa.ignoff_motionless_param.threshold.mode = 1;
        sa.ignoff_motionless_param.threshold.sensitivity = MessageTOW.At.getMotionThreshold();
        sa.ignoff_motionless_param.threshold.duration = MessageTOW.At.getRestDuration() * 1000;
    }

    /**
     * One configured threshold is used for all four motion groups. Movement duration is copied as
     * is (the log shows ms), and non-movement duration is in seconds times 1000, so 15 becomes
     * 15000.
     */
    private void updateNMDParam() {
        Log.d(TAG, "updateNMDParam getMotionThreshold = " + (int) MessageNMD.At.getMovementThreshold()
                + ", getMotionDuration = " + (int) MessageNMD.At.getMovementDuration()
                + " ms, getNonMovementDuration = " + (int) MessageNMD.At.getNonMovementDuration()
                + " sec");

        final SensorConstant.SensorArguments sa = SensorConstant.sSensorArguments;
        sa.ignon_movement_param.threshold.mode = 1;
        sa.ignon_movement_param.threshold.sensitivity = MessageNMD.At.getMovementThreshold();
        sa.ignon_movement_param.threshold.duration = MessageNMD.At.getMovementDuration();

        sa.ignoff_movement_param.threshold.mode = 1;
        sa.ignoff_movement_param.threshold.sensitivity = MessageNMD.At.getMovementThreshold();
        sa.ignoff_movement_param.threshold.duration = MessageNMD.At.getMovementDuration();

        sa.ignon_motionless_param.threshold.mode = 1;
        sa.ignon_motionless_param.threshold.sensitivity = MessageNMD.At.getMovementThreshold();
        sa.ignon_motionless_param.threshold.duration =
                MessageNMD.At.getNonMovementDuration() * 1000;

        sa.ignoff_motionless_param.threshold.mode = 1;
        sa.ignoff_motionless_param.threshold.sensitivity = MessageNMD.At.getMovementThreshold();
        sa.ignoff_motionless_param.threshold.duration =
                MessageNMD.At.getNonMovementDuration() * 1000;
    }

    /**
     * Acceleration and braking thresholds are in thousandths, so 10 gives 0.010. The turn
     * threshold is in hundredths and is shared by left bend, right bend and harsh turn, with the
     * harsh-turn heading change fixed at 60.
     */
    private void updateHbmParam() {
        final SensorConstant.SensorArguments sa = SensorConstant.sSensorArguments;
        IProtocolConfig.HBM hbm = ProtocolControl.get(IProtocolConfig.HBM.class);

        sa.harsh_acc_param.threshold.cnt = 1;
        sa.harsh_acc_param.threshold.rest_acc[0] = hbm.getAccelerationThreshold() / 1000f;
        sa.harsh_acc_param.threshold.duration[0] = hbm.getHarshAccelerationDuration();

        sa.harsh_dec_param.threshold.cnt = 1;
        sa.harsh_dec_param.threshold.rest_acc[0] = hbm.getBrakingThreshold() / 1000f;
        sa.harsh_dec_param.threshold.duration[0] = hbm.getHarshBrakingDuration();

        sa.left_bend_param.threshold.rest_acc = hbm.getTurnAndBrakeThreshold() / 100f;
        sa.left_bend_param.threshold.duration = hbm.getTurnAndBrakeDuration();

        sa.right_bend_param.threshold.rest_acc = hbm.getTurnAndBrakeThreshold() / 100f;
        sa.right_bend_param.threshold.duration = hbm.getTurnAndBrakeDuration();

        sa.turnharsh_param.delta_heading = 60f;
        sa.turnharsh_param.rest_acc = hbm.getTurnAndBrakeThreshold() / 100f;
        sa.turnharsh_param.duration = hbm.getTurnAndBrakeDuration();

        // Speed bands and per-band speed-change limits are copied into HbmHandlerTask's fields,
        // not into the sensor arguments.
        sHbmHandlerTask.mHighSpeed = hbm.getHighSpeed();
        sHbmHandlerTask.mMediumSpeed = hbm.getMediumSpeed();

        sHbmHandlerTask.mDeltaHighSpeedBraking = hbm.getDeltaHighSpeedBraking();
        sHbmHandlerTask.mDeltaHighSpeedAccel = hbm.getDeltaHighSpeedAcceleration();

        sHbmHandlerTask.mDeltaMediumSpeedBraking = hbm.getDeltaMediumSpeedBraking();
        sHbmHandlerTask.mDeltaMediumSpeedAccel = hbm.getDeltaMediumSpeedAcceleration();

        sHbmHandlerTask.mDeltaLowSpeedBraking = hbm.getDeltaLowSpeedBraking();
        sHbmHandlerTask.mDeltaLowSpeedAccel = hbm.getDeltaLowSpeedAcceleration();
    }

    /**
     * Applies the ASC calibration angle filter and the brake speed and speed-change thresholds.
     */
    private void updateAscParam() {
        final SensorConstant.SensorArguments sa = SensorConstant.sSensorArguments;
        sa.sldAngleThold = MessageASC.At.getDeltaHeadingThreshold();
        sa.brake_param.speed_thold = MessageASC.At.getBrakeSpeedThreshold();
        sa.brake_param.delta_speed = MessageASC.At.getDeltaSpeedThreshold();
    }

    /**
     * Motion aid is switched off first and switched back on only when both mode and speed mode are
     * 1.
     */
    private void updateGamParam() {
        final SensorConstant.SensorArguments sa = SensorConstant.sSensorArguments;
        sa.motion_aid_param.active = false;
        if (MessageGAM.At.getMode() == 1 && MessageGAM.At.getSpeedMode() == 1) {
            sa.motion_aid_param.active = true;
        }
        sa.motion_aid_param.vehicle_speed_thold = MessageGAM.At.getMotionSpeedThreshold();
        // The three configured times are in seconds and become ms, so 60 becomes 60000.
        sa.motion_aid_param.movement_duration = MessageGAM.At.getMotionCumulativeTime() * 1000;
        sa.motion_aid_param.motionless_duration = MessageGAM.At.getMotionlessCumulativeTime() * 1000;
        sa.motion_aid_param.no_fix_duration = MessageGAM.At.getGNSSFixFailureTimeout() * 1000;
    }

    /**
     * EventBus delivers each configuration message on a background thread. The handler ignores the
     * message's contents and reapplies the matching group from the current protocol configuration.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCRA.At event) {
        updateCraParam();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageNMD.At event) {
        updateNMDParam();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageHBM.At event) {
        updateHbmParam();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageASC.At event) {
        updateAscParam();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageGAM.At event) {
        updateGamParam();
    }

    /**
     * The Pro protocol messages reuse the same crash and HBM update methods.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onProEvent(AT_CRASH event) {
        updateCraParam();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onProEvent(AT_HBM event) {
        updateHbmParam();
    }

    /**
     * Crash events from CrashReceiver do not pass through the crash case above; they go to the
     * rate-limited parking notification.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(CrashReceiver.PSGCrashEvent event) {
        notifyForSleepCra();
    }

    private void save_event_crash(long utc) {

    }

    /**
     * Sends the ASC report once the sensor calibration finishes.
     */
    private void asc_create_event_report() {
        ProtocolControl.INSTANCE.REPORT.sendASC();
    }

    /**
     * Asks the camera to record for a crash, stamped with the wall-clock time of the crash frame.
     */
    private void cam_req_record_crash(long utc) {
        CameraMediaEvent.post(CameraMediaEvent.EventType.CRASH, utc);
    }

    // at most once per minute, and only while the ignition is off
    public static void notifyForSleepCra() {
        // PSG mode 0 turns parking notifications off before the timestamp is touched, so disabled
        // calls never use up the window.
        if (ProtocolControl.get(IProtocolConfig.PSG.class).getMode() == 0) {
            return;
        }

        // Compares against the last call that passed this check, not the last notification
        // actually posted.
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - sLastSleepCraTime;
        if (interval < 60 * 1000) {
            return;
        }

        // The stamp is taken before the ignition check. A call at 0 s with the ignition on still
        // starts a new window, so a call at 30 s with the ignition off is suppressed.
        sLastSleepCraTime = currentTime;

        boolean isIgnitoinOn = IgnitionManager.getInstance().isIgnitionOn();
        if (isIgnitoinOn) {
            return;
        }

        CameraMediaEvent.post(CameraMediaEvent.EventType.PARKING_SAFEGUARD, currentTime);
    }

    /**
     * Sends the current calibration status as an SCS report.
     */
    public static void readSCS() {
        ProtocolControl.INSTANCE.REPORT.sendSCS();
        LoggerUtil.d("0A", TAG, "---read calibration status, send +RESP:GTSCS report !");
    }

    /**
     * Clears the finish flag and resets the calibration data first, so the SCS report sent
     * afterwards carries the cleared status.
     */
    public static void clearSCS() {
        CalibEvent.sAccelCalibrationData.accelFinish = false;
        CalibEvent.aad_sensor_calibration_reset();
        LoggerUtil.d("0A", TAG, "---clear calibration status !!!");
        readSCS();
    }

    /**
     * Reached only from the high-shock case with the ignition on; the SOS report is sent only when
     * automatic emergency calls are enabled.
     */
    private void performAutoEmergencyCall() {
        boolean isAutoEmergencyCallEnabled = ProtocolControl.get(IProtocolConfig.SOS.class)
                .isAutoEmergencyCall();

        if (isAutoEmergencyCallEnabled) {
            ProtocolControl.INSTANCE.REPORT.sendSOS(3);
        }
    }

    /**
     * Toggles debug logging for four detectors at once; the MotionEvent, CrashEvent, TurnEvent and
     * DurationEvent flags are untouched.
     */
    public static void openSnsrDebugLog(boolean open) {
        HarshEvent.sIsShowHarshDebugLog = open;
        BrakeEvent.sIsShowBrakeDebugLog = open;
        CalibEvent.sIsShowCalibDebugLog = open;
        TurnHarshEvent.sIsShowTurnHarshDebugLog = open;
    }
}
