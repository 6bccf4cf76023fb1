package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Set dashcam storage Capacity
 */
public class TrackAirProSSR implements IProtocolConfig.SSR {
}
