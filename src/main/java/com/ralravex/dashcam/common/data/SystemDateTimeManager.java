/*
 * A singleton that registers one broadcast receiver for the system time, date and timezone intents
 * when the class is first loaded. It passes each received action to every registered listener as
 * an EventType int. Listener storage and forEach come from BaseStateManager. onAddListener does
 * nothing, so a new listener hears nothing until the next broadcast.
 */
package com.ralravex.dashcam.common.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SystemDateTimeManager extends BaseStateManager<SystemDateTimeManager.OnDateTimeChangedListener> {

    private static final String TAG = "SystemDateTime";
    /**
     * Creating the instance eagerly runs the constructor at class load, so Utils.getApp() must
     * already return the application at that point.
     */
    public static final SystemDateTimeManager INSTANCE = new SystemDateTimeManager();

    /**
     * SOURCE retention means the annotation only lets lint check int arguments, and the values are
     * plain ints at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            EventType.TIME_TICK,
            EventType.TIME_CHANGED,
            EventType.DATE_CHANGED,
            EventType.TIMEZONE_CHANGED
    })
    public @interface EventType {
        // From ACTION_TIME_TICK
        int TIME_TICK = 0;
        // From ACTION_TIME_CHANGED
        int TIME_CHANGED = 1;
        // From ACTION_DATE_CHANGED
        int DATE_CHANGED = 2;
        // From ACTION_TIMEZONE_CHANGED
        int TIMEZONE_CHANGED = 3;
    }

    private final BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action not in the chain below is logged and ignored.
            String action = intent.getAction();
            LoggerUtil.d("0608", TAG, "onReceive " + action);
            // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered
            // in code, which is why registerReceiver is used.
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                forEach(listener -> listener.onDateTimeChanged(EventType.TIME_TICK));
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                forEach(listener -> listener.onDateTimeChanged(EventType.TIME_CHANGED));
            } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                forEach(listener -> listener.onDateTimeChanged(EventType.DATE_CHANGED));
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                forEach(listener -> listener.onDateTimeChanged(EventType.TIMEZONE_CHANGED));
            }
        }
    };

    private SystemDateTimeManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registering on the app object keeps the receiver tied to the process rather than to a
        // screen.
        Utils.getApp().registerReceiver(mDateTimeReceiver, filter);
    }

    @Override
    protected void onAddListener(OnDateTimeChangedListener listener) {
        // No operation implemented
    }

    public interface OnDateTimeChangedListener {
        /**
         * type is one of the EventType values: 0 = tick, 1 = time set, 2 = date, 3 = timezone.
         */
        void onDateTimeChanged(@EventType int type);
    }
}
