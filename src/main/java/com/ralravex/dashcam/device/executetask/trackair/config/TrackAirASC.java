/*
 * Implements IProtocolConfig.ASC with no members of its own, so it uses only what the interface
 * provides.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirASC implements IProtocolConfig.ASC {
}
