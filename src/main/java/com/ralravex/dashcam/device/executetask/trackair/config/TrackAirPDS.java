/*
 * Gives the PDS settings through IProtocolConfig.PDS, first checking
 * ProtocolControl.INSTANCE.isTrackAirPro. When that is true, the mode is forced to 1, every save
 * flag reads true and changePDSMode does nothing. Otherwise each call forwards to MessagePDS.At.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePDS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class TrackAirPDS implements IProtocolConfig.PDS {
    @Override
    public byte getPDSMode() {
        // (byte) 01 is an octal literal equal to 1.
        return ProtocolControl.INSTANCE.isTrackAirPro() ? (byte) 01 : MessagePDS.At.getPDSMode();
    }

    @Override
    public boolean isSavePEO() {
        // With a short-circuit OR, MessagePDS.At is never read while isTrackAirPro is true; the
        // save getters below work the same way.
        return ProtocolControl.INSTANCE.isTrackAirPro() || MessagePDS.At.isSavePEO();
    }

    @Override
    public boolean isSaveMainPower() {
        return ProtocolControl.INSTANCE.isTrackAirPro() || MessagePDS.At.isSaveMainPower();
    }

    @Override
    public boolean isSaveSSR() {
        return ProtocolControl.INSTANCE.isTrackAirPro() || MessagePDS.At.isSaveSSR();
    }

    @Override
    public boolean isSaveIgnition() {
        return ProtocolControl.INSTANCE.isTrackAirPro() || MessagePDS.At.isSaveIgnition();
    }

    @Override
    public boolean isSaveLastKnownPos() {
        return ProtocolControl.INSTANCE.isTrackAirPro() || MessagePDS.At.isSaveLastKnownPos();
    }

    @Override
    public boolean isSaveGEO() {
        return ProtocolControl.INSTANCE.isTrackAirPro() || MessagePDS.At.isSaveGEO();
    }

    @Override
    public void changePDSMode(byte mode) {
       // Returning early leaves MessagePDS.At unchanged, so in that case the getters above keep
       // answering mode 1 whatever mode is requested.
       if (ProtocolControl.INSTANCE.isTrackAirPro()){
           return;
       }
        MessagePDS.At.changePDSMode(mode);
    }

}
