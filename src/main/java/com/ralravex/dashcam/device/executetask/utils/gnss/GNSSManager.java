/*
 * Turns raw NMEA sentences from the GPS provider into filtered GNSSLocation fixes, and decides
 * whether the GPS provider stays registered based on the FRI interval, emergency state, ignition
 * and the power saving setting. init starts two HandlerThreads and registers the GNSS status
 * callback and the NMEA listener on the NMEA thread, while requestLocationUpdates registers a
 * location listener on the other thread whose callbacks only log. Each RMC sentence closes a batch
 * of buffered sentences, which is parsed and checked for HDOP, settling after first fix, weak
 * signal, UTC versus elapsed-clock drift, 2D points, speed and altitude. A fix that passes every
 * check becomes mLastLocation, is sent to listeners and wakes threads blocked in
 * requestSingleUpdate on mLockObject. init must run first, because mLocationManager stays null
 * until then.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.SlowLogControl;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.trackair.task.FRITask;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.EmergencyManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OpenGNSSOnDemandManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/*定位
 * */
public final class GNSSManager {
    private static final String TAG = "GNSSManager";
    /**
     * Default wait in milliseconds for the single-update requests, which is 150 seconds.
     */
    public static final int MAX_TIMEOUT = 150_000;
    /**
     * 1000 ms is used both as the requested update interval and as the freshness window in
     * isLocationValid.
     */
    private static final short MIN_TIME_BW_UPDATES = 1_000;
    private static final byte MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 米

    /**
     * Set once by init; it stays null if the system location service is unavailable, and most
     * calls below then dereference it.
     */
    private static LocationManager mLocationManager;
    private static final MyLocationListener mLocationListener = new MyLocationListener();
    private static final MyGpsStatusListener mGpsStatusListener = new MyGpsStatusListener();
    private static final MyNmeaListener mNmeaListener = new MyNmeaListener();
    /**
     * Location-update callbacks run on this thread, and the NMEA and status callbacks run on
     * mNMEAThread. Both threads are started in init.
     */
    private static final HandlerThread mRequestUpdatesThread = new HandlerThread("gpsChangedThread");
    private static final HandlerThread mNMEAThread = new HandlerThread("NMEA Thread");
    private static Handler mNMEAHandler;
    /**
     * Monitor that the NMEA thread notifies after each accepted fix, and that requestSingleUpdate
     * waits on.
     */
    private static final Object mLockObject = new Object();
    /**
     * When true, each raw sentence is also passed to MTLogUtil.log before it is parsed.
     */
    public static boolean mIsOpenNmea = false;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the NMEA and
     * status threads iterate it.
     */
    private static final CopyOnWriteArrayList<LocationChangeListener> mOnLocationChange = new CopyOnWriteArrayList<>();
    private static volatile boolean mIsFixWhenIgnOffForFRI = false;

    private GNSSManager() {
    }

    public static void init() {
        // The thread starts run on every call, and starting a Thread twice throws
        // IllegalThreadStateException, so init must be called only once. The null check below only
        // prevents repeated registration.
        mRequestUpdatesThread.start();
        mNMEAThread.start();
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager == null) {
                return;
            }
            // Status and NMEA callbacks share this one looper, so MyNmeaListener state and the
            // first-fix flags in MyGpsStatusListener are touched from a single thread without
            // locks.
            mNMEAHandler = new Handler(mNMEAThread.getLooper());
            mLocationManager.registerGnssStatusCallback(mGpsStatusListener, mNMEAHandler);
            mLocationManager.addNmeaListener(mNmeaListener, mNMEAHandler);

