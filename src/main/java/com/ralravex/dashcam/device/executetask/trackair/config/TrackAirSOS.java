/*
 * Forwards the SOS mode and emergency-call setting from MessageSOS.At to IProtocolConfig.SOS,
 * wrapping the single SMS gateway and SOS number in lists.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSOS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.Collections;
import java.util.List;

public class TrackAirSOS implements IProtocolConfig.SOS {
    @Override
    public byte getSOSMode() {
        return MessageSOS.At.getSOSMode();
    }

    @Override
    public boolean isAutoEmergencyCall() {
        return MessageSOS.At.isAutoEmergencyCall();
    }

    @Override
    public List<String> getSmsGateway() {
        // singletonList makes an immutable one-entry list, so callers always see exactly one
        // gateway, and likewise one SOS number below.
        return Collections.singletonList(MessageSOS.At.getSmsGateway());
    }

    @Override
    public List<String> getSOSNumber() {
        return Collections.singletonList(MessageSOS.At.getSOSNumber());
    }
}
