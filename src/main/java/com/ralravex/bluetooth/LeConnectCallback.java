/*
 * Per-device callback base that a connection manager drives: it tracks connection state, offers
 * hooks (PIN, UUIDs, reconnect interval, frame markers) for subclasses to override, and sends data
 * through the BluetoothLeConnectManager registered for the device's address. Each state change
 * updates the tracked state and posts a LeConnectionStateChangeEvent on the default EventBus.
 * getProtocolStartEnd turns the subclass's marker strings into paired byte arrays, and every write
 * path ends in write(byte[]).
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.CollectionUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 蓝牙连接后，会通过这个回调和外部交互
 */
public abstract class LeConnectCallback<DeviceInfo> {
    private final DeviceInfo deviceInfo;
    private final BluetoothDevice bluetoothDevice;

    /**
     * Becomes true on STATE_CONNECTED and false on STATE_DISCONNECTED; any other state leaves it
     * unchanged.
     */
    private boolean isLastStateConnected = false;
    private int lastConnectionState;

    public LeConnectCallback(BluetoothDevice bluetoothDevice, DeviceInfo deviceInfo) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceInfo = deviceInfo;
    }

    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public final BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void onConnectionStateChange(BluetoothDevice device, int newState) {
        // The event is built before the flag changes, so it carries whether the device was
        // connected before this change, alongside the new state.
        final LeConnectionStateChangeEvent event = new LeConnectionStateChangeEvent(device, isLastStateConnected, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            isLastStateConnected = true;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            isLastStateConnected = false;
        }

        // Every state is stored, even those that leave the flag alone, so isConnected sees the
        // latest raw value.
        lastConnectionState = newState;
        EventBus.getDefault().post(event);
    }

    public int getLastConnectionState() {
        return lastConnectionState;
    }

    public boolean isLastStateConnected() {
        return isLastStateConnected;
    }

    public final boolean isConnected() {
        // Besides STATE_CONNECTED, STATE_CONNECTED_WITH_DISCOVERED_SERVICES also counts as connected.
        return lastConnectionState == BluetoothLeConnectManager.STATE_CONNECTED_WITH_DISCOVERED_SERVICES ||
                lastConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * 蓝牙配对过程出错回调
     */
    public void onBondError(int transport, int error, String errorMessage) {}

    /**
     * 蓝牙配对状态改变回调
     */
    public void onBondStateChanged(int bondState) {}

    /**
     * 扫描后，连接失败回调
     */
    public void onConnectFailed(BluetoothDevice bluetoothDevice){

    }

    // 已配对的设备断开连接了, 重连时间间隔, 毫秒
    // 默认30秒后重连
    public long bondedDeviceReconnectInterval() {
        return 30 * 1000L;
    }

    // 蓝牙配对时, 密码
    public String getPin() {
        return null;
    }

    // 需要订阅的通道, 写
    public String getWriteUUID() {
        return null;
    }

    // 需要订阅的通道, 读
    public String getReadUUID() {
        return null;
    }

    public List<String> getNotifyUUIDs() {
        return null;
    }

    // (开头, 结尾, 开头,结尾, ...)
    // 若返回null，则表示不需要这个library帮忙定位包
    public List<String> getProtocolStartAndEnd() {
        return null;
    }

    public final Pair<List<byte[]>, List<byte[]>> getProtocolStartEnd() {
        List<String> protocolStartAndEnd = getProtocolStartAndEnd();
        if (CollectionUtils.isEmpty(protocolStartAndEnd))
            return null;

        // An odd count would leave a start without an end, so it is rejected instead of truncated.
        if (protocolStartAndEnd.size() % 2 != 0)
            throw new InvalidParameterException("The length of the list returned by the getProtocolStartAndEnd() method must be an even number");

        List<byte[]> protocolStart = new ArrayList<>();
        List<byte[]> protocolEnd = new ArrayList<>();
        // Entries alternate start, end; e.g. ["$", "\r\n", "#", "*"] gives starts [$, #] and ends
        // [\r\n, *], paired by index.
        for (int i = 0; i < protocolStartAndEnd.size(); i += 2) {
            // getBytes() uses the platform default charset, so markers are matched as those
            // encoded bytes.
            protocolStart.add(protocolStartAndEnd.get(i).getBytes());
            protocolEnd.add(protocolStartAndEnd.get(i + 1).getBytes());
        }

        return new Pair<>(protocolStart, protocolEnd);
    }

    public final boolean writeWithCRLF(String data) {
        return write(data + "\r\n");
    }

    public final boolean write(String data) {
        return write(data.getBytes());
    }

    public final boolean write(byte[] data) {
        // The UUID is not passed on; this check only requires the subclass to declare a write
        // channel before writing.
        if (getWriteUUID() == null) {
            throw new RuntimeException("getWriteUUID() is return null");
        }

        // The manager is looked up by MAC address; false means none is registered for this device,
        // otherwise the manager's result is returned.
        BluetoothLeConnectManager instance = BluetoothLeConnectManager.getInstance(bluetoothDevice.getAddress());
        if (instance != null) {
            return instance.write(data);
        }

        return false;
    }

    /**
     * 收到蓝牙数据时回调
     * @return 若需要继续回调onDataReceiver，则返回null
     */
    @Nullable
    public Boolean onDataReceiver(BluetoothDevice bluetoothDevice, byte[] rawData){
        return null;
    }
}
