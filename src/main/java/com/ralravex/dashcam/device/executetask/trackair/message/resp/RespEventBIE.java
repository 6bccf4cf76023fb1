/*
 * Builds the BIE beacon report, a framed form of the BID report. Detected count, total frames and
 * frame index come first, then the beacon count. Each beacon then adds its model, its append mask
 * and the fields that mask enables, followed by eleven GNSS and cell slots and two empty fields.
 * It reuses RespEventBID.BeaconInfo but adds no beacon type or data fields.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.BIDAccessoryAppendMask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.util.ArrayList;
import java.util.List;

public class RespEventBIE extends BaseRespMessage {
    /**
     * Detected count
     */
    public int detectedCount;
    /**
     * Total frames
     */
    public int totalFrame;
    /**
     * Frame index
     */
    public int frameIndex;
    public List<RespEventBID.BeaconInfo> beaconInfoList;

    @Override
    public String[] encodeParams() {
        List<RespEventBID.BeaconInfo> beaconInfoList = this.beaconInfoList;
        // A null list is treated as empty, so the beacon count is "0" and no beacon fields follow.
        if (beaconInfoList == null) {
            beaconInfoList = new ArrayList<>();
        }
        List<String> paramList = new ArrayList<>();
        paramList.add(String.valueOf(detectedCount));
        paramList.add(String.valueOf(totalFrame));
        paramList.add(String.valueOf(frameIndex));
        // The beacon count is the list size and is separate from detectedCount. Entries with an
        // unset index are counted but add no fields.
        paramList.add(String.valueOf(beaconInfoList.size()));

        for (RespEventBID.BeaconInfo beaconInfo : beaconInfoList) {
            // Integer.MIN_VALUE is written directly because BeaconInfo's own marker constant is
            // private to RespEventBID, so the two values must stay equal.
            if (beaconInfo.index != Integer.MIN_VALUE) {
                paramList.add(MessageBID.getBeaconIDModelStr(beaconInfo.index));
                // Position of the placeholder mask, overwritten once the enabled fields are known.
                int appendMaskPos = paramList.size();
                String appendMaskStr = MessageBID.getAccessoryAppendMaskStr(beaconInfo.index);
                BIDAccessoryAppendMask appendMask = new BIDAccessoryAppendMask(appendMaskStr);
                paramList.add(appendMaskStr);

                // Enabled fields follow the order of these checks, so moving a check changes where
                // each field lands.
                if (appendMask.isAccessoryMacEnable()) {
                    paramList.add(LeUtils.removeColon(beaconInfo.address));
                }

                if (appendMask.isAccessoryBatteryLevelEnable()) {
                    if (beaconInfo.batteryLevel != Integer.MIN_VALUE) {
                        paramList.add(String.valueOf(beaconInfo.batteryLevel));
                    } else {
                        paramList.add("");
                    }
                }

                if (appendMask.isAccessorySignalStrengthEnable()) {
                    if (beaconInfo.signalStrength != Integer.MIN_VALUE) {
                        paramList.add(String.valueOf(beaconInfo.signalStrength));
                    } else {
                        paramList.add("");
                    }
                }

                if (appendMask.isAccessoryTemperatureEnable()) {
                    // Temperature is a string, "" by default, and is sent unchanged.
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

        // Null slots from the GNSS and cell fillers become empty strings.
        for (String param : gnssCellParams) {
            paramList.add(param == null ? "" : param);
        }
        // Two trailing empty fields end every BIE list.
        paramList.add("");
        paramList.add("");
        return paramList.toArray(new String[0]);
    }
}
