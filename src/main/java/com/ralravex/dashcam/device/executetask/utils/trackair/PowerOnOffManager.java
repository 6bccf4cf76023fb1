/*
 * Holds the device's power on/off state and passes transitions to listeners registered through
 * BaseStateManager. init subscribes to SaveStateManager notifications, which lead to onPowerOff
 * with a timeout for the PFA result, while the public onPowerOn sends PNA and RTL. The mIsPowerOn
 * flag is shared by both paths and is replayed to each newly added listener.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.os.SystemClock;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ShellUtils;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;

public final class PowerOnOffManager extends BaseStateManager<PowerOnOffManager.PowerOnOffListener> {
    private static final String TAG = "PowerOnOffManager";

    private static class SingleHolder {
        private static final PowerOnOffManager INSTANCE = new PowerOnOffManager();
    }

    public interface PowerOnOffListener {
        void onPowerOn();

        void onPowerOff();
    }

    public static PowerOnOffManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private PowerOnOffManager() {
    }

    public void init() {
        // Every handled reason resets the watchdog first. REBOOT powers off with a 60 s wait for
        // the PFA result. SHUTDOWN and POF do so with 9 s, but only when the latest save reason is
        // neither SHUTDOWN nor REBOOT. CAMERA_RECOVER only resets the watchdog.
        SaveStateManager.getInstance().addListener(reason -> {
            if (reason == SaveStateManager.NotifyType.REBOOT) {
                RebootManager.resetDog();
                getInstance().onPowerOff(60 * 1000);
            } else if (reason == SaveStateManager.NotifyType.SHUTDOWN || reason == SaveStateManager.NotifyType.POF) {
                RebootManager.resetDog();
                int lastReason = SaveStateManager.getInstance().getRealTimeLastSaveStateReason();
                if (lastReason != SaveStateManager.NotifyType.SHUTDOWN
                        && lastReason != SaveStateManager.NotifyType.REBOOT) {
                    getInstance().onPowerOff(9 * 1000);
                }
            } else if (reason == SaveStateManager.NotifyType.CAMERA_RECOVER) {
                RebootManager.resetDog();
            }
        }, 100, false);
    }

    /**
     * Starts true, so a listener added before any power event receives onPowerOn.
     */
    private boolean mIsPowerOn = true;

    @Override
    protected void onAddListener(PowerOnOffListener listener) {
        // A new listener is told the current state at once instead of waiting for the next
        // transition.
        if (mIsPowerOn) {
            listener.onPowerOn();
        } else {
            listener.onPowerOff();
        }
    }

    public void onPowerOn() {
        mIsPowerOn = true;
        LoggerUtil.f("0603", TAG, "System uptime = "
                + SystemClock.elapsedRealtime() + "ms, send PNA");
        CFG_RMD_EventMaskControl.sendPNA();
        // Listeners are notified after PNA is sent and before RTL is sent.
        forEach(PowerOnOffListener::onPowerOn);

        CFG_RMD_EventMaskControl.sendRTL(false);

        // The dmesg scan for PMIC lines runs on an IO thread, so the shell command does not block
        // the caller.
        RxUtil.runOnIo(o -> {
            String result = ShellUtils.execCmd("dmesg | grep \"PMIC\"", false).successMsg;
            LoggerUtil.f("0603", TAG, "reason=" + result);
        });
    }

    private void onPowerOff(int waitForResultTimeoutMs) {
        mIsPowerOn = false;
        // When disconnected, the wait shrinks to 100 ms whatever was asked. For example, a
        // REBOOT's 60000 becomes 100.
        if (!TrackAirConnectionManager.getInstance().mIsConnected) {
            LoggerUtil.f("0603", TAG, "disconnected, don't wait send result.");
            waitForResultTimeoutMs = 100;
        }
        CFG_RMD_EventMaskControl.sendPFAForResult(waitForResultTimeoutMs);
        LoggerUtil.f("0603", TAG, "System uptime = "
                + SystemClock.elapsedRealtime() + "ms, send PFA, timeout="
                + waitForResultTimeoutMs);
        // Listeners hear onPowerOff only after the PFA has been dispatched.
        forEach(PowerOnOffListener::onPowerOff);
    }
}
