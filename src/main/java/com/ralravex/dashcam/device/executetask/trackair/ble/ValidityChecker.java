/*
 * Debounces a stream of integer readings against a low/high band and reports alarms to a single
 * listener. The caller sets low, high, mode, validity and send interval, then passes each reading
 * to check. A reading that meets the mode's alarm condition arms a one-shot timer of validity
 * seconds, and when the timer fires the listener gets onValidityAlarm with the candidate alarm
 * kind. Leaving the condition, or calling release, disposes the timer and, if an alarm had been
 * reported, calls onValidityNormal once. Mode "0" disables checking, and mode "3" always reports a
 * send interval of 0.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import androidx.annotation.IntDef;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.data.BaseListenerManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

/**
 * Description: Check whether the tire pressure and temperature valid.
 */
public class ValidityChecker extends BaseListenerManager<ValidityChecker.ValidityAlarmListener> {
    /**
     * One of ValidityCheckerType; it is passed back in every listener call, so one listener can
     * serve several checkers.
     */
    private final int validityCheckerType;
    private final String TAG;
    /**
     * Until setMode is called, check only releases.
     */
    private String mode = "0";
    /**
     * Alarm kind the pending timer will report when it fires, or -1 for none; check may change it
     * while the timer is still running.
     */
    private int tmpAlarmType = -1;
    /**
     * Alarm kind last reported to the listener; it stays set after the alarm clears and is what
     * setSendInterval re-sends.
     */
    private int currAlarmType = -1;
    /**
     * Seconds a condition must hold before the alarm fires.
     */
    private int validity;
    private int sendInterval;
    private int low;
    private int high;
    /**
     * Non-null from createTimer until cancelTimer; it is not cleared when the timer fires, so
     * tryCreateTimer does not re-arm and at most one alarm is reported per continuous episode.
     */
    private Disposable disposable;
    /**
     * True only after an alarm reached a listener; it gates the single onValidityNormal call in
     * cancelTimer.
     */
    private boolean isInAlarm;

    public ValidityChecker(@ValidityCheckerType int validityCheckerType, String address) {
        this.validityCheckerType = validityCheckerType;
        String typeName;
        switch (validityCheckerType) {
            case ValidityCheckerType.TEMP:
                typeName = "Temp";
                break;
            case ValidityCheckerType.HUMIDITY:
                typeName = "Humidity";
                break;
            case ValidityCheckerType.TIRE_PRESSURE:
                typeName = "Pressure";
                break;
            default:
                typeName = "";
        }
        // The tag combines the kind name with the address minus its colons, for log lines.
        TAG = typeName + "-" + LeUtils.removeColon(address);
    }

