package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.DriverAssistantActiveEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+LICENSE=type[,userKey] asks the licence server to activate driver assistance type 1 (DMS) or
 * 2 (ADAS); AT+LICENSE=type answers whether that type is activated, and the last error.
 */
public class MessageLicense {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            if (params == null || params.length < 1 || !("1".equals(params[0]) || "2".equals(params[0]))) {
                return "ERROR".getBytes();
            }
            String type = params[0];
            if (params.length >= 2 && !TextUtils.isEmpty(params[1])) {
                EventBus.getDefault().post(new DriverAssistantActiveEvent(type, params[1]));
                return ("activating " + type).getBytes();
            }
            return ("activated=" + (DmsStatus.INSTANCE.isActivated(type) ? 1 : 0)
                    + ", error=" + DmsStatus.getDssLastActivationError()).getBytes();
        }
    }
}
