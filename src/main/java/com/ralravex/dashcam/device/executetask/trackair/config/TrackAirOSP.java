/*
 * Adapts the MessageOSP.At over-speed settings to IProtocolConfig.OSP, wrapping single values in
 * lists and returning fixed values where MessageOSP.At is not read.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSP;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.Collections;
import java.util.List;

public class TrackAirOSP implements IProtocolConfig.OSP {
    @Override
    public List<Short> getOverSpeed() {
        // Collections.singletonList gives an immutable one-element list, so callers cannot add
        // further thresholds to it.
        return Collections.singletonList(MessageOSP.At.getOverSpeed());
    }

    @Override
    public short getAlarmInterval() {
        // Fixed at -1, as is getExitAlarmValidity; getReportInterval is fixed at 0.
        return -1;
    }

    @Override
    public byte getMode() {
        return MessageOSP.At.getMode();
    }

    @Override
    public List<Short> getValidTime() {
        return Collections.singletonList(MessageOSP.At.getValidTime());
    }

    @Override
    public short getExitAlarmValidity() {
        return -1;
    }

    @Override
    public int getReportInterval() {
        return 0;
    }
}
