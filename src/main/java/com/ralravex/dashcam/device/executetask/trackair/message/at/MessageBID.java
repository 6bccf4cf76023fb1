/*
 * Keeps Bluetooth beacon settings for three slots, 0 to 2, in TrackAirMMKV, with each key stored
 * under its name plus the slot number, and converts them to and from multi-packet AT messages. To
 * send, getMultipleEncodeParam cuts each slot's comma-separated MAC list into windows of at most
 * maxCount entries, and encodeParams turns the window held in curEncodeParamValue into one
 * 21-field packet. On receipt, checkParams validates a packet whose length depends on its start
 * and end positions. getParamsValues then folds that packet into a fixed 23-field array with the
 * MAC list at position 9. The static getters fill defaults by beacon model, and the address
 * lookups and getAvailable methods find no match while MessageBTS.isEnable() is false.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Description:
 * AT 蓝牙配置（多包读取）
 *
 * @see MessageBAS
 * @see MessageBTS
 */
public class MessageBID extends BaseAtMessage {

    private static final String KEY_ENABLE = "AT+GTBIDENABLE";  //0：关闭，1：开启
    private static final String KEY_BEACON_ID_MODEL = "AT+GTBIDBEACON_ID_MODEL"; //0：WKF300，5：Standard Beacon
    private static final String KEY_ACCESSORY_APPEND_MASK = "AT+GTBIDACCESSORY_APPEND_MASK";
    private static final String KEY_LOW_VOLTAGE_THRESHOLD = "AT+GTBIDLOW_VOLTAGE_THRESHOLD";
    private static final String KEY_START_INDEX = "AT+GTBIDSTART_INDEX";  //[1,300]
    private static final String KEY_END_INDEX = "AT+GTBIDEND_INDEX";  //[1,300]
    private static final String KEY_BEACON_PARAMETERS1 = "AT+GTBIDBEACON_PARAMETERS1";
    private static final String KEY_BEACON_PARAMETERS2 = "AT+GTBIDBEACON_PARAMETERS2";
    private static final String KEY_BEACON_PARAMETERS3 = "AT+GTBIDBEACON_PARAMETERS3";
    private static final String KEY_BEACON_PARAMETERS4 = "AT+GTBIDBEACON_PARAMETERS4";
    private static final String KEY_BEACON_PARAMETERS5 = "AT+GTBIDBEACON_PARAMETERS5";
    private static final String KEY_BEACON_EDDYSTONE_ORGANIZATION_UNIQUE_IDENTIFIER =
            "AT+GTBIDBEACON_EDDYSTONE_ORGANIZATION_UNIQUE_IDENTIFIER";
    private static final String KEY_OUTPUT_ID = "AT+GTBIDOUTPUT_ID";
    private static final String KEY_OUTPUT_STATUS = "AT+GTBIDOUTPUT_STATUS";
    private static final String KEY_DURATION = "AT+GTBIDDURATION";
    private static final String KEY_TOGGLE_TIMES = "AT+GTBIDTOGGLE_TIMES";
    private static final String KEY_BEACON_EDDYSTONE_MESSAGE_TYPE = "AT+GTBIDEDDYSTONE_MESSAGE_TYPE";
    private static final String KEY_MAC_LIST = "AT+GTBIDMAC_LIST";
    /**
     * Highest slot number; every per-slot loop runs from 0 to MAX_INDEX, which gives three slots,
     * and checkParams accepts the same 0 to 2 range for the slot index.
     */
    private static final int MAX_INDEX = 2;
    /**
     * Position of the first MAC in a received packet. Before it, position 1 is the slot index, 2
     * to 5 the four settings, 6 a field not checked here, and 7 and 8 the start and end positions.
     */
    private static final int MAC_LIST_PARAMS_START_INDEX = 9;


    /**
     * Also the number of empty entries getMACListStr yields for an unset list, and the window size
     * getEncodeParamArgForALC offers.
     */
    public static final int MAX_MAC_LIST_SIZE = 300; //MAC列表，每个MAC地址中间用","隔开，最多 300 个MAC地址


    /**
     * One outgoing packet's share of a slot's MAC list: the slot index, the 1-based first and last
     * list positions it covers, and those entries joined by commas, empty ones included.
     */
    private static class EncodeParamsForMacList {

        public final int index;

        public EncodeParamsForMacList(int index) {
            this.index = index;
        }

        public int start;
        public int end;
        public String macListStr;

