/*
 * Turns ADB off, on, or on with root when the request carries a matching signature and a fresh
 * timestamp, then replies with the current ADB state as 1 or 0.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import com.cn.ralravex.common.utils.MD5Util;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.utils.AdbManager;

import java.util.Objects;

public class MessageADB {

    public static class At extends BaseManageToolMessage {

        private static final String ROOT = "3";
        private static final String QUERY = "2";
        private static final String DISABLE = "0";
        private static final String ENABLE = "1";
        private static final String KEY_LAST_ADB_ENABLED_FLAG = "KEY_LAST_ADB_ENABLED_FLAG";


        @Override
        public byte[] getResponse() {
            // Expects mode, time and signature. With fewer or empty params, nothing changes and
            // only the state is reported; mode 2 has the same effect.
            if (params != null && params.length >= 3 && !TextUtils.isEmpty(params[0]) && !TextUtils.isEmpty(params[1]) && !TextUtils.isEmpty(params[2])) {
                long enableTime = NumberUtils.parseLong(params[1]);
                String sign = params[2];
                String text = prefix + cmd + "=" + params[0] + "," + params[1] + ",";
                // The signature covers prefix, cmd, mode and time, so changing any of them changes
                // the expected value.
                String calSign = MD5Util.uaencrypt(text, text.length());
                // Time of the last accepted request. A new time must be strictly larger: with 100
                // stored, 100 is refused and 101 is accepted and stored.
                long lastEnableTime = DefMMKV.instance().getLong(KEY_LAST_ADB_ENABLED_FLAG, 0L);
                if (lastEnableTime == Long.MAX_VALUE - 1) {
                    DefMMKV.instance().remove(KEY_LAST_ADB_ENABLED_FLAG);
                }
                // Time Long.MAX_VALUE - 1 bypasses the freshness check and is never stored. A
                // stored copy of it is deleted above, though this call still compares against the
                // value already read.
                boolean adminEnabled = enableTime == Long.MAX_VALUE - 1;
                if (Objects.equals(calSign, sign) && (enableTime > lastEnableTime || adminEnabled)) {
                    if (!adminEnabled) {
                        DefMMKV.instance().saveLong(KEY_LAST_ADB_ENABLED_FLAG, enableTime);
                    }
                    String value = params[0];
                    if (DISABLE.equals(value)) {
                        AdbManager.getInstance().adb(false);
                    } else if (ENABLE.equals(value)) {
                        AdbManager.getInstance().adb(true);
                    } else if (ROOT.equals(value)) {
                        AdbManager.getInstance().adb(true, true);
                    }
                } else {
                    // Bad signature or stale time: no reply is sent at all.
                    return null;
                }
            }

            String s = AdbManager.getInstance().isEnable() ? ENABLE : DISABLE;
            return s.getBytes();
        }
    }

}
