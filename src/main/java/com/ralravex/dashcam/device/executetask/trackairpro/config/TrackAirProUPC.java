/*
 * Supplies configuration-file update settings for both IProtocolConfig.UPC and IMessageUPC. The
 * download URL, timeout and credentials come from AT_UPC, and the device password comes from
 * AT_CFG. The protocol is chosen by whether the URL is an FTP URL, and a downloaded file is handed
 * to TrackAirProConfigParse. The retry limit, mode and ignition rules are fixed constants.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_UPC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.update.Configurations;
import com.ralravex.dashcam.device.executetask.utils.update.TrackAirProConfigParse;

import java.io.File;

/**
 * Configuration file update
 */
public class TrackAirProUPC implements IProtocolConfig.UPC, IMessageUPC {

    /**
     * @return {@link IMessageUPC#getInstance(boolean)}
     */
    @Override
    public IMessageUPC getInstance(boolean isQmsUPCRun) {
        // The isQmsUPCRun flag is ignored and each call builds a new instance. The class holds no
        // fields and reads every value from AT classes, so instances are interchangeable.
        return new TrackAirProUPC();
    }

    /**
     * @return {@link IProtocolConfig.UPC#getDownloadProtocol()}
     */
    @Override
    public byte getDownloadProtocol() {
        // The download protocol code is 2 when Utils.isFtpUrl accepts the URL and 0 for every
        // other URL.
        if (Utils.isFtpUrl(getDownloadURL())) {
            // FTP
            return 2;
        }
        return 0;
    }

    @Override
    public String getDownloadURL() {
        return AT_UPC.getDownloadURLStr();
    }

    @Override
    public byte getDownloadTimeout() {
        return NumberUtils.parseByte(AT_UPC.getDownloadTimeoutStr());
    }

    /**
     * @return {@link IProtocolConfig.UPC#parseFile(String)}
     */
    @Override
    public Configurations parseFile(String filePath) {
        // Parsing is delegated to a new TrackAirProConfigParse over the file at the given path.
        // The path is not checked here.
        return new TrackAirProConfigParse(new File(filePath));
    }

    @Override
    public String getDevicePassword() {
        // The device password comes from AT_CFG. getPassword below returns a separate value: the
        // download authentication password from AT_UPC.
        return AT_CFG.getPassword();
    }

    @Override
    public String getPassword() {
        return AT_UPC.getAuthenticationPasswordStr();
    }

    @Override
    public String getUserName() {
        return AT_UPC.getAuthenticationUsernameStr();
    }

    @Override
    public int getMaxDownloadRetry() {
        return 3;
    }

    @Override
    public byte getMode() {
        return 1;
    }

    @Override
    public boolean isEnableReport() {
        return true;
    }

    @Override
    public int getProtocolType() {
        return IProtocolSender.TYPE_TRACK_AIR_PRO;
    }

    @Override
    public short getUpdateInterval() {
        return 0;
    }

    @Override
    public boolean isIgnoreInvalidCmd() {
        return true;
    }

    @Override
    public boolean isAllowSendRefuseWhenIgnOn() {
        return true;
    }

    @Override
    public boolean isUpdateForIgnitionOn() {
        return true;
    }

    @Override
    public boolean isUpdateForIgnitionOff() {
        return true;
    }

    @Override
    public boolean isAllowOperateIsInProgress() {
        return false;
    }
}
