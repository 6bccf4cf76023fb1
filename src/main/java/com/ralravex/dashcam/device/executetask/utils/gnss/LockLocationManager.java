/*
 * Keeps a parked vehicle's "lock" position: when ignition goes off it records a GNSS fix, and when
 * ignition comes on or motion persists it clears that fix. Ignition and motion-state callbacks
 * registered in init drive lock and unlock through alarms and Rx timers; the synchronized methods
 * share the disposables, the lock flag and the stored location. While locked, the manager listens
 * for fixes and samples one per minute. It moves the lock point to the densest cluster of samples.
 * The lock point and recent samples are saved in DefMMKV so init can restore them.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.utils.LonLatUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

/**
 * Singleton obtained through getInstance; call init once before relying on getLockLocation.
 */
public class LockLocationManager implements GNSSManager.LocationChangeListener {

    private static final String TAG = "LockLocationManager";

    /**
     * Holds one GNSSInfoManager JSON object, while the list key below holds newline-separated JSON
     * lines.
     */
    private static final String KEY_CURRENT_LOCK_LOCATION = "KEY_CURRENT_LOCK_LOCATION";
    private static final String KEY_LOCK_LOCATION_LIST = "KEY_LOCK_LOCATION_LIST";

    /**
     * Cleared at the start of unlock and set at the end of lock, so getLockLocation returns
     * nothing while either is still running.
     */
    private boolean mIsLock = false;
    /**
     * Serves both as the maximum number of kept samples and as the density that ends refinement.
     */
    private static final byte MAX_DENSITY = 40;

    /**
     * Each alarm is cancelled and set only through its own constant below.
     */
    private static final int UNLOCK_REQUEST_CODE = AlarmManagerControl.RequestCode.get("LockLocationManager");
    private static final int LOCK_REQUEST_CODE = AlarmManagerControl.RequestCode.get("LockLocationManager");

    private LockLocationManager() {
    }

    public static LockLocationManager getInstance() {
        return LockLocationManager.SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final LockLocationManager INSTANCE = new LockLocationManager();
    }

    private Disposable mRequestRealDisposable;
    private Disposable mRestDisposable;

