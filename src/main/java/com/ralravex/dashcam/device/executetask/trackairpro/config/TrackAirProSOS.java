package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CRASH;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_SOS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

/**
 * SOS call alignment
 */
public class TrackAirProSOS implements IProtocolConfig.SOS {
    /**
     * An SOS mode of "0" returns 0 without reading the number mode. Otherwise number mode 0→2,
     * 1→4, 2→3, 3→10, and anything else gives 0.
     */
    @Override
    public byte getSOSMode() {

        if ("0".equals(AT_SOS.getModeStr())) {
            return 0;
        }
        String sosNumberModeStr = AT_SOS.getSOSNumberModeStr();
        // A switch on a null String throws NullPointerException, so the number mode must be
        // non-null once SOS is on.
        switch (sosNumberModeStr) {
            case "0":
                // While the sending message is enabled, call 1 and send SMS to 2
                return 2;
            case "1":
                // While sending a message is enabled, send SMS to 1 and 2
                return 4;
            case "2":
                //  While sending a message is enabled, the call is made to 1
                return 3;
            case "3":
                // While the sending message is enabled, Protocol 17 call shall not be treated
                // as the protocol 10 call. After Protocol 17 is disabled, Protocol 10 issues
                // the SMS or ATD command depending on the SOS number mode.
                return 10;
            default:
                return 0;
        }
    }

    @Override
    public boolean isAutoEmergencyCall() {
        return "1".equals(AT_CRASH.getHighShockModeStr());
    }

    @Override
    public List<String> getSmsGateway() {
        return AT_SOS.getSOSNumber();
    }

    @Override
    public List<String> getSOSNumber() {
        // SOS numbers and the SMS gateway are the same list from AT_SOS.
        return getSmsGateway();
    }
}
