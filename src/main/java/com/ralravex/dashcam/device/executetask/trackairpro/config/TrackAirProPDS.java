/*
 * Inherits everything from TrackAirPDS, adding or overriding nothing.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackair.config.TrackAirPDS;

public class TrackAirProPDS extends TrackAirPDS {
}
