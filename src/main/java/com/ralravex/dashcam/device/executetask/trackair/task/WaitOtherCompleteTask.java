/*
 * Keeps a set of time-limited hold tokens and reports through the base task's scheduling methods
 * whether anything is still holding. Callers get a token from blockSleep and hand it back to
 * notBlockSleep. getNextTriggerTime prunes tokens whose keep-alive has run out and returns 3000
 * while any remain or while the last saved state is boot, and null otherwise. The execute, stop,
 * triggerResp and refreshParameter overrides do nothing.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.Triple;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WaitOtherCompleteTask extends BaseTimedWhenIgnOffTask {

    public static final String TAG = "WaitOtherCompleteTask";
    private static final String KEY_WAIT_OTHER_COMPLETE_INTERVAL = "KEY_WAIT_OTHER_COMPLETE_INTERVAL";
    private static final String KEY_WAIT_OTHER_COMPLETE_LAST_TRIGGER_TIME = "KEY_WAIT_OTHER_COMPLETE_LAST_TRIGGER_TIME";
    /**
     * Each entry holds the token UUID, the elapsedRealtime at registration and the keep-alive in
     * milliseconds; the copy-on-write set allows iteration while other threads add or remove
     * entries.
     */
    private final CopyOnWriteArraySet<Triple<String, Long, Long>> mData = new CopyOnWriteArraySet<>();

    private static class SingleHolder {
        private static final WaitOtherCompleteTask INSTANCE = new WaitOtherCompleteTask();
    }

    private WaitOtherCompleteTask() {
    }

    public static WaitOtherCompleteTask getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void triggerResp(Object... params) {

    }

    /**
     * The returned UUID is the only handle for releasing the hold, and a hold that is never
     * released still ends once its keep-alive has passed. Example: maxKeepAlive 10000 registered
     * at clock 50000 is dropped by the first getNextTriggerTime call after clock 60000.
     */
    public String blockSleep(String moduleName, long maxKeepAlive) {
        String uuid = UUID.randomUUID().toString();
        long startClock = SystemClock.elapsedRealtime();
        mData.add(new Triple<>(uuid, startClock, maxKeepAlive));
        LoggerUtil.f("0903", getName(),
                "Block sleep,uuid=" + uuid + ",tag=" + moduleName + ",timeout=" + maxKeepAlive + ",clock=" + startClock);
        return uuid;
    }

    /**
     * A null or unknown token leaves the set unchanged, and the scan stops at the first matching
     * entry.
     */
    public void notBlockSleep(String uuid) {
        LoggerUtil.f("0903", getName(), "Not block sleep,uuid=" + uuid);
        if (uuid == null) return;
        for (Triple<String, Long, Long> datum : mData) {
            if (Objects.equals(datum.first, uuid)) {
                mData.remove(datum);
                return;
            }
        }
    }

    @Override
    public Long getInterval() {
        return 6048200000000L;
    }

    @Override
    public Long getLastTriggerTime() {
        // Returns the current wall-clock time on every call rather than a stored value.
        return System.currentTimeMillis();
    }

    @Override
    public Long getNextTriggerTime() {
        // The boot check comes first, so right after boot 3000 is returned without pruning or
        // looking at the holds.
        if (SaveStateManager.getInstance().isLastStateBoot()) {
            LoggerUtil.f("0903", getName(),
                    "Wait boot completed.");
            return (long) (2 * 1000 + 1000);
        }

        if (mData.size() == 0) return null;
        List<Triple<String, Long, Long>> timeout = new ArrayList<>();
        for (Triple<String, Long, Long> datum : mData) {
            long startClock = datum.second;
            long keepAlive = datum.third;
            // Expiry is strict: an entry exactly keepAlive old is kept until a later call.
            if (SystemClock.elapsedRealtime() - startClock > keepAlive) {
                timeout.add(datum);
            }
        }
        // Expired entries are removed only here, so the set can still hold them between calls.
        for (Triple<String, Long, Long> triple : timeout) {
            mData.remove(triple);
        }

        int otherTaskSize = mData.size();
        if (otherTaskSize == 0) return null;
        LoggerUtil.f("0903", getName(),
                otherTaskSize + " other tasks in progress,data=" + mData);
        return (long) (2 * 1000 + 1000);
    }

    @Override
    protected void execute() {

    }

    @Override
    public void stop() {

    }

    @Override
    public String getIntervalKey() {
        return KEY_WAIT_OTHER_COMPLETE_INTERVAL;
    }

    @Override
    public String getLastTriggerTimeKey() {
        return KEY_WAIT_OTHER_COMPLETE_LAST_TRIGGER_TIME;
    }

    @Override
    protected void refreshParameter() {
    }
}
