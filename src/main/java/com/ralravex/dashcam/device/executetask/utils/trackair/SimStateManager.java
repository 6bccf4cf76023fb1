/*
 * Turns SIM state-change broadcasts into calls on the registered SimStateListeners. init registers
 * the receiver on its own HandlerThread, so onReceive and every listener call it triggers run on
 * that thread, not on the main thread. Each event re-reads the state from DeviceInformation rather
 * than from the intent. It then calls onChanged with the raw value, followed by at most one of the
 * four specific callbacks; any other state reaches only onChanged. A new listener gets the same
 * sequence at once for the current state.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageSIMCODE;

@SuppressWarnings("WeakerAccess")
public final class SimStateManager extends BaseStateManager<SimStateManager.SimStateListener> {
    private static final String TAG = "SimStateManager";

    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    private SimStateManager() {
    }

    public static SimStateManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private final BroadcastReceiver mSimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoggerUtil.i("F0", TAG, "onReceive: action=" + intent.getAction());

            if (intent.getAction().equals(ACTION_SIM_STATE_CHANGED)) {
                SimStateManager.this.onChange();
            }
        }
    };

    private void onChange() {
        // The current state is queried directly, so every listener sees the value at handling
        // time, even if several broadcasts arrived together.
        int simState = DeviceInformation.getInstance(Utils.getApp()).getSimState();

        LoggerUtil.i("F0", TAG, "onChange: simState=" + MessageSIMCODE.getSimStatus(simState));

        this.forEach(simStateListener -> simStateListener.onChanged(simState));

        // Only PIN required, ready, PUK required and absent have their own callbacks. States such
        // as not ready or unknown stop after onChanged.
        if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
            this.forEach(SimStateListener::onPinRequired);
        } else if (simState == TelephonyManager.SIM_STATE_READY) {
            this.forEach(SimStateListener::onReady);
        } else if (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
            this.forEach(SimStateListener::onPukRequired);
        } else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            this.forEach(SimStateListener::onAbsent);
        }
    }

    /**
     * Mirrors onChange for a single listener, so a listener added after a broadcast still learns
     * the present state.
     */
    @Override
    protected void onAddListener(SimStateListener simStateListener) {
        int simState = DeviceInformation.getInstance(Utils.getApp()).getSimState();

        simStateListener.onChanged(simState);

        if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
            simStateListener.onPinRequired();
        } else if (simState == TelephonyManager.SIM_STATE_READY) {
            simStateListener.onReady();
        } else if (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
            simStateListener.onPukRequired();
        } else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            simStateListener.onAbsent();
        }
    }

    /**
     * Both checks query the live state on each call instead of a cached value.
     */
    public boolean isPinRequired() {
        return DeviceInformation.getInstance(Utils.getApp()).getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED;
    }

    public boolean isReady() {
        return DeviceInformation.getInstance(Utils.getApp()).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public void init() {
        // sim card status listener
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SIM_STATE_CHANGED);
        // The receiver's callbacks run on this thread's looper, which is why listeners are called
        // off the main thread.
        HandlerThread handlerThread = new HandlerThread("sim-thread");
        handlerThread.start();
        Utils.getApp().registerReceiver(this.mSimReceiver, intentFilter, null, new Handler(handlerThread.getLooper()));

        LoggerUtil.i("F0", TAG, "init");
    }

    private static class SingleHolder {
        @SuppressWarnings("SpellCheckingInspection")
        private static final SimStateManager INSTANCE = new SimStateManager();
    }

    /**
     * Every method has an empty default, so a listener overrides only the callbacks it needs.
     */
    public interface SimStateListener {
        default void onChanged(int simState) {

        }

        default void onPinRequired() {

        }

        default void onReady() {

        }

        default void onPukRequired() {

        }

        default void onAbsent() {

        }
    }
}
