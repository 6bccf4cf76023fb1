/*
 * Optionally switches NFC on or off, then always reports whether NFC is present and enabled. Any
 * parameter other than 1 or 0 is ignored, and only the state is answered.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.NFC;

/**
 * AT+NFC=1|0 switches NFC on or off; the answer is "exist,enabled" (1 or 0 each).
 */
public class MessageNFC {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1) {
                if ("1".equals(params[0])) {
                    NFC.operatorNfc(Utils.getApp(), true);
                } else if ("0".equals(params[0])) {
                    NFC.operatorNfc(Utils.getApp(), false);
                }
            }
            // With no parameter, as in plain AT+NFC, the reply is just the current state, such as
            // 1,0.
            return ((NFC.nfcExists(Utils.getApp()) ? "1" : "0") + ","
                    + (NFC.isNfcEnabled(Utils.getApp()) ? "1" : "0")).getBytes();
        }
    }
}
