/*
 * Tracks device info per colon-stripped address in two maps, one current and one "last". Entries
 * are created by reflection from the subclass's generic type argument. BID, BAS and BTS events
 * that report changed parameters post a pass on the LE scanner handler. The pass marks every
 * tracked device as changed, calls handleDeviceInfoChange for each, then clears the flags. Both
 * maps are guarded by this instance's monitor.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import android.bluetooth.BluetoothDevice;

import androidx.collection.ArrayMap;

import com.ralravex.bluetooth.BluetoothLeScannerManager;
import com.ralravex.bluetooth.LeScanCallback;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBTS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseScanner<DeviceInfo extends BaseDeviceInfo<DeviceInfo>> implements LeScanCallback {

    private final ArrayMap<String, DeviceInfo> deviceInfoMap = new ArrayMap<>();
    private final ArrayMap<String, DeviceInfo> lastDeviceInfoMap = new ArrayMap<>();

    public BaseScanner() {
        // Subscribes from the constructor, so every scanner instance stays on EventBus; no
        // unregister appears here.
        EventBus.getDefault().register(this);
    }

    /**
     * Works only when the class directly extends BaseScanner with a concrete type. For example, X
     * extends BaseScanner<Foo> calls Foo's public no-argument constructor. The address is not
     * passed on.
     */
    private DeviceInfo generateDeviceInfo(String address) {
        Type baseDevice = getClass().getGenericSuperclass();
        if (baseDevice instanceof ParameterizedType) {
            Type type = ((ParameterizedType) baseDevice).getActualTypeArguments()[0];
            try {
                return ((Class<DeviceInfo>) type).newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                throw new RuntimeException(e);
            }
        }

        throw new RuntimeException("Generic deviceInfo must be specified");
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onEvent(MessageBID messageBID) {
        onEventHandle(messageBID, false, null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public final void onEvent(MessageBAS messageBAS) {

        List<String> accessoryAddressList = null;
        // Index 5 of params, when present and non-null, is the only accessory address that can be
        // flagged.
        if (messageBAS.params.length > 2 + 3 && messageBAS.params[2 + 3] != null) {
            accessoryAddressList = Collections.singletonList(messageBAS.params[2 + 3]);
        }
        onEventHandle(messageBAS,
                messageBAS.isParamChanged(10),
                accessoryAddressList);

    }

    @Subscribe(priority = 100, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageBTS messageBTS) {
        // Priority 100 lets it run before lower-priority subscribers of the same event. Nothing
        // happens unless the parameters changed and BTS is disabled, and then both maps are
        // emptied.
        if (!messageBTS.isParamChanged() || ProtocolControl.get(IProtocolConfig.BTS.class).isEnable()) {
            return;
        }

        onEventHandle(messageBTS, false, null);

        synchronized (this) {
            deviceInfoMap.clear();
            lastDeviceInfoMap.clear();
        }
    }

    private void onEventHandle(BaseAtMessage message, boolean isAccessoryParametersChanged, List<String> accessoryAddressList) {
        if (!message.isParamChanged()) {
            return;
        }

        BluetoothLeScannerManager.LeHandler leHandler = BluetoothLeScannerManager.INSTANCE.getHandler();
        // When the scanner has no handler, the change is dropped without running a pass.
        if (leHandler != null) {
            leHandler.postRunnable(() -> {
                synchronized (this) {
                    for (int i = 0; i < deviceInfoMap.size(); i++) {
                        String address = deviceInfoMap.keyAt(i);
                        DeviceInfo deviceInfo = deviceInfoMap.valueAt(i);

                        // The flags are set only for the duration of handleDeviceInfoChange. They
                        // are reset right after, so they describe the current pass only.
                        deviceInfo.setParametersChanged(true);
                        if (isAccessoryParametersChanged && !CollectionUtils.isEmpty(accessoryAddressList) && accessoryAddressList.contains(address)) {
                            deviceInfo.setAccessoryParametersChanged(true);
                        }

                        handleDeviceInfoChange(deviceInfo, address);
                        deviceInfo.setAccessoryParametersChanged(false);
                        deviceInfo.setParametersChanged(false);
                    }
                }
            });
        }
    }

    /**
     * Double-checked lookup: the second check under the lock stops two threads from creating
     * separate entries for one address. Each call also resets the device and may refresh its
     * last-used time.
     */
    public DeviceInfo getDeviceInfo(BluetoothDevice bluetoothDevice) {
        String address = LeUtils.removeColon(bluetoothDevice.getAddress());
        DeviceInfo deviceInfo;
        synchronized (this) {
            deviceInfo = deviceInfoMap.get(address);
        }
        if (deviceInfo == null) {
            synchronized (this) {
                deviceInfo = deviceInfoMap.get(address);
                if (deviceInfo == null) {
                    deviceInfo = generateDeviceInfo(address);
                    deviceInfoMap.put(address, deviceInfo);
                }
            }
        }
        deviceInfo.setBluetoothDevice(bluetoothDevice);
        return deviceInfo;
    }

    /**
     * A newly created entry has isInit true, and any later lookup of the same address sets it to
     * false. For example, the first call for an address returns init true and the second returns
     * false.
     */
    public DeviceInfo getLastDeviceInfo(String deviceAddress) {
        String address = LeUtils.removeColon(deviceAddress);
        DeviceInfo deviceInfo;
        synchronized (this) {
            deviceInfo = lastDeviceInfoMap.get(address);
        }
        if (deviceInfo == null) {
            synchronized (this) {
                deviceInfo = lastDeviceInfoMap.get(address);
                if (deviceInfo == null) {
                    deviceInfo = generateDeviceInfo(address);
                    deviceInfo.setInit(true);
                    lastDeviceInfoMap.put(address, deviceInfo);
                }
            }
        } else {
            deviceInfo.setInit(false);
        }
        return deviceInfo;
    }

    public abstract void handleDeviceInfoChange(DeviceInfo deviceInfo, String address);

}
