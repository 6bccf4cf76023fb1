/*
 * Sends the access-point client count as one byte; the cast keeps only the low 8 bits.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.systemapi.ApUtil;

import java.util.List;

public class Data_77 extends BaseData{
    @Override
    protected void addContent(List<Byte> bytes) {
        bytes.add((byte) ApUtil.getApNumClients());
    }
}
