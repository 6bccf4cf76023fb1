/*
 * Forwards DAT command settings from MessageDAT: whether hex conversion applies, plus the command
 * type and data strings.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDAT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirDAT implements IProtocolConfig.DAT {
    @Override
    public boolean hexConvert(){
        // No conversion happens here; this only reports MessageDAT's flag.
        return MessageDAT.hexConvert();
    }

    @Override
    public String getCommandType(){
        return MessageDAT.getCommandTypeStr();
    }

    @Override
    public String getDataStr(){
        return MessageDAT.getDataStr();
    }
}
