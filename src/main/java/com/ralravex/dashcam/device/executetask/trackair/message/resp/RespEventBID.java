/*
 * Builds the BID beacon report. A beacon count comes first. Each beacon then adds its model
 * string, a placeholder append mask and the fields that mask enables, after which the mask is
 * rewritten with getFinalMaskStr(4). Eleven GNSS and cell slots and two empty fields follow.
 * BeaconInfo holds one beacon's readings, with Integer.MIN_VALUE meaning not set, and RespEventBIE
 * reuses it.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.BIDAccessoryAppendMask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.util.ArrayList;
import java.util.List;

public class RespEventBID extends BaseRespMessage {
    public List<BeaconInfo> beaconInfoList;

    @Override
    public String[] encodeParams() {
        List<BeaconInfo> beaconInfoList = this.beaconInfoList;
        // A null list is treated as empty, which gives "0" as the count and no beacon fields.
        if (beaconInfoList == null) {
            beaconInfoList = new ArrayList<>();
        }
        List<String> paramList = new ArrayList<>();
        // The count is the list size taken before the loop, so beacons skipped below for an unset
        // index are still counted.
        paramList.add(String.valueOf(beaconInfoList.size()));

        for (BeaconInfo beaconInfo : beaconInfoList) {
            // A beacon whose index is Integer.MIN_VALUE adds no fields at all, not even a model.
            if (beaconInfo.index != BeaconInfo.INT_VALUE_DEFAULT) {
                paramList.add(MessageBID.getBeaconIDModelStr(beaconInfo.index));
                // Position of the placeholder mask, which is replaced once the optional fields are
                // appended.
                int appendMaskPos = paramList.size();
                String appendMaskStr = MessageBID.getAccessoryAppendMaskStr(beaconInfo.index);
                BIDAccessoryAppendMask appendMask = new BIDAccessoryAppendMask(appendMaskStr);
                paramList.add(appendMaskStr);

                // Optional fields follow in the order of these checks; moving a check changes the
                // field layout.
                if (appendMask.isAccessoryMacEnable()) {
                    paramList.add(LeUtils.removeColon(beaconInfo.address));
                }

                if (appendMask.isAccessoryBatteryLevelEnable()) {
                    if (beaconInfo.batteryLevel != BeaconInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(beaconInfo.batteryLevel));
                    } else {
                        paramList.add("");
                    }
                }

                if (appendMask.isAccessorySignalStrengthEnable()) {
                    if (beaconInfo.signalStrength != BeaconInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(beaconInfo.signalStrength));
                    } else {
                        paramList.add("");
                    }
                }

                // When enabled, beacon type and data always go out as two empty fields.
                if (appendMask.isBeaconTypeAndDataEnable()) {
                    // beacon type
                    paramList.add("");
                    // beacon data
                    paramList.add("");
                }

                if (appendMask.isAccessoryTemperatureEnable()) {
                    // Temperature is a string that defaults to "", so it is sent as is with no
                    // unset check.
                    paramList.add(beaconInfo.temperature);
                }

                // update original content
                paramList.set(appendMaskPos, appendMask.getFinalMaskStr(4));
            }
        }
        // GNSS info at 0..6, cell info from 7
        String[] gnssCellParams = new String[11];
        GNSSInfoManager.fillGNSSInfo(cmd, gnssCellParams, 0);
        CellInfoNetworkDataManager.fillCellInfo(cmd, gnssCellParams, 7);

        // Null slots left by the fillers become empty strings. Together with the two trailing
        // empty fields, this adds 13 fields after the beacons.
        for (String param : gnssCellParams) {
            paramList.add(param == null ? "" : param);
        }
        paramList.add("");
        paramList.add("");
        return paramList.toArray(new String[0]);
    }

    /**
     * One beacon's data. The index is fixed at construction and selects the model string and
     * append mask from MessageBID.
     */
    public static class BeaconInfo {
        private static final int INT_VALUE_DEFAULT = Integer.MIN_VALUE;

        public final int index;
        public String address;

        public int batteryLevel = INT_VALUE_DEFAULT;
        public int signalStrength = INT_VALUE_DEFAULT;

        public String temperature = "";

        public BeaconInfo(int index) {
            this.index = index;
        }
    }
}
