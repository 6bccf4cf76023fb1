/*
 * Reports digital-input settings for input ID 1, the fixed default, by reading MessageDIS.At.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import android.util.Log;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDIS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirDIS implements IProtocolConfig.DIS {
    @Override
    public String getDISMode(){
        // The mode is read twice, once for the debug log and once for the return value.
        Log.d("DisManager", "MessageDIS.At.getModeStr(MessageDIS.At.DEF_INPUT_ID) =" + MessageDIS.At.getModeStr(1));
        return MessageDIS.At.getModeStr(1);
    }

    @Override
    public int getDebounceTimeMillis(){
        return MessageDIS.At.getValidatityTime(1);
    }

    @Override
    public boolean isReportMode(){
        // Report mode requires the mode string to equal "1"; null or any other value gives false.
        return "1".equals(getDISMode());
    }

    @Override
    public int getDefaultInputId(){
        return 1;
    }
}
