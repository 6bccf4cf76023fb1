/*
 * Tracks a rescue-boot flag kept in Settings.Global. The flag is read once when the class loads.
 * Each User then reports through useCompleted, and once every User in the enum has reported, the
 * flag is written back to 0 and the in-memory state is cleared.
 */
package com.ralravex.dashcam.device.common.utils;

import android.content.ContentResolver;
import android.provider.Settings;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

/**
 * 存放救援启动标志，所有使用者都处理完成后清除该标志
 */

public class RecoveryStatusManager {
    private static final String TAG = "RecoveryStatus";

    private static final String KEY_RALRAVEX_RESCUE_BOOT = "KEY_RALRAVEX_RESCUE_BOOT";

    /**
     * Bit set of the Users that have reported, placed at position User.bit, so APN (bit 0x01) sets
     * the value 2.
     */
    private static int useCompletedFlag;
    private static boolean isRecovered;

    static {
        ContentResolver contentResolver = Utils.getApp().getContentResolver();
        // A missing key falls back to 0, so only a stored 1 counts as recovered.
        isRecovered = Settings.Global.getInt(contentResolver, KEY_RALRAVEX_RESCUE_BOOT, 0) == 1;
        LoggerUtil.i("0616", TAG, "isRecovered=" + isRecovered);
    }

    /**
     * @return 救援启动标志为1时返回true
     */
    public static boolean isIsRecovered() {
        return isRecovered;
    }

    public static synchronized void useCompleted(User user) {
        if (isRecovered) {
            LoggerUtil.i("0616", TAG, "useCompleted=" + user);
            useCompletedFlag |= (1 << user.bit);
            // COMPLETED has one bit per User; with only APN it is 2, so one APN call clears the
            // flag. A repeat call sets the same bit and changes nothing, and calls after clearing
            // are ignored.
            if (useCompletedFlag == COMPLETED) {
                LoggerUtil.i("0616", TAG, "useCompleted");
                Settings.Global.putInt(Utils.getApp().getContentResolver(), KEY_RALRAVEX_RESCUE_BOOT, 0);
                isRecovered = false;
            }
        }
    }

    public enum User {
        APN(0x01);

        final int bit;

        User(int bit) {
            this.bit = bit;
        }
    }

    private static final int COMPLETED;

    static {
        int res = 0;
        for (User value : User.values()) {
            res |= 1 << value.bit;
        }
        COMPLETED = res;
    }
}
