/*
 * Encodes a harsh-driving event as a type byte, a two-byte maximum acceleration and 6 reserved
 * bytes. fromContent builds this body and also saves the values in static fields, so a later
 * generateData call repeats the most recent event.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.ArrayList;
import java.util.List;

public class Data_140 extends BaseData {
    /**
     * Shared by all instances and left at zero until fromContent first runs.
     */
    private static byte LAST_TYPE;
    private static byte LAST_HIGH_MAX_ACCELERATION;
    private static byte LAST_LOW_MAX_ACCELERATION;

    @Override
    protected void addContent(List<Byte> list) {
        // All three values at zero means no event has been recorded, so the body is left empty.
        if (LAST_TYPE == 0 && LAST_LOW_MAX_ACCELERATION == 0 && LAST_HIGH_MAX_ACCELERATION == 0) {
            return;
        }

        // Harsh Event Type
        list.add(LAST_TYPE);
        // Maximum Acceleration
        list.add(LAST_HIGH_MAX_ACCELERATION);
        list.add(LAST_LOW_MAX_ACCELERATION);
        // Reserved
        BaseBinMessage.addReserved(list, 6);
    }

    public static List<Byte> fromContent(byte type, int maximumAcceleration) {
        List<Byte> list = new ArrayList<>();

        // The fields are set before the list is built, so the returned bytes and the next
        // addContent output are the same.
        LAST_TYPE = type;
        LAST_HIGH_MAX_ACCELERATION = NumberUtils.getHigh(maximumAcceleration);
        LAST_LOW_MAX_ACCELERATION = NumberUtils.getLow(maximumAcceleration);

        // Harsh Event Type
        list.add(LAST_TYPE);
        // Maximum Acceleration
        list.add(LAST_HIGH_MAX_ACCELERATION);
        list.add(LAST_LOW_MAX_ACCELERATION);
        // Reserved
        BaseBinMessage.addReserved(list, 6);

        return list;
    }
}
