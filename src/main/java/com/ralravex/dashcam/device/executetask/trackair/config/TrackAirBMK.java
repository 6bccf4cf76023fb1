/*
 * Provides a disabled BMK configuration: the MAC list is null and isEnable is always false.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

public class TrackAirBMK implements IProtocolConfig.BMK {
    @Override
    public List<String> getMacList(){
        // Callers get null rather than an empty list and must handle it.
        return null;
    }

    @Override
    public boolean isEnable(){
        return false;
    }
}
