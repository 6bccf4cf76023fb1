package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * 不使用，因此不實作
 */
@Deprecated
public class TrackAirProPEO implements IProtocolConfig.PEO {


}