        /**
         * Splits with limit -1 so empty positions keep their place and trims empty entries at both
         * ends. One window is returned if the remaining span fits in maxCount, otherwise ceil(span
         * / maxCount) consecutive windows. Positions refer to the original list, so "A,,B" with
         * maxCount 30 gives one window with start 1, end 3 and text "A,,B".
         */
        public static List<EncodeParamsForMacList> parseMacList(int index, int maxCount) {
            String str = getMACListStr(index);
            // A null or empty string yields a single window for position 1 whose text is that same
            // null or empty value.
            if (TextUtils.isEmpty(str)) {
                EncodeParamsForMacList encodeParams = new EncodeParamsForMacList(index);
                encodeParams.start = 1;
                encodeParams.end = 1;
                encodeParams.macListStr = str;
                return Collections.singletonList(encodeParams);
            }


            String[] strings = str.split(",", -1);

            // When every entry is empty both scans leave 0, so the span is 1 and the result is one
            // window at position 1 holding "". An unset list of 300 empty entries ends up here.
            int firstNonEmpty = 0;
            for (int i = 0; i < strings.length; i++) {
                if (!TextUtils.isEmpty(strings[i])) {
                    firstNonEmpty = i;
                    break;
                }
            }

            int lastNonEmpty = 0;
            for (int i = strings.length - 1; i >= 0; i--) {
                if (!TextUtils.isEmpty(strings[i])) {
                    lastNonEmpty = i;
                    break;
                }
            }

            int actualSize = lastNonEmpty - firstNonEmpty + 1;
            if (actualSize <= maxCount) {
                EncodeParamsForMacList encodeParams = new EncodeParamsForMacList(index);
                encodeParams.start = firstNonEmpty + 1;
                encodeParams.end = lastNonEmpty + 1;
                encodeParams.macListStr = merge(strings, firstNonEmpty, lastNonEmpty);
                return Collections.singletonList(encodeParams);
            }


            // Ceiling division: a span of 70 with maxCount 30 gives 2, raised to 3 by the
            // remainder of 10.
            int count = actualSize / maxCount;
            if (actualSize % maxCount != 0) {
                count++;
            }


            List<EncodeParamsForMacList> list = new ArrayList<>();
            // firstNonEmpty is reused as each window's start and advanced by maxCount per pass.
            // With first 5 and last 74 (0-based), the windows cover positions 6-35, 36-65 and
            // 66-75, and the last one is clipped to lastNonEmpty.
            for (int i = 0; i < count; i++) {
                int tempEnd = firstNonEmpty + maxCount - 1;
                if (tempEnd > lastNonEmpty) {
                    tempEnd = lastNonEmpty;
                }

                // Stops once a window would begin after the last non-empty entry, so no window
                // with end before start is emitted.
                if (tempEnd < firstNonEmpty) {
                    break;
                }

                EncodeParamsForMacList encodeParams = new EncodeParamsForMacList(index);
                encodeParams.start = firstNonEmpty + 1;
                encodeParams.end = tempEnd + 1;
                encodeParams.macListStr = merge(strings, firstNonEmpty, tempEnd);
                list.add(encodeParams);
                firstNonEmpty += maxCount;
            }


            return list;
        }

        /**
         * Joins strings[start..end] inclusive with commas and no trailing separator; empty entries
         * stay as empty fields.
         */
        private static String merge(String[] strings, int start, int end) {
            StringBuilder sbStr = new StringBuilder();
            for (int i = start; i <= end; i++) {
                sbStr.append(strings[i]);
                if (i != end) {
                    sbStr.append(",");
                }
            }
            return sbStr.toString();
        }
    }

    /**
     * Storage keys in the same order as the fields encodeParams writes. A null marks position 0
     * (the slot index), position 5 and the final position 20, none of which has a stored setting.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_ENABLE,
                KEY_BEACON_ID_MODEL,
                KEY_ACCESSORY_APPEND_MASK,
                KEY_LOW_VOLTAGE_THRESHOLD,

                null,
                KEY_START_INDEX,
                KEY_END_INDEX,

                KEY_MAC_LIST,
                KEY_BEACON_PARAMETERS1,
                KEY_BEACON_PARAMETERS2,
                KEY_BEACON_PARAMETERS3,
                KEY_BEACON_PARAMETERS4,
                KEY_BEACON_PARAMETERS5,

                KEY_BEACON_EDDYSTONE_ORGANIZATION_UNIQUE_IDENTIFIER,

                KEY_OUTPUT_ID,
                KEY_OUTPUT_STATUS,
                KEY_DURATION,
                KEY_TOGGLE_TIMES,

                KEY_BEACON_EDDYSTONE_MESSAGE_TYPE,
                null,
        };
    }


    /**
     * Builds the 21 fields of one packet from the window in curEncodeParamValue plus the slot's
     * stored settings, read with the window's index. curEncodeParamValue must be one of the
     * EncodeParamsForMacList entries from getMultipleEncodeParam: null throws NullPointerException
     * at the index read, and any other type throws ClassCastException.
     */
    @Override
    public String[] encodeParams() {
        String[] strings = new String[21];

        @SuppressWarnings("ConstantConditions")
        EncodeParamsForMacList macListEncodeParams = (EncodeParamsForMacList) curEncodeParamValue;
        int index = macListEncodeParams.index;
        strings[0] = String.valueOf(index);
        strings[1] = getEnableStr(index);
        strings[2] = getBeaconIDModelStr(index);
        strings[3] = getAccessoryAppendMaskStr(index);
        strings[4] = getLowVoltageThresholdStr(index);
        strings[5] = null;
        // Positions 6 and 7 carry the window's 1-based bounds and 8 its MAC text. A list cut into
        // three windows is therefore sent as three packets that differ only in these three fields.
        strings[6] = String.valueOf(macListEncodeParams.start);
        strings[7] = String.valueOf(macListEncodeParams.end);
        strings[8] = macListEncodeParams.macListStr;

        strings[9] = getBeaconParameters1Str(index);
        strings[10] = getBeaconParameters2Str(index);
        strings[11] = getBeaconParameters3Str(index);
        strings[12] = getBeaconParameters4Str(index);
        strings[13] = getBeaconParameters5Str(index);

        strings[14] = getBeaconEddystoneOrganizationUniqueIdentifierStr(index);

        strings[15] = getOutputIDStr(index);
        strings[16] = getOutputStatusStr(index);
        strings[17] = getDurationStr(index);
        strings[18] = getToggleTimesStr(index);

        strings[19] = getBeaconEddystoneMessageTypeStr(index);
        strings[20] = null;
        return strings;
    }


