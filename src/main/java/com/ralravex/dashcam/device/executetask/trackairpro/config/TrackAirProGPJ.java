/*
 * Adds nothing to IProtocolConfig.GPJ; any behavior comes from that interface.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProGPJ implements IProtocolConfig.GPJ {
}
