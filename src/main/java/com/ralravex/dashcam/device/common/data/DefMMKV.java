/*
 * Lazily created singleton over the default MMKV store; the Base constructor opens the store and
 * registers it for MMKVManager's bulk commit and clear passes.
 */
package com.ralravex.dashcam.device.common.data;

import com.tencent.mmkv.MMKV;

public class DefMMKV extends MMKVManager.Base {
    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.defaultMMKV();
    }

    private DefMMKV() {
    }

    private static class SingleHolder {
        private static final DefMMKV INSTANCE = new DefMMKV();
    }


    public static DefMMKV instance() {
        return SingleHolder.INSTANCE;
    }
}