    public void setLow(int low) {
        this.low = low;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public void setSendInterval(int sendInterval) {
        // While an alarm is active and the old and new intervals are both positive and differ, the
        // listener is told again: for example, changing 30 to 60 re-sends currAlarmType with 60,
        // or with 0 in mode "3". An interval set for the first time (old value 0) does not
        // re-notify.
        if (sendInterval > 0 && this.sendInterval > 0 && sendInterval != this.sendInterval && isInAlarm
                && currAlarmType != -1) {
            ValidityAlarmListener listener = getListener();
            if (listener != null) {
                listener.onValidityAlarm(validityCheckerType, currAlarmType,
                        "3".equals(mode)
                                ? 0 : sendInterval);
            }
        }
        this.sendInterval = sendInterval;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Band bounds are inclusive: with low 200 and high 300, a value of exactly 200 counts as
     * inside.
     */
    public void check(int value) {
        switch (mode) {
            case "0":
                // 无任何报警
                release();
                break;
            case "1":
                // Mode "1" alarms while the value is inside the band.
                if (value < low || value > high) {
                    tmpAlarmType = -1;
                    // 正常
                    cancelTimer();
                } else {
                    tmpAlarmType = AlarmType.IN_LOW_HIGH;
                    // 在低值和高值之间
                    tryCreateTimer();
                }
                break;
            // Mode "2" alarms outside the band, and crossing from one side to the other cancels
            // first: with low 200 and high 300, 180 then 320 ends any reported BELOW_LOW and
            // restarts the validity wait for ABOVE_HIGH.
            case "2":
                if (value < low) {
                    if (tmpAlarmType != AlarmType.BELOW_LOW) {
                        cancelTimer();
                    }
                    tmpAlarmType = AlarmType.BELOW_LOW;
                    tryCreateTimer();
                } else if (value > high) {
                    if (tmpAlarmType != AlarmType.ABOVE_HIGH) {
                        cancelTimer();
                    }
                    tmpAlarmType = AlarmType.ABOVE_HIGH;
                    tryCreateTimer();
                } else {
                    tmpAlarmType = -1;
                    // 正常
                    cancelTimer();
                }
                break;
            // Mode "3" always has a candidate kind; only moving between inside and outside the
            // band cancels, while a jump from below to above keeps the running timer and just
            // changes the kind it will report.
            case "3":
                if (value < low || value > high) {
                    if (tmpAlarmType != AlarmType.BELOW_LOW && tmpAlarmType != AlarmType.ABOVE_HIGH) {
                        cancelTimer();
                    }
                    if (value < low) {
                        tmpAlarmType = AlarmType.BELOW_LOW;
                        // 低于最低值或高于最高值,没有间隔时间
                        tryCreateTimer();
                    } else {
                        tmpAlarmType = AlarmType.ABOVE_HIGH;
                        tryCreateTimer();
                    }
                } else {
                    if (tmpAlarmType != AlarmType.IN_LOW_HIGH) {
                        cancelTimer();
                    }
                    tmpAlarmType = AlarmType.IN_LOW_HIGH;
                    tryCreateTimer();
                }
                break;
        }
    }

    /**
     * Keeps an existing timer so that repeated readings in the same state do not restart the
     * validity wait.
     */
    private void tryCreateTimer() {
        if (disposable != null) {
            return;
        }
        createTimer();
    }

    private void createTimer() {
        // This dispose also ends a reported alarm if one is active.
        cancelTimer();
        LoggerUtil.w("0611", TAG, "create timer");
        disposable = RxUtil.timer(validity, TimeUnit.SECONDS).subscribe(l -> {
            // If the candidate was cleared, or no listener is set, the firing does nothing and
            // isInAlarm stays false.
            if (tmpAlarmType != -1) {
                ValidityAlarmListener listener = getListener();
                if (listener != null) {
                    isInAlarm = true;
                    currAlarmType = tmpAlarmType;
                    LoggerUtil.w("0611", TAG, "validity alarm=" + currAlarmType);
                    listener.onValidityAlarm(validityCheckerType, currAlarmType,
                            sendInterval > 0 && !"3"
                                    .equals(mode) ? sendInterval : 0);
                }
            }
        });
    }

    private void cancelTimer() {
        if (disposable != null) {
            LoggerUtil.w("0611", TAG, "cancel timer");
            disposable.dispose();
            disposable = null;
        }
        if (isInAlarm) {
            isInAlarm = false;
            ValidityAlarmListener listener = getListener();
            if (listener != null) {
                LoggerUtil.w("0611", TAG, "validity normal, curr alarm type=" + currAlarmType);
                listener.onValidityNormal(validityCheckerType);
            }
        }
    }

    /**
     * Does what cancelTimer does, plus a log line; the checker can still be used afterwards.
     */
    public void release() {
        LoggerUtil.w("0611", TAG, "release");
        cancelTimer();
    }

    /**
     * Byte constants that widen to int for the IntDef-annotated int parameters.
     */
    @IntDef({ValidityCheckerType.TEMP, ValidityCheckerType.HUMIDITY, ValidityCheckerType.TIRE_PRESSURE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidityCheckerType {
        byte TEMP = 0;
        byte HUMIDITY = 1;
        byte TIRE_PRESSURE = 2;
    }

    @IntDef({AlarmType.BELOW_LOW, AlarmType.ABOVE_HIGH, AlarmType.IN_LOW_HIGH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmType {
        byte BELOW_LOW = 0;
        byte ABOVE_HIGH = 1;
        byte IN_LOW_HIGH = 2;
    }

    public interface ValidityAlarmListener {
        void onValidityAlarm(@ValidityCheckerType int type, @AlarmType int alarmType, int sendInterval);

        void onValidityNormal(@ValidityCheckerType int type);
    }
}
