/*
 * Writes the idling state as one byte, 1 while idling, then the idling duration from IDLManager as
 * four bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.IDLManager;

import java.util.List;

/**
 * Idling state and idling duration.
 */
public class Data_98 extends BaseData {
    @Override
    protected void addContent(List<Byte> tlvContent) {
        if (IDLManager.getInstance().isIdling()) {
            tlvContent.add((byte) 0x01);
        } else {
            tlvContent.add((byte) 0x00);
        }
        // All four bytes are written from index 3 down to 0, so a duration of 300 goes out as 00
        // 00 01 2C.
        int idlDuration = IDLManager.getInstance().getIdlingDuration();
        tlvContent.add(NumberUtils.getByte(idlDuration, 3));
        tlvContent.add(NumberUtils.getByte(idlDuration, 2));
        tlvContent.add(NumberUtils.getByte(idlDuration, 1));
        tlvContent.add(NumberUtils.getByte(idlDuration, 0));
    }
}
