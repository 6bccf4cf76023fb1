/*
 * Fills the default body with TrackAirProReport's last saved data-101 bytes, and leaves the body
 * empty when none has been saved yet.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProReport;

import java.util.List;

public class Data_101 extends BaseData {

    @Override
    protected void addDefaultContent(List<Byte> list) {
        List<Byte> data101List = TrackAirProReport.INSTANCE.getLastData101List();
        if (data101List != null) {
            list.addAll(data101List);
        }
    }
}
