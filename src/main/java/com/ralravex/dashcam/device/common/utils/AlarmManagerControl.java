/*
 * Schedules one-shot callbacks keyed by an int request code. Triggers due within five seconds use
 * an Rx timer, and later ones use an exact RTC_WAKEUP broadcast from AlarmManager. setExact stores
 * an AlarmInfo in the shared map. cancel tears down whichever mechanism that entry holds. The
 * timer or AlarmReceiver removes the entry before calling the listener, so isRunning turns false
 * once delivery starts.
 */
package com.ralravex.dashcam.device.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps at most one pending alarm per request code. A code stays in MAP from setExact until cancel
 * or delivery.
 */
public class AlarmManagerControl {
    private static final String TAG = "AlarmControl";
    /**
     * Resolved once when the class loads, so Utils.getApp() must already return the application
     * before this class is first touched.
     */
    private static final AlarmManager ALARM_MANAGER = (AlarmManager) Utils.getApp().getSystemService(Context.ALARM_SERVICE);
    /**
     * setExact and cancel change this under the class lock, but AlarmReceiver and isRunning use it
     * without the lock and rely on the map's own atomicity.
     */
    private static final ConcurrentHashMap<Integer, AlarmInfo> MAP = new ConcurrentHashMap<>();

    private static final String ACTION = "com.ralravex.dashcam.device.action.alarm";
    private static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";


    public static synchronized void setExact(String tag, int requestCode, long triggerTimeMillis, OnAlarmListener listener) {
        // Needed for the timer path: without it an earlier timer for the same code would keep
        // running and later remove the new entry and fire the old listener.
        cancel(requestCode);

        LoggerUtil.f("060C", TAG, tag + " set alarm, trigger=" + DateTimeUtil.getYyyyMMdd_HHmmss(triggerTimeMillis) + ", code=" + requestCode);
        // Example: a trigger 3000 ms ahead takes the timer path; a trigger already 2000 ms in the
        // past gives offset -2000, clamped to 0 below, so it fires at once.
        long offset = triggerTimeMillis - System.currentTimeMillis();

        Disposable disposable;
        PendingIntent intent;

        // Alarms due within 5 seconds run on an Rx timer instead of the AlarmManager
        if (offset <= 5 * 1000) {
            intent = null;
            disposable = RxUtil.timer(
                    offset < 0 ? 0 : offset,
                    TimeUnit.MILLISECONDS,
                    aLong -> {
                        // The lock orders this removal against setExact and cancel on the same
                        // code; the listener is then called on the timer thread, outside the lock.
                        synchronized (AlarmManagerControl.class) {
                            MAP.remove(requestCode);
                        }
                        LoggerUtil.f("060C", TAG, tag + " trigger at RX, code=" + requestCode);
                        listener.onAlarm(requestCode);
                    });

        } else {
            disposable = null;
            Intent alarmIntent = new Intent(Utils.getApp(), AlarmReceiver.class);
            alarmIntent.setAction(ACTION);
            alarmIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);

            // The request code makes the PendingIntent distinct per code, and FLAG_UPDATE_CURRENT
            // reuses a matching one with the new extras, so cancel can later match it.
            intent = PendingIntent.getBroadcast(
                    Utils.getApp(),
                    requestCode,
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            ALARM_MANAGER.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis, intent);
        }

        // Exactly one of intent and disposable is non-null, depending on the branch taken above.
        MAP.put(requestCode, new AlarmInfo(intent, disposable, listener));
    }

    /**
     * Returns false and does nothing when the code has no entry, including after it has already
     * fired.
     */
    public static synchronized boolean cancel(int requestCode) {
        AlarmInfo alarmInfo = MAP.get(requestCode);
        if (alarmInfo == null) {
            return false;
        }

        if (alarmInfo.intent != null) {
            ALARM_MANAGER.cancel(alarmInfo.intent);
        }

        if (alarmInfo.disposable != null) {
            alarmInfo.disposable.dispose();
        }

        MAP.remove(requestCode);
        LoggerUtil.f("060C", TAG, "cancel " + requestCode);

        return true;
    }

    public static boolean isRunning(int requestCode) {
        return MAP.containsKey(requestCode);
    }


    /**
     * MAP.remove is the atomic claim: if cancel has already removed the entry, the broadcast is
     * logged and dropped instead of reaching the listener.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LoggerUtil.f("060C", TAG, "intent is null");
                return;
            }

            // Integer.MIN_VALUE marks a missing extra; RequestCode starts above it.
            int code = intent.getIntExtra(EXTRA_REQUEST_CODE, Integer.MIN_VALUE);
            if (code == Integer.MIN_VALUE) {
                LoggerUtil.f("060C", TAG, "code error");
                return;
            }
            LoggerUtil.f("060C", TAG, "alarm, code=" + code);

            AlarmInfo alarmInfo = MAP.remove(code);
            if (alarmInfo == null) {
                LoggerUtil.f("060C", TAG, "not exist");
                return;
            }

            if (alarmInfo.listener == null) {
                LoggerUtil.f("060C", TAG, "not consumer");
                return;
            }

            // The listener runs on the IO scheduler, off the thread that delivered the broadcast.
            RxUtil.runOnIo(o -> alarmInfo.listener.onAlarm(code));
        }
    }

    public static class RequestCode {
        /**
         * incrementAndGet makes the first code Integer.MIN_VALUE + 2, then one higher per call
         * from any thread.
         */
        private static final AtomicInteger counter = new AtomicInteger(Integer.MIN_VALUE + 1);

        public static int get(String tag) {
            int code = counter.incrementAndGet();
            LoggerUtil.f("060C", TAG, tag + " code=" + code);
            return code;
        }
    }


    private static class AlarmInfo {
        private final PendingIntent intent;
        private final Disposable disposable;
        private final OnAlarmListener listener;

        public AlarmInfo(PendingIntent intent, Disposable disposable, OnAlarmListener listener) {
            this.intent = intent;
            this.disposable = disposable;
            this.listener = listener;
        }
    }

    public interface OnAlarmListener {
        void onAlarm(int code);
    }
}
