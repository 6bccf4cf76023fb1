/*
 * Replies to a version query with "+VER,<platform version>,CV200_<version name>". The platform
 * version comes from the protocol configuration, and the version name comes from UpgradeApk for
 * the current context.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeApk;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class MessageVER {
    public static class At extends BaseFctMessage{

        @Override
        public byte[] getResponse() {
            return bytes(String.format("+VER,%s,%s_%s",
                    ProtocolControl.INSTANCE.CONFIG.getPlatformVersion(),
                    "CV200",
                    UpgradeApk.getVersionName(getContext())));
        }
    }
}