    /**
     * Restores the saved state, subscribes to ignition and motion events, then derives the initial
     * lock flag.
     */
    public void init() {

        try {
            // A parse failure is only logged and leaves mLockLocation unchanged.
            mLockLocation = GNSSInfoManager.fromJson(DefMMKV.instance().get(KEY_CURRENT_LOCK_LOCATION));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Lines that fail to parse are skipped, so the restored list may be shorter than what was
        // saved.
        mLocationList.clear();
        String recents = DefMMKV.instance().get(KEY_LOCK_LOCATION_LIST);
        if (!TextUtils.isEmpty(recents)) {
            String[] split = recents.split("\n");
            for (String s : split) {
                try {
                    GNSSLocation location = GNSSInfoManager.fromJson(s);
                    mLocationList.add(location);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Ignition on unlocks right away; ignition off attempts a lock, which may wait for a fresh
        // fix.
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                cancelRestTimer();
                unlock();
            }

            @Override
            public void onIgnitionOff() {
                cancelRestTimer();
                tryLock();
            }
        }, 124, false);

        // Motion states are compared as strings; any value other than the four cases is ignored.
        MotionStateManager.getInstance().addListener((MotionStateManager.MotionStateListener) state -> {

            LoggerUtil.i("0601", TAG, "motion changed=" + state);
            // Every event first drops a pending lock alarm, so only the "11" branch can re-arm it.
            AlarmManagerControl.cancel(LOCK_REQUEST_CODE);
            switch (state) {
                case "22":

                    AlarmManagerControl.cancel(UNLOCK_REQUEST_CODE);
                    resetIgnOffMotionFlag();
                    cancelRestTimer();
                    unlock();
                    break;

                // Closes a motion interval opened by "12" and adds its length to the running
                // total. With 90 s already summed and 40 s since the mark, the total becomes 130
                // s, and the lock point is released.
                case "11":

                    AlarmManagerControl.cancel(UNLOCK_REQUEST_CODE);
                    // A zero mark means no "12" was seen since the last reset, so nothing is
                    // added.
                    if (mIgnOffMotionTime != 0) {
                        long diff = SystemClock.elapsedRealtime() - mIgnOffMotionTime;
                        mIgnOffMotionSumTime.addAndGet(diff);
                        if (mIgnOffMotionSumTime.get() >= 120 * 1000) {

                            LoggerUtil.i("0601", TAG, "unlock by ign off reset");
                            unlockByIgnOffMotion();
                        } else {
                            LoggerUtil.i("0601", TAG, "Ign off motion total time=" + mIgnOffMotionSumTime.get());
                        }
                    }

                    // The alarm re-checks the flag, because a lock may happen during the 180 s
                    // wait; it forces a new fix instead of reusing a stale one.
                    if (!mIsLock) {
                        AlarmManagerControl.setExact(TAG, LOCK_REQUEST_CODE, System.currentTimeMillis() + 180 * 1000, alarm -> {
                            if (!mIsLock) {
                                LoggerUtil.i("0601", TAG, "try lock by ign off reset");
                                cancelRestTimer();
                                tryLock(true);
                            }
                        });
                    }
                    break;
                // Marks the start of a motion interval and schedules an unlock for the remaining
                // part of the 120 s budget.
                case "12":

                    if (mIgnOffMotionStartTime == 0) {
                        mIgnOffMotionStartTime = SystemClock.elapsedRealtime();
                    }

                    // Motion time is counted only within 20 minutes of the first recorded motion;
                    // after that the counters start over.
                    if (SystemClock.elapsedRealtime() - mIgnOffMotionStartTime >= 20 * 60 * 1000) {
                        LoggerUtil.i("0601", TAG, "reset ign off motion timer");
                        resetIgnOffMotionFlag();
                    }

                    mIgnOffMotionTime = SystemClock.elapsedRealtime();

                    // Example: 50 s already summed gives time = 70000 ms, so the unlock alarm
                    // fires after 70 s unless a later event cancels it.
                    long time = 120 * 1000 - mIgnOffMotionSumTime.get();
                    if (time <= 0) {

                        LoggerUtil.i("0601", TAG, "unlock by ign off motion timeout=" + mIgnOffMotionSumTime.get());
                        unlockByIgnOffMotion();
                        break;
                    } else {
                        LoggerUtil.i("0601", TAG, "Ign off motion total time=" + mIgnOffMotionSumTime.get() + ", trigger=" + time);
                    }

                    // Setting again with the same request code replaces the alarm from an earlier
                    // "12".
                    AlarmManagerControl.setExact(TAG, UNLOCK_REQUEST_CODE, System.currentTimeMillis() + time, alarm -> {
                        LoggerUtil.i("0601", TAG, "unlock by ign off motion");
                        unlockByIgnOffMotion();
                    });
                    break;
                // Clears the motion budget and starts the 180 s rest timer instead of unlocking.
                case "21":

                    AlarmManagerControl.cancel(UNLOCK_REQUEST_CODE);
                    resetIgnOffMotionFlag();
                    startRestTimer();
                    break;
                default:
                    break;
            }
        });

        // A restored location counts as locked only when ignition is currently off.
        mIsLock = !IgnitionManager.getInstance().isIgnitionOn() && mLockLocation != null;
        LoggerUtil.i("0601", TAG, "Last lock location=" + mLockLocation + ", is lock=" + mIsLock);
    }

    /**
     * Returns the ignition-off motion budget to zero and clears both time marks.
     */
    private void resetIgnOffMotionFlag() {
        mIgnOffMotionStartTime = 0;
        mIgnOffMotionTime = 0;
        mIgnOffMotionSumTime.set(0);
    }

    private void unlockByIgnOffMotion() {
        resetIgnOffMotionFlag();
        cancelRestTimer();
        unlock();
    }

    /**
     * Any earlier rest timer and fix request are cancelled first, so only one timer runs at a
     * time.
     */
    private synchronized void startRestTimer() {
        cancelRestTimer();
        mRestDisposable = RxUtil.timer(180, TimeUnit.SECONDS).subscribe(aLong -> {
            boolean on = IgnitionManager.getInstance().isIgnitionOn();
            LoggerUtil.i("0601", TAG, "Rest 180s, ignOn=" + on);

            if (on) {
                tryLock();
            }
        });
    }

    /**
     * Also cancels the pending fix request, so every caller of this method drops both background
     * jobs.
     */
    private synchronized void cancelRestTimer() {
        cancelRequestReal();

        if (mRestDisposable != null) {
            mRestDisposable.dispose();
            mRestDisposable = null;
        }
    }

    private synchronized void cancelRequestReal() {
        if (mRequestRealDisposable != null) {
            mRequestRealDisposable.dispose();
            mRequestRealDisposable = null;
        }
    }

    private synchronized void tryLock() {
        tryLock(false);
    }

    /**
     * When forced, this always waits for a fresh fix, whatever the no-fix time.
     */
    private synchronized void tryLock(boolean isForce) {

        long time = GNSSLossManager.getInstance().getNoFixTime();
        LoggerUtil.i("0601", TAG, "No fix = " + time + "ms");
        // Locks at once when the receiver has had no fix for at least 147 s (150 s minus 3 s),
        // since waiting would not help.
        if (!isForce && (time >= 150 * 1000 || 150 * 1000 - time <= 3000)) {

            lock();
        } else {

            // On the IO thread, this holds off sleep for up to 150 s and blocks until one fix
            // arrives. It then locks only if the request was not cancelled meanwhile.
            mRequestRealDisposable = RxUtil.runOnIo(task -> {
                String token = WaitOtherCompleteTask.getInstance().blockSleep(TAG, 150 * 1000);
                GNSSLocation location = GNSSManager.requestSingleUpdate();
                // A null or disposed handle means cancelRequestReal ran while waiting, for example
                // because ignition came on, so the fix is dropped.
                if (mRequestRealDisposable == null || mRequestRealDisposable.isDisposed()) {
                    LoggerUtil.i("0601", TAG, "interrupted lock, request location=" + location);
                } else {
                    lock();
                    WaitOtherCompleteTask.getInstance().notBlockSleep(token);
                }
            });
        }
    }

    /**
     * Registering as a GNSS listener is what starts the density refinement in onLocation.
     */
    private synchronized void lock() {
        LoggerUtil.i("0601", TAG, "Lock location");
        GNSSManager.addListener(this);
        cancelRestTimer();

        mLockLocation = null;
        // Uses the most recent known fix; speed is zeroed because the stored point stands for a
        // stationary vehicle.
        mLockLocation = GNSSManager.getLastLocation();
        if (mLockLocation != null) mLockLocation.setSpeed(0);
        mLocationList.clear();
        mIsFoundMaxDensityLocation = false;
        try {
            String json = GNSSInfoManager.toJson(mLockLocation);
            DefMMKV.instance().save(KEY_CURRENT_LOCK_LOCATION, json);
            LoggerUtil.i("0601", TAG, "location=" + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIsLock = true;
    }

    /**
     * Removes both persisted keys so a later init restores no lock point.
     */
    private synchronized void unlock() {
        LoggerUtil.i("0601", TAG, "Unlock location");
        mIsLock = false;
        GNSSManager.removeListener(this);
        cancelRestTimer();

        mLockLocation = null;
        mLocationList.clear();
        mIsFoundMaxDensityLocation = false;
        DefMMKV.instance().remove(KEY_CURRENT_LOCK_LOCATION);
        DefMMKV.instance().remove(KEY_LOCK_LOCATION_LIST);
    }

    private GNSSLocation mLockLocation;

    /**
     * Returns null while unlocked even if init restored a location, because the flag gates the
     * field.
     */
    public GNSSLocation getLockLocation() {
        if (!mIsLock) {
            return null;
        }

        return mLockLocation;
    }

    /**
     * Elapsed-realtime stamp of the last accepted sample; starts at 0, so samples in the first
     * minute after boot are dropped.
     */
    private long mLastLocationTime;

    /**
     * Concurrent queue because init, lock, unlock and onLocation may touch it from different
     * threads.
     */
    private final ConcurrentLinkedQueue<GNSSLocation> mLocationList = new ConcurrentLinkedQueue<>();
    /**
     * Once true, onLocation ignores fixes until lock or unlock resets it.
     */
    private boolean mIsFoundMaxDensityLocation = false;

    /**
     * Start of the 20 minute counting window and the latest "12" mark, in elapsed realtime.
     */
    private volatile long mIgnOffMotionStartTime = 0;
    private volatile long mIgnOffMotionTime = 0;
    /**
     * Total milliseconds of motion counted while ignition is off, compared with the 120 s unlock
     * budget.
     */
    private final AtomicLong mIgnOffMotionSumTime = new AtomicLong(0);

    @Override
    public void onLocation(GNSSLocation location) {

        // Refinement has already reached full density, so no further samples are needed.
        if (mIsFoundMaxDensityLocation) return;

        // Throttles sampling to at most one fix per 60 s.
        if (SystemClock.elapsedRealtime() - mLastLocationTime < 60 * 1000) {
            return;
        }
        mLastLocationTime = SystemClock.elapsedRealtime();

        GNSSLocation lockLocation = mLockLocation;
        if (lockLocation == null) {
            return;
        }

        mLocationList.offer(location);
        // Keeps only the newest 40 samples by dropping from the head of the queue.
        int overflow = mLocationList.size() - MAX_DENSITY;
        for (int i = 0; i < overflow; i++) {
            mLocationList.poll();
        }

        // Same newline-separated format that init splits when it restores the list.
        StringBuilder sb = new StringBuilder();
        for (GNSSLocation l : mLocationList) {
            try {
                sb.append(GNSSInfoManager.toJson(l));
                sb.append("\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DefMMKV.instance().save(KEY_LOCK_LOCATION_LIST, sb.toString());

        // At least 16 samples are needed before densities are compared.
        if (mLocationList.size() < 16) {
            return;
        }

        // Starts at 1 so the lock point counts itself along with each nearby sample.
        int curLockPointDensity = 1;
        for (GNSSLocation list : mLocationList) {
            boolean inCircle = LonLatUtil.isInCircle(list.getLongitude(), list.getLatitude(), lockLocation.getLongitude(), lockLocation.getLatitude(), 20);
            if (inCircle) {
                curLockPointDensity++;
            }
        }

        LoggerUtil.i("0601", TAG, "The current lock point density=" + curLockPointDensity);
        // Example: 40 or more points near the lock point stop further refinement.
        if (curLockPointDensity >= MAX_DENSITY) {
            mIsFoundMaxDensityLocation = true;
            LoggerUtil.i("0601", TAG, "The current lock point density is the largest");
            return;
        } else {

            // Look for a recorded point with more neighbours within 20 m than the current lock point
            GNSSLocation target = null;
            int targetDensity = 0;
            for (GNSSLocation location1 : mLocationList) {
                // Starts at 1 for the candidate itself and excludes it from the inner loop by
                // identity.
                int newLockPointDensity = 1;
                for (GNSSLocation location2 : mLocationList) {
                    if (location2 == location1) continue;
                    boolean inCircle = LonLatUtil.isInCircle(location2.getLongitude(), location2.getLatitude(), location1.getLongitude(), location1.getLatitude(), 20);
                    if (inCircle) {
                        newLockPointDensity++;
                    }
                }

                // A candidate must have more than 15 points, beat the current lock point and beat
                // earlier candidates; on a tie the first one found wins.
                if (newLockPointDensity > 15 && newLockPointDensity > curLockPointDensity) {
                    if (newLockPointDensity > targetDensity) {
                        LoggerUtil.i("0601", TAG, "Point=" + location1 + ", density=" + newLockPointDensity);
                        targetDensity = newLockPointDensity;
                        target = location1;
                    }
                }
            }

            // A candidate can reach 40 only when all 40 kept samples lie near it.
            if (targetDensity >= MAX_DENSITY) {
                mIsFoundMaxDensityLocation = true;
                LoggerUtil.i("0601", TAG, "The new lock point density is the largest");
            }

            // The new point is saved at once, so a restart restores the refined location.
            if (target != null) {
                mLockLocation = target;
                try {
                    DefMMKV.instance().save(KEY_CURRENT_LOCK_LOCATION, GNSSInfoManager.toJson(target));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LoggerUtil.i("0601", TAG, "Refresh lock point=" + target);
            }
        }
    }
}
