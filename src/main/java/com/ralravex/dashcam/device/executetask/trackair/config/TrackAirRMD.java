/*
 * Empty IProtocolConfig.RMD implementation; all of its behaviour comes from the interface.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirRMD implements IProtocolConfig.RMD {
}
