/*
 * Probes a kernel node for an attached interior camera and restarts the camera services.
 * checkPR2000InteriorCamera reads the node through a non-root shell and tests one bit of the
 * value. recoverCamera runs root shell commands in a fixed order with pauses between them, then
 * ends the app's own process.
 */
package com.ralravex.dashcam.device.systemapi;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.ShellUtils;

public class CameraUtil {

    private static final String TAG = "CameraUtil";

    /**
     * Returns false when the command yields no result or empty output. Otherwise bit 0x8 of the
     * parsed value decides, so output "12" (binary 1100) gives true and "4" gives false.
     */
    public static boolean checkPR2000InteriorCamera() {
        ShellUtils.CommandResult commandResult = ShellUtils.execCmd("cat /sys/class/cam_detect/pr2000", false);
        Log.d(TAG, "commandResult = " + commandResult);
        if (commandResult == null || TextUtils.isEmpty(commandResult.successMsg)) {
            Log.d(TAG, "No interior camera detected-1 !!");
            return false;
        }
        int state = NumberUtils.parseInt(commandResult.successMsg);
        boolean hasInteriorCamera = (state & 0x8) != 0;
        if (!hasInteriorCamera) {
            Log.d(TAG, "No interior camera detected-2 !!");
        }
        return hasInteriorCamera;
    }

    /**
     * The server stops before the provider, and the provider restarts first with a 2 s pause
     * before the server starts again. Each result is only logged, so a failed step does not halt
     * the rest, and the final kill ends the calling process.
     */
    public static void recoverCamera() {
        ShellUtils.CommandResult commandResult1 = ShellUtils.execCmd("stop cameraserver", true);
        Log.d(TAG, "recoverCamera1 " + commandResult1);
        sleep(500);
        ShellUtils.CommandResult commandResult2 = ShellUtils.execCmd("stop vendor.camera-provider-2-4", true);
        Log.d(TAG, "recoverCamera2 " + commandResult2);
        sleep(500);
        ShellUtils.CommandResult commandResult3 = ShellUtils.execCmd("start vendor.camera-provider-2-4", true);
        Log.d(TAG, "recoverCamera3 " + commandResult3);
        sleep(2000);
        ShellUtils.CommandResult commandResult4 = ShellUtils.execCmd("start cameraserver", true);
        Log.d(TAG, "recoverCamera4 " + commandResult4);
        sleep(500);
        // kill this process
        ShellUtils.execCmd("kill " + Process.myPid(), false);
    }

    /**
     * An interrupt ends the pause early and is only printed, so the recovery sequence carries on.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
