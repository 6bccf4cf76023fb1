/*
 * Routes raw protocol frames for protocol type 1. Each frame first goes through the base
 * dispatcher, then resets the TrackAir disconnect tracking, then is decoded as TrackAir. Frames
 * whose decode returns false are handed on to the QMS dispatcher.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.qms.QmsMessageDispatcher;
import com.ralravex.dashcam.device.executetask.utils.base.BaseTrackAirMessageDispatcher;

public class TrackAirMessageDispatcher extends BaseTrackAirMessageDispatcher {


    private final static String TAG = "TrackAirMessage";

    public static final TrackAirMessageDispatcher INSTANCE = new TrackAirMessageDispatcher();

    private TrackAirMessageDispatcher() {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getLogId() {
        return "07";
    }

    @Override
    public int getProtocolType() {
        return 1;
    }

    @Override
    public void onDistribution(byte[] protocol) {
        super.onDistribution(protocol);
        // Any incoming frame, decodable or not, counts as traffic and resets the disconnect
        // tracking.
        TrackAirDisconnectManager.getInstance().reset();
        Boolean result = decode(protocol, null);
        // data not decoded as TrackAir is handed to the QMS dispatcher
        if (result != null && !result) {
            QmsMessageDispatcher.getInstance().onDistribution(protocol, getProtocolType());
        }
    }
}
