/*
 * Passes the network filtering mode and the PLMN white and black lists from AT_TOF through to
 * IProtocolConfig.TOF, with no conversion or filtering applied here.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_TOF;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

/**
 * Network filtering
 */
public class TrackAirProTOF implements IProtocolConfig.TOF {
    @Override
    public String getModeStr() {
        return AT_TOF.getModeStr();
    }

    @Override
    public List<String> getPLMNWhiteList() {
        return AT_TOF.getPLMNWhiteList();
    }

    @Override
    public List<String> getPLMNBlackList() {
        return AT_TOF.getPLMNBlackList();
    }
}
