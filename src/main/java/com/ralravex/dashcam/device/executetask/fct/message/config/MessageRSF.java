package com.ralravex.dashcam.device.executetask.fct.message.config;

import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that restores the factory settings: every config store is cleared.
 */
public class MessageRSF {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            MMKVManager.clearAll();
            send("Reset Factory", true);
            return false;
        }
    }
}
