/*
 * Eager singleton MMKV store bound to ID_TRACK_AIR_PRO_FACTORY. TrackAirProMMKV copies its writes
 * here while VariableSharing.isFctMode() is true.
 */
package com.ralravex.dashcam.device.common.data;

import com.tencent.mmkv.MMKV;

public class TrackAirProFactoryMMKV extends MMKVManager.Base{
    private static final TrackAirProFactoryMMKV INSTANCE = new TrackAirProFactoryMMKV();

    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.mmkvWithID("ID_TRACK_AIR_PRO_FACTORY");
    }

    private TrackAirProFactoryMMKV() {
        super();
    }

    public static TrackAirProFactoryMMKV instance() {
        return INSTANCE;
    }
}
