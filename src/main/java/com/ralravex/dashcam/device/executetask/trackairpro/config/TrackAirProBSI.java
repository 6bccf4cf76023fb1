/*
 * Maps the APN settings stored in AT_APN onto the BSI protocol config. The backup APN, backup user
 * name and backup password have no source here and always return null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_APN;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProBSI implements IProtocolConfig.BSI {
    @Override
    public String getAPN() {
        return AT_APN.getAPNStr();
    }

    @Override
    public String getUserName() {
        return AT_APN.getUserNameStr();
    }

    @Override
    public String getPassword() {
        return AT_APN.getPasswordStr();
    }

    @Override
    public String getAuthentication() {
        return AT_APN.getAuthenticationStr();
    }

    /**
     * Callers must accept null for all three backup fields, because no backup APN is configured by
     * this class.
     */
    @Override
    public String getBackupAPN() {
        return null;
    }

    @Override
    public String getBackupPassword() {
        return null;
    }

    @Override
    public String getBackupUserName() {
        return null;
    }

}
