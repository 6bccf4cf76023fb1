/*
 * Lazily created singleton over the MMKV store with ID ID_QMS; its first instance() call opens the
 * store and registers it with MMKVManager.
 */
package com.ralravex.dashcam.device.common.data;

import com.tencent.mmkv.MMKV;

public class QmsMMKV extends MMKVManager.Base {
    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.mmkvWithID(MMKVManager.ID_QMS);
    }

    private QmsMMKV() {

    }

    private static class SingleHolder {
        private static final QmsMMKV INSTANCE = new QmsMMKV();
    }


    public static QmsMMKV instance() {
        return SingleHolder.INSTANCE;
    }
}
