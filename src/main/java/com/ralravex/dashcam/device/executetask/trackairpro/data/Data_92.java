/*
 * Supplies the geofence id and status of the last geofence event as held by TrackAirProReport.
 * fromGeoIdAndStatus builds that two-byte list, and addDefaultContent copies the stored list in,
 * writing nothing when it is null or empty.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProReport;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Geofence id and status of the last geofence event.
 */
public class Data_92 extends BaseData{

    public static List<Byte> fromGeoIdAndStatus(byte geoId, byte geoStatus){
        List<Byte> list = new ArrayList<>();
        list.add(geoId);
        list.add(geoStatus);
        return list;
    }

    @Override
    protected void addDefaultContent(List<Byte> tlvContent) {
        List<Byte> data92List = TrackAirProReport.INSTANCE.getLastData92List();
        if (data92List != null && data92List.size() > 0) {
            // The stored list is fetched again here, so the bytes copied are from this second
            // call.
            tlvContent.addAll(TrackAirProReport.INSTANCE.getLastData92List());
        }
    }

    /**
     * Status values for fromGeoIdAndStatus: 0 for inside, 1 for outside.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GEOStatus {
        byte INSIDE_OF_GEO = 0;
        byte OUTSIDE_OF_GEO = 1;
    }
}
