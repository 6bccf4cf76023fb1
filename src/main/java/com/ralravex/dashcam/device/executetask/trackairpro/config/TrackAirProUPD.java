/*
 * Supplies firmware upgrade settings for IProtocolConfig.UPD. The URL, timeout and credentials are
 * read from AT_UPD, and the protocol is chosen from the URL. The ignition, retry and refuse rules
 * are fixed values.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_UPD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Upgrade the device firmware
 */
public class TrackAirProUPD implements IProtocolConfig.UPD {

    @Override
    public String getDownloadURL() {
        return AT_UPD.getDownloadURLStr();
    }

    /**
     * @return {@link IProtocolConfig.UPD#getDownloadProtocol()}
     */
    @Override
    public byte getDownloadProtocol() {
        // Uses the same rule as configuration updates: 2 when Utils.isFtpUrl accepts the URL,
        // otherwise 0.
        if (Utils.isFtpUrl(getDownloadURL())) {
            // FTP
            return 2;
        }
        return 0;
    }

    @Override
    public int getDownloadTimeout() {
        // Unlike the byte timeout used for configuration updates, this timeout is parsed to an
        // int.
        return NumberUtils.parseInt(AT_UPD.getDownloadTimeoutStr());
    }

    @Override
    public String getDownloadUserName() {
        return AT_UPD.getAuthenticationUsernameStr();
    }

    @Override
    public String getDownloadPassword() {
        return AT_UPD.getAuthenticationPasswordStr();
    }

    /**
     * @return {@link IProtocolConfig.UPD#allowUpdateWhenIgnOn()}
     */
    @Override
    public boolean allowUpdateWhenIgnOn() {
        return true;
    }

    @Override
    public int getMaxDownloadRetry() {
        return 3;
    }

    @Override
    public boolean sendRefuseWhenUpdating() {
        return true;
    }
}
