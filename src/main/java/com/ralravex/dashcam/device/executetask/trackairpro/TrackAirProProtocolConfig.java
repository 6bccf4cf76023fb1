/*
 * Connects the Pro protocol's parts behind IProtocolConfig. The connection, send, dispatcher and
 * backup battery getters return shared singletons, so state kept in those managers is the same for
 * every caller. The protocol version is the Pro device type, and self-test is required.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.base.BaseTrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.TrackAirProBackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class TrackAirProProtocolConfig implements IProtocolConfig {

    @Override
    public TrackAirConnectionManager getConnectionManager() {
        // Returns the same instance on every call, so connection state is shared with every other
        // user of this manager.
        return TrackAirProConnectionManager.INSTANCE;
    }

    @Override
    public TrackAirSendManager getSendManager() {
        return TrackAirProSendManager.INSTANCE;
    }

    @Override
    public BaseTrackAirMessageDispatcher getMessageDispatcher() {
        return TrackAirProMessageDispatcher.INSTANCE;
    }

    @Override
    public BackupBatteryManager getBackupBatteryManager() {
        return TrackAirProBackupBatteryManager.INSTANCE;
    }

    @Override
    public String protocolVersion() {
        // The same device type string that TrackAirProFixedStartParams sends as a start field.
        return VersionInfoManager.ProDeviceType.getDeviceType();
    }

    @Override
    public boolean isNeedSelfTest() {
        return true;
    }
}
