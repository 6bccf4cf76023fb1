/*
 * Encodes ignition as one byte, 1 for on and 0 for off, either from the live IgnitionManager state
 * for default content or from a caller's flag through getList, which returns a new one-byte list.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.ArrayList;
import java.util.List;

public class Data_27 extends BaseData {
    @Override
    protected void addDefaultContent(List<Byte> bytes) {
        byte ignStatus = getIgnStatus(IgnitionManager.getInstance().isIgnitionOn());
        bytes.add(ignStatus);
    }

    public static List<Byte> getList(boolean isIgnOn) {

        List<Byte> bytes = new ArrayList<>();
        byte ignStatus = getIgnStatus(isIgnOn);
        bytes.add(ignStatus);
        return bytes;
    }

    private static byte getIgnStatus(boolean isOn) {
        return (byte) (isOn ? 1 : 0);
    }
}
