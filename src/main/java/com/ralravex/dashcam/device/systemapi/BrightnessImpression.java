/*
 * Reads a raw brightness value by running cat on a sysfs ADC file through a shell and parsing the
 * number from its output.
 */
package com.ralravex.dashcam.device.systemapi;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.ShellUtils;

public class BrightnessImpression {
    private static final String TAG = "BrightnessImpression";

    private static final String BRIGHTNESS_PATH = "/sys/class/hwmon/hwmon0/device/mpp2_adc";
    private static final String CAT_BRIGHTNESS_CMD = "cat " + BRIGHTNESS_PATH;

    public static int queryBrightness() {
        ShellUtils.CommandResult result = ShellUtils.execCmd(CAT_BRIGHTNESS_CMD, false);
        if (result != null && result.result == 0) {
            if (!TextUtils.isEmpty(result.successMsg)) {
                // The value lies between the first ':' and the first space: for "Result:123
                // Raw:..." the indexes 7 and 10 give "123". With no ':' the start is 0.
                int startIndex = result.successMsg.indexOf(":") + 1;
                int endIndex = result.successMsg.indexOf(" ");
                String brightness = result.successMsg.substring(startIndex, endIndex);
                Log.d(TAG, "Brightness result = " + brightness);
                return NumberUtils.parseInt(brightness);
            }
        }
        // -1 is returned for a null result, a non-zero exit status or empty output.
        return -1;
    }
}
