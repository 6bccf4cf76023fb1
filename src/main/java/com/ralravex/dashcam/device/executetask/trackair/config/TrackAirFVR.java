/*
 * Declares no members and relies entirely on what IProtocolConfig.FVR itself provides.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirFVR implements IProtocolConfig.FVR {

}
