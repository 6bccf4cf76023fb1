/*
 * Pro-protocol connection manager: all connection logic is inherited, and this class only supplies
 * the Pro protocol type and its own log tag.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;

public class TrackAirProConnectionManager extends TrackAirConnectionManager {
    /**
     * Eager singleton with a private constructor. TrackAirProProtocolConfig hands out this
     * instance.
     */
    public static final TrackAirProConnectionManager INSTANCE = new TrackAirProConnectionManager();
    private static final String TAG = "TrackAirProConnection";

    private TrackAirProConnectionManager() {
    }

    @Override
    protected int getProtocolType() {
        return IProtocolSender.TYPE_TRACK_AIR_PRO;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
