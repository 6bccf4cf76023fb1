/*
 * Fills the default body with SelfTestManager's last self-test bytes, and leaves the body empty
 * when no result is held.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;

import java.util.List;

public class Data_120 extends BaseData {

    @Override
    protected void addDefaultContent(List<Byte> list) {
        List<Byte> lastData120List = SelfTestManager.getLastData120List();
        if (lastData120List != null) {
            list.addAll(lastData120List);
        }
    }
}
