/*
 * Empty BTS config that overrides nothing, so every BTS setting comes from the interface itself.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProBTS implements IProtocolConfig.BTS {
}
