/*
 * Stores one-shot values in DefMMKV: two key event codes and a watchdog-reset flag, each removed
 * when it is read. It also sends reboot, shutdown and camera-recovery requests through
 * SaveStateManager, so that listeners are notified before the MCU gets its reset or power-off
 * message. Every reboot overload ends in reboot(type, sync), whose callback sends the RST message
 * for that type and then shuts the screen down. Camera recovery is skipped while an update runs,
 * and a static flag lets it start only once per process.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.systemapi.CameraUtil;
import com.ralravex.dashcam.device.systemapi.Screen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class RebootManager {
    private static final String KEY_EVENT_CODE_FOR_PFA = "KEY_EVENT_CODE_FOR_PFA";
    private static final String KEY_EVENT_CODE_FOR_PNA = "KEY_EVENT_CODE_FOR_PNA";
    private static final String KEY_EVENT_CODE_FOR_DOG = "KEY_EVENT_CODE_FOR_DOG";
    private static final String TAG = "RebootManager";
    /**
     * Set by the first camera-recovery request that passes the update check, and not cleared
     * anywhere here, so later requests in this process return early.
     */
    public static boolean sIsRebootingForCamera = false;

    private RebootManager() {
    }

    public static void setKeyEventCodeForPna(int keyEventCodeForPna) {
        DefMMKV.instance().saveInt(KEY_EVENT_CODE_FOR_PNA, keyEventCodeForPna);
    }

    /**
     * Reads and then removes the stored code, so it is delivered once; returns 0 when nothing was
     * saved.
     */
    public static int getAndClearEventCodeForPna() {
        int keyEventCode = DefMMKV.instance().getInt(KEY_EVENT_CODE_FOR_PNA, 0);
        DefMMKV.instance().remove(KEY_EVENT_CODE_FOR_PNA);
        return keyEventCode;
    }

    public static void setKeyEventCodeForPfa(int keyEventCodeForPfa) {
        DefMMKV.instance().saveInt(KEY_EVENT_CODE_FOR_PFA, keyEventCodeForPfa);
    }

    /**
     * Same one-shot read as the PNA getter, for the PFA key.
     */
    public static int getAndClearEventCodeForPfa() {
        int keyEventCodeForPfa = DefMMKV.instance().getInt(KEY_EVENT_CODE_FOR_PFA, 0);
        DefMMKV.instance().remove(KEY_EVENT_CODE_FOR_PFA);
        return keyEventCodeForPfa;
    }


    public static void resetDog() {
        DefMMKV.instance().save(KEY_EVENT_CODE_FOR_DOG, true);
    }

    /**
     * Returns true at most once after resetDog, because the flag is removed on read; the default
     * is false.
     */
    public static boolean isResetDog() {
        boolean isReset = DefMMKV.instance().get(KEY_EVENT_CODE_FOR_DOG, false);
        DefMMKV.instance().remove(KEY_EVENT_CODE_FOR_DOG);
        return isReset;
    }

    /**
     * Reboot the device.
     */
    public static void reboot() {
        reboot(false);
    }

    public static void reboot(boolean sync) {
        reboot(RebootType.DEVICE, sync);
    }

    public static void reboot(@RebootType int type) {
        reboot(type, false);
    }

    /**
     * The RST message and the screen shutdown both run inside the callback given to
     * SaveStateManager with the REBOOT notify type, so they happen only when notifyListener
     * invokes it; sync is passed straight through.
     */
    public static void reboot(@RebootType int type, boolean sync) {
        LoggerUtil.i("0903", TAG, "reboot: " + type);
        SaveStateManager.getInstance().notifyListener(o -> {
            McuMessageFactory.getRSTMessage().sendForResultByType(type);
            LoggerUtil.i("0903", TAG, "send RST");
            Screen.shutdown(Utils.getApp());
        }, SaveStateManager.NotifyType.REBOOT, sync);
    }

    /**
     * Reboots the device on root devices, otherwise restarts the system camera service, to recover the camera.
     */
    public static void rebootForCameraRecover(boolean isRootDevice) {
        if (UpdateManager.isUpdating()) {
            LoggerUtil.i("0903", TAG, "In rebootForCameraRecover, it is updating, will return !!");
            return;
        }
        if (sIsRebootingForCamera) {
            LoggerUtil.i("0903", TAG, "It is rebooting for camera !!");
            return;
        }
        // Set before listeners are notified, so a second call made while they run returns at the
        // check above.
        sIsRebootingForCamera = true;

        LoggerUtil.i("0903", TAG, "rebootForCameraRecover( isRootDevice = " + isRootDevice + ") !!");

        // System logs are saved before recovery starts, since recovery may reboot the device or
        // restart the camera service.
        LoggerUtil.saveAllSystemLog(true);

        SaveStateManager.getInstance().notifyListener(
                obj -> {
                    // Checked again because an update may have started between the request and
                    // this callback.
                    if (UpdateManager.isUpdating()) {
                        LoggerUtil.i("0903", TAG, "In SaveStateManager.notifyListener, it is updating, will return !!");
                        return;
                    }
                    LoggerUtil.i("0903", TAG, "rebootForCameraRecover just restart system camera server, and kill myself!! isRootDevice = " + isRootDevice);
                    if (isRootDevice) {
                        rebootForResult();
                    } else {
                        CameraUtil.recoverCamera();
                    }
                },
                SaveStateManager.NotifyType.CAMERA_RECOVER, false
        );
    }

    /**
     * Sends the device reset directly, with no listener notification, and returns the send result.
     */
    public static boolean rebootForResult() {
        LoggerUtil.i("0903", TAG, "rebootForResult");
        return McuMessageFactory.getRSTMessage().sendForResultByType(RebootType.DEVICE);
    }

    /**
     * ShutDown the device.
     */
    public static void shutdown() {
        LoggerUtil.i("0903", TAG, "shutdown: ");
        // Unlike reboot, Screen.shutdown runs after notifyListener returns rather than in the
        // callback; the callback waits 200 ms before sending OFF and turns an interrupt into a
        // RuntimeException.
        SaveStateManager.getInstance().notifyListener(
                object -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    McuMessageFactory.getOFFMessage().send();
                }
                , SaveStateManager.NotifyType.SHUTDOWN, true);

        Screen.shutdown(Utils.getApp());

    }

    /**
     * Lint restricts reboot types to DEVICE (0) or MTK (1); the annotation is kept only in source.
     */
    @IntDef(value = {RebootType.DEVICE, RebootType.MTK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RebootType {
        int DEVICE = 0;
        int MTK = 1;
    }
}
