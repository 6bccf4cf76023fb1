/*
 * Stores Pro-protocol parameters in the TrackAirProMMKV key-value store and reads back their
 * previous values by key.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.executetask.utils.base.ISaveParam;

public class TrackAirProSaveParam implements ISaveParam {
    private TrackAirProSaveParam() {
    }

    public static TrackAirProSaveParam getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public String getOldParam(String key) {
        return TrackAirProMMKV.instance().get(key);
    }

    @Override
    public void saveParam(String cmd, String key, String val) {
        TrackAirProMMKV.instance().save(key, val);
    }

    /**
     * Holder idiom: the instance is created when getInstance is first called.
     */
    private static class SingleHolder {
        private static final TrackAirProSaveParam INSTANCE = new TrackAirProSaveParam();
    }
}
