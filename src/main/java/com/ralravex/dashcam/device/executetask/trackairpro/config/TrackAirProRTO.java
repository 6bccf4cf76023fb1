package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Mask regular report or URT
 */
public class TrackAirProRTO implements IProtocolConfig.RTO {
}
