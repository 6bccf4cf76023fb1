/*
 * Binds the shared idle-disconnect behaviour of BaseDisconnectManager to the TrackAir protocol
 * through one eager instance that supplies the connection manager, log id and tag, and asks for a
 * recheck while a real-time positioning request is running. The TrackAir backup-mode listener
 * resets the disconnect flag and starts this manager after a TCP connect, and every listener
 * cancels it on disconnect.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.utils.base.BaseConnectionManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseDisconnectManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RealTimePositioningManager;

/**
 * Disconnect from the server, and disconnect the network automatically when idle after the data is sent to the server.
 */
public final class TrackAirDisconnectManager extends BaseDisconnectManager {

    private static final String TAG = "TrackAirDisconnect";

    private TrackAirDisconnectManager() {

    }

    private static final TrackAirDisconnectManager INSTANCE = new TrackAirDisconnectManager();

    public static TrackAirDisconnectManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected BaseConnectionManager getConnectionManager() {
        // Looked up through the protocol configuration on each call, so this follows whichever
        // connection manager that configuration holds.
        return TrackAirConnectionManager.getInstance();
    }

    @Override
    protected boolean isRecheck() {
        return RealTimePositioningManager.getInstance().isRequesting();
    }

    @Override
    public String getLogId() {
        return "01";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
