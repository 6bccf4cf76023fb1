/*
 * Turns MessageCFU's string-valued download settings into typed values for IProtocolConfig.CFU.
 * The retry count, timeout and protocol are parsed with NumberUtils. The credentials, URL and
 * UpdateAccessoryManager pass through unchanged.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFU;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateAccessoryManager;

public class TrackAirCFU implements IProtocolConfig.CFU {

    @Override
    public int getMaxDownloadRetry() {
        // The string is parsed on every call, so a change to MessageCFU's stored value shows up at
        // once. What a malformed string yields depends on NumberUtils.parseInt.
        return NumberUtils.parseInt(MessageCFU.getRetryTimesStr());
    }

    @Override
    public int getDownloadTimeout() {
        return NumberUtils.parseInt(MessageCFU.getTimeoutStr());
    }

    @Override
    public byte getDownloadProtocol() {
        return NumberUtils.parseByte(MessageCFU.getProtocolTypeStr());
    }

    @Override
    public String getDownloadUserName() {
        return MessageCFU.getServerUserNameStr();
    }

    @Override
    public String getDownloadPassword() {
        return MessageCFU.getServerPasswordStr();
    }

    @Override
    public String getDownloadURL() {
        return MessageCFU.getServerURLStr();
    }

    @Override
    public UpdateAccessoryManager getManager() {
        return MessageCFU.getManager();
    }
}
