/*
 * Builds the parameter list for a BAA accessory alarm event. The accessory index goes first as
 * hex, followed by one of two layouts: beacon fields from MessageBID for index 255 or 254, or
 * accessory fields from MessageBAS for index 0 to 9. Any other index gets no accessory fields. In
 * both layouts a placeholder append mask is added, the optional fields it enables follow, and the
 * placeholder is then replaced by the mask's final string. Eleven GNSS and cell slots and two
 * empty fields close the list.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.text.TextUtils;

import com.ralravex.bluetooth.BluetoothLeScannerManager;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.BASAccessoryAppendMask;
import com.ralravex.dashcam.device.executetask.trackair.message.BIDAccessoryAppendMask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class RespEventBAA extends BaseRespMessage {
    /**
     * Accessory index
     *
     * @see com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS#getAccessoryTypeStr
     * @see com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS#getAccessoryModelStr
     */
    public int index;
    /**
     * Sent as its integer, 0 or 1, only when the BAS mask enables the status field; defaults to
     * available.
     */
    @Status
    public int status = Status.AVAILABLE;
    /**
     * Alarm Type
     */
    @AlarmType
    public int alarmType;
    /**
     * Bluetooth address of the accessory. It is sent through LeUtils.removeColon, and it is used
     * to look up the beacon index in the 255/254 case and to fetch the scanned device name when no
     * configured name exists.
     */
    public String address;

    /**
     * Optional readings. When this is null, every reading field the mask enables is sent as an
     * empty string.
     */
    public AlarmInfo alarmInfo;

    @Override
    public String[] encodeParams() {
        // Fields are appended in a fixed order, and each enabled mask bit adds its fields where
        // its check appears, so reordering the checks changes the message layout.
        List<String> paramList = new ArrayList<>();
        // The index goes out as upper-case hex: 10 becomes "A", 255 becomes "FF" and 254 becomes
        // "FE".
        paramList.add(Integer.toHexString(index).toUpperCase());
        if (index == Index.WKF300 || index == Index.OTHER) {
            // The index field has already been written from the original value. The field is now
            // overwritten with the beacon index MessageBID finds for the address, the model and
            // mask lookups below use that beacon index, and the object keeps it after the call.
            index = MessageBID.getIndexByAddress(address);
            paramList.add("3");
            paramList.add(MessageBID.getBeaconIDModelStr(index));
            // alarmType is turned into upper-case hex before strWithPrefixZero is applied with 2.
            // For example, ABOVE_TIRE_PRESSURE 15 gives "F" and RELAY_EVENT_NOTIFY 21 gives "15".
            paramList.add(NumberUtils.strWithPrefixZero(Integer.toHexString(alarmType).toUpperCase(), 2));
            // Remembers where the mask placeholder sits so it can be replaced once the optional
            // fields have been appended.
            int appendMaskPos = paramList.size();
            String appendMaskStr = MessageBID.getAccessoryAppendMaskStr(index);
            BIDAccessoryAppendMask appendMask = new BIDAccessoryAppendMask(appendMaskStr);
            paramList.add(appendMaskStr);
            if (appendMask.isAccessoryMacEnable()) {
                paramList.add(LeUtils.removeColon(address));
            }
            if (appendMask.isAccessoryBatteryLevelEnable()) {
                // Integer.MIN_VALUE marks the reading as unset. An unset level still adds an empty
                // field, so the fields after it keep their positions.
                if (alarmInfo != null && alarmInfo.batteryLevel != AlarmInfo.INT_VALUE_DEFAULT) {
                    paramList.add(String.valueOf(alarmInfo.batteryLevel));
                } else {
                    paramList.add("");
                }
            }
            // Update append mask
            paramList.set(appendMaskPos, appendMask.getFinalMaskStr(4));
        } else {
            // An index outside 0 to 9 that is neither 255 nor 254 adds no accessory fields,
            // leaving only the hex index before the GNSS and cell part.
            if (index >= 0 && index <= 9) {
                paramList.add(MessageBAS.getAccessoryTypeStr(index));
                paramList.add(MessageBAS.getAccessoryModelStr(index));
                paramList.add(NumberUtils.strWithPrefixZero(Integer.toHexString(alarmType).toUpperCase(), 2));
                int appendMaskPos = paramList.size();
                String appendMaskStr = MessageBAS.getAccessoryAppendMaskStr(index);
                BASAccessoryAppendMask appendMask = new BASAccessoryAppendMask(appendMaskStr);
                paramList.add(appendMaskStr);
                if (appendMask.isAccessoryNameEnable()) {
                    String accessoryName = MessageBAS.getAccessoryNameStr(index);
                    // A configured name takes priority. When it is null or empty, the name of the
                    // scanned device with this address is used instead.
                    if (TextUtils.isEmpty(accessoryName)) {
                        accessoryName = BluetoothLeScannerManager.getDevice(address).getName();
                    }
                    paramList.add(accessoryName);
                }
                if (appendMask.isAccessoryMacEnable()) {
                    paramList.add(LeUtils.removeColon(address));
                }
                if (appendMask.isAccessoryStatusEnable()) {
                    paramList.add(String.valueOf(status));
                }
                if (appendMask.isAccessoryBatteryLevelEnable()) {
                    if (alarmInfo != null && alarmInfo.batteryLevel != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.batteryLevel));
                    } else {
                        paramList.add("");
                    }
                }
                if (appendMask.isAccessoryTempEnable()) {
                    if (alarmInfo != null && alarmInfo.temp != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.temp));
                    } else {
                        paramList.add("");
                    }
                }
                if (appendMask.isAccessoryHumidityEnable()) {
                    if (alarmInfo != null && alarmInfo.humidity != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.humidity));
                    } else {
                        paramList.add("");
                    }
                }
                // Event notification data is two fields that are always empty here; they are still
                // added so that later fields keep their positions.
                if (appendMask.isAccessoryEventNotificationDataEnable()) {
                    paramList.add("");
                    paramList.add("");
                }
                if (appendMask.isAccessoryTirePressureEnable()) {
                    if (alarmInfo != null && alarmInfo.tirePressure != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.tirePressure));
                    } else {
                        paramList.add("");
                    }
                }
                // The timestamp is a string, so null rather than Integer.MIN_VALUE marks it unset.
                if (appendMask.isAccessoryTirePressureTimestampEnable()) {
                    if (alarmInfo != null && alarmInfo.timestamp != null) {
                        paramList.add(alarmInfo.timestamp);
                    } else {
                        paramList.add("");
                    }
                }
                // Enhanced temperature adds one empty field when enabled; magnet data below adds
                // three.
                if (appendMask.isAccessoryEnhancedTemperatureEnable()) {
                    paramList.add("");
                }
                if (appendMask.isAccessoryMagnetDataEnable()) {
                    paramList.add("");
                    paramList.add("");
                    paramList.add("");
                }
                if (appendMask.isAccessoryBatteryPercentEnable()) {
                    if (alarmInfo != null && alarmInfo.batteryPercent != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.batteryPercent));
                    } else {
                        paramList.add("");
                    }
                }
                // Relay data is two fields, in this order: the configuration result, then the
                // relay state. Each is empty when unset.
                if (appendMask.isRelayDataEnable()) {
                    if (alarmInfo != null && alarmInfo.relayConfigResult != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.relayConfigResult));
                    } else {
                        paramList.add("");
                    }
                    if (alarmInfo != null && alarmInfo.relayState != AlarmInfo.INT_VALUE_DEFAULT) {
                        paramList.add(String.valueOf(alarmInfo.relayState));
                    } else {
                        paramList.add("");
                    }
                }
                // Update original mask
                paramList.set(appendMaskPos, appendMask.getFinalMaskStr(4));
            }
        }
        // GNSS info at 0..6, cell info from 7
        String[] gnssCellParams = new String[11];
        // The fillers write into a fresh 11-slot array rather than paramList, whose length varies
        // with the mask. Any slot they leave null is turned into an empty string in the loop
        // below.
        GNSSInfoManager.fillGNSSInfo(cmd, gnssCellParams, 0);
        CellInfoNetworkDataManager.fillCellInfo(cmd, gnssCellParams, 7);

        for (String param : gnssCellParams) {
            paramList.add(param == null ? "" : param);
        }
        // Two trailing empty fields end every BAA list, so 13 fields follow the accessory part.
        paramList.add("");
        paramList.add("");
        return paramList.toArray(new String[0]);
    }

    /**
     * Readings attached to one alarm. A field left at Integer.MIN_VALUE, or a null timestamp, is
     * encoded as an empty string, so a real reading equal to Integer.MIN_VALUE cannot be sent.
     */
    public static class AlarmInfo {
        private static final int INT_VALUE_DEFAULT = Integer.MIN_VALUE;
        public int batteryLevel = INT_VALUE_DEFAULT;
        public int temp = INT_VALUE_DEFAULT;
        public int humidity = INT_VALUE_DEFAULT;

        public int tirePressure = INT_VALUE_DEFAULT;
        public String timestamp = null;

        public int batteryPercent = INT_VALUE_DEFAULT;

        public int relayState = INT_VALUE_DEFAULT;
        public int relayConfigResult = INT_VALUE_DEFAULT;
    }

    /**
     * Alarm codes, sent as upper-case hex; for example, DOOR_OPEN 19 goes out as "13". Codes 5, 6
     * and 10 to 12 are not defined here.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmType {
        int BELOW_LOW_TEMP = 1;
        int ABOVE_HIGH_TEMP = 2;
        int IN_LOW_HIGH_TEMP = 3;

        int WKF300_PUSH = 4;

        int BELOW_HUMIDITY = 7;
        int ABOVE_HUMIDITY = 8;
        int IN_LOW_HIGH_HUMIDITY = 9;

        int VOLTAGE_LOW = 0;
        int BEACON_EVENT_NOTIFY = 13;

        int BELOW_TIRE_PRESSURE = 14;
        int ABOVE_TIRE_PRESSURE = 15;
        int IN_LOW_HIGH_TIRE_PRESSURE = 16;

        int NO_AVAILABLE_ACCESSORY_DETECTED = 17;
        int AVAILABLE_ACCESSORY_DETECTED = 18;

        int DOOR_OPEN = 19;
        int DOOR_CLOSED = 20;
        int RELAY_EVENT_NOTIFY = 21;
    }

    /**
     * Values carried by the status field.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        int UNAVAILABLE = 0;
        int AVAILABLE = 1;
    }

    /**
     * Index values that switch encodeParams to the MessageBID layout; values 0 to 9 use the
     * MessageBAS layout instead.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Index {
        int WKF300 = 255;
        int OTHER = 254;
    }

    /**
     * Values held in AlarmInfo.relayConfigResult, sent as decimal text.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RelayConfigResult {
        int CFG_UPDATED_SUCCESS = 0;
        int ERROR_IN_CONNECTING = 1;
        int CURR_PWD_IS_INCORRECT = 2;
        int PWD_UPDATE_ERROR = 3;
        int RELAY_OPEN_OR_CLOSE_ERROR = 0X04;
    }

    /**
     * Values held in AlarmInfo.relayState, sent as decimal text.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RelayState {
        int CLOSED = 0;
        int OPENED = 1;
    }
}
