/*
 * Incoming message of protocol type 4 whose first param is a hex count number that is handed to
 * TrackAirSendManager.sack.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;

public class SACK extends BaseInMessage {

    {
        this.protocolType = 4;
    }

    @Override
    public boolean checkParams(String[] params) {
        // At least one param is required because decodeParams reads params[0]. For example, "1A"
        // is passed on as 26.
        return params.length > 0;
    }

    @Override
    public void decodeParams(String[] params) {
        String countNumberHex = params[0];
        TrackAirSendManager.getInstance().sack(NumberUtils.parseInt(countNumberHex, 16));
    }
}
