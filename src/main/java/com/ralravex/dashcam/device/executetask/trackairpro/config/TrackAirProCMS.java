package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Serial camera settings: TrackAir Pro has no command for them, so the defaults apply.
 */
public class TrackAirProCMS implements IProtocolConfig.CMS {
}
