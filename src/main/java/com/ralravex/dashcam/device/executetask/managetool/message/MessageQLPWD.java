package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.managetool.ManageToolUtil;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;

/**
 * AT+QLPWD?pwd: the encrypted password, as a +RESP:QLPWD of the platform (QMS or the tracking
 * protocol) whose password was given.
 */
public class MessageQLPWD {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            return MessageParser.encodeMessageToBytes(new RespQLPWD(ManageToolUtil.isFromQMS()));
        }
    }
}
