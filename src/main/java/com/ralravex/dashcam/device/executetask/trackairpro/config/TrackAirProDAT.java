/*
 * Empty DAT config that overrides nothing, so every DAT setting comes from the interface itself.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProDAT implements IProtocolConfig.DAT {
}
