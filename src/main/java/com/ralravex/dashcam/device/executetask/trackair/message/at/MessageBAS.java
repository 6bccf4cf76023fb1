/*
 * Handles the BAS AT command for up to ten Bluetooth accessory slots. Each slot's settings live in
 * TrackAirMMKV under a key prefix plus the slot number. encodeParams turns one slot's stored
 * values into an ordered field array. checkParams validates an incoming field array, using a
 * per-type checker for the variable-length accessory parameters in the middle. getParamsValues
 * folds those middle fields into one comma-joined string. The static helpers find a slot by
 * Bluetooth address and parse that slot's parameter string into typed objects such as
 * RelaySensorParams.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BAS
 */

public class MessageBAS extends BaseAtMessage {
    /**
     * Highest slot number; slots run 0 to 9, and every loop over slots in this class uses this
     * bound inclusively.
     */
    public static final int MAX_INDEX = 9;
    /**
     * The BAS Accessory Type
     *
     * @see com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS.AccessoryType
     */
    private static final String KEY_ACCESSORY_TYPE = "AT+GTBASACCESSORY_TYPE";
    /**
     * The BAS Accessory Model
     *
     * @see AccessoryModel
     */
    private static final String KEY_ACCESSORY_MODEL = "AT+GTBASACCESSORY_MODEL";
    /**
     * The BAS Accessory Name [string]
     */
    private static final String KEY_ACCESSORY_NAME = "AT+GTBASACCESSORY_NAME";
    /**
     * The BAS Accessory Bluetooth MAC [0-9a-fA-F] Default=FFFFFFFFFFFF.
     */
    private static final String KEY_ACCESSORY_MAC = "AT+GTBASACCESSORY_MAC";
    /**
     * The BAS Accessory BT Manufacturer Data Append Mask. [0-9a-fA-F]*4
     * Default=FFFF
     */
    private static final String KEY_ACCESSORY_APPEND_MASK = "AT+GTBASACCESSORY_APPEND_MASK";
    /**
     * The BAS Accessory Read Interval [10-86400]
     * Default=30
     */
    private static final String KEY_READ_INTERVAL = "AT+GTBASREAD_INTERVAL";
    /**
     * The BAS Low Voltage Threshold [0-5000]
     * Default=2400
     */
    private static final String KEY_LOW_VOLTAGE_THRESHOLD = "AT+GTBASLOW_VOLTAGE_THRESHOLD";
    /**
     * bas params
     */
    private static final String KEY_ACCESSORY_PARAMETERS_ = "AT+GTBASACCESSORY_PARAMETERS_";

    /**
     * The BAS Output ID [0-1]
     */
    private static final String KEY_OUTPUT_ID = "AT+GTBASOUTPUT_ID";
    /**
     * The BAS Output Status [0-1]
     * 1. Set the status of the relay output
     */
    private static final String KEY_OUTPUT_STATUS = "AT+GTBASOUTPUT_STATUS";
    /**
     * The BAS Output Duration [0-255]
     */
    private static final String KEY_DURATION = "AT+GTBASDURATION";
    /**
     * The BAS Output Relay Switching Times [0-255]
     * Default=0
     */
    private static final String KEY_TOGGLE_TIMES = "AT+GTBASTOGGLE_TIMES";


