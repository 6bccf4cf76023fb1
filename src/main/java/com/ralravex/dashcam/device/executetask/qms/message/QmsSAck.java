/*
 * Decodes a SACK from the server: the first parameter is parsed as hexadecimal, so "1A" gives 26,
 * and passed to QmsSendManager.sack. checkParams only requires at least one parameter.
 */
package com.ralravex.dashcam.device.executetask.qms.message;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.qms.QmsSendManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseSAckMessage;

public class QmsSAck extends BaseSAckMessage {

    @Override
    public void decodeParams(String[] params) {
        String data = params[0];
        // 处理ack
        QmsSendManager.getInstance().sack(NumberUtils.parseInt(data, 16));
    }

    @Override
    public boolean checkParams(String[] params) {
        return params.length > 0;
    }

}
