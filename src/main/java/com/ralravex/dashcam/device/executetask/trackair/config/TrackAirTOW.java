/*
 * Declares no members and only marks TrackAir as an IProtocolConfig.TOW provider.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirTOW implements IProtocolConfig.TOW {

}
