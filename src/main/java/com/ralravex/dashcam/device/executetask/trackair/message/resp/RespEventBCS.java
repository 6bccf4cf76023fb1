/*
 * Builds a fixed 24-slot BCS event. Slot 0 is null, GNSS data starts at slot 1 and cell data at
 * slot 8, and slot 14 holds the Bluetooth report mask. Slots 16 to 19 carry the local adapter
 * address and the peer's role, address type and MAC, each only when MessageBTS enables it.
 * Disabled and unused slots stay null. RespEventBDS reuses this layout.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.bluetooth.BluetoothAdapter;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBTS;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventBCS extends BaseRespMessage {
    public String peerRole;
    public String peerAddressType;
    public String peerAddress;

    @Override
    public String[] encodeParams() {
        String[] paramList = new String[24];
        paramList[0] = null;

        // Fill GNSS Info
        GNSSInfoManager.fillGNSSInfo(cmd, paramList, 1);

        CellInfoNetworkDataManager.fillCellInfo(cmd, paramList, 8);

        paramList[12] = null;
        paramList[13] = null;

        // Report mask
        paramList[14] = MessageBTS.getBluetoothReportMaskStr();
        // Bluetooth Status
        paramList[15] = null;
        // Bluetooth address
        if (MessageBTS.isBluetoothAddressEnable()) {
            // The default adapter's own address goes into slot 16 after LeUtils.removeColon.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String bluetoothAddress = bluetoothAdapter.getAddress();
            paramList[16] = LeUtils.removeColon(bluetoothAddress);
        }
        if (MessageBTS.isPeerRoleEnable()) {
            paramList[17] = peerRole;
        }
        if (MessageBTS.isPeerAddressTypeEnable()) {
            paramList[18] = peerAddressType;
        }
        if (MessageBTS.isPeerMacAddressEnable()) {
            // The peer address goes through the same removeColon step as the local address.
            paramList[19] = LeUtils.removeColon(peerAddress);
        }
        paramList[20] = null;
        paramList[21] = null;
        paramList[22] = null;
        paramList[23] = null;
        return paramList;
    }
}
