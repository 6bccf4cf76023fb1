/*
 * Wires the TrackAir protocol into IProtocolConfig. It returns the shared TrackAir connection,
 * send and dispatch singletons and the backup battery manager, and reports the version as the
 * device type followed by the protocol version.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.base.BaseTrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class TrackAirProtocolConfig implements IProtocolConfig {
    @Override
    public TrackAirConnectionManager getConnectionManager() {
        return TrackAirConnectionManager.INSTANCE;
    }

    @Override
    public TrackAirSendManager getSendManager() {
        return TrackAirSendManager.INSTANCE;
    }

    @Override
    public BaseTrackAirMessageDispatcher getMessageDispatcher() {
        return TrackAirMessageDispatcher.INSTANCE;
    }

    @Override
    public BackupBatteryManager getBackupBatteryManager() {
        return BackupBatteryManager.INSTANCE;
    }

    @Override
    public String protocolVersion() {
        return VersionInfoManager.DeviceType.getTrackAirDeviceType()
                + VersionInfoManager.Protocol.getTrackAirProtocolVer();
    }
}
