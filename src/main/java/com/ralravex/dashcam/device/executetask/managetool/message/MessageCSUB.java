package com.ralravex.dashcam.device.executetask.managetool.message;

import com.galrenex.modemtool.ModemTool;

/**
 * AT+CSUB: the modem's sub-version, as the modem answers AT+CSUB.
 */
public class MessageCSUB {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            String csub = ModemTool.sendAtCommand(0, "AT+CSUB");
            return (csub == null ? "" : csub).getBytes();
        }
    }
}