    /**
     * Validates a received packet whose length varies with its MAC window. After the fixed head
     * come end - start + 1 MACs from position 9, then five beacon parameters, the organization
     * identifier, four output fields, the message type and one final field. A slot index that does
     * not parse fails at once.
     */
    @Override
    public boolean checkParams(String[] params) {
        int index = NumberUtils.parseInt(params[1], 10, -1);
        if (index == -1) {
            return false;
        }

        String startIndex = params[7];
        String endIndex = params[8];
        String enable = params[2];
        String IDModel = params[3];

        // Length limits are checked before the range matchers. The mask must be hex 0 to FFFF, the
        // low voltage threshold decimal 0 to 5000, and both positions 1 to 300.
        boolean b = super.checkParams(params)
                && enable.length() == 1
                && IDModel.length() == 1
                && params[4].length() <= 4
                && params[5].length() <= 4
                && startIndex.length() <= 3
                && endIndex.length() <= 3
                && MatcherUtil.matchesRange0_2(params[1])
                && MatcherUtil.matchesRange0_1(enable)
                && MatcherUtil.matcherArr(Arrays.asList(0, 5), IDModel)
                && MatcherUtil.matchesRange0_FFFF(params[4])
                && MatcherUtil.matchesRangeDEC(params[5], 0, 5000)
                && MatcherUtil.matchesRangeDEC(startIndex, 1, 300)
                && MatcherUtil.matchesRangeDEC(endIndex, 1, 300);
        if (!b) {
            return false;
        }


        // Compares only against the values stored for the other two slots, not against other
        // packets of the same batch. The slot being set is skipped, so re-sending its own settings
        // passes.
        if ("1".equals(enable)) {
            //同样的 IDModel, 不允许重复开启
            for (int i = 0; i <= 2; i++) {
                if (i == index) {
                    continue;
                }

                if (isEnable(i) && IDModel.equals(getBeaconIDModelStr(i))) {
                    return false;
                }
            }
        }


        // Worked layout for start 1 and end 3: MACs at 9 to 11, macEndIndex 12, beacon parameters
        // 12 to 16, organization identifier 17, output fields 18 to 21, message type 22 and final
        // field 23. The packet therefore needs at least 24 fields.
        int start = NumberUtils.parseInt(startIndex);                                   //开始位置
        int end = NumberUtils.parseInt(endIndex);
        int macEndIndex = MAC_LIST_PARAMS_START_INDEX + end - start + 1;                //mac 地址列表之后的第一个位置
        int parametersForStandardBeacon = 5;                                            //mac 地址列表之后的 beacon 参数个数
        int parametersForStandardBeaconEnd = macEndIndex + parametersForStandardBeacon;
        // The length is checked before any access beyond the MAC window, so a short packet returns
        // false instead of throwing ArrayIndexOutOfBoundsException in the lookups below.
        if (parametersForStandardBeaconEnd + 7 > params.length) {
            return false;
        }



        for (int i = 0; i < end - start + 1; i++) {
            if (!MatcherUtil.matchesBTMac(params[MAC_LIST_PARAMS_START_INDEX + i])) {
                return false;
            }
        }




        // WKF300 rules for beacon parameters 1 to 3: a one-digit hex push button mask, a detection
        // mode of 0 to 2 and an interval of 30 to 600. Parameters 4 and 5 are not checked.
        if ("0".equals(IDModel)) {
            if (!MatcherUtil.matchesRange0_F(params[macEndIndex])
                    || !MatcherUtil.matchesRange0_2(params[macEndIndex + 1])
                    || !MatcherUtil.matchesRangeDEC(params[macEndIndex + 2], 30, 600)) {
                return false;
            }
        } else if ("5".equals(IDModel)) {
            // Standard beacon: a type of 0..2, a detection mode of 0 or 3, and parameter 4 in
            // 60..86400.
            if (!MatcherUtil.matchesRange0_2(params[macEndIndex])
                    || !MatcherUtil.matcherArr(Arrays.asList(0, 3), params[macEndIndex + 1])
                    || !MatcherUtil.matchesRangeDEC(params[macEndIndex + 3], 60, 86400)) {
                return false;
            }
        }






        // The organization identifier must be empty or 2, 4 or 6 hex digits, at most FFFFFF.
        if (!MatcherUtil.matcherArrLength(Arrays.asList(0, 2, 4, 6), params[parametersForStandardBeaconEnd])
                || !MatcherUtil.matchesRange0_FFFFFF(params[parametersForStandardBeaconEnd])) {
            return false;
        }
        // nIndex points at the output status field. nIndex - 1 is the output ID, nIndex + 1 and +
        // 2 are the duration and toggle times (0 to 255), and nIndex + 3 is the message type.
        int nIndex = parametersForStandardBeaconEnd + 1 + 1;

        if (!MatcherUtil.matchesRange0_1(params[nIndex - 1])
                || !MatcherUtil.matchesRange0_1(params[nIndex])
                || !MatcherUtil.matchesRange0_255(params[nIndex + 1])
                || !MatcherUtil.matchesRange0_255(params[nIndex + 2])) {
            return false;
        }

        if (!MatcherUtil.matchesRange0_1(params[nIndex + 3])) {
            return false;
        }








        // Reads position 9 of getParamsValues, the list MessageBMK.At.getMultipleParams builds
        // from this packet's MACs and the slot's stored list, not only this packet's window. Empty
        // entries are skipped, and the comparison is exact on the upper-cased text.
        if ("0".equals(IDModel)) {
            //WKF300模式的MAC列表不能重复
            String macListStr = getParamsValues()[9];
            if (!TextUtils.isEmpty(macListStr)) {
                String[] macArr = macListStr.split(",");
                HashSet<String> macSet = new HashSet<>();
                for (String mac : macArr) {
                    if (!TextUtils.isEmpty(mac)) {
                        boolean add = macSet.add(mac);
                        if (!add) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }


    /**
     * In the getParamsValues layout, 12 is beacon parameter 3 and 15 the organization identifier.
     * Both default to an empty string for a standard beacon slot.
     */
    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        return Arrays.asList(12, 15);
    }


    /**
     * Folds a variable-length packet into 23 fixed positions: 0 to 8 as received, 9 the full MAC
     * list, 10 to 21 the twelve fields after the MAC window, and 22 the packet's last field. Start
     * and end become 0-based, with unparsable values treated as 1, so start 1 and end 3 still give
     * macEndIndex 12, as in checkParams.
     */
    @Override
    public String[] getParamsValues() {
        String[] paramsValues = new String[23];
        System.arraycopy(params, 0, paramsValues, 0, 9);

        int start = NumberUtils.parseInt(params[7], 10, 1) - 1;
        int end = NumberUtils.parseInt(params[8], 10, 1) - 1;
        int index = NumberUtils.parseInt(params[1]);

        int macEndIndex = MAC_LIST_PARAMS_START_INDEX + end - start + 1;


        // The list is upper-cased here, which is the text the duplicate check in checkParams
        // compares.
        paramsValues[9] = MessageBMK.At.getMultipleParams(
                params,
                MAC_LIST_PARAMS_START_INDEX,
                macEndIndex,
                start,
                end,
                getMacList(index),
                MAX_MAC_LIST_SIZE).toUpperCase();

        // Copies from the first field after the MAC window. Position 22 is then set to the final
        // received field.
        System.arraycopy(params, macEndIndex, paramsValues, 10, 12);
        paramsValues[22] = params[params.length - 1];

        return paramsValues;
    }


    @Override
    public Integer getPrimaryKeyIndexForMultiple() {
        return getParamIndexForMultiPackage();
    }


    /**
     * Builds packets for slots 0, 1 and 2 in that order, each slot giving one or more windows.
     * With windows of 30, a slot whose list spans positions 1 to 300 yields 10 packets, and an
     * unset slot yields one packet for position 1.
     */
    @Override
    public List<Object> getMultipleEncodeParam() {
        // Uses encodeParamArgForALC as the window size when set, else 30. The unboxing cast needs
        // it to hold an Integer; any other type throws ClassCastException.
        int maxCount = this.encodeParamArgForALC == null ? 30 : (int) this.encodeParamArgForALC;
        List<Object> list = new ArrayList<>();
        int index = 0;
        while (index <= MAX_INDEX) {
            List<EncodeParamsForMacList> macList = EncodeParamsForMacList.parseMacList(index, maxCount);
            list.addAll(macList);
            index++;
        }
        return list;
    }


    /**
     * At 300, one window can hold a slot's whole default-sized list.
     */
    @Override
    public Object getEncodeParamArgForALC() {
        return MAX_MAC_LIST_SIZE;
    }


    /**
     * Position of the slot index in received packets. It also serves as the multi-package primary
     * key and is echoed by getExtraAckParams.
     */
    @Override
    public int getParamIndexForMultiPackage() {
        return 1;
    }


    /**
     * Reads the received params, so it gives a meaningful value only after a packet has been
     * received.
     */
    @Override
    public String[] getExtraAckParams() {
        return new String[]{params[getParamIndexForMultiPackage()]};
    }


    @Override
    public int waitABitWhenMtRead() {
        return 300;
    }


    @Override
    public boolean isMultiPackage() {
        return true;
    }


    @Override
    public boolean isNeedPost() {
        return true;
    }


    @Override
    public boolean isCacheInstance() {
        return false;
    }


    /**
     * Each getter reads the key with the slot number appended, e.g. AT+GTBIDENABLE1 for slot 1,
     * and falls back to the default shown when nothing is stored.
     */
    public static String getEnableStr(int index) {
        return TrackAirMMKV.instance().get(KEY_ENABLE + index, "0");
    }

    @BeaconIDModel
    public static String getBeaconIDModelStr(int index) {
        return TrackAirMMKV.instance().get(KEY_BEACON_ID_MODEL + index, "0");
    }

    public static String getAccessoryAppendMaskStr(int index) {
        return TrackAirMMKV.instance().get(KEY_ACCESSORY_APPEND_MASK + index, "000A");
    }

    public static String getLowVoltageThresholdStr(int index) {
        return TrackAirMMKV.instance().get(KEY_LOW_VOLTAGE_THRESHOLD + index, "2400");
    }

    public static String getStartIndexStr(int index) {
        return TrackAirMMKV.instance().get(KEY_START_INDEX + index, "1");
    }

    public static String getEndIndexStr(int index) {
        return TrackAirMMKV.instance().get(KEY_END_INDEX + index, "1");
    }

    /**
     * An unset list becomes 299 commas, i.e. 300 empty entries when split with limit -1. Positions
     * 1 to MAX_MAC_LIST_SIZE therefore all exist for window slicing and for the list handed to
     * MessageBMK.At.getMultipleParams.
     */
    public static String getMACListStr(int index) {
        String macList = TrackAirMMKV.instance().get(KEY_MAC_LIST + index, "");
        if (TextUtils.isEmpty(macList)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < MAX_MAC_LIST_SIZE; i++) {
                sb.append(",");
            }

            macList = sb.toString();
        }

        return macList;
    }

    /**
     * Beacon parameters 1 to 5 share one rule: a stored value wins, and an empty one is replaced
     * by a default chosen by the slot's model. Defaults are 0, 0, 30, empty, empty for WKF300 and
     * 1, 0, empty, 120, empty for a standard beacon; any other model keeps the empty value.
     */
    public static String getBeaconParameters1Str(int index) {
        String value = TrackAirMMKV.instance().get(KEY_BEACON_PARAMETERS1 + index, "");
        if (TextUtils.isEmpty(value)) {
            switch (getBeaconIDModelStr(index)) {
                case BeaconIDModel.WKF300:
                    value = "0";
                    break;

                case BeaconIDModel.STANDARD_BEACON:
                    value = "1";
                    break;
            }
        }

        return value;
    }

    public static String getBeaconParameters2Str(int index) {
        String value = TrackAirMMKV.instance().get(KEY_BEACON_PARAMETERS2 + index, "");
        if (TextUtils.isEmpty(value)) {
            switch (getBeaconIDModelStr(index)) {
                case BeaconIDModel.WKF300:
                case BeaconIDModel.STANDARD_BEACON:
                    value = "0";
                    break;
            }
        }

        return value;
    }

    public static String getBeaconParameters3Str(int index) {
        String value = TrackAirMMKV.instance().get(KEY_BEACON_PARAMETERS3 + index, "");
        if (TextUtils.isEmpty(value)) {
            switch (getBeaconIDModelStr(index)) {
                case BeaconIDModel.WKF300:
                    value = "30";
                    break;

                case BeaconIDModel.STANDARD_BEACON:
                    value = "";
                    break;
            }
        }

        return value;
    }

    public static String getBeaconParameters4Str(int index) {
        String value = TrackAirMMKV.instance().get(KEY_BEACON_PARAMETERS4 + index, "");
        if (TextUtils.isEmpty(value)) {
            switch (getBeaconIDModelStr(index)) {
                case BeaconIDModel.WKF300:
                    break;

                case BeaconIDModel.STANDARD_BEACON:
                    value = "120";
                    break;
            }
        }

        return value;
    }

    /**
     * Both model branches leave the value unchanged, so parameter 5 is returned exactly as stored,
     * the empty default included.
     */
    public static String getBeaconParameters5Str(int index) {
        String value = TrackAirMMKV.instance().get(KEY_BEACON_PARAMETERS5 + index, "");
        if (TextUtils.isEmpty(value)) {
            switch (getBeaconIDModelStr(index)) {
                case BeaconIDModel.WKF300:
                    break;

                case BeaconIDModel.STANDARD_BEACON:
                    break;
            }
        }

        return value;
    }

    public static String getBeaconEddystoneMessageTypeStr(int index) {
        return TrackAirMMKV.instance().get(KEY_BEACON_EDDYSTONE_MESSAGE_TYPE + index, "0");
    }

    public static String getBeaconEddystoneOrganizationUniqueIdentifierStr(int index) {
        return TrackAirMMKV.instance().get(
                KEY_BEACON_EDDYSTONE_ORGANIZATION_UNIQUE_IDENTIFIER + index, "");
    }

    /**
     * Unlike getBeaconEddystoneMessageTypeStr, an unset slot appears here as an empty string
     * rather than "0". The list always has three entries, in slot order.
     */
    public static List<String> getBeaconEddystoneMessageTypeList() {
        List<String> types = new ArrayList<>();
        for (int i = 0; i <= MAX_INDEX; i++) {
            types.add(TrackAirMMKV
                    .instance()
                    .get(KEY_BEACON_EDDYSTONE_MESSAGE_TYPE + i, ""));
        }

        return types;
    }

    /**
     * True when at least one slot yields non-null getAvailableEddystoneParams; therefore false
     * whenever MessageBTS.isEnable() is false.
     */
    public static boolean isAvailableServiceUuid() {
        int i = 0;
        while (i <= MAX_INDEX) {
            if (getAvailableEddystoneParams(i) != null) {
                return true;
            }

            i++;
        }

        return false;
    }

    /**
     * Upper-cased identifiers for slots 0 to 2 in order, with an empty string for an unset slot.
     */
    public static List<String> getBeaconEddystoneOrganizationUniqueIdentifierList() {
        List<String> types = new ArrayList<>();
        for (int i = 0; i <= MAX_INDEX; i++) {
            String sServiceId = TrackAirMMKV
                    .instance()
                    .get(KEY_BEACON_EDDYSTONE_ORGANIZATION_UNIQUE_IDENTIFIER + i, "");
            String id = sServiceId.toUpperCase();
            types.add(id);
        }

        return types;
    }

    public static String getOutputIDStr(int index) {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_ID + index, "0");
    }

    public static String getOutputStatusStr(int index) {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_STATUS + index, "0");
    }

