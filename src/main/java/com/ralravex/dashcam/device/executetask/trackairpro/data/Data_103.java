/*
 * Fills the default body with AT_GTC's last data-103 bytes, and leaves the body empty when AT_GTC
 * returns null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_GTC;

import java.util.List;

public class Data_103 extends BaseData {

    @Override
    protected void addDefaultContent(List<Byte> list) {
        List<Byte> data103List = AT_GTC.getLastData103List();
        if (data103List != null) {
            list.addAll(data103List);
        }
    }
}
