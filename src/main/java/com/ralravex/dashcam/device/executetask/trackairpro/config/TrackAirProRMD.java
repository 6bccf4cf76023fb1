package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Clean up data previously selected for upload
 */
public class TrackAirProRMD implements IProtocolConfig.RMD {
}
