/*
 * Implements IProtocolConfig.CLT without adding members, using only what the interface provides.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirCLT implements IProtocolConfig.CLT {
}
