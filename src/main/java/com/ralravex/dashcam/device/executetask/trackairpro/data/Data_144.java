/*
 * Builds a crash-event payload of GNSS fixes in the compact or the full layout chosen by AT_CRASH.
 * fromContent writes a four-byte header of event id, unit byte and two counts, then the optional
 * first group and the main group, each encoded by fillGNSSData through Data_81 or Data_82.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CRASH;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_76;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Data_144 extends BaseData {
    //UnitDataLength
    private final static byte UNIT_DATA_MINI_LOCATION = (byte) 0x20;
    private final static byte UNIT_DATA_FULL_LOCATION = (byte) 0x30;

    @Override
    protected List<Class<? extends BaseRecordCfg>> onlyAvailableForRecord() {
        return Collections.singletonList(RecordCfg_76.class);
    }

    public static List<Byte> fromContent(int eventId, boolean before, GNSSLocation[] onGpsLocations, GNSSLocation[] gpsLocations) {
        List<Byte> bytes = new ArrayList<>();

        // evtId
        bytes.add((byte) eventId);

        // Setting "1" selects the compact layout, unit byte 0x20; anything else selects 0x30, and
        // bit 0 marks data after the crash, so a full after-crash unit byte is 0x31.
        boolean miniLocation = "1".equals(AT_CRASH.getRecordGNSSDataStr());
        byte unitLength = 0;
        if (miniLocation)
            unitLength |= UNIT_DATA_MINI_LOCATION;
        else
            unitLength |= UNIT_DATA_FULL_LOCATION;

        if (!before) {
            unitLength |= 1;
        }
        bytes.add(unitLength);

        // on gps locations count
        byte onGpsCount = 0;
        // The first group is counted and written only before the crash; lengths are cast to byte,
        // so 300 entries would be counted as 44.
        if (before) {
            onGpsCount = (byte) ((onGpsLocations != null) ? onGpsLocations.length : 0);
        }
        bytes.add(onGpsCount);

        // gps locations count
        byte count = 0;
        count = (byte) ((gpsLocations != null) ? gpsLocations.length : 0);
        bytes.add(count);

        if (before && onGpsCount != 0) {
            fillGNSSData(bytes, miniLocation, onGpsLocations);
        }

        fillGNSSData(bytes, miniLocation, gpsLocations);
        return bytes;
    }

    private static void fillGNSSData(List<Byte> bytes, boolean onlyLocation, GNSSLocation[] gnssLocations) {
        // A null array adds nothing, matching the zero count written for it.
        if (gnssLocations == null) {
            return;
        }
        for (int i = 0; i < gnssLocations.length; i++) {
            if (onlyLocation) {
                Data_81.addMiniLocation(bytes, gnssLocations[i]);
            } else {
                Data_82.addFullLocation(bytes, gnssLocations[i]);
            }
        }
    }
}
