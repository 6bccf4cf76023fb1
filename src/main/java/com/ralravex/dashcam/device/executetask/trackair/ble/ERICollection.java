/*
 * Caches the latest device info per Bluetooth address and turns the ten BAS accessory slots into a
 * flat string list for reporting. Scanners call collect to insert an entry or replace one by
 * address. getBluetoothAccessoryData walks slots 0 to 9 and matches each configured MAC to a
 * cached device. It builds a DataCollection with model-specific readings and serialises it in the
 * field order selected by the slot's append mask. All public methods synchronise on the class, so
 * a collect never interleaves with a read or a clear.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import android.text.TextUtils;

import com.ralravex.bluetooth.BluetoothLeConnectManager;
import com.ralravex.bluetooth.LeConnectCallback;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.atp.ATPDeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.ble.escort.TDBleDeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.ble.wms301.WMS301DeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.ble.wrl300.WRL300Connection;
import com.ralravex.dashcam.device.executetask.trackair.ble.wrl300.WRL300DeviceInfo;
import com.ralravex.dashcam.device.executetask.trackair.message.BASAccessoryAppendMask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;

import java.util.ArrayList;
import java.util.List;

public class ERICollection {
    /**
     * Holds at most one entry per full address string, because collect replaces an entry with a
     * matching address.
     */
    private static final List<BaseDeviceInfo<?>> COLLECTIONS = new ArrayList<>();

    public static synchronized List<String> getBluetoothAccessoryData() {
        List<DataCollection> dataCollections = new ArrayList<>();
        // Ten slots, 0 to 9 inclusive.
        for (int i = 0; i <= 9; i++) {
            String accessoryType = MessageBAS.getAccessoryTypeStr(i);
            // Slots whose type string is "0" are skipped entirely and add nothing to the output.
            if ("0".equals(accessoryType)) {
                continue;
            }
            String accessoryMAC = MessageBAS.getAccessoryMACStr(i);
            String accessoryModel = MessageBAS.getAccessoryModelStr(i);
            String accessoryAppendMask = MessageBAS.getAccessoryAppendMaskStr(i);
            String accessoryName = MessageBAS.getAccessoryNameStr(i);
            // A slot whose configured MAC fails validation is skipped as well.
            if (!LeUtils.isValidMacAddress(accessoryMAC)) {
                continue;
            }
            boolean isFound = false;
            for (BaseDeviceInfo<?> deviceInfo : COLLECTIONS) {
                // Cached addresses carry colons and the configured MAC is compared without them;
                // for example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". The comparison is
                // case-sensitive.
                if (!LeUtils.removeColon(deviceInfo.getBluetoothDevice().getAddress()).equals(accessoryMAC)) {
                    continue;
                }
                DataCollection dataCollection = null;
                if (deviceInfo instanceof WMS301DeviceInfo) {
                    dataCollection = ERICollection.get(((WMS301DeviceInfo) deviceInfo), i, accessoryType, accessoryModel, accessoryAppendMask, accessoryName);
                } else if (deviceInfo instanceof WRL300DeviceInfo) {
                    dataCollection = get((WRL300DeviceInfo) deviceInfo, i, accessoryType, accessoryModel, accessoryAppendMask, accessoryName);
                } else if (deviceInfo instanceof ATPDeviceInfo) {
                    dataCollection = get((ATPDeviceInfo) deviceInfo, i, accessoryType, accessoryModel, accessoryAppendMask, accessoryName);
                } else if (deviceInfo instanceof TDBleDeviceInfo){
                    dataCollection = get((TDBleDeviceInfo) deviceInfo, i, accessoryType, accessoryModel, accessoryAppendMask, accessoryName);
                }
                // A cached device of none of the four handled types yields null. The break then
                // leaves isFound false, so the slot falls back to the address-only entry below.
                if (dataCollection == null) {
                    break;
                }
                dataCollections.add(dataCollection);
                isFound = true;
                break;
            }

            // A configured slot with no matching cached device is still reported. Its status comes
            // from any connection manager for that address, and its readings stay empty.
            if (!isFound) {
                dataCollections.add(getDataCollection(accessoryMAC, i, accessoryType, accessoryModel, accessoryAppendMask, accessoryName));
            }
        }
        List<String> itemList = new ArrayList<>();
        // The first element is the number of accessory entries that follow.
        itemList.add(String.valueOf(dataCollections.size()));
        for (DataCollection dataCollection : dataCollections) {
            itemList.add(String.valueOf(dataCollection.index));//包序号
            itemList.add(dataCollection.accessoryType);
            itemList.add(dataCollection.accessoryModel);
            // rawData is set only for TDBle devices, where it holds the fuel level.
            // Integer.MIN_VALUE marks "no value" and is written as an empty field.
            if (dataCollection.rawData != Integer.MIN_VALUE) {
                itemList.add(String.valueOf(dataCollection.rawData));
            } else {
                itemList.add("");
            }

            // baseIndex remembers where the configured mask string goes. Once every field is
            // appended, that slot is overwritten with mask.getFinalMaskStr(4).
            int baseIndex = itemList.size();
            // The mask parsed from the configured string decides which fields follow, in a fixed
            // order. The receiver relies on that order, so new fields must keep it.
            BASAccessoryAppendMask mask = new BASAccessoryAppendMask(dataCollection.appendMask);
            itemList.add(dataCollection.appendMask);
            if (mask.isAccessoryNameEnable()) {
                if (dataCollection.name != null) {
                    itemList.add(dataCollection.name);
                } else {
                    itemList.add("");
                }
            }

            if (mask.isAccessoryMacEnable()) {
                if (dataCollection.address != null) {
                    itemList.add(dataCollection.address);
                } else {
                    itemList.add("");
                }
            }
            if (mask.isAccessoryStatusEnable()) {
                itemList.add(String.valueOf(dataCollection.status));
            }
            if (mask.isAccessoryBatteryLevelEnable()) {
                if (dataCollection.batteryLevel != Integer.MIN_VALUE) {
                    itemList.add(String.valueOf(dataCollection.batteryLevel));
                } else {
                    itemList.add("");
                }
            }
            if (mask.isAccessoryTempEnable()) {
                if (dataCollection.temp != Integer.MIN_VALUE) {
                    itemList.add(String.valueOf(dataCollection.temp));
                } else {
                    itemList.add("");
                }
            }
            if (mask.isAccessoryHumidityEnable()) {
                if (dataCollection.humidity != Integer.MIN_VALUE) {
                    itemList.add(String.valueOf(dataCollection.humidity));
                } else {
                    itemList.add("");
                }
            }
            ///@暂未拓展开发
            if (mask.isAccessoryInputOutputDataEnable()) {
                itemList.add("");//Accessory digital input 1 (D1) status
                itemList.add("");//Accessory digital input 2 (D2) status
                itemList.add("");//Accessory output control status
            }
            if (mask.isAccessoryEventNotificationDataEnable()) {
                itemList.add("");//Accessory cellular signal strength
                itemList.add("");//Length of data type 5, unit is byte
            }
            if (mask.isAccessoryTirePressureEnable()) {
                if (dataCollection.tirePressure != Integer.MIN_VALUE) {
                    itemList.add(String.valueOf(dataCollection.tirePressure));
                } else {
                    itemList.add("");
                }
            }
            if (mask.isAccessoryTirePressureTimestampEnable()) {
                if (dataCollection.timestamp != null) {
                    itemList.add(dataCollection.timestamp);
                } else {
                    itemList.add("");
                }
            }
            if (mask.isAccessoryEnhancedTemperatureEnable()) {
                itemList.add("");//Temperature
            }
            if (mask.isAccessoryMagnetDataEnable()) {
                itemList.add("");//Status
                itemList.add("");//MT ADC
                itemList.add("");//MT average ADC
            }
            if (mask.isAccessoryBatteryPercentEnable()) {
                if (dataCollection.batteryPercentage != Integer.MIN_VALUE) {
                    itemList.add(String.valueOf(dataCollection.batteryPercentage));
                } else {
                    itemList.add("");
                }
            }
            //@WRL300
            if (mask.isRelayDataEnable()) {
                if (dataCollection.relayState != Integer.MIN_VALUE) {
                    itemList.add(String.valueOf(dataCollection.relayState));
                } else {
                    itemList.add("");
                }
            }
            //重设掩码
            itemList.set(baseIndex, mask.getFinalMaskStr(4));
        }
        // For example, one slot with a mask enabling only status yields the count "1", then index,
        // type, model, an empty rawData, the final mask string and the status.
        return itemList;
    }

    public static synchronized void clear() {
        COLLECTIONS.clear();
    }

    public static synchronized void collect(BaseDeviceInfo<?> deviceInfo) {
        // Infos whose parameters changed are not stored, and any earlier entry for that address
        // stays in place.
        if (deviceInfo.isParametersChanged()) {
            return;
        }
        // The last-used clock is refreshed on every accepted collect, before the entry is
        // inserted.
        deviceInfo.refreshLastUsedSystemClock();
        boolean isFound = false;
        for (int i = 0; i < COLLECTIONS.size(); i++) {
            // Here the full address is compared, colons included. A match replaces the stored
            // object, so the newest instance wins.
            if (COLLECTIONS.get(i).getBluetoothDevice().getAddress().equals(deviceInfo.getBluetoothDevice().getAddress())) {
                COLLECTIONS.set(i, deviceInfo);
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            COLLECTIONS.add(deviceInfo);
        }
    }

    /**
     * The relay state comes from the live WRL300 connection when it is connected, and otherwise
     * from the device info. It stays MIN_VALUE, reported empty, when no manager exists or its
     * listener is not a WRL300Connection.
     */
    private static DataCollection get(WRL300DeviceInfo deviceInfo, int index,
                                      String accessoryType, String accessoryModel, String mask, String name) {
        DataCollection dataCollection = getDataCollection(deviceInfo, index, accessoryType, accessoryModel, mask, name);
        BluetoothLeConnectManager manager = BluetoothLeConnectManager.getInstance(dataCollection.address);
        if (manager != null && manager.getListener() instanceof WRL300Connection) {
            WRL300Connection connection = (WRL300Connection) manager.getListener();
            dataCollection.relayState = (connection.isConnected() ? connection.relayState : deviceInfo.getRelayOutputState());
        }
        return dataCollection;
    }

    private static DataCollection get(WMS301DeviceInfo deviceInfo, int index,
                                      String accessoryType, String accessoryModel, String mask, String name) {
        DataCollection dataCollection = getDataCollection(deviceInfo, index, accessoryType, accessoryModel, mask, name);
        // The WMS301 battery voltage fills the batteryLevel field, and the percentage goes to a
        // separate field.
        dataCollection.batteryLevel = deviceInfo.getBatteryVoltage();
        dataCollection.temp = deviceInfo.getTemp();
        dataCollection.humidity = deviceInfo.getHumidityPercent();
        dataCollection.batteryPercentage = deviceInfo.getBatteryPercent();
        return dataCollection;
    }

    private static DataCollection get(ATPDeviceInfo deviceInfo, int index,
                                      String accessoryType, String accessoryModel, String mask, String name) {
        DataCollection dataCollection = getDataCollection(deviceInfo, index, accessoryType, accessoryModel, mask, name);
        // ATP devices supply temperature, tire pressure and its timestamp.
        dataCollection.temp = deviceInfo.getTemp();
        dataCollection.tirePressure = deviceInfo.getPressure();
        dataCollection.timestamp = deviceInfo.getTimestamp();
        return dataCollection;
    }

    private static DataCollection get(TDBleDeviceInfo deviceInfo, int index,
                                      String accessoryType, String accessoryModel, String mask, String name) {
        DataCollection dataCollection = getDataCollection(deviceInfo, index, accessoryType, accessoryModel, mask, name);
        // TDBle fuel level is placed in rawData, the field written right after the model.
        dataCollection.rawData = deviceInfo.getFuelLevel();
        dataCollection.batteryLevel = deviceInfo.getBatteryVoltage();
        dataCollection.temp = deviceInfo.getTemperature();
        return dataCollection;
    }

    /**
     * Builds the common fields from the device's address. An empty configured name is replaced by
     * the device's own name. Status is then taken from the device info, overriding the
     * connection-based value computed in the inner call.
     */
    private static DataCollection getDataCollection(BaseDeviceInfo<?> deviceInfo, int index,
                                                    String accessoryType, String accessoryModel, String mask, String name) {
        DataCollection dataCollection = getDataCollection(deviceInfo.getBluetoothDevice().getAddress(), index,
                accessoryType, accessoryModel, mask, name);
        dataCollection.name = TextUtils.isEmpty(dataCollection.name) ? deviceInfo.getBluetoothDevice().getName() : dataCollection.name;
        dataCollection.refreshStatus(deviceInfo);
        return dataCollection;
    }

    /**
     * Builds an address-only entry. The address is stored without colons, and status is derived
     * from any connection manager.
     */
    private static DataCollection getDataCollection(String address, int index,
                                                    String accessoryType, String accessoryModel, String mask, String name) {
        DataCollection dataCollection = new DataCollection();
        dataCollection.address = LeUtils.removeColon(address);
        dataCollection.index = index;
        dataCollection.accessoryType = accessoryType;
        dataCollection.accessoryModel = accessoryModel;
        dataCollection.appendMask = mask;
        dataCollection.name = name;
        dataCollection.refreshStatus(null);
        return dataCollection;
    }

    /**
     * Integer fields use Integer.MIN_VALUE to mean "not available", which is serialised as an
     * empty string. status defaults to 0.
     */
    public static class DataCollection {
        public String accessoryModel, accessoryType;

        public String address;

        public String name, appendMask;

        public int index;
        public int status = 0;

        public int batteryLevel = Integer.MIN_VALUE;

        public int temp = Integer.MIN_VALUE;

        public int humidity = Integer.MIN_VALUE;

        public int batteryPercentage = Integer.MIN_VALUE;

        public int relayState = Integer.MIN_VALUE;
        public int tirePressure = Integer.MIN_VALUE;
        public String timestamp = null;
        private int rawData = Integer.MIN_VALUE;

        /**
         * With a device info, its status is used directly. Otherwise status becomes 1 if a
         * connection manager for this address has a connected callback, and stays 0 if there is no
         * manager or no callback.
         */
        public void refreshStatus(BaseDeviceInfo<?> deviceInfo) {
            if (deviceInfo != null) {
                status = deviceInfo.getStatus();
                return;
            }
            BluetoothLeConnectManager manager = BluetoothLeConnectManager.getInstance(address);
            if (manager == null) {
                return;
            }
            LeConnectCallback callback = (LeConnectCallback) manager.getListener();
            if (callback == null) {
                return;
            }
            status = callback.isConnected() ? 1 : 0;
        }
    }
}
