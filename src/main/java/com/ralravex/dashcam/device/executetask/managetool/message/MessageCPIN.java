package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.utils.trackair.PinManager;

/**
 * AT+CPIN? reports the SIM state; AT+CPIN=pin unlocks the SIM; AT+CPIN=puk,newpin unlocks it with
 * the PUK and sets a new PIN.
 */
public class MessageCPIN {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            boolean isQuery = cmd.endsWith("?") || params == null || params.length == 0 || TextUtils.isEmpty(params[0]);
            if (isQuery) {
                return ("+CPIN: " + MessageSIMCODE.getSimStatus()).getBytes();
            }
            boolean result;
            if (params.length >= 2 && !TextUtils.isEmpty(params[1])) {
                result = PinManager.unlockPuk(params[0], params[1]);
            } else {
                result = PinManager.unlockPin(params[0], true);
            }
            return (result ? "+CPIN: " + MessageSIMCODE.getSimStatus() : "ERROR").getBytes();
        }
    }
}
