package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * TOW configuration
 */
public class TrackAirProTOW implements IProtocolConfig.TOW {
}
