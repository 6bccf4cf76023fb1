/*
 * Reports download settings for updates. Every getter reads straight from QmsUPD.At, so the
 * TrackAir update values come from the Qms UPD message state and not from a TrackAir message.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirUPD implements IProtocolConfig.UPD {

    @Override
    public String getDownloadURL() {
        return QmsUPD.At.getDownloadURLStr();
    }

    @Override
    public byte getDownloadProtocol() {
        return QmsUPD.At.getDownloadProtocol();
    }

    @Override
    public int getDownloadTimeout() {
        return QmsUPD.At.getDownloadTimeout();
    }

    @Override
    public int getMaxDownloadRetry() {
        return QmsUPD.At.getMaxDownloadRetry();
    }

    @Override
    public String getDownloadUserName() {
        return QmsUPD.At.getDownloadUserNameStr();
    }

    @Override
    public String getDownloadPassword() {
        return QmsUPD.At.getDownloadPasswordStr();
    }
}
