/*
 * Changes the SIM PIN through the platform TelephonyManager after checking the facility and the
 * parameter count; only a PinResult of success gives OK.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import android.content.Context;
import android.telephony.PinResult;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

/**
 * AT+CPWD=SC,oldpin,newpin: changes the SIM PIN; answers OK or ERROR.
 */
public class MessageCPWD {

    public static class At extends BaseManageToolMessage {
        private static final String TAG = "MessageCPWD";

        @Override
        public byte[] getResponse() {
            // The command needs the SC facility plus an old and a new PIN. Extra parameters are
            // ignored, and the PINs themselves are not checked here.
            if (params == null || params.length < 3 || !"SC".equalsIgnoreCase(params[0])) {
                return "ERROR".getBytes();
            }
            TelephonyManager tm = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            try {
                PinResult result = tm.changeIccLockPin(params[1], params[2]);
                if (result != null && result.getResult() == PinResult.PIN_RESULT_TYPE_SUCCESS) {
                    return "OK".getBytes();
                }
            } catch (RuntimeException e) {
                // Runtime exceptions are logged and then answered the same way as a rejected PIN.
                LoggerUtil.e("08", TAG, "cpwd error=" + LoggerUtil.getStackTraceString(e));
            }
            return "ERROR".getBytes();
        }
    }
}
