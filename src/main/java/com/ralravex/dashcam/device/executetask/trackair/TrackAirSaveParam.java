/*
 * Stores protocol parameters for TrackAir. Writes for the UPD and EUD prefixes are passed to
 * QmsSaveParam, and all other writes go to TrackAirMMKV.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.qms.QmsSaveParam;
import com.ralravex.dashcam.device.executetask.utils.base.ISaveParam;

public class TrackAirSaveParam implements ISaveParam {


    private TrackAirSaveParam() {
    }

    public static TrackAirSaveParam getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public String getOldParam(String key) {
        // Reads come from TrackAirMMKV by key alone; the prefix plays no part in the lookup.
        return TrackAirMMKV.instance().get(key);
    }

    @Override
    public void saveParam(String prefix, String key, String value) {
        // UPD & EUD are saved by QMS, not by TrackAir
        if ("UPD".equals(prefix) || "EUD".equals(prefix)) {
            QmsSaveParam.getInstance().saveParam(prefix, key, value);
        } else {
            // The value is stored under the key alone, so equal keys from different prefixes
            // overwrite each other.
            TrackAirMMKV.instance().save(key, value);
        }
    }

    private static class SingleHolder {
        private static final TrackAirSaveParam INSTANCE = new TrackAirSaveParam();
    }
}
