/*
 * Runs one DmsManager per detection type, keyed by type string, and connects camera frames to the
 * shared DriverAssistanceManager. Type "1" uses the DMS encoder size and processFrame on camera
 * "1"; any other type uses the ADAS size and processAdasFrame on camera "0". EventBus messages,
 * calibration changes, ignition changes and camera session callbacks all lead to onConfigChange,
 * start or close. Those calls set or clear streamParams, which marks an instance as streaming.
 * restart then re-initialises the shared library for every streaming instance. A static read/write
 * lock lets frame processing and parameter setters run together, but never while the library is
 * rebuilt or a mirror buffer is swapped.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.camera.CameraStateListener;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.encoder.video.Nv12Encoder;
import com.ralravex.camera.request.StreamRequest;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.cv200.camera.EncoderParamsUtils;
import com.ralravex.dashcam.common.event.DSSInterruptEvent;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.carrecorder.camera.adas.FCWEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.adas.HMWEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.adas.PCWEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.BaseEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.DistractionEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.DriverAbnormalHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.EyeClosureEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.IRBlockingHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.LensCoveredHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.PhoneCallsEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.SeatbeltUnfastenedHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.SmokingEventHandler;
import com.ralravex.dashcam.device.carrecorder.camera.dms.YawningEventHandler;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.driverassistance.ADASCalibInfo;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceManager;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceParams;
import com.ralravex.dashcam.device.executetask.event.AdasCalibInfoEvent;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDSS;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DSM;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DSMEVT;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.DriverAssistantActiveEvent;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import io.github.crow_misia.libyuv.Nv12Buffer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DmsManager {
    static {
        DssActivation.INSTANCE.init();

        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                // getInstance creates the type "1" instance if it does not exist yet, so a network
                // reconnect always builds that manager before the reactivation check runs.
                DmsManager.getInstance("1").tryReactivateDMS();
                DssActivation.reportActiveState();
            }
        });
        if (NetworkUtils.isConnected()) {
            DssActivation.reportActiveState();
        }
    }

    /**
     * One callback is shared by all instances and is registered with the library on each start. A
     * warning type is looked up in each instance's HANDLER_MAP in turn, and a type no instance has
     * a handler for is dropped.
     */
    public static final DriverAssistanceManager.OnProcessResult onProcessResult = new DriverAssistanceManager.OnProcessResult() {
        @Override
        public void onWarnTypeChanged(int type, byte[] data, Object position) {
            super.onWarnTypeChanged(type, data, position);
            for (DmsManager manager : getAllInstance()) {
                BaseEventHandler baseEventHandler = manager.HANDLER_MAP.get(type);
                if (baseEventHandler == null) {
                    continue;
                }
                // A handler fires when this type's calibration value is 1, or when the handler
                // allows events without calibration. After the first instance that fires, the
                // method returns, so later instances never see the same warning.
                if (DmsStatus.INSTANCE.getCalibration(manager.type) == 1
                        || baseEventHandler.isTriggerEventWhenNotCalibrate()) {
                    LoggerUtil.i("11", manager.TAG, "trigger event");
                    baseEventHandler.handleEvent(manager.cameraId, manager.params.width,
                            manager.params.height, data, position);
                    return;
                }
                LoggerUtil.w("11", manager.TAG, "not calibrate, do not trigger event");
            }
        }
    };

    static {
        // On a calibration change, the flag is set before onConfigChange so that the initParams
        // run it leads to pushes the stored ADAS calibration to the library once.
        GlobalConfigShare.observeCalibrationChange(Utils.getApp(), (type, calibration) -> {
            DmsStatus.INSTANCE.onCalibration(type, calibration);
            DmsManager instance = getInstance(type);
            if (instance != null) {
                instance.isAdasCalibInfoChanged = true;
                instance.onConfigChange();
            }
        });
    }

    /**
     * Type to instance map. All get/put calls are wrapped in synchronized(INSTANCE_MAP) because
     * ArrayMap is not thread-safe.
     */
    private static final ArrayMap<String, DmsManager> INSTANCE_MAP = new ArrayMap<>();
    /**
     * Fair lock. Readers are frame consumers, speed updates and parameter setters. Writers are
     * restart and the release of the mirror buffer, so the library is never torn down while a
     * frame is inside it.
     */
    private static final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock(true);
    private static final ReentrantReadWriteLock.ReadLock mReadLock = mReadWriteLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock mWriteLock = mReadWriteLock.writeLock();

    /**
     * Last GNSS speed in km/h. It is shared by all instances and used again when the fix is lost.
     */
    private static volatile double mLastSpeed = 0;
    private static final GNSSManager.LocationChangeListener locationChangeListener = new GNSSManager.LocationChangeListener() {
        @Override
        public void onLocation(GNSSLocation location) {

        }

        // Runs once per second while any instance has started. Holding the read lock keeps the
        // speed update from overlapping a library restart.
        @Override
        public void onLocationPerSecond(GNSSLocation location) {
            mReadLock.lock();
            if(location != null){
                mLastSpeed = GNSSManager.m_sToKm_h(location.getSpeed());
                DriverAssistanceManager.INSTANCE.setDrivingSpeed(mLastSpeed);
            }else if(LocationFailedManager.getInstance().isLoss()){
                if("22".equals(MotionStateManager.getInstance().getMotionStatus())){
                    if(GNSSManager.getLastLocation() != null){
                        DriverAssistanceManager.INSTANCE.setDrivingSpeed(mLastSpeed);
                    }else{
                        DriverAssistanceManager.INSTANCE.setDrivingSpeed(0.0);
                    }
                }else{
                    DriverAssistanceManager.INSTANCE.setDrivingSpeed(0.0);
                }
            }
            mReadLock.unlock();
        }
    };
    /**
     * Any motion status other than "22" zeroes the cached speed, so a later fix loss cannot feed
     * an old speed back to the library.
     */
    private static final MotionStateManager.MotionStateListener MOTION_STATE_LISTENER = status -> {
        if (!"22".equals(status)) {
            LoggerUtil.i("11", "SpeedHandler", "motion=" + status);
            mLastSpeed = 0;
        }
    };

    /**
     * Double-checked creation. The class lock makes sure only one instance is built per type, even
     * when two threads miss the map at the same time.
     */
    public static DmsManager getInstance(String type) {
        DmsManager dmsManager;
        synchronized (INSTANCE_MAP) {
            dmsManager = INSTANCE_MAP.get(type);
        }
        if (dmsManager == null) {
            synchronized (DmsManager.class) {
                dmsManager = INSTANCE_MAP.get(type);
                if (dmsManager == null) {
                    dmsManager = new DmsManager(type);
                    synchronized (INSTANCE_MAP) {
                        INSTANCE_MAP.put(type, dmsManager);
                    }
                }
            }
        }
        return dmsManager;
    }

    /**
     * Returns a copy, so callers can iterate while other threads add instances.
     */
    public static Collection<DmsManager> getAllInstance() {
        synchronized (INSTANCE_MAP) {
            return new ArrayList<>(INSTANCE_MAP.values());
        }
    }

    private final String TAG;
    private Disposable disposable;
    /**
     * Non-null only while this instance has an active stream request. getTypes and restart use it
     * to decide which types the library serves.
     */
    private volatile StreamRequest.StreamParams streamParams;
    /**
     * Set by the camera session callbacks. onConfigChange reads it to decide whether a stream can
     * start right away.
     */
    private volatile boolean isSectionCreated = false;

    /**
     * Latest DSSInterruptEvent state. While true, onConfigChange stops the stream and ignition-on
     * does not resume it.
     */
    private volatile boolean interrupt = false;
    /**
     * Pending delayed start scheduled in onSessionCreated. close cancels it.
     */
    private volatile Disposable startDisposable;
    private final BiConsumer<byte[], ByteBufferPool.ByteBufferItem> consumer;
    /**
     * Maps library warning type to handler. It is rebuilt by initEventHandler and read from the
     * library's result callback thread.
     */
    private final ConcurrentHashMap<Integer, BaseEventHandler> HANDLER_MAP = new ConcurrentHashMap<>();
    private volatile boolean isAdasCalibInfoChanged = false;
    /**
     * Mirror buffer passed to processFrame for type "1". It is only non-null when the seatbelt
     * event is selected and the right-hand-drive flag is set.
     */
    private volatile MirrorFunction rightHandDriveHandler = null;

    private final EncoderParams params;
    private volatile boolean isCmdEnabled;
    private final String type;
    private final String cameraId;

    private DmsManager(String type) {
        TAG = "DmsManager-" + type;
        this.type = type;
        // Snapshot used by tryTriggerDAR to detect changes. It is taken here so that the first
        // comparison has a baseline.
        isCmdEnabled = DmsStatus.INSTANCE.isCommandEnabled(type);
        if ("1".equals(type)) {
            GlobalConfigShare.setBackCamDms(Utils.getApp(), DmsStatus.INSTANCE.isActivated(type));
            cameraId = "1";
            params = RalraVexCameraOperator.isIsBack1080P() ? EncoderParamsUtils.PARAMS_1920_1080_FOR_DMS :
                    EncoderParamsUtils.PARAMS_1280_720_FOR_DMS;
            // Timestamps are passed in microseconds. For example, 5,000,000,000 ns becomes
            // 5,000,000.
            consumer = (data, item) -> {
                DriverAssistanceManager.INSTANCE.processFrame(data, params.width, params.height,
                        rightHandDriveHandler, item, (item.timestampNano / 1000));
            };
            if (NetworkUtils.isConnected()) {
                tryReactivateDMS();
            }
        } else {
            GlobalConfigShare.setFrontCamAdas(Utils.getApp(), DmsStatus.INSTANCE.isActivated(type));
            cameraId = "0";
            params = EncoderParamsUtils.PARAMS_1920_1080_FOR_ADAS;
            consumer = (data, item) -> {
                DriverAssistanceManager.INSTANCE.processAdasFrame(data, params.width, params.height,
                        item, (item.timestampNano / 1000));
            };
        }
    }


    private void tryReactivateDMS() {
        // 如果老license存在且新license不存在，但之前激活过了,重新激活一下DMS
        if (FileUtils.isFileExists(DmsStatus.OLD_LICENSE_PATH)
                && !FileUtils.isFileExists(DmsStatus.LICENSE_PATH_DMS)
                && DmsStatus.INSTANCE.getActivationTime("1") > 0) {
            LoggerUtil.i("11", TAG, "auto get license for DMS");
            EventBus.getDefault().post(new DriverAssistantActiveEvent("1", null));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageDSS.At at) {
        if (disposable != null) {
            disposable.dispose();
        }
        // Debounce: each new message cancels the pending timer, so a burst of messages leads to
        // one reconfiguration 1 s after the last one. The class lock serialises the timer with
        // close and getInstance.
        disposable = RxUtil.timer(1000, TimeUnit.MILLISECONDS, o -> {
            synchronized (DmsManager.class) {
                tryTriggerDAR();
                onConfigChange();
            }
        });
    }

    /**
     * Unlike the MessageDSS handler, this reacts at once, with no debounce and no class lock.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDSMEvent(AT_DSM event) {
        tryTriggerDAR();
        onConfigChange();
    }

    /**
     * A DAR report goes out only when the command-enabled state flips. For example, false then
     * true sends once, and a repeated true sends nothing.
     */
    private void tryTriggerDAR() {
        boolean commandEnabled = DmsStatus.INSTANCE.isCommandEnabled(type);
        if (commandEnabled != isCmdEnabled) {
            ProtocolControl.INSTANCE.REPORT.sendDAR(type);
        }
        this.isCmdEnabled = commandEnabled;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAdasCalibInfoChanged(AdasCalibInfoEvent event) {
        // Only the type "2" instance reacts. The new parameters are always saved, but the library
        // is only reconfigured when they differ from the stored ones.
        if ("2".equals(type)) {
            String old = DmsStatus.INSTANCE.getAdasCalibParams();
            DmsStatus.INSTANCE.saveAdasCalibParams(event.params);
            if (!Objects.equals(event.params, old)) {
                isAdasCalibInfoChanged = true; //标记ADAS标定信息已更新
                onConfigChange();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(DSSInterruptEvent event) {
        // A repeated event with the same value is ignored, so the stream is not restarted without
        // need.
        if (event.interrupt == interrupt) {
            LoggerUtil.w("11", TAG, "status not changed");
            return;
        }

        interrupt = event.interrupt;
        LoggerUtil.e("11", TAG, "interrupt=" + interrupt);
        onConfigChange();
    }

    /**
     * Central reconfiguration. If the type is enabled and not interrupted, it rebuilds handlers
     * and then either starts streaming or only pushes thresholds. Otherwise it stops the stream
     * and clears everything.
     */
    public void onConfigChange() {
        boolean enabled = DmsStatus.INSTANCE.isEnabled(type);
        if (enabled && !interrupt) {
            LoggerUtil.i("11", TAG, "init by DSS, interrupt=" + interrupt);
            initEventHandler();
            // A start needs all three conditions: no stream yet, an open camera session, and
            // ignition on. In any other case the thresholds are pushed, and the stream waits for
            // onSessionCreated or ignition-on.
            if (streamParams == null && isSectionCreated && IgnitionManager.getInstance().isIgnitionOn()) {
                start(cameraId);
            } else {
                initParams();
            }
        } else {
            if (streamParams != null) {
                LoggerUtil.i("11", TAG, "stop by DSS");
                // The stream is taken off the camera before close clears streamParams, because
                // close itself does not call takeStream.
                RalraVexCameraOperator.Action.takeStream(cameraId, streamParams, false);
            }
            close();
            HANDLER_MAP.clear();
        }
        // Runs in both branches, so the camera operator re-evaluates the matching camera whether
        // detection was turned on or off.
        if ("2".equals(type)) {
            RalraVexCameraOperator.getInstance(Utils.getApp()).triggerAdasCamera();
        } else {
            RalraVexCameraOperator.getInstance(Utils.getApp()).triggerDmsCamera();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_DSMEVT event) {
        // Only thresholds and durations change here. The handler set stays as it is, so a change
        // in event selection needs onConfigChange instead.
        if (event.isParamChanged()) {
            // 更新事件的各参数，如触发门限、持续时长
            LoggerUtil.i("11", TAG, "init params by DMSEVT");
            initParams();
        }

    }

    /**
     * Holds two native NV12 buffers and one output array, all sized once from the encoder
     * parameters. release must be called before the object is dropped.
     */
    public static class MirrorFunction implements Function<byte[], byte[]> {
        private final Nv12Buffer src;
        private final Nv12Buffer dst;
        private final byte[] output;

        public MirrorFunction(int w, int h) {
            src = Nv12Buffer.Factory.allocate(w, h);
            dst = Nv12Buffer.Factory.allocate(w, h);
            // NV12 holds a full-size luma plane plus interleaved chroma at quarter size, so
            // 1280x720 needs 1,382,400 bytes.
            output = new byte[w * h * 3 / 2];
        }

        // Mirrors an NV12 frame horizontally into a reused output array
        @Override
        public byte[] apply(byte[] bytes) {
            final ByteBuffer srcBuffer = src.asBuffer();
            final ByteBuffer dstBuffer = dst.asBuffer();
            ((Buffer) srcBuffer).position(0);
            ((Buffer) srcBuffer).mark();
            ((Buffer) dstBuffer).position(0);
            ((Buffer) dstBuffer).mark();

            // The input must not be longer than the source buffer's capacity, or put throws. The
            // result is written into the shared output array, so each call overwrites the array
            // returned by the previous one.
            srcBuffer.put(bytes);

            src.mirrorTo(dst);

            dst.asByteArray(output);

            ((Buffer) srcBuffer).reset();
            ((Buffer) dstBuffer).reset();
            return output;
        }

        public void release() {
            src.close();
            dst.close();
        }
    }

    /**
     * Clears all handlers before the enabled check, so a disabled type or a null selection leaves
     * an empty map.
     */
    private void initEventHandler() {
        HANDLER_MAP.clear();

        // The old mirror is released under the write lock, so a frame already inside processFrame,
        // which holds the read lock, never uses freed native buffers.
        mWriteLock.lock();
        final MirrorFunction old = rightHandDriveHandler;
        if (old != null) {
            old.release();
            rightHandDriveHandler = null;
        }
        mWriteLock.unlock();

        boolean enabled = DmsStatus.INSTANCE.isEnabled(type);
        if (!enabled) {
            return;
        }
        List<String> list = getEventSelectionByType();
        if (list == null) {
            return;
        }
        // Each selection key maps to a fixed library warning type, for example key "1" to type 0
        // and key "8" to type 13. Unknown keys are skipped, and a duplicate key simply replaces
        // its handler.
        for (String key : list) {
            switch (key) {
                case "1":
                    HANDLER_MAP.put(0, new EyeClosureEventHandler(key));
                    break;
                case "2":
                    HANDLER_MAP.put(6, new YawningEventHandler(key));
                    break;
                case "3":
                    HANDLER_MAP.put(7, new DistractionEventHandler(key));
                    break;
                case "4":
                    HANDLER_MAP.put(8, new SmokingEventHandler(key));
                    break;
                case "5":
                    HANDLER_MAP.put(9, new PhoneCallsEventHandler(key));
                    break;
                case "0":
                    HANDLER_MAP.put(10, new LensCoveredHandler(key));
                    break;
                case "6":
                    HANDLER_MAP.put(11, new DriverAbnormalHandler(key));
                    break;
                case "7":
                    HANDLER_MAP.put(1001, new IRBlockingHandler(key));
                    break;
                case "8":
                    HANDLER_MAP.put(13, new SeatbeltUnfastenedHandler(key));
                    if (MessageDSS.At.isRightHandDriveForSeatbelt()) {
                        LoggerUtil.w("11", TAG, "RightHandDrive");
                        rightHandDriveHandler = new MirrorFunction(params.width, params.height);
                    }
                    break;
                case "20":
                    HANDLER_MAP.put(2001, new FCWEventHandler(key));
                    break;
                case "21":
                    HANDLER_MAP.put(2003, new PCWEventHandler(key));
                    break;
                case "22":
                    HANDLER_MAP.put(2002, new HMWEventHandler(key));
                    break;
                default:
                    break;
            }
        }
    }


    private List<String> getEventSelectionByType() {
        List<String> list;
        if ("1".equals(type)) {
            list = DmsStatus.INSTANCE.getDmsEventSelection();
        } else {
            list = DmsStatus.INSTANCE.getAdasEventSelection();
        }
        return list;
    }


    /**
     * Builds per-event threshold lists from the protocol configuration for the handlers currently
     * in HANDLER_MAP, and pushes them to the library. It returns early when the type is disabled
     * or no selection exists.
     */
    private void initParams() {

        boolean enabled = DmsStatus.INSTANCE.isEnabled(type);
        if (!enabled) {
            return;
        }
        List<String> list = getEventSelectionByType();
        if (list == null) {
            return;
        }

        int eventId;
        final List<Integer> keyList = new ArrayList<>();
        final List<Pair<Integer, Double>> drivingSpeedList = new ArrayList<>();
        final List<Pair<Integer, Integer>> sensitivityList = new ArrayList<>();
        final List<Pair<Integer, Integer>> silentList = new ArrayList<>();

        final IProtocolConfig.DSMEVT dmsConfig = ProtocolControl.get(IProtocolConfig.DSMEVT.class);
        for (Map.Entry<Integer, BaseEventHandler> entry : HANDLER_MAP.entrySet()) {
            BaseEventHandler handler = entry.getValue();
            eventId = entry.getKey();
            keyList.add(eventId);
            // The distraction scope is set only when warning type 7 is among the handlers.
            if (7 == eventId) {
                DriverAssistanceManager.INSTANCE.setDistractScope(dmsConfig.getDMSDistractScope());
            }

            // Configuration is looked up by the handler's own event id, while the pairs are keyed
            // by the map's warning type.
            int minSpeedThreshold = dmsConfig.getTriggerSpeed(handler.getEventId());
            int sensitivityLevel = dmsConfig.getSensitivityLevel(handler.getEventId());
            int silentTime = dmsConfig.getSilentDuration(handler.getEventId());

            // A negative trigger speed or silent duration leaves that event out of its list, while
            // sensitivity is always sent. For example, speed 30 and silence -1 give the pair (id,
            // 30.0) and no silent entry.
            if (minSpeedThreshold >= 0) {
                drivingSpeedList.add(new Pair<>(eventId, (double) minSpeedThreshold));
            }

            sensitivityList.add(new Pair<>(eventId, sensitivityLevel));

            if (silentTime >= 0) {
                silentList.add(new Pair<>(eventId, silentTime));
            }
        }
        // The read lock is enough here: setters may overlap frame processing but not a restart.
        // When called from restart, the thread already holds the write lock, and a write-lock
        // holder may also take the read lock.
        mReadLock.lock();
        DriverAssistanceManager.INSTANCE.setDrivingSpeed(drivingSpeedList);
        DriverAssistanceManager.INSTANCE.setSensitivityLevel(sensitivityList);
        DriverAssistanceManager.INSTANCE.setSilentDuration(silentList);
        DriverAssistanceManager.INSTANCE.printLastParams(keyList);
        DriverAssistanceManager.INSTANCE.setMinDrivingSpeed(5);
        // The flag is cleared even when no stored calibration info exists, so the info is only
        // pushed on the run right after a change.
        if (isAdasCalibInfoChanged) {
            isAdasCalibInfoChanged = false;
            ADASCalibInfo adasCalibInfo = DmsStatus.INSTANCE.getAdasCalibInfo();
            if (adasCalibInfo != null) {
                DriverAssistanceManager.INSTANCE.setAdasCalibInfo(adasCalibInfo);
            }
        }
        mReadLock.unlock();
    }

    /**
     * Calling this a second time does nothing, because EventBus registration is the guard. The
     * ignition and camera listeners are therefore added only once.
     */
    public void init() {
        if (EventBus.getDefault().isRegistered(this)) {
            return;
        }
        EventBus.getDefault().register(this);
        initEventHandler();
        DmsStatus.INSTANCE.init();
        LoggerUtil.i("11", TAG, "init");
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOff() {
                // streamParams is kept on ignition off, so ignition-on can hand the same request
                // back to the camera.
                if (streamParams != null) {
                    LoggerUtil.i("11", TAG, "stop by ign off");
                    RalraVexCameraOperator.Action.takeStream(cameraId, streamParams, false);
                }
            }

            @Override
            public void onIgnitionOn() {
                // Resuming is skipped in FCT mode or while interrupted. With no stream request
                // yet, onConfigChange decides whether to start.
                if (streamParams != null) {
                    if (!FctUtil.isFctMode() && !interrupt) {
                        LoggerUtil.i("11", TAG, "start by ign on");
                        RalraVexCameraOperator.Action.takeStream(cameraId, streamParams, true);
                    }
                } else {
                    LoggerUtil.i("11", TAG, "start by ign on");
                    onConfigChange();
                }
            }
        }, false);

        CameraStateListenerManager.INSTANCE.addListener(new CameraStateListener() {
            @Override
            public void onSessionCreated(String cameraId) {
                super.onSessionCreated(cameraId);
                // Callbacks for the other camera are ignored. In FCT mode both session callbacks
                // are ignored completely.
                if (!DmsManager.this.cameraId.equals(cameraId)) {
                    return;
                }
                if (FctUtil.isFctMode()) {
                    return;
                }
                isSectionCreated = true;
                LoggerUtil.i("11", TAG, "onSessionCreated");
                if (!IgnitionManager.getInstance().isIgnitionOn()) {
                    return;
                }
                // Any previous stream is closed first, so the delayed start below builds a fresh
                // request for the new session.
                close();
                boolean enabled = DmsStatus.INSTANCE.isEnabled(type);
                if (!enabled) {
                    return;
                }
                List<String> list = getEventSelectionByType();
                if (list == null) {
                    return;
                }
                if (interrupt) {
                    LoggerUtil.i("11", TAG, "interrupted");
                    return;
                }
                // The start is delayed by 5 s. close disposes this timer if the session closes or
                // detection is reconfigured in the meantime.
                startDisposable = RxUtil.timer(5, TimeUnit.SECONDS).subscribe(aLong -> {
                    LoggerUtil.i("11", TAG, "start");
                    start(cameraId);
                });
            }

            @Override
            public void onClosed(String cameraId) {
                super.onClosed(cameraId);
                if (!DmsManager.this.cameraId.equals(cameraId)) {
                    return;
                }
                if (FctUtil.isFctMode()) {
                    return;
                }
                isSectionCreated = false;
                LoggerUtil.i("11", TAG, "onClosed");
                close();
            }
        });
    }

    /**
     * Cancels any pending start, then clears streamParams and rebuilds the library without this
     * type. It does nothing more if the instance is not streaming.
     */
    private void close() {
        if (startDisposable != null) {
            startDisposable.dispose();
            startDisposable = null;
        }
        synchronized (DmsManager.class) {
            if (streamParams == null) {
                return;
            }
            mWriteLock.lock();

            streamParams = null;
            // With streamParams already null, getTypes leaves this instance out. If no other
            // instance streams, restart releases the whole library.
            restart();

            mWriteLock.unlock();
        }
    }

    // Collects the driver assistance params of every instance that is currently streaming
    private List<Pair<String, DriverAssistanceParams>> getTypes() {
        final List<Pair<String, DriverAssistanceParams>> types = new ArrayList<>();
        for (DmsManager dms : DmsManager.getAllInstance()) {
            if (dms.streamParams == null) {
                continue;
            }
            types.add(new Pair<>(dms.type, DmsStatus.INSTANCE.getDriverAssistanceParams(dms.type)));
        }
        return types;
    }

    /**
     * Does nothing if a stream request already exists, so it is safe to call again from
     * onConfigChange and from the delayed timer.
     */
    private void start(String cameraId) {
        if (streamParams != null) {
            return;
        }
        streamParams = new StreamRequest.StreamParams(params, new Nv12Encoder.Nv12DataListener() {
            private int fps = 0;
            private long lastImageTime = -1L;

            @Override
            public void onNv12Data(ByteBufferPool.ByteBufferItem data) {
                byte[] bytes = data.data;

                // Frames go to the library under the read lock, so restart and mirror release wait
                // until the current frame is done.
                mReadLock.lock();
                consumer.accept(bytes, data);
                mReadLock.unlock();

                long time = System.nanoTime();
                // The first frame only sets the time baseline. Each later frame adds one, and once
                // at least 1 s has passed the count is logged and the baseline is cleared. At 25
                // fps, frame 25 lands at 1000 ms and logs fps=25.
                if (lastImageTime == -1) {
                    lastImageTime = time;
                    fps = 0;
                } else {
                    ++fps;
                    if (time - lastImageTime >= 1000 * 1000 * 1000L) {
                        // A count below the configured frame rate is logged as a warning, and any
                        // other count only at debug level.
                        if (fps < params.frameRate) {
                            LoggerUtil.w("11", TAG, "fps=" + fps);
                        } else {
                            Log.d(TAG, "[11 fps=" + fps);
                        }
                        lastImageTime = -1L;
                    }
                }
            }

            @Override
            public void onRelease() {
                LoggerUtil.i("11", TAG, "stop capture NV12");
            }
        });

        GNSSManager.addListener(locationChangeListener);
        MotionStateManager.getInstance().addListener(MOTION_STATE_LISTENER);

        // streamParams is already set, so restart includes this type when it re-initialises the
        // library. The shared result callback is installed under the same write lock.
        mWriteLock.lock();
        restart();
        DriverAssistanceManager.INSTANCE.setOnProcessResult(onProcessResult);

        mWriteLock.unlock();

        // The camera is asked for the stream only after the library is ready for this type.
        RalraVexCameraOperator.Action.takeStream(cameraId, streamParams, true);
    }

    /**
     * Re-initializes the driver assistance library for all streaming instances,
     * or releases it completely when none is streaming.
     */
    private void restart() {
        final List<Pair<String, DriverAssistanceParams>> types = getTypes();
        if (CollectionUtils.isEmpty(types)) {
            DriverAssistanceManager.INSTANCE.releaseAll();
            return;
        }

        // Init uses this instance's frame size for every streaming type, after the library was
        // released for all of them.
        DriverAssistanceManager.INSTANCE.release(types);
        DriverAssistanceManager.INSTANCE.init(null, params.width, params.height, types);
        // After init, the thresholds of every streaming instance are pushed again through
        // initParams.
        for (DmsManager dms : DmsManager.getAllInstance()) {
            if (dms.streamParams == null) {
                continue;
            }
            dms.initParams();
        }

    }
}
