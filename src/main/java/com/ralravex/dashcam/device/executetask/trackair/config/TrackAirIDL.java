/*
 * Reads idling-detection settings from MessageIDL. The feature is enabled only when the stored
 * mode equals 1, the debounce distance and the idle and movement times are passed through, and the
 * ignition-off time is fixed at 0.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageIDL;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirIDL implements IProtocolConfig.IDL {
    @Override
    public boolean isEnable() {
        return MessageIDL.At.getMode() == 1;
    }

    @Override
    public short getDebounceDistance() {
        return MessageIDL.At.getDebounceDistance();
    }

    @Override
    public byte getTimeToIdling() {
        return MessageIDL.At.getTimeToIdling();
    }

    @Override
    public byte getTimeToMovement() {
        return MessageIDL.At.getTimeToMovement();
    }

    @Override
    public byte getTimeToIgnitionOff() {
        return 0;
    }
}
