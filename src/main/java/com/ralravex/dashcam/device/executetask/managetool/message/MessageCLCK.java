/*
 * Handles the SIM PIN lock command by checking the facility and mode, then querying or changing
 * the lock through the platform TelephonyManager. A rejected PIN, a null result or a runtime
 * exception all end in the same ERROR bytes.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import android.content.Context;
import android.telephony.PinResult;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

/**
 * AT+CLCK=SC,mode[,pin]: the SIM PIN lock. Mode 0 unlocks, 1 locks (both need the PIN), 2 queries;
 * the answer is "+CLCK: 0|1" or ERROR.
 */
public class MessageCLCK {

    public static class At extends BaseManageToolMessage {
        private static final String TAG = "MessageCLCK";

        @Override
        public byte[] getResponse() {
            // Only the SC facility is supported, and fewer than two parameters fail before the
            // telephony service is touched.
            if (params == null || params.length < 2 || !"SC".equalsIgnoreCase(params[0])) {
                return "ERROR".getBytes();
            }
            TelephonyManager tm = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            try {
                String mode = params[1];
                if ("2".equals(mode)) {
                    return ("+CLCK: " + (tm.isIccLockEnabled() ? 1 : 0)).getBytes();
                }
                // Lock or unlock without a PIN, or any other mode such as 3, falls through to
                // ERROR. For example, AT+CLCK=SC,1,1234 locks the SIM and answers +CLCK: 1.
                if (("0".equals(mode) || "1".equals(mode)) && params.length >= 3) {
                    PinResult result = tm.setIccLockEnabled("1".equals(mode), params[2]);
                    if (result != null && result.getResult() == PinResult.PIN_RESULT_TYPE_SUCCESS) {
                        return ("+CLCK: " + mode).getBytes();
                    }
                }
            } catch (RuntimeException e) {
                LoggerUtil.e("08", TAG, "clck error=" + LoggerUtil.getStackTraceString(e));
            }
            return "ERROR".getBytes();
        }
    }
}
