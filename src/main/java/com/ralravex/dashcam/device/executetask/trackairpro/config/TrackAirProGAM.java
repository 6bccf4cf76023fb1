/*
 * Empty GAM config that overrides nothing, so every GAM setting comes from the interface itself.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProGAM implements IProtocolConfig.GAM {
}