            // Each emergency change re-runs the registration policy, so entering or leaving
            // emergency switches GNSS between always-on and power saving.
            EmergencyManager.INSTANCE.addListener(emergency -> {
                autoRequestLocationUpdates();
            });
        }
    }

    /**
     * Returns null before init has created the handler.
     */
    public static Handler getNMEAHandler() {
        return mNMEAHandler;
    }

    public static Looper getRequestUpdatesLooper() {
        return mRequestUpdatesThread.getLooper();
    }

    public static String getThreadInfo() {
        return "NMEA Thread isAlive=" + mNMEAThread.isAlive() + ", state=" + mNMEAThread.getState() +
                ", LocationUpdate Thread isAlive=" + mRequestUpdatesThread.isAlive() + ", state=" + mRequestUpdatesThread.getState();
    }

    /**
     * Outside factory-test mode, forces the secure location mode to high accuracy before applying
     * the policy with the current ignition state. restart relies on this to turn location back on
     * after switching it off.
     */
    public static void autoRequestLocationUpdates() {
        if (!FctUtil.isFctMode()) {
            LoggerUtil.f("0601", TAG, "set location mode");
            Settings.Secure.putInt(Utils.getApp().getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        LoggerUtil.f("0601", TAG, "autoRequestLocationUpdates");
        requestLocationUpdates(IgnitionManager.getInstance().isIgnitionOn());
    }

    /**
     * Text of the last decision made by requestLocationUpdates(boolean), kept for diagnostics.
     */
    public static String mCurStatus;

    /**
     * Checks rules in priority order: an FRI interval under 60 s, then emergency, then ignition
     * on, then power saving 0; only the last case unregisters. The interval is divided with
     * integer division, so 59999 ms gives 59 and keeps GNSS on, while 60000 gives 60 and falls
     * through. A null interval skips the first rule.
     */
    private static void requestLocationUpdates(boolean igState) {
        Long interval = FRITask.getInstance().getInterval();
        if (null != interval && interval / 1000 < 60) {
            mCurStatus = "FRI running, interval < 60s, gnss always on";
            LoggerUtil.f("0601", TAG, "requestLocationUpdates: " + mCurStatus);
            // Every branch sets the on-demand flag to match its choice, true only when updates are
            // removed.
            OpenGNSSOnDemandManager.setOpenOnDemand(false);
            requestLocationUpdates();
            return;
        }

        if (EmergencyManager.INSTANCE.isEmergency()) {
            mCurStatus = "emergency, gnss always on";
            LoggerUtil.f("0601", TAG, "requestLocationUpdates: " + mCurStatus);
            OpenGNSSOnDemandManager.setOpenOnDemand(false);
            requestLocationUpdates();
            return;
        }

        byte powerSavingMode = ProtocolControl.get(IProtocolConfig.CFG.class).getPowerSavingMode();
        if (igState) {
            mCurStatus = "ignition on, power saving mode=" + powerSavingMode + ", gnss always on";
            OpenGNSSOnDemandManager.setOpenOnDemand(false);
            requestLocationUpdates();
        } else {
            if (powerSavingMode == 0) {
                mCurStatus = "ignition off, power saving mode is disable, gnss always on";
                OpenGNSSOnDemandManager.setOpenOnDemand(false);
                requestLocationUpdates();
            } else {
                mCurStatus = "ignition off, power saving mode is = " + powerSavingMode + ", gnss always off, open on demand";
                OpenGNSSOnDemandManager.setOpenOnDemand(true);
                // With ignition off and power saving active, the shared listener is unregistered
                // and GNSS is off until opened on demand.
                removeUpdates();
            }
        }
        LoggerUtil.f("0601", TAG, "requestLocationUpdates: " + mCurStatus);
    }

    /**
     * Null and duplicate registrations are ignored, so a listener receives each event once.
     */
    public static void addListener(LocationChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (!mOnLocationChange.contains(listener)) {
            mOnLocationChange.add(listener);
        }
    }

    public static void removeListener(LocationChangeListener listener) {
        if (listener == null) {
            return;
        }
        mOnLocationChange.remove(listener);
    }

    /**
     * Only onLocation is required. onLocationPerSecond fires once per RMC batch, with null for a
     * rejected batch. The remaining methods are driven by the GNSS status callback on the NMEA
     * thread.
     */
    public interface LocationChangeListener {
        default void onStarted() {
        }

        void onLocation(GNSSLocation location);

        default void onStopped() {
        }

        default void onFirstFixAfterStarted() {
        }

        default void onLocationPerSecond(GNSSLocation location) {
        }

        default void onSatelliteStatusChanged() {
        }
    }

    /**
     * When both a last fix and a lock location exist, both are passed to
     * GNSSLocation.copyLockLocation and the same mLastLocation object is returned. Without a last
     * fix, the lock location (possibly null) is stored as mLastLocation, but mLastLocationTime is
     * left unchanged, so isLocationValid does not count it.
     */
    public static GNSSLocation getLastLocation() {
        GNSSLocation lockLocation = LockLocationManager.getInstance().getLockLocation();
        //有锁定位置时合并到最后位置，没有最后位置时使用锁定位置
        if (mLastLocation != null) {
            if (lockLocation != null) {
                GNSSLocation.copyLockLocation(mLastLocation, lockLocation);
                return mLastLocation;
            }
        } else {
            mLastLocation = lockLocation;
        }
        return mLastLocation;
    }

    private static volatile GNSSLocation mLastLocation;
    /**
     * Elapsed-realtime stamp of the last fix that did not come from PDS, and 0 before any such
     * fix.
     */
    private static volatile long mLastLocationTime;

    /**
     * Sends three provider extra commands in sequence. A failed command is only logged, and the
     * next one is still sent. Requires init to have set mLocationManager.
     */
    public static void clearGnssData() {
        if (!mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_psds_injection", null)) {
            LoggerUtil.e("0601", TAG, "force_psds_injection failed");
        }
        if (!mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null)) {
            LoggerUtil.e("0601", TAG, "force_time_injection failed");
        }
        if (!mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null)) {
            LoggerUtil.e("0601", TAG, "delete_aiding_data failed");
        }
        LoggerUtil.i("0601", TAG, "clear gnss data completed");
    }


    public static boolean isOpenNmeaLog = false;

    /**
     * lastLocation must be non-null, because isFromPDS is always called on it. The log line is
     * rate-limited through SlowLogControl, keyed on the class hash. PDS fixes replace the location
     * but not its timestamp, so they never make isLocationValid true.
     */
    public static void setLastLocation(GNSSLocation lastLocation) {
        if (SlowLogControl.isLog(GNSSManager.class.hashCode())) {
            LoggerUtil.f("0601", TAG, lastLocation.toString());
        }
        mLastLocation = lastLocation;
        if (!lastLocation.isFromPDS()) {
            mLastLocationTime = SystemClock.elapsedRealtime();
        }
        GNSSInfoManager.saveLastHDOP();
        GNSSInfoManager.saveLastUTCTime();
        for (LocationChangeListener listener : mOnLocationChange) {
            listener.onLocation(lastLocation);
        }
    }

    public static long getLastLocationTime() {
        return mLastLocationTime;
    }

    public static boolean isFixWhenIgnOffForFRI() {
        return mIsFixWhenIgnOffForFRI;
    }

    public static void setIsFixWhenIgnOffForFRI(boolean isFixWhenIgnOffForFRI) {
        mIsFixWhenIgnOffForFRI = isFixWhenIgnOffForFRI;
    }


    /**
     * Buffers sentences until an RMC arrives, then judges the batch. onStopped calls reset on the
     * same handler thread, which keeps the parser fields consistent without locks.
     */
    private static class MyNmeaListener implements OnNmeaMessageListener {
        public static final String TAG = "MyNmeaListener";
        private final List<String> nmeaList = new ArrayList<>();
        /**
         * Baseline for the drift checks: UTC and elapsed clock of the last accepted fix, with -1
         * meaning no baseline yet. mLastAltSystemClock is when altitude was last sampled.
         */
        private long mLastUtcTime = -1L;//UTC
        private long mLastSystemClock = -1L;
        private long mLastAltSystemClock = -1L;
        private final static byte MAX_HDOP = 6;
        /**
         * mDiscardCNT counts high-HDOP rejects and mInvalidCNT counts non-fix batches since the
         * last accept. m2D_CNT counts dropped 2D points, and mDiscardCauseAlt counts altitude
         * rejects in this session.
         */
        private int mDiscardCNT = 0;
        private int mInvalidCNT = 0;
        private int m2D_CNT = 0;
        private int mDiscardCauseAlt = 0;

        /**
         * Clears the drift baseline so the next session is not compared with an old one. The
         * altitude history and mIsRestartTime are kept.
         */
        private void reset() {
            mLastUtcTime = -1L;//UTC
            mLastSystemClock = -1L;
            mLastAltSystemClock = -1L;
            mDiscardCNT = 0;
            mInvalidCNT = 0;
            m2D_CNT = 0;
            mDiscardCauseAlt = 0;
            altitudeTempList.clear();
            nmeaList.clear();
        }

        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            // An empty sentence is ignored without touching the buffer.
            if (TextUtils.isEmpty(nmea)) {
                LoggerUtil.i("0601", TAG, "NMEA is empty.");
                return;
            }
            if (mIsOpenNmea) {
                MTLogUtil.log(nmea);
            }
            nmeaList.add(nmea);
            // contains matches any talker prefix for RMC. Every path out of this block clears
            // nmeaList, so each batch starts empty.
            if (nmea.contains("RMC")) {
                GNSSData data = GNSSData.getGNSSData(nmeaList);
                if (data.isEmpty()) {
                    data.printData(nmeaList, true);
                    locationFailed();
                    return;
                }
                int navMode = data.getGsaNavMode();
                String status = data.getRmcStatus();
                double hdop = data.getHdop();

                // Only a 2D or 3D fix with RMC status A is judged. Anything else counts toward
                // mInvalidCNT, which the 2D filter reads.
                if (navMode > 1 && RMCStatus.VALID.equals(status)) {
                    if (hdop >= MAX_HDOP) {
                        // Counts 0 through 10 reject, giving 11 consecutive high-HDOP drops. On
                        // the 12th the counter resets and the point goes on to the other checks.
                        if (mDiscardCNT <= 10) {
                            mDiscardCNT++;
                            LoggerUtil.i("0601", TAG, "Discard location, HDOP=" + hdop);
                            locationFailed();
                            return;
                        }
                        mDiscardCNT = 0;
                    }

                    // Fixes within 5 s of first fix are dropped. isWeakSignal is still called, for
                    // its counting side effect, so the normal-signal streak keeps building during
                    // that window.
                    if (mGpsStatusListener.isDiscardLocation()) {
                        mGpsStatusListener.isWeakSignal();
                        LoggerUtil.i("0601", TAG, "Discard location");
                        locationFailed();
                        return;
                    }
                    if (mGpsStatusListener.isWeakSignal()) {
                        LoggerUtil.i("0601", TAG, "Weak signal");
                        locationFailed();
                        return;
                    }


                    Long utcTime = data.getUtcTime();
                    if (utcTime == null) {
                        data.printData(nmeaList, true);
                        locationFailed();
                        return;
                    }

                    if (mLastUtcTime != -1L && mLastSystemClock != -1L) {
                        // UTC moving backwards triggers restart. restart always returns true, so
                        // the batch is always dropped here.
                        if (mLastUtcTime > utcTime) {
                            LoggerUtil.i("0601", TAG, "Utc time error, current utc=" + utcTime +
                                    ", last utc=" + mLastUtcTime);
                            data.printData(nmeaList, true);
                            if (restart()) {
                                locationFailed();
                                return;
                            }
                        }
                        long utcDifferent = utcTime - mLastUtcTime;
                        long currentSystemClock = SystemClock.elapsedRealtime();
                        long systemDifferent = currentSystemClock - mLastSystemClock;

                        // For gaps over 100000, the relative mismatch is used: an elapsed gap of
                        // 200000 against a UTC gap of 150000 is 25%, which exceeds 20 and
                        // restarts. Shorter gaps use an absolute limit instead, so 30000 against
                        // 55000 differs by 25000 and also restarts.
                        if (systemDifferent > 100_000) {
                            double per = Math.abs(systemDifferent - utcDifferent * 1.0) / systemDifferent * 100;
                            if (per > 20) {
                                LoggerUtil.i("0601", TAG, "Utc time error, current utc=" + utcTime +
                                        ", last utc=" + mLastUtcTime + ", current system time=" +
                                        currentSystemClock + ", last system time=" + mLastSystemClock);
                                data.printData(nmeaList, true);
                                if (restart()) {
                                    locationFailed();
                                    return;
                                }
                            }
                        } else {
                            if (Math.abs(systemDifferent - utcDifferent * 1.0) > 20_000) {
                                LoggerUtil.i("0601", TAG, "Utc time error , current utc=" + utcTime +
                                        ", last utc=" + mLastUtcTime + ", current system time=" +
                                        currentSystemClock + ", last system time=" + mLastSystemClock);
                                data.printData(nmeaList, true);
                                if (restart()) {
                                    locationFailed();
                                    return;
                                }
                            }
                        }
                        // A 2D point is dropped only when at least 5000 ms have passed since the
                        // last accept and at least 5 invalid batches came before it. At most 10
                        // such drops are allowed before 2D points are accepted.
                        if (systemDifferent >= 5_000 && navMode == GSANavMode._2D
                                && mInvalidCNT >= 5 && m2D_CNT < 10) {
                            m2D_CNT++;
                            LoggerUtil.i("0601", TAG, "Discard 2D point");
                            locationFailed();
                            return;
                        }
                    }
                    float speed = data.getSpeed();
                    if (speed >= GNSSData.MAX_SPEED) {
                        LoggerUtil.i("0601", TAG, "Invalid speed=" + speed);
                        data.printData(nmeaList, true);
                        locationFailed();
                        return;
                    }

                    double altitude = data.getAltitude();
                    // Altitudes at or below -300 are rejected outright.
                    if (altitude <= -300) {
                        LoggerUtil.i("0601", TAG, "Invalid altitude=" + altitude);
                        data.printData(nmeaList, true);
                        locationFailed();
                        return;
                    }
                    // Needs 6 history samples. The sorted copy's index size/2 is the median, which
                    // for 10 samples is index 5. The median is trusted only when at least 5 other
                    // samples lie within 300 of it, and the loop stops as soon as 5 are found.
                    if (altitudeList.size() >= 6) {
                        altitudeTempList.clear();
                        altitudeTempList.addAll(altitudeList);
                        Collections.sort(altitudeTempList);
                        int middle = altitudeTempList.size() / 2;
                        double middleValue = altitudeTempList.get(middle);

                        byte passCNT = 0;
                        final byte MAX_PASS_CNT = 5;
                        final short MAX_DIFFERENT = 300;
                        for (int i = 0; i < altitudeTempList.size(); i++) {
                            if (i == middle) {
                                continue;
                            }
                            if (Math.abs(altitudeTempList.get(i) - middleValue) <= MAX_DIFFERENT) {
                                passCNT++;
                            }
                            if (passCNT >= MAX_PASS_CNT) {
                                break;
                            }
                        }
                        if (passCNT >= MAX_PASS_CNT) {
                            double different = Math.abs(altitude - middleValue);
                            boolean isDiscard = false;
                            // Tiered limits: a deviation of 300 to 600 is dropped while the
                            // session count is under 10, 600 to 800 under 20, and over 800 under
                            // 30. For example, a median of 100 and an altitude of 550 give 450.
                            // The counter is reset only in reset, not on accept.
                            if (different > 300 && different <= 600) {
                                isDiscard = mDiscardCauseAlt < 10;
                            } else if (different > 600 && different <= 800) {
                                isDiscard = mDiscardCauseAlt < 20;
                            } else if (different > 800) {
                                isDiscard = mDiscardCauseAlt < 30;
                            }

                            if (isDiscard) {
                                mDiscardCauseAlt++;
                                LoggerUtil.i("0601", TAG, "Invalid altitude=" + altitude +
                                        ", middle=" + middleValue);
                                data.printData(nmeaList, true);
                                locationFailed();
                                return;
                            }
                        }
                    }

                    // With ignition off, every accepted altitude is sampled. With ignition on, a
                    // sample is taken only when 60000 ms have passed since the last one. Before
                    // the first stamp exists, no sample is taken with ignition on.
                    if (!IgnitionManager.getInstance().isIgnitionOn() || (mLastAltSystemClock != -1L && SystemClock.elapsedRealtime() - mLastAltSystemClock >= 60_000L)) {
                        altitudeList.offer(altitude);
                        // Trims the oldest entries so the history holds at most 10 samples.
                        int sub = altitudeList.size() - 10;
                        if (sub > 0) {
                            for (int i = 0; i < sub; i++) {
                                altitudeList.poll();
                            }
                        }
                        mLastAltSystemClock = SystemClock.elapsedRealtime();
                    }


                    // Baselines move only after every check has passed, so rejected points never
                    // become the reference for drift.
                    mLastUtcTime = utcTime;
                    mLastSystemClock = SystemClock.elapsedRealtime();
                    if (mLastAltSystemClock == -1L) {
                        mLastAltSystemClock = mLastSystemClock;
                    }

                    // Resets the per-streak counters. mDiscardCauseAlt and mIsRestartTime are
                    // kept.
                    mInvalidCNT = 0;
                    m2D_CNT = 0;
                    mDiscardCNT = 0;

                    GNSSLocation location = data.getLocation(utcTime);
                    // A full batch dump at most every 30000 ms for accepted fixes.
                    if (SlowLogControl.isLog(hashCode(), 30_000)) {
                        data.printData(nmeaList, true);
                    }
                    location.setSignalStrength(data.getSignalStrength());
                    location.setNumberOfSatellitesInUse(data.getNumberOfSatellitesInUse());
                    location.setRealTimeLocation(true);
                    // Listeners receive onLocation through setLastLocation and then
                    // onLocationPerSecond. Waiters are woken last, so they see the new
                    // mLastLocation.
                    setLastLocation(location);
                    for (LocationChangeListener listener : mOnLocationChange) {
                        listener.onLocationPerSecond(location);
                    }
                    synchronized (mLockObject) {
                        mLockObject.notifyAll();
                    }
                } else {
                    mInvalidCNT++;
                    data.printData(nmeaList, false);
                }
                nmeaList.clear();
            }
        }

        /**
         * Clears the batch and tells per-second listeners that this second produced no fix.
         */
        private void locationFailed() {
            nmeaList.clear();
            for (LocationChangeListener listener : mOnLocationChange) {
                listener.onLocationPerSecond(null);
            }
        }

        /**
         * Counts restarts for the listener's lifetime; reset does not clear it.
         */
        private byte mIsRestartTime = 0;

        /**
         * At most 10 restarts are performed, each unregistering, switching location mode off,
         * blocking the NMEA thread for 1000 ms and re-applying the policy. It returns true even
         * after the limit is reached.
         */
        private boolean restart() {
            if (mIsRestartTime < 10) {
                LoggerUtil.i("0601", TAG, "restart");
                removeUpdates();
                Settings.Secure.putInt(Utils.getApp().getContentResolver(),
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                try {
                    Thread.sleep(1_000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                autoRequestLocationUpdates();
                mIsRestartTime++;
            }
            return true;
        }

        /**
         * Storage key for the comma-joined altitude history.
         */
        public static final String KEY_CACHE_GNSS_ALTITUDE = "KEY_CACHE_GNSS_ALTITUDE";

        /**
         * Joins samples as, for example, 10.5,12.0 after stripping the trailing comma. An empty
         * history saves nothing, so any earlier stored value stays.
         */
        public void saveAlt() {
            StringBuilder sb = new StringBuilder();
            for (double alt : altitudeList) {
                sb.append(Double.toString(alt)).append(",");
            }
            String value = sb.toString();
            if (!value.isEmpty()) {
                DefMMKV.instance().save(KEY_CACHE_GNSS_ALTITUDE, value.substring(0, value.length() - 1));
            }
        }

        /**
         * Scratch list for sorting, so the shared queue keeps its arrival order.
         */
        private final List<Double> altitudeTempList = new ArrayList<>();

        /**
         * split with limit -1 keeps empty tokens, and each token goes through
         * NumberUtils.parseDouble. A missing or empty value gives an empty list.
         */
        public List<Double> getAlt() {
            String value = DefMMKV.instance().get(KEY_CACHE_GNSS_ALTITUDE);
            LoggerUtil.i("0601", TAG, "Cache altitude=" + value);
            List<Double> cacheData = new ArrayList<>();
            if (!TextUtils.isEmpty(value)) {
                String[] split = value.split(",", -1);
                for (String s : split) {
                    cacheData.add(NumberUtils.parseDouble(s));
                }
            }
            return cacheData;
        }

        /**
         * Runs when the static mNmeaListener is created. Field initializers, including
         * altitudeList, run before this body. The save callback refers to mNmeaListener only when
         * it fires, after assignment.
         */
        public MyNmeaListener() {
            //监听保存状态
            SaveStateManager.getInstance().addListener(state -> {
                mNmeaListener.saveAlt();
            });
            //如果未打火
            if (!IgnitionManager.getInstance().isIgnitionOn()) {
                altitudeList.addAll(getAlt());
            }
        }

        /**
         * Up to 10 altitude samples, oldest first. A concurrent queue lets saveAlt iterate it
         * while the NMEA thread changes it, without ConcurrentModificationException.
         */
        private final ConcurrentLinkedQueue<Double> altitudeList = new ConcurrentLinkedQueue<>();
    }


    private static class MyGpsStatusListener extends GnssStatus.Callback {
        private static final String TAG = "MyGpsStatusListener";
        /**
         * Starts at 0, so before any first fix isDiscardLocation is true only within 5000 ms of
         * boot.
         */
        private volatile long mFirstFixTime;
        private volatile int mLastEvent = -1;
        private boolean mIsFirstFix;
        private int mNormalCNT = 0;
        private int mDiscardCNT = 0;

        public boolean isDiscardLocation() {
            return SystemClock.elapsedRealtime() - mFirstFixTime <= 5_000;
        }

        /**
         * After a first fix, reports weak until 5 consecutive normal-signal checks or 60 weak
         * reports, then leaves first-fix mode. With a normal signal each time, calls 1 to 4 return
         * true and call 5 returns false.
         */
        public boolean isWeakSignal() {
            if (mIsFirstFix) {
                if (GNSSInfoManager.isSignalNormal()) {
                    mNormalCNT++;
                } else {
                    mNormalCNT = 0;
                }
                if (mDiscardCNT < 60 && mNormalCNT < 5) {
                    mDiscardCNT++;
                    return true;
                }
                mIsFirstFix = false;
                mNormalCNT = 0;
                mDiscardCNT = 0;
            }
            return false;
        }

        // mLastEvent 使用 GpsStatus 事件码：1 started, 2 stopped, 3 first fix, 4 satellite status
        @Override
        public void onFirstFix(int ttffMillis) {
            mLastEvent = 3;
            // Starts both the 5000 ms settle window and the weak-signal phase.
            mIsFirstFix = true;
            mFirstFixTime = SystemClock.elapsedRealtime();
            LoggerUtil.i("0601", TAG, "onGpsStatusChanged: first fix");
            for (LocationChangeListener listener : mOnLocationChange) {
                listener.onFirstFixAfterStarted();
            }
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            mLastEvent = 4;
            for (LocationChangeListener listener : mOnLocationChange) {
                listener.onSatelliteStatusChanged();
            }
        }

        @Override
        public void onStarted() {
            LoggerUtil.i("0601", TAG, "onGpsStatusChanged: started");
            // GNSS state is 1 while started and 0 after stopped.
            GNSSInfoManager.setGNSSState((byte) 1);
            for (LocationChangeListener listener : mOnLocationChange) {
                listener.onStarted();
            }
            mLastEvent = 1;
        }

        @Override
        public void onStopped() {
            mLastEvent = 2;
            // The NMEA listener is reset on this same thread before listeners learn of the stop.
            mNmeaListener.reset();
            LoggerUtil.i("0601", TAG, "onGpsStatusChanged: stopped");
            GNSSInfoManager.setGNSSState((byte) 0);
            for (LocationChangeListener listener : mOnLocationChange) {
                listener.onStopped();
            }
        }
    }

    /**
     * Removing first keeps the shared listener from being registered twice. Requires init, since
     * mLocationManager is not null-checked here.
     */
    public static void requestLocationUpdates() {
        removeUpdates();
        LoggerUtil.i("0601", TAG, "requestLocationUpdates");
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
                mLocationListener, mRequestUpdatesThread.getLooper());
    }

    /**
     * onLocationChanged is empty because positions come from the NMEA path. The registration is
     * what keeps the GPS provider producing NMEA and status callbacks.
     */
    private static class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
        }

        /**
         * -100 is a starting value no status uses, so the first status is always logged. Repeats
         * of the same status are skipped.
         */
        private int mLastStatus = -100;

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status == mLastStatus) {
                return;
            }
            mLastStatus = status;
            switch (status) {
                case LocationProvider.AVAILABLE:
                    writeLog("MyLocationListener onStatusChanged: " + provider + "\t available \t");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    writeLog("MyLocationListener onStatusChanged: " + provider + "\t temporarily_unavailable \t");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    writeLog("MyLocationListener onStatusChanged: " + provider + "\t out_of_service \t");
                    break;
                default:
                    writeLog("MyLocationListener onStatusChanged: " + provider + "\t, unknown status=" + status + "\t");
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            writeLog("MyLocationListener onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            writeLog("MyLocationListener onProviderDisabled: " + provider);
        }
    }

    private static void writeLog(String log) {
        LoggerUtil.i("0601", TAG, log);
    }

    /**
     * Waits up to 150000 ms and may return a cached fix.
     */
    public static GNSSLocation requestSingleUpdate() {
        return requestSingleUpdate(MAX_TIMEOUT);
    }

    public static GNSSLocation requestSingleUpdate(long timeout) {
        return requestSingleUpdate(timeout, false);
    }

    /**
     * Always waits for a new fix, skipping the fresh-cache shortcut.
     */
    public static GNSSLocation forceRequestSingleUpdate() {
        return forceRequestSingleUpdate(MAX_TIMEOUT);
    }

    public static GNSSLocation forceRequestSingleUpdate(long timeout) {
        return requestSingleUpdate(timeout, true);
    }

    /**
     * A timeout of 0 or less becomes 1000, since Object.wait(0) would wait with no limit. The
     * caller blocks and must not be the NMEA thread, which does the notify.
     */
    public static GNSSLocation requestSingleUpdate(long timeout, boolean ignoreIgnitionState) {
        LoggerUtil.i("0601", TAG, "requestSingleUpdate");
        if (timeout <= 0) {
            timeout = 1_000;
        }
        if (!ignoreIgnitionState && isLocationValid()) {
            return getLastLocation();
        }
        // A throwaway listener whose only job is to keep the GPS provider active while this call
        // waits.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener,
                mRequestUpdatesThread.getLooper());
        synchronized (mLockObject) {
            try {
                LoggerUtil.i("0601", TAG, "wait " + timeout);
                // Wakes on the first accepted fix or at timeout. Either way, the result is decided
                // by freshness below.
                mLockObject.wait(timeout);
                LoggerUtil.i("0601", TAG, "wait complete");
            } catch (InterruptedException e) {
                LoggerUtil.e("0601", TAG, "interrupted " + LoggerUtil.getStackTraceString(e));
            }
            // The temporary listener is removed on every outcome, including interruption. The
            // shared listener is unaffected.
            mLocationManager.removeUpdates(listener);
            if (isLocationValid()) {
                return mLastLocation;
            }
            return null;
        }
    }

    /**
     * True when the last non-PDS fix is under 1000 ms old. With no fix the time is 0, so this is
     * false except within the first second after boot.
     */
    public static boolean isLocationValid() {
        return SystemClock.elapsedRealtime() - mLastLocationTime < MIN_TIME_BW_UPDATES;
    }

    /**
     * Null-safe and removes only the shared listener, not listeners from requestSingleUpdate.
     */
    public static void removeUpdates() {
        if (mLocationManager != null) {
            LoggerUtil.i("0601", TAG, "removeUpdates");
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface GSANavMode {
        byte NO_POSITION_FIX = 1;
        byte _2D = 2;
        byte _3D = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RMCStatus {
        String VALID = "A";
        String WARNING = "V";
    }

    /**
     * Last status event code as described above, or -1 before any event.
     */
    public static int getGpsStatus() {
        return mGpsStatusListener.mLastEvent;
    }


    public static int getLatestHdop() {
        GNSSLocation lastLocation = mLastLocation;
        if (lastLocation == null) {
            return 0;
        }
        return getHdop(lastLocation.getHdop());
    }

    /**
     * Clamps to 0 to 50: empty or negative gives 0, values between 0 and 1 give 1, and values over
     * 50 give 50. Other values are rounded, so 0.6 gives 1, 72 gives 50 and 0 gives 0.
     */
    public static int getHdop(String hdopStr) {
        if (TextUtils.isEmpty(hdopStr)) {
            return 0;
        }
        double hdop = NumberUtils.parseDouble(hdopStr);
        if (hdop < 0) {
            return 0;
        } else if (hdop > 0 && hdop < 1) {
            return 1;
        } else if (hdop > 50) {
            return 50;
        }
        return (int) NumberUtils.round(hdop, 0);
    }

    /**
     * Returns 0 when LocationFailedManager reports loss, when location is null, or when it has no
     * HDOP. Only the last case is logged.
     */
    public static int getGnssAccuracy(GNSSLocation location) {
        LocationFailedManager locationFailedManager = LocationFailedManager.getInstance();
        if (locationFailedManager.isLoss()) {
            return 0;
        }
        String hdop = null;
        if (location != null) {
            hdop = location.getHdop();
        }
        if (hdop == null) {
            if (location != null) {
                LoggerUtil.i("0601", TAG, "Location not HDOP");
            }
            return 0;
        }
        return GNSSManager.getHdop(hdop);
    }

    /**
     * 1 m/s is 3.6 km/h, so 10 m/s gives 36 km/h. m_sToMph gives 22.37 mph for the same speed.
     */
    public static double m_sToKm_h(double m_s) {
        return m_s * 3.6;
    }

    public static double m_sToMph(double m_s) {
        return m_s * 2.237;
    }
}
