package com.ralravex.dashcam.device.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.FileIOUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Device information: MAC address, call state and CPU temperatures.
 */
public final class DeviceUtils {
    private static final String THERMAL_DIR = "/sys/class/thermal";

    private DeviceUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * The Wi-Fi MAC address, e.g. "00:11:22:33:44:55"; "" when it can't be read. Hands on to
     * utilcodex.
     */
    public static String getMacAddress() {
        return com.blankj.utilcode.util.DeviceUtils.getMacAddress();
    }

    /**
     * Whether a call is ringing or going on.
     */
    public static boolean phoneIsInUse(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * The temperature of each CPU thermal zone, one "type: 45.2℃" line each; "" when none can be
     * read.
     */
    public static String printCpuInfo() {
        StringBuilder sb = new StringBuilder();
        File[] zones = new File(THERMAL_DIR).listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (zones == null) {
            return "";
        }
        Arrays.sort(zones);
        for (File zone : zones) {
            String type = FileIOUtils.readFile2String(new File(zone, "type"));
            String temp = FileIOUtils.readFile2String(new File(zone, "temp"));
            if (type == null || temp == null || !type.toLowerCase().contains("cpu")) {
                continue;
            }
            try {
                // The kernel gives millidegrees, e.g. "45200" is 45.2℃.
                float celsius = Integer.parseInt(temp.trim()) / 1000f;
                sb.append(type.trim()).append(": ").append(celsius).append("℃\n");
            } catch (NumberFormatException ignored) {
            }
        }
        return sb.toString();
    }
}
