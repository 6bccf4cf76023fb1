/*
 * Serves PEO point settings, keyed by a byte id, from MessagePEO.At through the
 * IProtocolConfig.GEO interface.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePEO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

public class TrackAirPEO implements IProtocolConfig.GEO {

    @Override
    public byte getMode(byte id) {
        return MessagePEO.At.getPEOMode(id);
    }

    @Override
    public int getCheckInterval(byte id) {
        return MessagePEO.At.getCheckInterval(id);
    }

    @Override
    public int getValidMinCheckInterval() {
        return MessagePEO.At.getValidMinCheckInterval();
    }

    @Override
    public int getRadius(byte id) {
        // The radius is fixed at 0 for every id; MessagePEO.At is not consulted.
        return 0;
    }

    @Override
    public List<Double> getLongitude(byte id) {
        return MessagePEO.At.getLongitude(id);
    }

    @Override
    public List<Double> getLatitude(byte id) {
        return MessagePEO.At.getLatitude(id);
    }

    @Override
    public int getPointNumber(byte id) {
        // Counts the inclusive point range; for example, start 3 and end 7 give 7 - 3 + 1 = 5
        // points.
        return MessagePEO.At.getEndPoint(id) - MessagePEO.At.getStartPoint(id) + 1;
    }

    @Override
    public byte getMaxID() {
        // The upper id bound comes from the MessagePEO.MAX_ID constant.
        return MessagePEO.MAX_ID;
    }

}
