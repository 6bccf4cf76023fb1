/*
 * Lazily created singleton that reads and writes QMS parameters in the QmsMMKV store.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.common.data.QmsMMKV;
import com.ralravex.dashcam.device.executetask.utils.base.ISaveParam;

public class QmsSaveParam implements ISaveParam {

    private QmsSaveParam() {
    }

    private static class SingleHolder {
        private static final QmsSaveParam INSTANCE = new QmsSaveParam();
    }

    public static QmsSaveParam getInstance() {
        return QmsSaveParam.SingleHolder.INSTANCE;
    }

    @Override
    public String getOldParam(String cmd) {
        // Reads look up by the command string itself.
        return QmsMMKV.instance().get(cmd);
    }

    @Override
    public void saveParam(String cmd, String key, String value) {
        // Writes store under the given key and ignore cmd, so a value saved here is read back only
        // if the caller uses the same string for both.
        QmsMMKV.instance().save(key, value);
    }

}
