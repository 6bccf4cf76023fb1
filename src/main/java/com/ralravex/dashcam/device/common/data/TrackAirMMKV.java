/*
 * Singleton MMKV store bound to the ID_TRACK_AIR instance. The nested holder class defers creating
 * it until instance() is first called.
 */
package com.ralravex.dashcam.device.common.data;

import com.tencent.mmkv.MMKV;

public class TrackAirMMKV extends MMKVManager.Base{
    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.mmkvWithID("ID_TRACK_AIR");
    }

    private static class SingleHolder {
        private static final TrackAirMMKV INSTANCE = new TrackAirMMKV();
    }

    private TrackAirMMKV() {
        super();
    }

    public static TrackAirMMKV instance() {
        return SingleHolder.INSTANCE;
    }
}
