/*
 * Answers APN requests: param 0 restores the default APN and reports success or failure, 1 returns
 * the modem's AT+CGPADDR reply, and 2 its AT+CGDCONT? reply. Anything else gives Error.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.utils.ApnManager;
import com.galrenex.modemtool.ModemTool;

public class MessageAPN {

    /**
     * Sends the query to modem 0. A null reply becomes an empty string, so callers can call
     * getBytes on it.
     */
    public static String cgdcont() {
        String cgdcont = ModemTool.sendAtCommand(0, "at+cgdcont?");
        if (cgdcont == null) {
            cgdcont = "";
        }
        return cgdcont;
    }

    public static String cgpaddr() {
        String cgpaddr = ModemTool.sendAtCommand(0, "AT+CGPADDR");
        if (cgpaddr == null) {
            cgpaddr = "";
        }
        return cgpaddr;
    }

    public static class At extends BaseManageToolMessage {

        private static final String RESET_DEFAULT = "0";
        private static final String QUERY_CGPADDR = "1";
        private static final String QUERY_CGDCONT = "2";

        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1 && !TextUtils.isEmpty(params[0])) {
                if (RESET_DEFAULT.equals(params[0])) {
                    // Logged first, since the reply below is built only after resetToDefault
                    // returns.
                    MTLogUtil.log("Please wait for the restore default APN to successful.");
                    boolean b = ApnManager.INSTANCE.resetToDefault();
                    if (b) {
                        return "restore default APN successful".getBytes();
                    } else {
                        return "restore default APN failed".getBytes();
                    }
                } else if (QUERY_CGDCONT.equals(params[0])) {
                    return MessageAPN.cgdcont().getBytes();
                }else if (QUERY_CGPADDR.equals(params[0])) {
                    return MessageAPN.cgpaddr().getBytes();
                }
            }
            // Also returned for a missing or empty first param.
            return "Error".getBytes();
        }
    }

}
