/*
 * Empty CLT config that overrides nothing, so every CLT setting comes from the interface itself.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProCLT implements IProtocolConfig.CLT {
}
