/*
 * Builds the Bluetooth status reply as a flat list of string fields. The list holds a fixed tag,
 * this adapter's address, a connected flag and a device count, then one name/address/kind triplet
 * per device, three SVR status fields and six blank reserved fields. Advertiser-side connections
 * and the GL53MGAdvertiser current device form one group, and LE client connections form the
 * other.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ralravex.bluetooth.BluetoothLeAdvertiserManager;
import com.ralravex.bluetooth.BluetoothLeConnectManager;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.GL53MGAdvertiser;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.SVRData;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSVR;
import com.ralravex.qlpwd.SVRDecryptInfo;

import java.util.ArrayList;
import java.util.List;

public class RespQueryBTI extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        List<String> resultList = new ArrayList<>();
        resultList.add("CV200");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Colons are stripped here and for every device address below, so all addresses go out in
        // one format.
        String adapterAddress = LeUtils.removeColon(adapter.getAddress());
        resultList.add(adapterAddress);

        List<BluetoothDevice> advertisingDevices = BluetoothLeAdvertiserManager.INSTANCE.getConnectedDevices();
        List<String> advertisingAddressList = new ArrayList<>(advertisingDevices.size());
        for (BluetoothDevice device : advertisingDevices) {
            advertisingAddressList.add(device.getAddress());
        }

        List<BluetoothDevice> connectingDevices = BluetoothLeConnectManager.getConnectedDevices();

        boolean hasWebServerAddress = false;
        // The GL53MG current device joins the advertising group only when it is not already
        // listed, so it is counted once; the match is an exact string comparison.
        String gl5xmgDeviceAddress = GL53MGAdvertiser.INSTANCE.getCurrDevice();
        if (gl5xmgDeviceAddress != null) {
            for (String address : advertisingAddressList) {
                if (gl5xmgDeviceAddress.equals(address)) {
                    hasWebServerAddress = true;
                    break;
                }
            }

            if (!hasWebServerAddress) {
                advertisingAddressList.add(gl5xmgDeviceAddress);
            }
        }

        // The flag looks only at the advertising group, so it is "0" even when LE client
        // connections exist.
        String btConnectState = CollectionUtils.isEmpty(advertisingAddressList) ? "0" : "1";
        resultList.add(btConnectState);

        int deviceCount = advertisingAddressList.size() + connectingDevices.size();
        resultList.add(String.valueOf(deviceCount));

        for (String address : advertisingAddressList) {
            // Advertising-side entries carry an empty name and kind "0"; LE connections below
            // carry their name (empty when null) and kind "1".
            resultList.add("");
            resultList.add(LeUtils.removeColon(address));
            resultList.add("0");
        }
        for (BluetoothDevice bluetoothDevice : connectingDevices) {
            resultList.add(bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName());
            resultList.add(bluetoothDevice.getAddress() == null ? "" : LeUtils.removeColon(bluetoothDevice.getAddress()));
            resultList.add("1");
        }

        // Each branch adds exactly three fields. They are blank when SVR is disabled, when the
        // last decrypt info is missing or failed, or when the decoded data is invalid, so the
        // field positions after the triplets stay fixed.
        if (!MessageSVR.isEnable()) {
            addReserved(3, resultList);
        } else {
            SVRDecryptInfo lastSVRDecryptInfo = GL53MGAdvertiser.INSTANCE.getLastSVRDecryptInfo();
            if (lastSVRDecryptInfo != null && lastSVRDecryptInfo.success) {
                SVRData svrData = new SVRData(lastSVRDecryptInfo.status);
                if (!svrData.isValid()) {
                    addReserved(3, resultList);
                } else {
                    //svr working state
                    int realTimeDataState = GL53MGAdvertiser.INSTANCE.getSvrReportManager().getLastSvrWorkingState();
                    // Real-time is "1" only when the last working state is 1 and the decoded
                    // status also says real-time.
                    String isRealTimeData = realTimeDataState == 1 && svrData.isRealTimeData() ? "1" : "0";
                    resultList.add(isRealTimeData);
                    //battery info
                    Byte battery = svrData.getBatteryPercentage();
                    if (battery == null) {
                        resultList.add("");
                    } else {
                        resultList.add(String.valueOf(battery));
                    }
                    //monitor state
                    Integer locationInfo = svrData.getMonitorState();
                    if (locationInfo == null) {
                        resultList.add("");
                    } else {
                        // A null monitor state leaves the field blank; otherwise it goes through
                        // NumberUtils.toHexString with 4 as the second argument.
                        resultList.add(NumberUtils.toHexString(locationInfo, 4));
                    }

                }
            } else {
                addReserved(3, resultList);
            }
        }

        // Example: one advertising device, one LE connection and SVR fields give 19 fields: 4
        // header, 6 triplet, 3 SVR and 6 reserved.
        addReserved(6, resultList);
        return resultList.toArray(new String[0]);
    }

    private static void addReserved(int reservedCount, List<String> resultList) {
        for (int i = 0; i < reservedCount; i++) {
            resultList.add("");
        }
    }

}
