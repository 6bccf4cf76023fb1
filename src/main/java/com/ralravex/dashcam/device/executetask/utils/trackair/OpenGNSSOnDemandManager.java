/*
 * Keeps static state for on-demand GNSS fixes: an enable flag, a bounded queue of recent locations
 * and one pending Rx timer. start cancels any pending timer and, when enabled, schedules one
 * single-shot location request after a delay in seconds. Turning the flag off also cancels the
 * timer. getLocations reports the last GNSS fix and current cell info instead of the queue.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.task.FRITask;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class OpenGNSSOnDemandManager {
    private static final String TAG = "OpenGNSSOnDemandManager";

    private static volatile boolean openOnDemand = true;

    private static final ConcurrentLinkedQueue<GNSSLocation> LOCATIONS = new ConcurrentLinkedQueue<>();

    private OpenGNSSOnDemandManager() {
    }

    public static void setOpenOnDemand(boolean openOnDemand) {
        OpenGNSSOnDemandManager.openOnDemand = openOnDemand;

        if (!openOnDemand) {
            stopRequestUpdates();
        }
    }

    public static boolean isOpenOnDemand() {
        return openOnDemand;
    }

    /**
     * Always returns exactly one pair of the last GNSS location and cell info; the LOCATIONS queue
     * is not read here.
     */
    public static List<Pair<GNSSLocation, String[]>> getLocations() {
        final List<Pair<GNSSLocation, String[]>> data = new ArrayList<>();
        data.add(new Pair<>(GNSSManager.getLastLocation(), CellInfoNetworkDataManager.getCellInfo(null)));
        return data;
    }

    /**
     * A null location is not queued, but trimming still runs. Oldest entries are polled until the
     * size is at most FRITask.getPositionSize(); for example, 5 entries with a limit of 3 polls 2.
     */
    public static void addLocation(GNSSLocation location) {
        if (location != null) {
            LOCATIONS.offer(location);
        }
        final int excess = LOCATIONS.size() - FRITask.getPositionSize();
        for (int i = 0; i < excess; i++) {
            LOCATIONS.poll();
        }
    }

    /**
     * Guarded by the synchronized start and stopRequestUpdates, so only one timer is pending at a
     * time.
     */
    private static Disposable mDisposable;

    /**
     * The delay is in seconds, and the request timeout is delayForRemove seconds in milliseconds
     * minus 500; for example, 10 gives 9500.
     */
    public static synchronized void start(int delayForRequest, int delayForRemove) {
        stopRequestUpdates();
        LoggerUtil.i("0601", TAG, "start: openOnDemand=" + openOnDemand + ", delayForRequest=" + delayForRequest
                + ", delayForRemove=" + delayForRemove);

        if (openOnDemand) {
            mDisposable = RxUtil.timer(delayForRequest, TimeUnit.SECONDS).subscribe(tick -> {
                LoggerUtil.i("0601", TAG, "start: requestLocationUpdates");
                GNSSManager.requestSingleUpdate(delayForRemove * 1000 - 500);
            });
        }
    }

    public static synchronized void stopRequestUpdates() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
