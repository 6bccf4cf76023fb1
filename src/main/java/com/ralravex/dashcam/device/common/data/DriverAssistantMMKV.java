/*
 * Singleton over the MMKV store with ID ID_DRIVER_ASSISTANT, created when the class loads; that
 * creation is also what registers it with MMKVManager's bulk operations.
 */
package com.ralravex.dashcam.device.common.data;

import com.tencent.mmkv.MMKV;

public class DriverAssistantMMKV extends MMKVManager.Base {
    private static final DriverAssistantMMKV INSTANCE = new DriverAssistantMMKV();

    private DriverAssistantMMKV() {
    }

    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.mmkvWithID(MMKVManager.ID_DRIVER_ASSISTANT);
    }

    public static DriverAssistantMMKV instance() {
        return INSTANCE;
    }
}
