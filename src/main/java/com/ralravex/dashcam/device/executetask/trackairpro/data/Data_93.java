/*
 * Builds and caches a geofence status snapshot: refreshContent polls ids 1 to 40, stores the
 * resulting bytes in a static field and returns them, and addDefaultContent copies the last
 * snapshot in. Until refreshContent has run once, addDefaultContent writes nothing.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.utils.trackair.GeoPeoStatusManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Count of geofences with a known status, followed by id/status pairs.
 */
public class Data_93 extends BaseData {
    /**
     * Shared by all instances and replaced whole on each refresh.
     */
    private static List<Byte> sLastData93List;

    @Override
    protected void addDefaultContent(List<Byte> tlvContent) {
        if (sLastData93List != null && sLastData93List.size() > 0) {
            tlvContent.addAll(sLastData93List);
        }
    }

    public static List<Byte> refreshContent(){
        List<Byte> retList = new ArrayList<>();
        byte geoCount = 0;
        byte geoId;
        List<Byte> geoEventList = new ArrayList<>();
        for (geoId = 1; geoId <= 40; geoId ++) {
            int peoStatus = GeoPeoStatusManager.getPeoStatus(geoId);
            // 0: status unknown, 1: inside
            if (peoStatus != 0) {
                geoCount ++;
                geoEventList.add(geoId);
                // Any nonzero status other than 1 is sent as outside (1), and UNKNOWN is never
                // written here.
                geoEventList.add( peoStatus == 1 ? GEO_STATUS.INSIDE_OF_GEO : GEO_STATUS.OUTSIDE_OF_GEO);
            }
        }
        // With id 3 inside and id 7 at status 2 the list is 02 03 00 07 01; with no known status
        // it is just 00.
        retList.add(geoCount);
        if (geoCount > 0) {
            retList.addAll(geoEventList);
        }
        sLastData93List = retList;
        return retList;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface GEO_STATUS {
        byte INSIDE_OF_GEO = 0;
        byte OUTSIDE_OF_GEO = 1;
        byte UNKNOWN = 2;
    }
}