    /**
     * Storage key prefixes in field order, with null where a field has no stored value of its own:
     * the slot index, the parameter count and the padding entries.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                /* 1 */null,//The BAS Index [0-9]
                /* 2 */KEY_ACCESSORY_TYPE,
                /* 3 */KEY_ACCESSORY_MODEL,
                /* 4 */KEY_ACCESSORY_NAME,
                /* 5 */KEY_ACCESSORY_MAC,
                /* 6 */KEY_ACCESSORY_APPEND_MASK,
                /* 7 */KEY_READ_INTERVAL,
                /* 8 */KEY_LOW_VOLTAGE_THRESHOLD,
                /* 9 */null,//The BAS Number Of Parameters [integer]
                /* 10 */KEY_ACCESSORY_PARAMETERS_,
                /* 11 */null,
                /* 12 */KEY_OUTPUT_ID,
                /* 13 */KEY_OUTPUT_STATUS,
                /* 14 */KEY_DURATION,
                /* 15 */KEY_TOGGLE_TIMES,
                /* 16 */null,
                /* 17 */null,

        };
    }

    /**
     * Builds the outgoing fields for the slot given by curEncodeParamValue, read from storage with
     * defaults for unsaved values. For type "13" the result is index, type, model, name, MAC,
     * mask, interval, threshold, null, parameter string, null, output id, status, duration, toggle
     * times, null, null.
     */
    @Override
    public String[] encodeParams() {
        // The value is narrowed to an int slot number, the same 0 to MAX_INDEX range that
        // getMultipleEncodeParam produces.
        final int i = (int) curEncodeParamValue;
        final String type = getAccessoryTypeStr(i);
        // The accessory parameters take one extra slot only when the type is not "0" or "1". The
        // array is 17 entries long then, and 16 for types "0" and "1", so the later fields shift by one.
        final boolean hasParams = !AccessoryType.NO_BLUETOOTH_ACCESSORY.equals(type)
                && !AccessoryType.ESCORT_BLUETOOTH_ACCESSORY.equals(type);
        String[] is = new String[hasParams ? 17 : 16];
        is[0] = String.valueOf(i);
        is[1] = type;
        is[2] = getAccessoryModelStr(i);
        is[3] = getAccessoryNameStr(i);
        is[4] = getAccessoryMACStr(i);
        is[5] = getAccessoryAppendMaskStr(i);
        is[6] = getReadIntervalStr(i);
        is[7] = getLowVoltageThresholdStr(i);
        is[8] = null;
        // From here on, positions depend on hasParams, so a running index is used instead of fixed
        // slots.
        int index = 9;
        if (hasParams) {
            is[9] = getAccessoryParametersStr(i);
            index++;
        }
        is[index++] = null;
        is[index++] = getOutputIDStr(i);
        is[index++] = getOutputStatusStr(i);
        is[index++] = getDurationStr(i);
        is[index++] = getToggleTimesStr(i);
        is[index++] = null;
        is[index] = null;
        return is;
    }

    /**
     * @param params 要检查的参数,包含参数值
     * @return 参数是否正确
     */
    @Override
    public boolean checkParams(String[] params) {
        // The accessory parameters start at params[10], the same position as
        // AbsAccessoryParametersChecker.START_INDEX. params[0] is not checked here, params[1] is
        // the slot index, and params[9] the parameter count.
        final int i = 10;
        // Length limits come first so the pattern checks below only see strings of a bounded size.
        // The model and the MAC may be empty; any other MAC must be exactly 12 characters.
        boolean paramsLengthCheck = super.checkParams(params)
                && params[1].length() == 1 //index
                && params[2].length() <= 2//accessory type
                && (params[3].length() == 1 || params[3].isEmpty())//model 可为空
                && params[4].length() <= 20
                && (params[5].length() == 12 || params[5].isEmpty())
                && params[6].length() <= 4
                && params[7].length() <= 5
                && params[8].length() <= 4;
        // Expressions like i - 8 are params[2] through params[8]. The accepted type values are 0,
        // 1, 4, 6, 12 and 13, and the accepted models are 0 and 4.
        boolean ret = paramsLengthCheck
                && MatcherUtil.matchesRange0_9(params[1])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 4, 6, 12, 13), params[i - 8])
                && MatcherUtil.matcherArr(Arrays.asList(0, 4), params[i - 7])
                && MatcherUtil.matchesDeviceName(params[i - 6])
                && MatcherUtil.matchesBTMac(params[i - 5])
                && MatcherUtil.matchesRange0_FFFF(params[i - 4])
                && MatcherUtil.matchesRangeDEC(params[i - 3], 10, 86400)
                && MatcherUtil.matchesRangeDEC(params[i - 2], 0, 5000);
        if (!ret) return false;
        // Returns how many accessory-parameter fields the type uses: 0 for types "0" and "1", 5
        // for "4" and "13", 7 for "12", 10 for "6". It returns -1 when the type has no checker or
        // the fields fail.
        int lastIndex = AbsAccessoryParametersChecker.check(params, params[i - 8], params[i - 7]);
        if (lastIndex == -1) return false;
        // The array must be at least lastIndex + 16 long. For a relay with 5 parameters, that
        // means 21 entries, so the output fields at params[16] to params[19] all exist before they
        // are read.
        if ((lastIndex + i + 1 + 4) >= params.length) {
            return false;
        }
        // Skips the accessory parameters plus the one padding entry after them. For type "0",
        // lastIndex becomes 11 and params[10] is the skipped entry.
        lastIndex += i + 1;
        // The four output fields in order: output id 0-1, status 0-1, duration 0-255, toggle times
        // 0-255.
        ret = MatcherUtil.matchesRange0_1(params[lastIndex++])
                && MatcherUtil.matchesRange0_1(params[lastIndex++])
                && MatcherUtil.matchesRange0_255(params[lastIndex++])
                && MatcherUtil.matchesRange0_255(params[lastIndex++]);
        return ret;
    }

    /**
     * Rebuilds the received fields as a fixed 19-entry array. Entries 0 to 9 are copied as
     * received, entry 10 holds all accessory parameters joined into one string, and entries 11 to
     * 18 come from the tail of the input.
     */
    @Override
    public String[] getParamsValues() {
        final String[] is = new String[19];
        final String type = params[2];
        final String model = params[3];
        // Types "0" and "1" carry no accessory parameters, so they take the null branch below and
        // use a different tail window.
        final boolean lastIndexEnd = AccessoryType.NO_BLUETOOTH_ACCESSORY.equals(type)
                || AccessoryType.ESCORT_BLUETOOTH_ACCESSORY.equals(type);
        //下面的语句，把数组拆分成，两部分，一部分是参数直达,一部分作为parameter
        System.arraycopy(params, 0, is, 0, 10);
        // The tail is located by counting back from the end of params, so its position does not
        // depend on how many accessory parameters sit in the middle. For types "0" and "1" the
        // 8-entry window starts one entry earlier, which leaves out the final entry.
        System.arraycopy(params, params.length - (lastIndexEnd ? 9 : 8), is, 11, 8);
        if (lastIndexEnd) {
            is[10] = null;
        } else {//append bas params
            // Joins params[10] onward for the type's parameter count. For type "4" that gives
            // "p0,p1,p2,p3,p4" taken from params[10] to params[14].
            is[10] = AbsAccessoryParametersChecker.getParams(params, type, model);

        }
        return is;
    }


    /**
     * SOURCE retention means these annotations exist only for source checks. At runtime the types
     * are compared as plain strings with equals.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccessoryType {
        /**
         * 0-不适用
         */
        String NO_BLUETOOTH_ACCESSORY = "0";
        /**
         * 1-逸创智能Bluetooth Accessory
         */
        String ESCORT_BLUETOOTH_ACCESSORY = "1";
        /**
         * <p>
         * 3-Bluetooth Beacon Accessory *通用报警
         * 6-multi-functional Bluetooth beacon sensor Accessory *多功能报警
         */
        String BLUETOOTH_BEACON_ACCESSORY = "3";
        /**
         * Type "6" has its own checker, Accessory6Checker. Type "3" has none and is not in the
         * list that checkParams accepts.
         */
        String MULTI_FUNCTIONAL_BEACON_SENSOR = "6";
        /**
         * 4-CAN Accessory
         */
        String CANBUS = "4";
        /**
         * 12-Bluetooth Tire Pressure Monitor Sensor Accessory *胎压报警
         */
        String BLE_TPMS_SENSOR = "12";
        /**
         * RELAY_BLUETOOTH_ACCESSORY 13 输出控制器
         */
        String RELAY_BLUETOOTH_ACCESSORY = "13";
    }

    /**
     * Accessory Model
     * AT+GTBASACCESSORY_MODEL
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccessoryModel {
        /**
         * The BAS Accessory Type =1
         */
        String WRL300 = "0";

        /**
         * The BAS Accessory Type =3
         * 通用
         */
        String ATP100_102 = "0";

        /**
         * BLE_TPMS_SENSOR
         * AccessoryType = 12
         */
        String TD_BLE = "0";

        /**
         * MULTI_FUNCTIONAL_BEACON_SENSOR
         * AccessoryType = 6
         * the model="4" means for temperature and humidity sensor
         */
        String WMS301 = "4";

        /**
         * CANBUS
         * AccessoryType = 4
         * the model="0" means for BLE-Corded_CAN100
         */
        String BLE_CAN100 = "0";

    }


    /**
     * 通用设备报警类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommonAlarmMode {
        /**
         * "0" -disable
         */
        String DISABLE = "0";
        /**
         * "1" -alarm when the value is inside the range
         */
        String WITHIN = "1";
        /**
         * "2" -alarm when the value is outside the range
         */
        String OUTSIDE = "2";
        /**
         * "3" -alarm when the input change from one to zero in the range
         */
        String REPORT_ONCE = "3";
    }


    /**
     * params[1], the BAS slot index, tells apart the messages for different slots.
     */
    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        return 1;
    }

    /**
     * Returns the ten slot numbers 0 to MAX_INDEX as boxed Integers, one per slot.
     */
    @Override
    public List<Object> getMultipleEncodeParam() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= MAX_INDEX; i++) {
            list.add(i);
        }
        return list;
    }


    //////将每个参数封装为静态方法，调用更方便////////////////////////////////////////////////////////////////////////

    /**
     * Accessory Type
     * AT+GTBASACCESSORY_TYPE
     */
    @AccessoryType
    public static String getAccessoryTypeStr(int index) {
        // Keys append the slot number to the prefix, so slot 3's type lives under
        // KEY_ACCESSORY_TYPE + "3". A slot never saved reads as type "0".
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_TYPE + index, AccessoryType.NO_BLUETOOTH_ACCESSORY);
    }

    /**
     * Accessory Model
     * AT+GTBASACCESSORY_MODEL
     */
    @AccessoryModel
    public static String getAccessoryModelStr(int index) {
        // An unsaved model reads as "0". Several AccessoryModel constants share that value, so the
        // type is needed to tell what it means.
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_MODEL + index, AccessoryModel.WRL300);
    }

    /**
     * Accessory Name
     * AT+GTBASACCESSORY_NAME
     */
    public static String getAccessoryNameStr(int index) {
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_NAME + index, "");
    }

    /**
     * Accessory MAC
     * AT+GTBASACCESSORY_MAC
     */
    public static String getAccessoryMACStr(int index) {
        // An unsaved MAC reads as twelve F characters, not as an empty string.
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_MAC + index, "FFFFFFFFFFFF");
    }

    /**
     * Accessory AppendMask
     * AT+GTBASACCESSORY_APPEND_MASK
     */
    public static String getAccessoryAppendMaskStr(int index) {
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_APPEND_MASK + index, "FFFF");
    }

    /**
     * The BAS Accessory Read Interval
     * Default=30
     */
    public static String getReadIntervalStr(int index) {
        return TrackAirMMKV.instance().get(KEY_READ_INTERVAL + index, "30");
    }

    /**
     * The BAS Low Voltage Threshold [0-5000]
     * Default=2400
     */
    public static String getLowVoltageThresholdStr(int index) {
        return TrackAirMMKV.instance().get(KEY_LOW_VOLTAGE_THRESHOLD + index, "2400");
    }


    /**
     * The BAS Accessory params
     * AT+GTBASACCESSORY_PARAMETERS_
     */
    public static String getAccessoryParametersStr(int index) {
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_PARAMETERS_ + index, "");
    }

    /**
     * Overwrites the slot's whole comma-separated parameter string; the string is not checked
     * here.
     */
    public static void saveAccessoryParametersStr(int index, String params) {
        TrackAirMMKV.instance().save(KEY_ACCESSORY_PARAMETERS_ + index, params);
    }

    /**
     * Output ID
     * AT+GTBASOUTPUT_ID
     */
    public static String getOutputIDStr(int index) {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_ID + index, "0");
    }

    /**
     * Output Status
     * AT+GTBASOUTPUT_STATUS
     */
    public static String getOutputStatusStr(int index) {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_STATUS + index, "0");
    }

    /**
     * The duration when the output status is 1, default 0
     * AT+GTBASDURATION
     */
    public static String getDurationStr(int index) {
        return TrackAirMMKV.instance().get(KEY_DURATION + index, "0");
    }

    /**
     * the relay output toggle times
     * AT+GTBASTOGGLE_TIMES
     */
    public static String getToggleTimesStr(int index) {
        return TrackAirMMKV.instance().get(KEY_TOGGLE_TIMES + index, "0");
    }


    //////辅助方法，参数转int等////////////////////////////////////////////////////////////////////////
    public static int getOutputStatus(int index) {
        // Converts the stored output status string with NumberUtils.parseInt.
        return NumberUtils.parseInt(getOutputStatusStr(index));
    }

    public static int getDuration(int index) {
        return NumberUtils.parseInt(getDurationStr(index));
    }

    public static int getToggleTimes(int index) {
        return NumberUtils.parseInt(getToggleTimesStr(index));
    }

    /**
     * 获取设备的index值
     *
     * @param deviceAddress 带":"号的
     * @return 获取index值
     */
    public static int getIndexByAddress(String deviceAddress) {
        // Returns Integer.MIN_VALUE as the "no slot" marker, both when MessageBTS.isEnable() is
        // false and when no slot matches.
        if (!MessageBTS.isEnable()) {
            return Integer.MIN_VALUE;
        }
        // Stored MACs have no colons, so "AA:BB:CC:DD:EE:FF" is compared as "AABBCCDDEEFF". The
        // comparison is case-sensitive.
        String filteredAddress = LeUtils.removeColon(deviceAddress);
        for (int i = 0; i <= MAX_INDEX; i++) {
            // Slots of type "0" are skipped even if their stored MAC matches.
            if (AccessoryType.NO_BLUETOOTH_ACCESSORY.equals(getAccessoryTypeStr(i))) {
                continue;
            }
            // The first matching slot wins when several share a MAC. The slot's type is not
            // compared with what the caller expects.
            if (filteredAddress.equals(getAccessoryMACStr(i))) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 获取满足当前可以使用的mac地址，条件:
     * 1. mac不为空
     * 2. type 相同
     * 3. model 相同
     *
     * @return list
     */
    public static List<String> getAvailableMacList(String type,
                                                   @MessageBAS.AccessoryModel String model) {
        // Returns null rather than an empty list both when MessageBTS is disabled and when no slot
        // matches.
        if (!MessageBTS.isEnable()) {
            return null;
        }
        // The list is only created on the first match, which is why a result with no matches stays
        // null.
        List<String> list = null;
        for (int i = 0; i <= MAX_INDEX; i++) {
            if (type.equals(getAccessoryTypeStr(i))
                    && model.equals(getAccessoryModelStr(i))) {
                String mac = getAccessoryMACStr(i);
                // A slot with no saved MAC reports twelve F characters, which is not empty, so an
                // unsaved slot whose type and model match is included.
                if (!TextUtils.isEmpty(mac)) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(mac);
                }
            }
        }
        return list;
    }

    /**
     * Returns null when no slot holds the address. The stored parameter string is passed along,
     * but this constructor only keeps the slot index and the threshold.
     */
    public static EscortBluetoothAccessoryParams getEscortBluetoothAccessoryParams(String deviceAddress) {
        int index = getIndexByAddress(deviceAddress);
        if (index == Integer.MIN_VALUE) {
            return null;
        }
        // The split keeps trailing empty fields because of the -1 limit, so "1,a,b,," yields five
        // entries. An empty string yields one empty entry.
        return new EscortBluetoothAccessoryParams(index,
                NumberUtils.parseInt(getLowVoltageThresholdStr(index)),
                getAccessoryParametersStr(index).split(",", -1)
        );
    }

    /**
     * Looks up the slot by address and parses its ten temperature and humidity fields. Missing
     * fields fall back to the defaults in MultiFunBeaconSensorParams.
     */
    public static MultiFunBeaconSensorParams getMultiFunBeaconSensorParams(String deviceAddress) {
        int index = getIndexByAddress(deviceAddress);
        if (index == Integer.MIN_VALUE) {
            return null;
        }
        return new MultiFunBeaconSensorParams(index,
                NumberUtils.parseInt(getLowVoltageThresholdStr(index)),
                getAccessoryParametersStr(index).split(",", -1)
        );
    }

    /**
     * Same lookup as above, parsed as tire pressure fields. The first stored field is skipped by
     * the BLETmpsSensorParams constructor.
     */
    public static BLETmpsSensorParams getBLETmpsSensorParams(String deviceAddress) {
        int index = getIndexByAddress(deviceAddress);
        if (index == Integer.MIN_VALUE) {
            return null;
        }
        return new BLETmpsSensorParams(index,
                NumberUtils.parseInt(getLowVoltageThresholdStr(index)),
                getAccessoryParametersStr(index).split(",", -1)
        );
    }

    /**
     * Same lookup as above. Only the first stored field, the PIN code, is kept.
     */
    public static BLECanBusParams getBLECanBusParams(String deviceAddress) {
        int index = getIndexByAddress(deviceAddress);
        if (index == Integer.MIN_VALUE) {
            return null;
        }
        return new BLECanBusParams(index,
                NumberUtils.parseInt(getLowVoltageThresholdStr(index)),
                getAccessoryParametersStr(index).split(",", -1)
        );
    }

    /**
     * Goes through the address lookup first, so the result is null both when BTS is disabled and
     * when no slot holds the address.
     */
    public static RelaySensorParams getRelaySensorParams(String deviceAddress) {
        int index = getIndexByAddress(deviceAddress);
        if (index == Integer.MIN_VALUE) {
            return null;
        }
        return getRelaySensorParams(index);
    }

    /**
     * Also usable with a slot number directly, so it repeats the BTS check and the MIN_VALUE guard
     * itself.
     */
    public static RelaySensorParams getRelaySensorParams(int index) {
        if (!MessageBTS.isEnable()) {
            return null;
        }
        if (index == Integer.MIN_VALUE) {
            return null;
        }
        // Unlike the other factories, this one also parses the read interval and keeps the stored
        // MAC, for the connectable params type.
        return new RelaySensorParams(index,
                NumberUtils.parseInt(getLowVoltageThresholdStr(index)),
                NumberUtils.parseInt(getReadIntervalStr(index)),
                getAccessoryParametersStr(index).split(",", -1),
                getAccessoryMACStr(index)
        );
    }

    /**
     * After a password change, stores the new password in both password fields. For example,
     * "1,111111,222222,," becomes "1,222222,222222,,". Nothing happens when no slot matches.
     */
    public static void changeRelayPwdToNewPwd(String deviceAddress) {
        RelaySensorParams relaySensorParams = getRelaySensorParams(deviceAddress);
        if (relaySensorParams == null) {
            return;
        }
        // Only the parameter string is rewritten; the slot's other stored values stay as they are.
        saveAccessoryParametersStr(relaySensorParams.index, relaySensorParams.encodeParamsForPwd());
    }

    /**
     * The extra value is params[1], the slot index of this message.
     */
    @Override
    public String[] getExtraAckParams() {
        return new String[]{
                params[1]
        };
    }

    @Override
    public boolean isCacheInstance() {
        return false;
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    /**
     * Checks and joins the type-specific accessory parameters, which start at params[10].
     * Subclasses supply the field count and the rules; a new instance is made for each call.
     */
    public static abstract class AbsAccessoryParametersChecker {
        /**
         * 开始bas参数的索引
         */
        public static final int START_INDEX = 10;
        /**
         * The accessory model field from the message. Each subclass accepts only one model value.
         */
        String accessoryModel;

        /**
         * The smallest array length accepted for any type that has a checker, before that type's
         * own field count is added.
         */
        private static final int TOTAL_MIN_LENGTH =
                18;


        public AbsAccessoryParametersChecker(String accessoryModel) {
            this.accessoryModel = accessoryModel;
        }

        /**
         * Joins params[START_INDEX] onward, getTypeParamsLength() entries in all, with commas and
         * no trailing comma. A length of 0 gives an empty string.
         */
        final String getParams(String[] params) {
            StringBuilder sb = new StringBuilder();
            int length = getTypeParamsLength();
            for (int i = 0; i < length; i++) {
                // Reads past the checked fields as well. Types "4" and "13" check only the first
                // few of their five entries but join all five.
                sb.append(params[START_INDEX + i]);
                if (i != length - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        abstract boolean checkParams(String[] params);

        /**
         * @return bas 参数的长度
         */
        abstract int getTypeParamsLength();

        /**
         * Returns the number of type fields on success and -1 on any failure. Type "0" has no
         * checker and counts as success with 0 fields.
         */
        private static int check(String[] params, String accessoryType, String accessoryModel) {
            AbsAccessoryParametersChecker checker = getChecker(accessoryType, accessoryModel);
            if (checker != null) {
                int length = checker.getTypeParamsLength();
                // Type "6" with 10 fields needs at least 28 entries; type "1" with 0 fields needs
                // 18. The length check runs before checkParams so its index reads stay in bounds.
                if (params.length >= length + TOTAL_MIN_LENGTH) {
                    if (checker.checkParams(params)) {
                        return length;
                    }
                }
                return -1;
            } else {
                // Types without a checker, such as "3", are rejected here; only "0" is allowed
                // through with no fields.
                return AccessoryType.NO_BLUETOOTH_ACCESSORY.equals(accessoryType) ? 0 : -1;
            }
        }

        /**
         * Picks the checker by type alone. The model is only judged later, inside each checker's
         * checkParams.
         */
        private static AbsAccessoryParametersChecker getChecker(String type, String model) {
            if (AccessoryType.MULTI_FUNCTIONAL_BEACON_SENSOR.equals(type)) {
                return new Accessory6Checker(model);
            } else if (AccessoryType.BLE_TPMS_SENSOR.equals(type)) {
                return new Accessory12Checker(model);
            } else if (AccessoryType.CANBUS.equals(type)) {
                return new Accessory4Checker(model);
            } else if (AccessoryType.RELAY_BLUETOOTH_ACCESSORY.equals(type)) {
                return new Accessory13Checker(model);
            } else if (AccessoryType.ESCORT_BLUETOOTH_ACCESSORY.equals(type)) {
                return new Accessory1Checker(model);
            } else {
                return null;
            }
        }

        /**
         * Returns an empty string when the type has no checker.
         */
        private static String getParams(String[] params, String accessoryType, String accessoryModel) {
            AbsAccessoryParametersChecker abs = getChecker(accessoryType, accessoryModel);
            if (abs != null) {
                return abs.getParams(params);
            }
            return "";
        }
    }

    /**
     * Checker for type "4". It expects five fields, of which only the first, the PIN code, is
     * validated.
     */
    private static class Accessory4Checker extends AbsAccessoryParametersChecker {

        /**
         * 构造函数
         *
         * @param accessoryModel 参考AccessoryModel.Xxx
         */
        public Accessory4Checker(String accessoryModel) {
            super(accessoryModel);
        }

        /**
         * The model must be "0" (BLE_CAN100). The PIN must be 4 or 6 characters and a number from
         * 0 to 999999, so "1234" passes and "12345" fails on length.
         */
        @Override
        boolean checkParams(String[] params) {
            //CAN 版 model 为 BLE_CAN100
            if (!AccessoryModel.BLE_CAN100.equals(accessoryModel)) {
                return false;
            }

            final int index = START_INDEX;
            //<PIN_Code>
            //Range     :4 或 6 位数字
            String pinCode = params[index];

            if (pinCode.length() != 4 && pinCode.length() != 6) return false;
            if (!MatcherUtil.matchesRangeDEC(pinCode, 0, 999999)) return false;

            return true;
        }

        @Override
        int getTypeParamsLength() {
            // Five fields are taken from params[10] to params[14], though only params[10] is
            // checked.
            return 5;
        }
    }

    /**
     * Checker for type "12": seven fields, the first unchecked and the next six validated.
     */
    private static class Accessory12Checker extends AbsAccessoryParametersChecker {
        /**
         * index数组， checkParams 中使用
         * 1.Alarm Mode [0-3]
         * 2.Low Pressure Threshold(PSI) [0-500] 如果设备收到的气压值低于低压门限值，平台则会报警 *气压低门限
         * 3.High Pressure Threshold(PSI) [0-500] 如果设备收到的气压值高于高压门限值，平台则会报警 *气压上门限
         * 4.Valid Range [1-10] 胎压报警的持续时间 * 报警持续时间
         * 5.Alarm Send Interval [0-86400]
         * 6.Available Validity Time [60-86400] 胎压传感器传回可用数据的有效时间 * 报警有效时长
         *
         * @param accessoryModel TD_BLE
         */
        public Accessory12Checker(String accessoryModel) {
            super(accessoryModel);
        }

        @Override
        boolean checkParams(String[] params) {
            // The model must be "0" (TD_BLE).
            if (!AccessoryModel.TD_BLE.equals(accessoryModel)) {
                return false;
            }
            // Starting at 1 leaves params[10] unchecked and maps the six named fields to
            // params[11] to params[16]. BLETmpsSensorParams skips its first entry the same way.
            int paramsIndex = 1;//先跳过第一个参数
            //1.Alarm Mode [0-3]
            final int tirePressureAlarmMode = START_INDEX + (paramsIndex++);
            //2.Low Pressure Threshold(PSI) 如果设备收到的气压值低于低压门限值，平台则会报警 *气压低门限
            final int lowTirePressure = START_INDEX + (paramsIndex++);
            //3.High Pressure Threshold(PSI) 如果设备收到的气压值高于高压门限值，平台则会报警 *气压上门限
            final int highTirePressure = START_INDEX + (paramsIndex++);
            //4.Valid Range [1-10] 胎压报警的持续时间 * 报警持续时间
            final int validity = START_INDEX + (paramsIndex++);
            //5.Alarm Send Interval [0-86400]
            final int alarmSendInterval = START_INDEX + (paramsIndex++);
            //6.Available Validity Time [60-86400] 胎压传感器传回可用数据的有效时间 * 报警有效时长
            final int availableValidityTime = START_INDEX + (paramsIndex++);

            // Besides the ranges, the low threshold must not exceed the high one: 150 and 300
            // pass, but 300 and 150 fail.
            return MatcherUtil.matchesRange0_3(params[tirePressureAlarmMode])
                    && MatcherUtil.matchesRangeDEC(params[lowTirePressure], 0, 500)
                    && MatcherUtil.matchesRangeDEC(params[highTirePressure], 0, 500)
                    && MatcherUtil.matchesRange1_10(params[validity])
                    && MatcherUtil.matchesRange0_86400(params[alarmSendInterval])
                    && MatcherUtil.matchesRangeDEC(params[availableValidityTime], 60, 86400)
                    && NumberUtils.parseInt(params[lowTirePressure]) <= NumberUtils.parseInt(params[highTirePressure]);//气压上限要大于等于下限
        }

        @Override
        int getTypeParamsLength() {
            // Seven counts the skipped leading field too.
            return 7;
        }
    }

    /**
     * Checker for type "13", the relay. Its parameters are an alarm flag, the old password, the
     * new password and two more fields.
     */
    private static class Accessory13Checker extends AbsAccessoryParametersChecker {
        /**
         * @param accessoryModel 参考AccessoryModel.Xxx
         */
        public Accessory13Checker(String accessoryModel) {
            super(accessoryModel);
        }

        @Override
        boolean checkParams(String[] params) {
            // The accepted model is "0", the TD_BLE value.
            if (!AccessoryModel.TD_BLE.equals(accessoryModel))
                return false;

            // Only params[10] to params[12] are checked. params[13] and params[14] are joined
            // without checks; encodeParamsForPwd writes them empty.
            int paramsIndex = START_INDEX;
            final int config_alarm = paramsIndex++;
            final int old_pwd = paramsIndex++;
            final int new_pwd = paramsIndex++;

            return MatcherUtil.matchesRange0_1(params[config_alarm])
                    && MatcherUtil.matchesPwd(params[old_pwd], 6, 6)
                    && MatcherUtil.matchesPwd(params[new_pwd], 6, 6);
        }

        @Override
        int getTypeParamsLength() {
            // Five fields, matching the five entries that encodeParamsForPwd produces.
            return 5;
        }
    }


    /**
     * 温湿度传感器的参数检查
     */
    private static class Accessory6Checker extends AbsAccessoryParametersChecker {

        /**
         * 构造函数
         * <p>
         * <modelName：WMS301
         *
         * @param accessoryModel 参考AccessoryModel.Xxx
         */
        public Accessory6Checker(String accessoryModel) {
            super(accessoryModel);
        }


        /**
         * The model must be "4" (WMS301). Ten fields follow: mode, low, high, validity and
         * interval for temperature, then the same five for humidity.
         */
        @Override
        boolean checkParams(String[] params) {
            //<modelName：WMS301
            if (!AccessoryModel.WMS301.equals(accessoryModel)) {
                return false;
            }

            final int index = START_INDEX;
            int paramsIndex = 0;

            final int temp = index + (paramsIndex++);
            final int temp_low_threshold = index + (paramsIndex++);
            final int temp_high_threshold = index + (paramsIndex++);
            final int temp_alarm_validity_time = index + (paramsIndex++);
            final int temp_alarm_interval = index + (paramsIndex++);

            final int humidity = index + (paramsIndex++);
            final int humidity_low_threshold = index + (paramsIndex++);
            final int humidity_high_threshold = index + (paramsIndex++);
            final int humidity_alarm_validity_time = index + (paramsIndex++);
            final int humidity_alarm_interval = index + (paramsIndex++);

            // Temperature thresholds are -40 to 80 and humidity thresholds 0 to 100. Both
            // intervals are 30 to 43200, and both validities are 1 to 10.
            boolean ret = MatcherUtil.matchesRange0_3(params[temp])
                    && MatcherUtil.matchesRangeDEC(params[temp_low_threshold], -40, 80)
                    && MatcherUtil.matchesRangeDEC(params[temp_high_threshold], -40, 80)
                    && MatcherUtil.matchesRange1_10(params[temp_alarm_validity_time])
                    && MatcherUtil.matchesRangeDEC(params[temp_alarm_interval], 30, 43200)

                    && MatcherUtil.matchesRange0_3(params[humidity])
                    && MatcherUtil.matchesRangeDEC(params[humidity_low_threshold], 0, 100)
                    && MatcherUtil.matchesRangeDEC(params[humidity_high_threshold], 0, 100)
                    && MatcherUtil.matchesRange1_10(params[humidity_alarm_validity_time])
                    && MatcherUtil.matchesRangeDEC(params[humidity_alarm_interval], 30, 43200);
            // Also requires low <= high for both: a temperature pair of 30 and 25 fails even
            // though each value is in range.
            return ret && NumberUtils.parseInt(params[temp_low_threshold]) <= NumberUtils.parseInt(params[temp_high_threshold])
                    && NumberUtils.parseInt(params[humidity_low_threshold]) <= NumberUtils.parseInt(params[humidity_high_threshold]);
        }

        @Override
        int getTypeParamsLength() {
            // Ten fields, params[10] to params[19], so check() needs at least 28 entries.
            return 10;
        }
    }

    /**
     * Checker for type "1": no parameter fields, only the model "0" (WRL300) is required.
     */
    private static class Accessory1Checker extends AbsAccessoryParametersChecker {
        /**
         * type1对应的参数，其参数index为空
         *
         * @param accessoryModel mode
         */
        public Accessory1Checker(String accessoryModel) {
            super(accessoryModel);
        }

        /**
         * The array is not read here; check() has already ensured at least 18 entries.
         */
        @Override
        boolean checkParams(String[] params) {
            //<modelName：WRL300
            return AccessoryModel.WRL300.equals(accessoryModel);
        }

        @Override
        int getTypeParamsLength() {
            // Zero fields makes getParams return an empty string and places the output fields
            // right after the padding entry.
            return 0;
        }
    }

    /**
     * Values every accessory view carries: the slot number and the low voltage threshold parsed
     * with NumberUtils.parseInt.
     */
    public static abstract class BaseAccessoryParams {
        public final int index;
        public final int lowVoltage;

        public BaseAccessoryParams(int index, int lowVoltage) {
            this.index = index;
            this.lowVoltage = lowVoltage;
        }
    }

    /**
     * Adds the parsed read interval; only RelaySensorParams builds on it.
     */
    public static abstract class BaseConnectableAccessoryParams extends BaseAccessoryParams {
        public final int readInterval;

        protected BaseConnectableAccessoryParams(int index, int lowVoltage, int readInterval) {
            super(index, lowVoltage);
            this.readInterval = readInterval;
        }
    }

    /**
     * 逸创智能Bluetooth Accessory
     */
    public static class EscortBluetoothAccessoryParams extends BaseAccessoryParams {
        /**
         * The parameter array is accepted but not stored.
         */
        public EscortBluetoothAccessoryParams(int index, int lowVoltage, String[] params) {
            super(index, lowVoltage);
        }
    }

    /**
     * multi-functional Bluetooth beacon sensor Accessory
     * AT+GTBASACCESSORY_TYPE=6
     * AT+GTBASACCESSORY_MODEL=4 *WMS301
     */
    public static class MultiFunBeaconSensorParams extends BaseAccessoryParams {
        public final String tempMode;
        public final int lowTemp;
        public final int highTemp;
        public final int tempValidity;
        public final int tempSendInterval;
        public final String humidityMode;
        public final int lowHumidity;
        public final int highHumidity;
        public final int humidityValidity;
        public final int humiditySendInterval;

        /**
         * Each field comes from the matching split entry, falling back to a default when the entry
         * is missing or empty. A stored "" splits to [""], giving mode "0", temperature 0 to 10,
         * validity 2, interval 300, humidity 20 to 30.
         */
        public MultiFunBeaconSensorParams(int index, int lowVoltage, String[] params) {
            super(index, lowVoltage);
            // The modes stay strings so they can be compared with CommonAlarmMode values.
            tempMode = (params.length > 0 && !TextUtils.isEmpty(params[0])) ? params[0] : "0";
            lowTemp = (params.length > 1 && !TextUtils.isEmpty(params[1])) ? NumberUtils.parseInt(params[1]) : 0;
            highTemp = (params.length > 2 && !TextUtils.isEmpty(params[2])) ? NumberUtils.parseInt(params[2]) : 10;
            tempValidity = (params.length > 3 && !TextUtils.isEmpty(params[3])) ? NumberUtils.parseInt(params[3]) : 2;
            tempSendInterval = (params.length > 4 && !TextUtils.isEmpty(params[4]))
                    ? NumberUtils.parseInt(params[4])
                    : 300;
            humidityMode = (params.length > 5 && !TextUtils.isEmpty(params[5])) ? params[5] : "0";
            lowHumidity = (params.length > 6 && !TextUtils.isEmpty(params[6])) ? NumberUtils.parseInt(params[6]) : 20;
            highHumidity = (params.length > 7 && !TextUtils.isEmpty(params[7])) ? NumberUtils.parseInt(params[7]) : 30;
            humidityValidity = (params.length > 8 && !TextUtils.isEmpty(params[8])) ? NumberUtils.parseInt(params[8]) : 2;
            humiditySendInterval = (params.length > 9 && !TextUtils.isEmpty(params[9]))
                    ? NumberUtils.parseInt(params[9])
                    : 300;
        }
    }

    /**
     * Bluetooth Tire Pressure Monitor Sensor Accessory
     * AT+GTBASACCESSORY_TYPE=12
     * AT+GTBASACCESSORY_MODEL=0
     */
    public static class BLETmpsSensorParams extends BaseAccessoryParams {
        public String tirePressureAlarmMode;
        public int lowTirePressure;
        public int highTirePressure;
        public int validity;
        public int alarmSendInterval;
        public int availableValidityTime;

        /**
         * Entry 0 is skipped, matching Accessory12Checker. With nothing stored, the defaults are
         * mode "0", pressure 150 to 300, validity 2, send interval 60 and validity time 60.
         */
        public BLETmpsSensorParams(int index, int lowVoltage, String[] params) {
            super(index, lowVoltage);
            // Unlike the other views, these fields are not final and can be changed after
            // construction.
            tirePressureAlarmMode = (params.length > 1 && !TextUtils.isEmpty(params[1])) ? params[1] : "0";
            lowTirePressure = (params.length > 2 && !TextUtils.isEmpty(params[2])) ? NumberUtils.parseInt(params[2]) : 150;
            highTirePressure = (params.length > 3 && !TextUtils.isEmpty(params[3])) ? NumberUtils.parseInt(params[3]) : 300;
            validity = (params.length > 4 && !TextUtils.isEmpty(params[4])) ? NumberUtils.parseInt(params[4]) : 2;
            alarmSendInterval = (params.length > 5 && !TextUtils.isEmpty(params[5])) ? NumberUtils.parseInt(params[5]) : 60;
            availableValidityTime = (params.length > 6 && !TextUtils.isEmpty(params[6])) ? NumberUtils.parseInt(params[6]) : 60;
        }
    }

    /**
     * CAN-BUS
     * AT+GTBASACCESSORY_TYPE=4
     * AT+GTBASACCESSORY_MODEL=0
     */
    public static class BLECanBusParams extends BaseAccessoryParams {
        public String pinCode;

        /**
         * Keeps only the first entry as the PIN code.
         */
        public BLECanBusParams(int index, int lowVoltage, String[] params) {
            super(index, lowVoltage);
            // An empty first entry is kept as it is; the "" fallback only applies to a zero-length
            // array.
            pinCode = params.length > 0 ? params[0] : "";
        }
    }

    /**
     * Relay settings for one slot. The three parameter fields are read by position: alarm flag,
     * current password and new password.
     */
    public static class RelaySensorParams extends BaseConnectableAccessoryParams {
        public final boolean notification;
        public final String pwd;
        public final String newPwd;

        /**
         * address 不带":"
         */
        public final String address;

        public RelaySensorParams(int index, int lowVoltage, int readInterval, String[] params, String address) {
            super(index, lowVoltage, readInterval);
            // Notification is true only when the first entry is exactly "1"; an empty or missing
            // entry counts as "0".
            notification = "1".equals(params.length > 0 && !TextUtils.isEmpty(params[0]) ? params[0] : "0");
            // Both passwords default to "123456" when their entry is missing or empty, so a fresh
            // slot reads the same old and new password.
            pwd = (params.length > 1 && !TextUtils.isEmpty(params[1])) ? params[1] : "123456";
            newPwd = (params.length > 2 && !TextUtils.isEmpty(params[2])) ? params[2] : "123456";
            this.address = address;
        }

        /**
         * Writes five comma-separated fields: the flag, newPwd twice and two empty trailing
         * fields. Accessory13Checker expects that count, and splitting with limit -1 keeps the
         * empty fields. For example, flag true and new "654321" give "1,654321,654321,,".
         */
        public String encodeParamsForPwd() {
            return (notification ? "1" : "0")
                    + "," + newPwd
                    + "," + newPwd
                    + ",,";
        }

    }

}
