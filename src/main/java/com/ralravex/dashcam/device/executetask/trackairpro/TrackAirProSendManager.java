/*
 * Pro-protocol send manager: sending is inherited, and this class supplies the Pro protocol type,
 * its log tag and a hook that runs a reset-time check on the HBD manager.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirHBDManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;

public class TrackAirProSendManager extends TrackAirSendManager {
    public static final TrackAirProSendManager INSTANCE = new TrackAirProSendManager();
    private static final String TAG = "TrackAirProSendManager";

    private TrackAirProSendManager() {
    }

    @Override
    protected void onSendToBackend() {
        TrackAirHBDManager.getInstance().checkIfNeedToResetTime();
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