    public static String getDurationStr(int index) {
        return TrackAirMMKV.instance().get(KEY_DURATION + index, "0");
    }

    public static String getToggleTimesStr(int index) {
        return TrackAirMMKV.instance().get(KEY_TOGGLE_TIMES + index, "0");
    }


    public static int getOutputStatus(int index) {
        return NumberUtils.parseInt(getOutputStatusStr(index));
    }

    public static int getDuration(int index) {
        return NumberUtils.parseInt(getDurationStr(index));
    }

    public static int getToggleTimes(int index) {
        return NumberUtils.parseInt(getToggleTimesStr(index));
    }

    /**
     * Splits with limit -1 so empty positions are kept, and copies into an ArrayList because
     * WKF300Params removes empty entries through the iterator. The fixed-size list from
     * Arrays.asList would reject that removal. Each call returns a new list.
     */
    public static List<String> getMacList(int index) {
        return new ArrayList<>(Arrays.asList(getMACListStr(index).split(",", -1)));
    }

    public static boolean isEnable(int index) {
        return "1".equals(getEnableStr(index));
    }



    /**
     * Returns the first enabled slot, checked in order 0 to 2, that claims the address. Returns
     * Integer.MIN_VALUE when MessageBTS.isEnable() is false, the address is empty, or nothing
     * matches.
     */
    public static int getIndexByAddress(String address) {
        if (!MessageBTS.isEnable()) {
            return Integer.MIN_VALUE;
        }

        if (TextUtils.isEmpty(address)) {
            return Integer.MIN_VALUE;
        }

        String removeColon = LeUtils.removeColon(address);
        for (int i = 0; i <= MAX_INDEX; i++) {
            if (isEnable(i)) {
                if (getBeaconIDModelStr(i).equals(BeaconIDModel.STANDARD_BEACON)) {
                    //Eddystone协议的话，只需要判断地址前缀就可以了，未配置前缀时直接匹配
                    String serviceId = getBeaconEddystoneOrganizationUniqueIdentifierStr(i);
                    // Because this branch returns on the first check, an enabled standard beacon
                    // slot without an identifier claims every address before any later slot is
                    // examined.
                    if (TextUtils.isEmpty(serviceId)) {
                        return i;
                    } else {
                        // This prefix comparison is case-sensitive, unlike
                        // getAvailableEddystoneParams(String), which lower-cases both sides.
                        if (removeColon.startsWith(serviceId)) {
                            return i;
                        }
                    }
                } else {
                    // Any model other than a standard beacon needs an exact, case-sensitive match
                    // in the slot's MAC list after colons are removed from the address.
                    List<String> macList = getMacList(i);
                    if (macList.contains(removeColon)) {
                        return i;
                    }
                }
            }
        }

        return Integer.MIN_VALUE;
    }


