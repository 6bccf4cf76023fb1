/*
 * Decides which FFC priority, if any, overrides the FRI reporting settings, and restarts FRI when
 * that choice changes. init registers this object with GeoPeoStatusManager and
 * FakeRoamingStatusManager. Every zone or roaming callback goes to onStateChanged, which
 * recomputes the priority and runs FRITask only when it differs from mLastPriority. The getters
 * for mode, intervals and corner report recompute the priority on each call. They therefore follow
 * the current zone and roaming state and never rely on the cached mLastPriority.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFFC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;
import com.ralravex.dashcam.device.executetask.trackair.task.FRITask;

/**
 * FRI settings forced by FFC: while one of the FFC conditions holds (inside a GEO/PEO zone, known
 * roaming, unknown roaming), the FRI mode and intervals of the lowest priority whose mode matches
 * replace those of MessageFRI. With no match, MessageFRI's own values apply.
 */
public final class FFCManager implements GeoPeoStatusManager.GeoStatusListener,
        FakeRoamingStatusManager.RoamingListener {
    private static final String TAG = "FFCManager";

    private static final FFCManager INSTANCE = new FFCManager();

    private volatile boolean mIsInit = false;

    /**
     * Priority in force when last checked, -1 for none.
     */
    private volatile byte mLastPriority = -1;

    private FFCManager() {
    }

    public static FFCManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized and guarded so the listeners are added only once. mLastPriority is set to the
     * current priority, so a later callback restarts FRI only when the priority really changes.
     */
    public synchronized void init() {
        if (mIsInit) {
            return;
        }
        mIsInit = true;
        GeoPeoStatusManager.addListener(this);
        FakeRoamingStatusManager.StatusNotify.INSTANCE.addListener(this);
        mLastPriority = getPriority();
        LoggerUtil.i("0108", TAG, "init, priority=" + mLastPriority);
    }

    /**
     * Lowest priority whose FFC mode matches the current state, or -1.
     */
    public byte getPriority() {
        // Scans from 0 up to MAX_PRIORITY inclusive, and the first match wins: if priorities 1 and
        // 3 both match, 1 is returned.
        for (byte i = 0; i <= MessageFFC.MAX_PRIORITY; i++) {
            if (isMatched(MessageFFC.At.getFFCMode(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isMatched(byte mode) {
        switch (mode) {
            case MessageFFC.At.FFCMode.INTO_ANY_OF_THE_DEFINED_GEO_FENCE:
                return GeoPeoStatusManager.isAtLeastOneIn();
            case MessageFFC.At.FFCMode.INTO_KNOWN_LTE_WCDMA_GSM_ROAMING_STATE:
                return FakeRoamingStatusManager.isKnownRoaming();
            case MessageFFC.At.FFCMode.INTO_UNKNOWN_LET_WCDMA_GSM_ROAMING_STATE:
                return FakeRoamingStatusManager.isUnknownRoaming();
            // Any other FFC mode never matches, so a priority with such a mode is skipped.
            default:
                return false;
        }
    }

    public boolean isEnable() {
        return getPriority() >= 0;
    }

    /**
     * FFC FRI mode NO_CHANGE_WORKING_MODE keeps MessageFRI's mode.
     */
    public byte getFRIMode() {
        byte priority = getPriority();
        if (priority >= 0) {
            byte friMode = MessageFFC.At.getFFCFRIMode(priority);
            // With NO_CHANGE_WORKING_MODE, MessageFRI's mode is used while the intervals below
            // still come from the matched FFC priority. For example, priority 2 can keep the base
            // mode but use its own IGN interval.
            if (friMode != MessageFFC.At.FFCFRIMode.NO_CHANGE_WORKING_MODE) {
                return friMode;
            }
        }
        return MessageFRI.At.getFRIMode();
    }

    public int getIGNReportInterval() {
        byte priority = getPriority();
        // The IGN interval falls back to MessageFRI's send interval when no priority matches.
        return priority >= 0 ? MessageFFC.At.getIGNReportInterval(priority) : MessageFRI.At.getSendInterval();
    }

    public int getIGFReportInterval() {
        byte priority = getPriority();
        return priority >= 0 ? MessageFFC.At.getIGFReportInterval(priority) : MessageFRI.At.getIGFReportInterval();
    }

    public short getCornerReport() {
        byte priority = getPriority();
        return priority >= 0 ? MessageFFC.At.getCornerReport(priority) : MessageFRI.At.getCornerReport();
    }

    /**
     * A change of the priority in force restarts FRI with the new settings.
     */
    private void onStateChanged() {
        byte priority = getPriority();
        // A callback that leaves the winning priority unchanged does nothing, for example entering
        // a second zone while already inside one.
        if (priority == mLastPriority) {
            return;
        }
        LoggerUtil.f("0108", TAG, "priority " + mLastPriority + " -> " + priority);
        // The new priority is stored before FRITask runs, so a callback that arrives during
        // execution compares against the new value.
        mLastPriority = priority;
        FRITask.getInstance().execute();
    }

    @Override
    public void onGeoPeoClear() {
        onStateChanged();
    }

    @Override
    public void onGeoIn(byte index) {
        onStateChanged();
    }

    @Override
    public void onGeoOut(byte index) {
        onStateChanged();
    }

    @Override
    public void onPeoIn(byte index) {
        onStateChanged();
    }

    @Override
    public void onPeoOut(byte index) {
        onStateChanged();
    }

    @Override
    public void onHome() {
        onStateChanged();
    }

    @Override
    public void onKnownRoaming() {
        onStateChanged();
    }

    @Override
    public void onUnknownRoaming() {
        onStateChanged();
    }

    /**
     * A blocking report also only triggers a recheck; no state is read from it.
     */
    @Override
    public void onBlockingReport() {
        onStateChanged();
    }
}
