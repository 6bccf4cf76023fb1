/*
 * Builds the UPC event reply from a command ID, a result code and the configured download URL; the
 * first two are set through the IRespUPC setters before encoding.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IRespUPC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageUPC;

public class RespEventUPC extends BaseRespMessage implements IRespUPC {
    protected String commandID;
    protected String result;

    @Override
    public String[] encodeParams() {
        return new String[]{commandID, result, MessageUPC.At.getDownloadURLStr()};
    }

    @Override
    public void setCommandId(int commandId) {
        // A command ID of -1 leaves the first field null instead of encoding the text "-1".
        if (commandId == -1) {
            this.commandID = null;
        } else {
            this.commandID = String.valueOf(commandId);
        }
    }

    @Override
    public void setResult(int result) {
        this.result = String.valueOf(result);
    }
}
