/*
 * Writes the configured device name as a field between 4 and 16 bytes long.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;

import java.util.List;

/**
 * 用户自定义名称
 */
public class Data_2 extends BaseData {

    private final static String TAG = Data_2.class.getSimpleName();

    @Override
    protected void addContent(List<Byte> bytes) {

        int remainderLength = 0; //用户自定义名称剩余长度

        // getBytes uses the platform default charset, so length is counted in bytes, not
        // characters.
        byte[] bs = AT_CFG.getDeviceNameStr().getBytes();
        int length = bs.length;
        if (4 > length) {
            LoggerUtil.i("0F01", TAG, "length < 4");
            // Short names are padded in front, so "AB" goes out as 00 00 then its two bytes; names
            // over 16 bytes keep only the first 16.
            remainderLength = 4 - length;
            for (int i = 0; i < remainderLength; i++) {
                bytes.add((byte) 0);
            }
        } else if (16 < length) {
            LoggerUtil.i("0F01", TAG, "length > 16");
            length = 16;
        }

        for (int i = 0; i < length; i++) {
            bytes.add(bs[i]);
        }
    }
}
