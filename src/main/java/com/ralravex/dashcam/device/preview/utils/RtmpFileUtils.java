/*
 * Reads a camera channel digit from a stream source name around its last underscore, giving -1
 * when the name is empty, has no underscore or has nothing after the last one.
 */
package com.ralravex.dashcam.device.preview.utils;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;

/**
 * rtmp文件工具
 */
public class RtmpFileUtils {

    public static int getCameraSource(String sourceName) {
        if(!TextUtils.isEmpty(sourceName)) {
            int index = sourceName.lastIndexOf("_");
            if(index != -1 && index + 2 <= sourceName.length()) {
                String substring = sourceName.substring(index + 1);
                String channelStr = "";
                // A four-character suffix takes the character just before the underscore, so
                // "x2_abcd" gives "2"; any other suffix takes the first character after it, so
                // "cam_1" gives "1".
                if(substring.length() == 4) {
                    channelStr = sourceName.substring(index - 1, index);
                } else {
                    channelStr = sourceName.substring(index + 1, index + 2);
                }
                return NumberUtils.parseByte(channelStr);
            }
        }

        return -1;
    }
}
