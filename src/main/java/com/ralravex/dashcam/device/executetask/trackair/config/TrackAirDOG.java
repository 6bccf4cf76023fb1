/*
 * Adapts MessageDOG.At's reboot settings to IProtocolConfig.DOG and derives the enable flag from
 * the mode string.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import androidx.core.util.Pair;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDOG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirDOG implements IProtocolConfig.DOG {
    @Override
    public boolean isEnable() {
        // Only mode "1" counts as enabled; null, empty or any other value returns false.
        return "1".equals(MessageDOG.At.getModeStr());
    }

    @Override
    public boolean isReportBeforeReboot() {
        return MessageDOG.At.isReportBeforeReboot();
    }

    /**
     * Returns the Pair as MessageDOG.At builds it; its two bytes are not interpreted here.
     */
    @Override
    public Pair<Byte, Byte> getRebootTime() {
        return MessageDOG.At.getRebootTime();
    }

    @Override
    public byte getRebootInterval() {
        return MessageDOG.At.getRebootInterval();
    }
}
