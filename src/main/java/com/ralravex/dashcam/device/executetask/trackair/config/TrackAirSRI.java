/*
 * Provides server reporting settings from MessageSRI.At through IProtocolConfig.SRI. Main and
 * backup servers come back as the Triple values MessageSRI.At returns. The stay time comes from a
 * TrackAirConfig constant instead.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConfig;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirSRI implements IProtocolConfig.SRI {
    @Override
    public byte getReportMode() {
        return MessageSRI.At.getReportMode();
    }

    @Override
    public Triple<String, Integer, Integer> getMainServer() {
        return MessageSRI.At.getMainServer();
    }

    @Override
    public Triple<String, Integer, Integer> getBackupServer() {
        return MessageSRI.At.getBackupServer();
    }

    @Override
    public boolean isDisableBuffer() {
        return MessageSRI.At.isDisableBuffer();
    }

    @Override
    public byte getBufferMode() {
        return MessageSRI.At.getBufferMode();
    }

    @Override
    public String getSmsGateway() {
        return MessageSRI.At.getSmsGateway();
    }

    @Override
    public byte getSACKEnable(BaseTrackAirMessage message) {
        // The message argument is ignored, so the same SACK setting applies to every message.
        return MessageSRI.At.getSACKEnable();
    }

    @Override
    public int getStayTime() {
        // Takes the first element of TCP_SHORT_DISCONNECT_TIME, narrowed to short and widened back
        // to int, so values outside the short range wrap around.
        return TrackAirConfig.TCP_SHORT_DISCONNECT_TIME.first.shortValue();
    }
}
