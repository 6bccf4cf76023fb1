/*
 * Supplies fixed movement detection values: a movement duration of 300, a threshold of 4 and a
 * non-movement duration of 30. No stored setting is read.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProNMD implements IProtocolConfig.NMD {

    @Override
    public short getMovementDuration() {
        return 300;
    }

    @Override
    public byte getMovementThreshold() {
        return 4;
    }

    @Override
    public short getNonMovementDuration() {
        return 30;
    }
}
