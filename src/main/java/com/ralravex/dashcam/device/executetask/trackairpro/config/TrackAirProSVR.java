package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Set the URI for regular or URT reporting
 */
public class TrackAirProSVR implements IProtocolConfig.SVR {
}
