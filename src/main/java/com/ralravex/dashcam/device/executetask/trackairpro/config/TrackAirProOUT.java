/*
 * Supplies output waveform settings from AT_OUT, always for trigger source 90 and with no
 * parameter.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_OUT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProOUT implements IProtocolConfig.OUT {

    /**
     * Unlike the OPB config, this uses the single-argument AT_OUT overloads with source 90 and
     * does not read any stored trigger source.
     */
    @Override
    public String getDurationStr() {
        return AT_OUT.getDurationStr(90);
    }

    @Override
    public String getToggleTimesStr() {
        return AT_OUT.getCountStr(90);
    }

    @Override
    public String getLongOperationStr() {
        return AT_OUT.getTimeStr(90);
    }

    @Override
    public String getOutputEnableDefinitionStr() {
        return AT_OUT.getOutputEnableDefinitionStr(90);
    }

    @Override
    public String getOutputReleaseDefinitionStr() {
        return AT_OUT.getOutputReleaseDefinitionStr(90);
    }

    @Override
    public String getWaveformStr() {
        return AT_OUT.getWaveformStr(90);
    }

    /**
     * Output status is always an empty string.
     */
    @Override
    public String getOutputStatusStr() {
        return "";
    }
}
