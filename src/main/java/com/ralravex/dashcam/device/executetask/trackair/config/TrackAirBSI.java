/*
 * Reports the primary and backup APN settings held in MessageBSI.At through IProtocolConfig.BSI,
 * with one getter per field and no conversion.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBSI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirBSI implements IProtocolConfig.BSI {
    @Override
    public String getAPN() {
        return MessageBSI.At.getAPN();
    }

    @Override
    public String getUserName() {
        return MessageBSI.At.getAPNUserName();
    }

    @Override
    public String getPassword() {
        return MessageBSI.At.getAPNPassword();
    }

    @Override
    public String getAuthentication() {
        // The interface calls this value authentication; it is read from the APN auth method
        // field.
        return MessageBSI.At.getApnAuthMethod();
    }

    /**
     * The backup getters mirror the first three but read the backup fields; no backup
     * authentication getter exists here.
     */
    @Override
    public String getBackupAPN() {
        return MessageBSI.At.getBackupAPN();
    }

    @Override
    public String getBackupUserName() {
        return MessageBSI.At.getBackupAPNUserName();
    }

    @Override
    public String getBackupPassword() {
        return MessageBSI.At.getBackupAPNPassword();
    }
}
