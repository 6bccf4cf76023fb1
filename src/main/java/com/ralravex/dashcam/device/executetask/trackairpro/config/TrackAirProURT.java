package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * URT mode configuration
 */
public class TrackAirProURT implements IProtocolConfig.URT {
}
