/*
 * Presents each TrackAir geofence, addressed by a byte id, as a single-point fence. Mode, radius
 * and check intervals come from MessageGEO.At. The latitude and longitude lists always hold
 * exactly one element, which matches getPointNumber returning 1.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGEO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.ArrayList;
import java.util.List;

public class TrackAirGEO implements IProtocolConfig.GEO {

    @Override
    public byte getMode(byte id) {
        return MessageGEO.At.getGEOMode(id);
    }

    @Override
    public int getRadius(byte id) {
        return MessageGEO.At.getRadius(id);
    }

    @Override
    public List<Double> getLatitude(byte id) {
        // Builds a fresh one-element list on every call, so a caller changing the list does not
        // touch the stored coordinate.
        List<Double> latitudes = new ArrayList<>();
        latitudes.add(MessageGEO.At.getLatitude(id));
        return latitudes;
    }

    @Override
    public List<Double> getLongitude(byte id) {
        List<Double> longitudes = new ArrayList<>();
        longitudes.add(MessageGEO.At.getLongitude(id));
        return longitudes;
    }

    @Override
    public byte getMaxID() {
        // Ids are bounded by the MessageGEO.MAX_ID constant, not by a stored setting.
        return MessageGEO.MAX_ID;
    }

    @Override
    public int getPointNumber(byte id) {
        return 1;
    }

    @Override
    public int getCheckInterval(byte id) {
        return MessageGEO.At.getCheckInterval(id);
    }

    @Override
    public int getValidMinCheckInterval() {
        return MessageGEO.At.getValidMinCheckInterval();
    }
}