    /**
     * Collects, in slot order, each enabled WKF300 slot that turns on a push button or a detection
     * mode. Returns null when MessageBTS.isEnable() is false or no enabled WKF300 slot has a
     * non-empty list, and may return an empty list when such slots exist but none passes the
     * filter.
     */
    public static List<WKF300Params> getAvailableWkf300ParamsList() {
        if (!MessageBTS.isEnable()) {
            return null;
        }

        List<WKF300Params> list = null;
        for (int index = 0; index <= MAX_INDEX; index++) {
            if (BeaconIDModel.WKF300.equals(getBeaconIDModelStr(index)) && isEnable(index)) {
                List<String> macList = getMacList(index);
                if (!CollectionUtils.isEmpty(macList)) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    WKF300Params wkf300Params = new WKF300Params(
                            index,
                            NumberUtils.parseInt(getLowVoltageThresholdStr(index)),
                            macList,
                            getBeaconParameters1Str(index),
                            getBeaconParameters2Str(index),
                            getBeaconParameters3Str(index),
                            getBeaconParameters4Str(index),
                            getBeaconParameters5Str(index));

                    // && binds tighter than ||, so the test is: push button mask non-zero, or a
                    // detection mode that is set and not DISABLE. The defaults 0 and "0" fail it,
                    // so an untouched WKF300 slot is left out.
                    if (wkf300Params.isPushBtnEnable()
                            || !TextUtils.isEmpty(wkf300Params.keyDetectionMode)
                            && !WKF300Params.DetectionMode.DISABLE.equals(wkf300Params.keyDetectionMode)) {
                        list.add(wkf300Params);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Returns null when MessageBTS.isEnable() is false or no enabled standard beacon slot exists.
     * Otherwise it keeps the slots whose type is EDDYSTONE, whose detection mode is non-empty and
     * whose report interval is 60 to 86400. The defaults 1, 0 and 120 pass, since mode "0" is
     * non-empty.
     */
    public static List<EddystoneParams> getAvailableEddystoneParamsList() {
        if (!MessageBTS.isEnable()) {
            return null;
        }

        List<EddystoneParams> list = null;
        for (int i = 0; i <= MAX_INDEX; i++) {
            if (BeaconIDModel.STANDARD_BEACON.equals(getBeaconIDModelStr(i)) && isEnable(i)) {
                if (list == null) {
                    list = new ArrayList<>();
                }

                EddystoneParams eddystoneParams = new EddystoneParams(
                        getBeaconEddystoneMessageTypeStr(i),
                        i,
                        getBeaconParameters1Str(i),
                        getBeaconParameters2Str(i),
                        getBeaconParameters3Str(i),
                        getBeaconParameters4Str(i),
                        getBeaconParameters5Str(i));

                if (eddystoneParams.getBeaconType().equals(
                        EddystoneParams.BeaconType.EDDYSTONE)
                        && !TextUtils.isEmpty(eddystoneParams.getBeaconDetectionMode())
                        && MatcherUtil.matchesRangeDEC(
                        String.valueOf(eddystoneParams.getBeaconReportInterval()), 60, 86400)) {
                    list.add(eddystoneParams);
                }
            }
        }

        return list;
    }

    /**
     * Returns the first enabled WKF300 slot, in order 0 to 2, whose MAC list holds the colon-free
     * address exactly and that passes the same push button or detection test as
     * getAvailableWkf300ParamsList. Returns null otherwise.
     */
    public static WKF300Params getAvailableWkf300Params(String mac) {
        if (!MessageBTS.isEnable()) {
            return null;
        }

        for (int i = 0; i <= MAX_INDEX; i++) {
            List<String> macList = getMacList(i);
            if (macList.contains(LeUtils.removeColon(mac))
                    && BeaconIDModel.WKF300.equals(getBeaconIDModelStr(i))
                    && isEnable(i)) {

                WKF300Params wkf300Params = new WKF300Params(
                        i,
                        NumberUtils.parseInt(getLowVoltageThresholdStr(i)),
                        macList,
                        getBeaconParameters1Str(i),
                        getBeaconParameters2Str(i),
                        getBeaconParameters3Str(i),
                        getBeaconParameters4Str(i),
                        getBeaconParameters5Str(i));

                if (wkf300Params.isPushBtnEnable()
                        || !TextUtils.isEmpty(wkf300Params.keyDetectionMode)
                        && !WKF300Params.DetectionMode.DISABLE.equals(wkf300Params.keyDetectionMode)) {
                    return wkf300Params;
                }
            }
        }

        return null;
    }

    /**
     * Single-slot form of the standard beacon filter; isAvailableServiceUuid calls it for each
     * slot.
     */
    public static EddystoneParams getAvailableEddystoneParams(int index) {
        if (!MessageBTS.isEnable()) {
            return null;
        }

        if (BeaconIDModel.STANDARD_BEACON.equals(getBeaconIDModelStr(index)) && isEnable(index)) {
            EddystoneParams eddystoneParams = new EddystoneParams(
                    getBeaconEddystoneMessageTypeStr(index),
                    index,
                    getBeaconParameters1Str(index),
                    getBeaconParameters2Str(index),
                    getBeaconParameters3Str(index),
                    getBeaconParameters4Str(index),
                    getBeaconParameters5Str(index));

            if (eddystoneParams.getBeaconType().equals(
                    EddystoneParams.BeaconType.EDDYSTONE)
                    && !TextUtils.isEmpty(eddystoneParams.getBeaconDetectionMode())
                    && MatcherUtil.matchesRangeDEC(
                    String.valueOf(eddystoneParams.getBeaconReportInterval()), 60, 86400)) {
                return eddystoneParams;
            }
        }

        return null;
    }

    /**
     * Matches the colon-free address against each slot's organization identifier as a
     * case-insensitive prefix. An empty identifier is a prefix of every address, so such a slot
     * matches any MAC. The first slot that is also an enabled standard beacon and passes the
     * beacon filter wins.
     */
    public static EddystoneParams getAvailableEddystoneParams(String mac) {
        if (!MessageBTS.isEnable()) {
            return null;
        }

        for (int i = 0; i <= MAX_INDEX; i++) {
            if (LeUtils
                    .removeColon(mac)
                    .toLowerCase()
                    .startsWith(getBeaconEddystoneOrganizationUniqueIdentifierStr(i)
                            .toLowerCase())
                    && BeaconIDModel.STANDARD_BEACON.equals(getBeaconIDModelStr(i))
                    && isEnable(i)) {
                EddystoneParams eddystoneParams = new EddystoneParams(
                        getBeaconEddystoneMessageTypeStr(i),
                        i,
                        getBeaconParameters1Str(i),
                        getBeaconParameters2Str(i),
                        getBeaconParameters3Str(i),
                        getBeaconParameters4Str(i),
                        getBeaconParameters5Str(i));

                if (eddystoneParams.getBeaconType().equals(
                        EddystoneParams.BeaconType.EDDYSTONE)
                        && !TextUtils.isEmpty(eddystoneParams.getBeaconDetectionMode())
                        && MatcherUtil.matchesRangeDEC(
                        String.valueOf(eddystoneParams.getBeaconReportInterval()), 60, 86400)) {
                    return eddystoneParams;
                }
            }
        }

        return null;
    }


    /**
     * Checks only that exactly five beacon parameter strings are given, one per
     * getBeaconParameters getter. Any other count throws RuntimeException after the base
     * constructor has run.
     */
    public abstract static class BaseBeaconParams extends MessageBAS.BaseAccessoryParams {
        public BaseBeaconParams(int index, int lowVoltage, String... strs) {
            super(index, lowVoltage);
            if (strs.length != 5) {
                throw new RuntimeException("beacon params length must be 5");
            }
        }
    }


    @SuppressWarnings("unused")
    public static class WKF300Params extends BaseBeaconParams {

        private final int pushBtn;
        public String keyDetectionMode;
        public int keyDetectionInterval;
        public List<String> macList;

        /**
         * Reads parameter 1 as a hex bit mask, 2 as the detection mode and 3 as the decimal
         * interval. Empty entries are removed from the given list in place, so the caller's list
         * loses them too. getAvailableWkf300ParamsList tests for emptiness before this removal, so
         * an all-empty list can end up empty here.
         */
        public WKF300Params(int index, int lowVoltage, List<String> macList, String... strs) {
            super(index, lowVoltage, strs);
            this.pushBtn = NumberUtils.parseInt(strs[0], 16);
            this.keyDetectionMode = strs[1];
            this.keyDetectionInterval = NumberUtils.parseInt(strs[2]);

            this.macList = macList;
            for (Iterator<String> it = macList.iterator(); it.hasNext();) {
                String next = it.next();
                if (TextUtils.isEmpty(next)) {
                    it.remove();
                }
            }
        }


        public boolean isPushBtnEnable() {
            return pushBtn != 0;
        }

        /**
         * Bit 0 of the mask: with mask 3 both isTriggerBAA and isTriggerBTN are true, and with 2
         * only isTriggerBTN is true.
         */
        public boolean isTriggerBAA() {
            return ByteUtils.isBitEnable(pushBtn, 0);
        }

        public boolean isTriggerBTN() {
            return ByteUtils.isBitEnable(pushBtn, 1);
        }


        /**
         * Values of beacon parameter 2 for a WKF300 slot, within the 0 to 2 range checkParams
         * allows.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface DetectionMode {
            String DISABLE = "0";               //关闭按钮检测
            String SCAN_CONTINUOUSLY = "2";     //连续扫描模式
            String SCAN_ONLY_ONCE = "1";        //单次扫描模式
        }
    }


    @SuppressWarnings("unused")
    public static class EddystoneParams extends BaseBeaconParams {
        public String messageType;

        public String beaconType;
        public String beaconDetectionMode;
        public int beaconReportInterval;

        /**
         * Beacon parameter 1 is the beacon type, 2 the detection mode and 4 the decimal report
         * interval; the low voltage value passed to the base class is fixed at 0.
         */
        public EddystoneParams(String messageType, int index, String... strs) {
            super(index, 0, strs);
            this.messageType = messageType;
            this.beaconType = strs[0];
            this.beaconDetectionMode = strs[1];
            this.beaconReportInterval = NumberUtils.parseInt(strs[3]);
        }


        public String getBeaconType() {
            return beaconType;
        }

        public String getBeaconDetectionMode() {
            return beaconDetectionMode;
        }

        @SuppressWarnings("WeakerAccess")
        public int getBeaconReportInterval() {
            return beaconReportInterval;
        }


        /**
         * Beacon parameter 1 must equal this value for a slot to count as available; it is also
         * the default for an unset standard beacon slot.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface BeaconType {
            String EDDYSTONE = "1";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface BeaconDetectionMode {
            String DISABLE_DETECTION = "0";  //0：不启动beacon检测功能，3：启动beacon检测功能
            String ENABLE_DETECTION = "3";
        }
    }


    /**
     * Values of the model setting. checkParams admits only these two, and the beacon parameter
     * getters choose their defaults by them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BeaconIDModel {
        String WKF300 = "0";
        String STANDARD_BEACON = "5";
    }

    /**
     * The two values of the message type setting, which checkParams limits to 0 or 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        String RESP_BID = "0";
        String RESP_BIE = "1";
    }
}
