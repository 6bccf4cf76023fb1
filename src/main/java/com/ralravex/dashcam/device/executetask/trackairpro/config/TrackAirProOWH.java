/*
 * Adds nothing to IProtocolConfig.OWH; any behavior comes from that interface.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProOWH implements IProtocolConfig.OWH {
}
