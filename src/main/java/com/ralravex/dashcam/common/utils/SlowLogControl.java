/*
 * Limits repeated logging per integer key: isLog returns true on a key's first call and afterwards
 * at most once per interval, timed on the monotonic elapsed-realtime clock.
 */
package com.ralravex.dashcam.common.utils;

import android.os.SystemClock;
import android.util.SparseArray;

public class SlowLogControl {
    private static final short INTERVAL = 5 * 1000;     //输出间隔
    private static final SparseArray<Long> LOG_TIME_ARR = new SparseArray<>();     //上次输出时间

    public static boolean isLog(int key) {
        return isLog(key, INTERVAL);
    }

    public static boolean isLog(int key, int interval) {
        Long time = LOG_TIME_ARR.get(key);
        if (time == null) {
            LOG_TIME_ARR.put(key, SystemClock.elapsedRealtime());
            return true;
        }
        // The comparison is strict, and the stored time moves only when true is returned; with
        // 5000 ms, a call exactly 5000 ms after the last true still returns false.
        if (SystemClock.elapsedRealtime() - time > interval) {
            LOG_TIME_ARR.put(key, SystemClock.elapsedRealtime());
            return true;
        }
        return false;
    }
}
