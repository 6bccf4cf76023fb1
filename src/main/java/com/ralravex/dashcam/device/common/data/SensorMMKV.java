/*
 * Lazily created singleton over the MMKV store with ID ID_SENSOR; its first instance() call opens
 * the store and registers it with MMKVManager.
 */
package com.ralravex.dashcam.device.common.data;

import com.tencent.mmkv.MMKV;

public class SensorMMKV extends MMKVManager.Base {
    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.mmkvWithID(MMKVManager.ID_SENSOR);
    }

    private SensorMMKV() {

    }

    private static class SingleHolder {
        private static final SensorMMKV INSTANCE = new SensorMMKV();
    }


    public static SensorMMKV instance() {
        return SingleHolder.INSTANCE;
    }
}
