/*
 * Reports two cameras from the shared recording-status word: one reserved byte, a count of 2, then
 * per camera an id, three flag bytes from its bit group and four reserved bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.List;

public class Data_147 extends BaseData {
    @Override
    protected void addContent(List<Byte> bytes) {
        BaseBinMessage.addReserved(bytes, 1);

        bytes.add((byte) 2); //total
        int status = VariableSharing.getRecStatus();
        addCameraStatus(bytes, 1, status, 0);
        addCameraStatus(bytes, 2, status, 8);
    }

    /**
     * Bits offset and offset+1 give the first two flags; the third byte is 1 or 2 from bit
     * offset+2 only when the second flag is set, else 0, so status 0x0103 gives camera 2 the bytes
     * 2,1,0,0.
     */
    private void addCameraStatus(List<Byte> bytes, int id, int status, int offset) {
        bytes.add((byte) id);
        boolean sta = ByteUtils.isBitEnable(status, offset++);
        bytes.add(sta ? (byte) 1 : (byte)0);
        boolean isOn = ByteUtils.isBitEnable(status, offset++);
        bytes.add(isOn ? (byte) 1 : (byte)0);
        if (isOn) {
            bytes.add(ByteUtils.isBitEnable(status, offset) ? (byte) 1 : (byte)2);
        } else {
            bytes.add((byte) 0);
        }
        BaseBinMessage.addReserved(bytes, 4);
    }
}
