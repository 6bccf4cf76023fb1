/*
 * Passes the radio access technology setting and the manual network registration flag from AT_NET
 * through to protocol code.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_NET;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProNET implements IProtocolConfig.NET {

    @Override
    public Boolean getRat() {
        return AT_NET.getRat();
    }

    @Override
    public boolean isManualNetworkRegister() {
        return AT_NET.isManualNetworkRegister();
    }
}
