/*
 * Exposes MessageCRA.At's crash-detection settings through IProtocolConfig.CRA. These cover the
 * mode, threshold, shock sensitivity, sample counts before and after a crash, GNSS time windows
 * and report flags. Every value passes through with its byte or short type unchanged.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCRA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirCRA implements IProtocolConfig.CRA {
    @Override
    public byte getMode() {
        return MessageCRA.At.getMode();
    }

    @Override
    public short getCrashThreshold() {
        return MessageCRA.At.getCrashThreshold();
    }

    @Override
    public short getHighShockSensitivity() {
        return MessageCRA.At.getHighShockSensitivity();
    }

    @Override
    public byte getSamplingStart() {
        return MessageCRA.At.getSamplingStart();
    }

    @Override
    public short getSamplesBeforeCrash() {
        return MessageCRA.At.getSamplesBeforeCrash();
    }

    @Override
    public short getSamplesAfterCrash() {
        return MessageCRA.At.getSamplesAfterCrash();
    }

    /**
     * The interface's isReportAccMode maps onto MessageCRA.At.isReportACCMode; only the
     * capitalization differs.
     */
    @Override
    public boolean isReportAccMode() {
        return MessageCRA.At.isReportACCMode();
    }

    @Override
    public boolean isReportGyroData() {
        return MessageCRA.At.isReportGyroData();
    }

    @Override
    public boolean isAddGNSSData() {
        return MessageCRA.At.isAddGNSSData();
    }

    @Override
    public byte getGNSSTimeBeforeCrash() {
        return MessageCRA.At.getGNSSTimeBeforeCrash();
    }

    @Override
    public byte getGNSSTimeAfterCrash() {
        return MessageCRA.At.getGNSSTimeAfterCrash();
    }

    /**
     * Always true: high-shock is reported as enabled without consulting MessageCRA.At.
     */
    @Override
    public boolean isHighShockEnable() {
        return true;
    }
}
