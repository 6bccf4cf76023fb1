package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

/**
 * AT+QPROTVER?: the QMS protocol version, device type followed by protocol version.
 */
public class MessageQPROTVER {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            return ("+QPROTVER:" + VersionInfoManager.DeviceType.getQmsDeviceType()
                    + VersionInfoManager.Protocol.getQmsProtocolVer()).getBytes();
        }
    }
}
