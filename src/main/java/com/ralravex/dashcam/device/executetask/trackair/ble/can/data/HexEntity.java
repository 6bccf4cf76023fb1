/*
 * Keeps a reading given as hexadecimal text, along with its value parsed in base 16 as a long.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

import com.ralravex.dashcam.common.utils.NumberUtils;

public class HexEntity extends BaseCANDataEntity {

    public final long value;

    public HexEntity(String src) {
        super(src);
        long value = NumberUtils.parseLong(src, 16);
        this.value = value;
    }
}
