package com.ralravex.dashcam.device.executetask.managetool.message;

import android.text.TextUtils;

import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

/**
 * AT+LICENSEURL=url sets the licence server used for driver assistance activation; AT+LICENSEURL
 * answers it.
 */
public class MessageLicenseUrl {

    public static class At extends BaseManageToolMessage {
        @Override
        public boolean isKeepSource() {
            return true;
        }

        @Override
        public byte[] getResponse() {
            // The url may hold commas, so it is taken whole from the source line.
            int index = source == null ? -1 : source.indexOf('=');
            if (index > 0 && index < source.length() - 1) {
                String url = source.substring(index + 1).trim();
                if (!TextUtils.isEmpty(url)) {
                    DmsStatus.INSTANCE.saveDmsLicenseUrl(url);
                }
            }
            return DmsStatus.INSTANCE.getDmsLicenseUrl().getBytes();
        }
    }
}
