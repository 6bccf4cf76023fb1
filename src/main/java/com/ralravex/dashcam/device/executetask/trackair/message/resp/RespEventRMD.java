/*
 * Encodes a thirteen-slot roaming report: the roaming state set through setRoamingState, as a
 * number in slot 0, then GNSS fields from slot 1, cell info from slot 8 and a null CAN odometer at
 * slot 12.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IRespRMD;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RespEventRMD extends BaseRespMessage implements IRespRMD {
    /**
     * Defaults to 0, which is RoamingState.HOME, until a state is set.
     */
    private byte roamingState;

    @Override
    public String[] encodeParams() {
        String[] params = new String[13];
        int index = 0;
        // A byte prints as its decimal value, e.g. UNKNOWN_ROAMING becomes "2".
        params[index++] = String.valueOf(roamingState);
        GNSSInfoManager.fillGNSSInfo(params, index);
        index += 7;

        CellInfoNetworkDataManager.fillCellInfo(params, index);
        index += 4;
        params[index++] = null;  //CAN odometer
        return params;
    }

    @Override
    public void setRoamingState(byte roamingState) {
        this.roamingState = roamingState;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RoamingState {
        byte HOME = 0;
        byte KNOWN_ROAMING = 1;
        byte UNKNOWN_ROAMING = 2;
        byte BLOCKING_REPORT = 3;
    }
}
