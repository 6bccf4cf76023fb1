package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;

/**
 * AT+GTDMS?pwd (and GTUPC, GTUPD, GTRTO with the QMS password): the QMS setting read back, as
 * AT+GT<cmd>=values$.
 */
public class MessageQMS {

    public static class At extends BaseManageToolMessage {
        @Override
        public boolean isOnlySendOnceAtMultiParam() {
            return true;
        }

        @Override
        public byte[] getResponse() {
            Object message = QmsMessageFactory.get("AT+GT", cmd);
            if (!(message instanceof BaseInMessage)) {
                return null;
            }
            return MessageTrackAir.encodeRead(prefix, cmd, ((BaseInMessage) message).encodeParams());
        }
    }
}
