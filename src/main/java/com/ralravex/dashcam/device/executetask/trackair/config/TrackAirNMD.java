/*
 * Exposes the non-movement duration, movement duration and movement threshold stored in
 * MessageNMD, unchanged and in their stored widths: two shorts and a byte.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNMD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirNMD implements IProtocolConfig.NMD {

    @Override
    public short getNonMovementDuration() {
        return MessageNMD.At.getNonMovementDuration();
    }

    @Override
    public short getMovementDuration() {
        return MessageNMD.At.getMovementDuration();
    }

    @Override
    public byte getMovementThreshold() {
        return MessageNMD.At.getMovementThreshold();
    }
}
