package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.fct.FctUtil;

/**
 * AT+QFCT=1 enters the factory test mode (AT+QF... and DQA AT+QFCT=code commands then go to the
 * factory test), AT+QFCT=0 leaves it. Answers 1 in factory mode, else 0.
 */
public class MessageQFCT {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params != null && params.length >= 1) {
                if ("1".equals(params[0])) {
                    FctUtil.switchFctProcessor(true);
                } else if ("0".equals(params[0])) {
                    FctUtil.switchFctProcessor(false);
                }
            }
            return (FctUtil.isFctMode() ? "1" : "0").getBytes();
        }
    }
}
