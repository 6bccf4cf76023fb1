/*
 * Maps the IProtocolConfig.OUT output settings onto MessageOUT.At, reading only the first output's
 * status and long-operation values. The definition and waveform getters return fixed empty
 * strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOUT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirOUT implements IProtocolConfig.OUT {
    @Override
    public String getOutputStatusStr() {
        // Only output 1 is exposed through this interface; its status string is returned as the
        // general output status.
        return MessageOUT.At.getOutput1StatusStr();
    }

    @Override
    public String getDurationStr() {
        return MessageOUT.At.getDurationStr();
    }

    @Override
    public String getToggleTimesStr() {
        return MessageOUT.At.getToggleTimesStr();
    }

    @Override
    public String getLongOperationStr() {
        return MessageOUT.At.getLongOperation1Str();
    }

    @Override
    public String getOutputEnableDefinitionStr() {
        return "";
    }

    @Override
    public String getOutputReleaseDefinitionStr() {
        return "";
    }

    @Override
    public String getWaveformStr() {
        return "";
    }
}
