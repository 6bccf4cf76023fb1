/*
 * Encodes a sixteen-slot SVR report: the working state, the ghost MAC address from the SVR
 * protocol config and the appended info in slots 0 to 2, slot 3 empty, then GNSS fields for the
 * command from slot 4 and cell info from slot 11; slot 15 is never written.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RespEventSVR extends BaseRespMessage implements IEventTime {
    public String appendingInfo;
    public byte svrWorkingState;

    @Override
    public String[] encodeParams() {
        String[] params = new String[16];

        int index = 0;
        // The byte prints as a signed decimal, so UNKNOWN becomes "-1"; if never set, the field
        // stays 0, which is LOST_CONNECTION.
        params[index++] = String.valueOf(svrWorkingState);
        params[index++] = ProtocolControl.get(IProtocolConfig.SVR.class).getGhostMACAddress();
        params[index++] = appendingInfo;
        // index 3 is left empty
        index++;
        GNSSInfoManager.fillGNSSInfo(cmd, params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(cmd, params, index);
        return params;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SVRWorkingState {
        byte UNKNOWN = -1;
        byte LOST_CONNECTION = 0;
        byte NORMAL_CONNECTION = 1;
        byte FAIL_CONNECTION_DURING_INSTALL = 2;
    }
}
