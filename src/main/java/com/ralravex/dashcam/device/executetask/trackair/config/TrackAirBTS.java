/*
 * Reports whether BTS is enabled by forwarding to MessageBTS.isEnable, and keeps no state of its
 * own.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBTS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirBTS implements IProtocolConfig.BTS {
    @Override
    public boolean isEnable(){
        return MessageBTS.isEnable();
    }
}
