/*
 * BLE link to a CAN100 device: it supplies the base class with fixed UUIDs, framing strings and a
 * configured PIN, and is the ICAN100Communication that CAN100Communication writes through.
 * Connection state changes are forwarded: lastState 1000 registers this link, lastState 0 reports
 * a BLE disconnect. Every notification packet is passed whole to BaseMessageCAN.handleData.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseBleConnection;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CAN100Connection extends BaseBleConnection<CAN100DeviceInfo> implements ICAN100Communication {
    /**
     * Can be null when no CFU config exists, which is why onWrite checks it before use.
     */
    private final IProtocolConfig.CFU cfu;

    public CAN100Connection(BluetoothDevice device, CAN100DeviceInfo deviceInfo) {
        super(device, deviceInfo);
        cfu = ProtocolControl.get(IProtocolConfig.CFU.class);
    }

    @Override
    public List<String> getProtocolStartAndEnd() {
        // Start and end markers handed to the base class for framing.
        return Arrays.asList("AT+", "\r\n");
    }

    @Override
    public int getReadInterval() {
        return 0;
    }

    @Override
    public String getWriteUUID() {
        return "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    }

    @Override
    public List<String> getNotifyUUIDs() {
        return Collections.singletonList("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }

    @Override
    public String getPin() {
        IProtocolConfig.BAS config = ProtocolControl.get(IProtocolConfig.BAS.class);
        MessageBAS.BLECanBusParams params = config.getBLECanBusParams(getBluetoothDevice().getAddress());
        // The PIN is looked up in the BAS config by this device's MAC address, and null is
        // returned when none is stored or it is empty.
        if (params != null && !TextUtils.isEmpty(params.pinCode))
            return params.pinCode;
        return null;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int lastState) {
        super.onConnectionStateChange(device, lastState);
        if (lastState == 1000) {
            // onConnected writes four commands and takes the singleton lock, so it is moved to an
            // IO thread.
            RxUtil.runOnIo(o -> CAN100Communication.INSTANCE.onConnected(this));
        } else if (lastState == 0) {
            CAN100Communication.INSTANCE.onDisconnected(true);
        }
    }

    @Override
    public boolean paramsChanged() {
        return false;
    }

    @Override
    public void onReadInterval() {

    }

    @Override
    public Boolean onDataReceiver(BluetoothDevice device, byte[] value) {
        // Returns true for every packet, whether or not decoding succeeded.
        BaseMessageCAN.handleData(value);
        return true;
    }

    @Override
    public boolean onWrite(byte[] bytes) {
        // 升级过程中不发送唤醒数据
        if (cfu != null && cfu.getManager() != null && cfu.getManager().isRealUpdating() && bytes == CAN100Communication.Command.WAKEUP) {
            return true;
        }
        return write(bytes);
    }

    @Override
    public boolean onWrite(String str) {
        return write(str);
    }

    @Override
    public ICAN100Communication.CommunicationType getCommunicationType() {
        return ICAN100Communication.CommunicationType.BLE;
    }
}
