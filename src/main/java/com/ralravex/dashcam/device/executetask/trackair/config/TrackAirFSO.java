/*
 * Adapts the stored TrackAir file-upload settings to the FSO interface: FTP server, credentials
 * and path, AWS bucket details, upload mode and path format. Every getter but one hands back the
 * MessageFSO.At value unchanged. Only the FTP mode is translated into a code string, and the
 * feature always reports itself as enabled.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFSO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirFSO implements IProtocolConfig.FSO {
    @Override
    public String getFTPMode() {
        // Stored mode 1 becomes "3" and 2 becomes "2". Any other byte, including 0 or a negative
        // value, falls back to "1".
        byte mode = MessageFSO.At.getFTPMode();
        switch (mode) {
            case 1:
                return "3";
            case 2:
                return "2";
            default:
                return "1";
        }
    }

    @Override
    public String getFTPServerIPDomainName() {
        return MessageFSO.At.getFTPServerIPDomainNameStr();
    }

    @Override
    public String getFTPServerPort() {
        return MessageFSO.At.getFTPServerPortStr();
    }

    @Override
    public String getFilesPath() {
        return MessageFSO.At.getFilesPathStr();
    }

    @Override
    public String getFTPUsername() {
        return MessageFSO.At.getFTPUsernameStr();
    }

    @Override
    public String getFTPPassword() {
        return MessageFSO.At.getFTPPasswordStr();
    }

    @Override
    public boolean isFileReport() {
        return MessageFSO.At.isFileReport();
    }

    @Override
    public String getAWSAccessKeyID() {
        // AWS values are passed through as stored; this class neither validates nor keeps them in
        // fields.
        return MessageFSO.At.getAWSAccessKeyID();
    }

    @Override
    public String getAWSSecretAccessKey() {
        return MessageFSO.At.getAWSSecretAccessKey();
    }

    @Override
    public String getAWSBucketName() {
        return MessageFSO.At.getAWSBucketName();
    }

    @Override
    public String getAWSRegion() {
        return MessageFSO.At.getAWSRegion();
    }

    @Override
    public String getAWSEndpoint() {
        return MessageFSO.At.getAWSEndpoint();
    }

    @Override
    public byte getUploadMode() {
        return MessageFSO.At.getUploadMode();
    }

    @Override
    public byte getPathFormat() {
        return MessageFSO.At.getPathFormat();
    }

    @Override
    public boolean isEnable() {
        // Hard-wired true, so the FSO feature cannot be switched off from this configuration.
        return true;
    }
}
