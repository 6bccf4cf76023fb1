/*
 * Holds the real ignition state and the virtual-ignition flag, persisting the ignition flag and
 * the last on and off times, and fans changes out to listeners. Each ignitionOn or ignitionOff
 * call updates the state and notifies the pre-report callback. Only triggered events go on to
 * record a timestamp, send IGN or IGF, call onIgnitionOn or onIgnitionOff, and send IGL when the
 * IGN or IGF send succeeded.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackair.task.TrackAirTaskControlManager;
import com.ralravex.dashcam.device.executetask.trackair.task.VirtualIgnitionCheckTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public final class IgnitionManager extends BaseStateManager<IgnitionManager.IgnitionListener> {

    private static final String TAG = "Ignition";

    private static final String KEY_IGNITION_STATUS = "KEY_IGNITION_STATUS";  // 点火状态
    private static final String KEY_LAST_IGNITION_ON_TIME = "KEY_LAST_IGNITION_ON_TIME"; //点火开关的时间
    private static final String KEY_LAST_IGNITION_OFF_TIME = "KEY_LAST_IGNITION_OFF_TIME"; //点火关的时间


    /**
     * Volatile so that listeners reading from other threads, such as IDLManager's timers, see the
     * latest value.
     */
    private volatile boolean mIsIgnitionOn;
    /**
     * This flag is not persisted and starts false after every restart.
     */
    private volatile boolean mIsVirtualIgnStatus;

    private static final IgnitionManager INSTANCE = new IgnitionManager();

    private IgnitionManager() {
        mIsIgnitionOn = DefMMKV.instance().get(KEY_IGNITION_STATUS, false);
        mIsVirtualIgnStatus = false;
    }

    public static IgnitionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Calling getInstance makes sure the virtual ignition check task singleton exists once init
     * has run.
     */
    public void init() {
        LoggerUtil.i("06", TAG, "current ignition status=" + mIsIgnitionOn);
        VirtualIgnitionCheckTask.getInstance();
    }

    /**
     * Replays the current state to a listener as it is added. For example, a listener added while
     * ignition is off immediately receives onIgnitionOff.
     */
    @Override
    protected void onAddListener(IgnitionListener listener) {
        if (mIsIgnitionOn) {
            listener.onIgnitionOn();
        } else {
            listener.onIgnitionOff();
        }
    }

    /**
     * A non-triggered call still updates and persists the state and runs the pre-report callbacks,
     * but it sends no report, records no on time, and skips onIgnitionOn.
     */
    public void ignitionOn(boolean isTriggerEvent, boolean isVirtualIgnStatus) {
        LoggerUtil.i("06", TAG, "ignition on, is trigger event=" + isTriggerEvent);

        mIsIgnitionOn = true;
        mIsVirtualIgnStatus = isVirtualIgnStatus;

        DefMMKV.instance().save(KEY_IGNITION_STATUS, true);

        forEach(listener -> listener.onIgnitionChangedBeforeEventReport(true, isTriggerEvent));

        if (!isTriggerEvent) {
            return;
        }

        TimestampManager.getInstance().saveLong(DefMMKV.instance(), KEY_LAST_IGNITION_ON_TIME);

        // Listeners receive onIgnitionOn only after this send, and whether IGL follows depends on
        // its result.
        boolean isSendIGLSuccess = CFG_RMD_EventMaskControl.sendIGN_IGF(mIsIgnitionOn, isVirtualIgnStatus);

        forEach(new Consumer<IgnitionListener>() {
            @Override
            public void accept(IgnitionListener ignitionListener) {
                LoggerUtil.i("06", TAG, "ignition on, ----" + ignitionListener.getClass().getName());
                ignitionListener.onIgnitionOn();
                LoggerUtil.i("06", TAG, "ignition on, ====" + ignitionListener.getClass().getName());
            }
        });
        // The tryWFS call runs on the IO scheduler and is made on the ignition-on path only.
        RxUtil.runOnIo(o -> TrackAirTaskControlManager.getInstance(Utils.getApp()).tryWFS(true));

        sendIGLForResult(isSendIGLSuccess);
    }

    /**
     * Mirrors ignitionOn with the off timestamp and onIgnitionOff, but has no tryWFS step.
     */
    public void ignitionOff(boolean isTriggerEvent, boolean isVirtualIgnStatus) {
        LoggerUtil.i("06", TAG, "ignition off, is trigger event=" + isTriggerEvent);

        mIsIgnitionOn = false;
        mIsVirtualIgnStatus = isVirtualIgnStatus;

        DefMMKV.instance().save(KEY_IGNITION_STATUS, false);

        forEach(listener -> listener.onIgnitionChangedBeforeEventReport(false, isTriggerEvent));

        if (!isTriggerEvent) {
            return;
        }

        TimestampManager.getInstance().saveLong(DefMMKV.instance(), KEY_LAST_IGNITION_OFF_TIME);

        boolean isSendIGLSuccess = CFG_RMD_EventMaskControl.sendIGN_IGF(mIsIgnitionOn, isVirtualIgnStatus);

        forEach(new Consumer<IgnitionListener>() {
            @Override
            public void accept(IgnitionListener ignitionListener) {
                LoggerUtil.i("06", TAG, "ignition off, ----" + ignitionListener.getClass().getName());
                ignitionListener.onIgnitionOff();
                LoggerUtil.i("06", TAG, "ignition off, ====" + ignitionListener.getClass().getName());
            }
        });

        sendIGLForResult(isSendIGLSuccess);
    }

    /**
     * Only forwards the value to listeners. The stored ignition state and flags are left
     * unchanged.
     */
    public void initIgnitionStatus(boolean isOn) {
        LoggerUtil.i("06", TAG, "ignition init isOn = " + isOn);
        forEach(ignitionListener -> ignitionListener.onInitIgnitionStatus(isOn));
    }

    /**
     * IGL is sent only after IGN or IGF was sent successfully.
     */
    private void sendIGLForResult(boolean isSuccess) {
        if (isSuccess) {
            LoggerUtil.i("06", TAG, "send IGL");
            CFG_RMD_EventMaskControl.sendIGL();
        } else {
            LoggerUtil.i("06", TAG, "not send IGL");
        }
    }

    public boolean isIgnitionOn() {
        return mIsIgnitionOn;
    }

    /**
     * True only when ignition is off and the VMS configuration says ignition is taken from the
     * cigar lighter.
     */
    public boolean isIgnitionOffByCigar() {
        return !mIsIgnitionOn && ProtocolControl.get(IProtocolConfig.VMS.class).isIgnitionByCigar();
    }

    public boolean isVirtualIgnStatus() {
        return mIsVirtualIgnStatus;
    }

    /**
     * Returns seconds since the stored timestamp, clamped to 0..999999. A missing key defaults to
     * the current time and gives 0. A clock set backwards gives a negative value, which becomes 0,
     * and 1200000 s becomes 999999. The log line shows the raw stored value, or -1 if absent.
     */
    private long getDurationOfIgnition(String keyLastOnOff) {
        long systemCurrentmillis = System.currentTimeMillis();
        long ignitionTime = (systemCurrentmillis - DefMMKV.instance().getLong(keyLastOnOff, systemCurrentmillis)) / 1000;
        if (ignitionTime > 999999) {
            LoggerUtil.i("06", TAG, keyLastOnOff + " time error, cur=" + systemCurrentmillis + ", last=" + DefMMKV.instance().getLong(keyLastOnOff, -1));
            ignitionTime = 999999;
        } else if (ignitionTime < 0) {
            LoggerUtil.i("06", TAG, keyLastOnOff + " time error, cur=" + systemCurrentmillis + ", last=" + DefMMKV.instance().getLong(keyLastOnOff, -1));

            ignitionTime = 0;
        }
        return ignitionTime;
    }


    public long getDurationOfIgnitionOff() {
        return getDurationOfIgnition(KEY_LAST_IGNITION_OFF_TIME);
    }

    public long getDurationOfIgnitionOn() {
        return getDurationOfIgnition(KEY_LAST_IGNITION_ON_TIME);
    }

    /**
     * Every callback has an empty default, so implementers override only what they need.
     * IDLManager, for instance, handles only on and off.
     */
    public interface IgnitionListener {

        default void onIgnitionOn() {

        }

        default void onIgnitionOff() {

        }

        default void onIgnitionChangedBeforeEventReport(boolean isOn,boolean isTriggerEvent) {

        }

        default void onInitIgnitionStatus(boolean isOn) {

        }
    }
}
