/*
 * Handles a heartbeat server ack. It parses the second parameter as hexadecimal and passes the
 * number to TrackAirHBDManager's `check`.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirHBDManager;

public class TrackAirSAckHBD extends BaseSAckMessage {

    @Override
    public void decodeParams(String[] params) {
        // The hex value is at index 1, not 0 as in TrackAirSAck.
        String func = params[1];
        TrackAirHBDManager.getInstance().check(NumberUtils.parseInt(func, 16));
    }

    @Override
    public boolean checkParams(String[] params) {
        // Passing requires at least two parameters, so `params[1]` is present.
        return params.length > 1;
    }

}
