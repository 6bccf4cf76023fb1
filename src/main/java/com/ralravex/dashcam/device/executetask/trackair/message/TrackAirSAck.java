/*
 * Handles a server ack by parsing its first parameter as hexadecimal and handing the number to
 * TrackAirSendManager's `sack`.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;

public class TrackAirSAck extends BaseSAckMessage {

    @Override
    public void decodeParams(String[] params) {
        String func = params[0];
        // Example: "1A" becomes 26.
        TrackAirSendManager.getInstance().sack(NumberUtils.parseInt(func, 16));
    }

    @Override
    public boolean checkParams(String[] params) {
        // Passing requires at least one parameter, so `params[0]` exists in `decodeParams`.
        return params.length > 0;
    }
}
