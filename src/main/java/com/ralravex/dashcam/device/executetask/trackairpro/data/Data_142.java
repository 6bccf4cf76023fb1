/*
 * Encodes a crash as a one-byte id and a two-byte peak acceleration. fromIDPeakAcceleration builds
 * the body and saves the values in static fields, and addContent reuses them for later items.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class Data_142 extends BaseData {
    private static byte LAST_CRASH_ID;
    private static byte LAST_HIGH_PEAK_ACCELERATION;
    private static byte LAST_LOW_PEAK_ACCELERATION;

    /**
     * Unlike Data_140 there is no empty check here, so before any crash is recorded this writes
     * three zero bytes.
     */
    @Override
    protected void addContent(List<Byte> list) {
        // Crash ID
        list.add(LAST_CRASH_ID);
        // Peak Acceleration
        list.add(LAST_HIGH_PEAK_ACCELERATION);
        list.add(LAST_LOW_PEAK_ACCELERATION);
    }

    public static List<Byte> fromIDPeakAcceleration(int id, int peakAcceleration) {
        // The id is cast to byte, keeping only its low 8 bits. The acceleration is split into a
        // high byte and a low byte.
        LAST_CRASH_ID = (byte) id;
        LAST_HIGH_PEAK_ACCELERATION = NumberUtils.getHigh(peakAcceleration);
        LAST_LOW_PEAK_ACCELERATION = NumberUtils.getLow(peakAcceleration);

        List<Byte> list = new ArrayList<>();
        // Crash ID
        list.add(LAST_CRASH_ID);
        // Peak Acceleration
        list.add(LAST_HIGH_PEAK_ACCELERATION);
        list.add(LAST_LOW_PEAK_ACCELERATION);

        return list;
    }
}
