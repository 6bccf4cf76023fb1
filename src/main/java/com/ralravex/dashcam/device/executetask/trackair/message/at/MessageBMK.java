/*
 * Handles AT+GTBMK: a mode at params[1], start and end indices at params[7] and params[8], and a
 * variable-length MAC list from params[9]. checkParams requires exactly end − start + 1 MAC
 * entries. getParamsValues splices those entries into the stored ten-entry MAC list through
 * getMultipleParams and returns the merged list as one comma-joined value. Stored settings are
 * read back with defaults for an empty list and indices of 1.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;
import java.util.List;

public class MessageBMK {


    public static class At extends BaseAtMessage {

        // 参数的最大长度
        public static final int MAX_MAC_LIST_SIZE = 10;

        /**
         * Key 0 pairs with params[1]. Keys 6 to 8 pair with params[7], params[8] and params[9],
         * where the MAC list begins.
         */
        @Override
        public String[] getParamsKeys() {
            // 多参数为数组时，key值和index的坐标不一样
            return new String[]
                    {"AT+GTBMKMODE", null, null, null, null, null, "AT+GTBMKSTART_INDEX", "AT+GTBMKEND_INDEX", "AT+GTBMKMAC_LIST"};
        }

        /**
         * 重写该方法处理多参数的最大数量和参数key的对应关系
         */
        @Override
        public String[] getParamsValues() {
            // Without both indices there is nothing to splice, so null is returned.
            if (params[7].isEmpty() || params[8].isEmpty()) {
                return null;
            }
            // 多参数的长度 默认10
            String[] newParams = new String[MAX_MAC_LIST_SIZE];
            // 初始参数的结束下标
            int paramsEnd = params.length - 2;
            // 数组拷贝，多参数前面的参数
            System.arraycopy(params, 0, newParams, 0, 9);
            // index-1
            int start = NumberUtils.parseInt(params[7]) - 1;
            // Both indices are converted from 1-based to 0-based positions in the stored list.
            int end = NumberUtils.parseInt(params[8]) - 1;
            // Example: the stored list is m0..m9 and start and end are 3 and 4, so the call
            // receives 2 and 3. With X and Y at params[9] and [10] and params length 13, paramsEnd
            // is 11 and the result is "m0,m1,X,Y,m4,m5,m6,m7,m8,m9".
            newParams[9] = getMultipleParams(params, 9, paramsEnd, start, end, getMacList(), MAX_MAC_LIST_SIZE);
            return newParams;
        }

        /**
         * 拼接一个索引对应多个成员的字段
         *
         * @param front             原参数数组
         * @param frontStartIndex   前半段起始位置
         * @param frontEndIndex     前半段结束位置
         * @param multipleStartPos  多参数的起始下标
         * @param multipleEndPos    多参数的结束下标
         * @param multipleParamArr  多参数List
         * @param allMultipleAmount 多参数真实输出的数量
         * @return 逗号分隔的字符串
         */
        public static String getMultipleParams(
                String[] front,
                int frontStartIndex,
                int frontEndIndex,
                int multipleStartPos,
                int multipleEndPos,
                List<String> multipleParamArr,
                int allMultipleAmount
        ) {
            int multipleIndex = 0;
            StringBuilder stringBuilder = new StringBuilder();
            // 处理起始下标小于实际List长度的情况
            if (multipleStartPos <= multipleParamArr.size()) {
                while (multipleIndex < multipleStartPos) {
                    stringBuilder.append(multipleParamArr.get(multipleIndex)).append(",");
                    multipleIndex++;
                }
            }

            // 前置参数
            int preIndex = frontStartIndex;
            while (preIndex < frontEndIndex) {
                stringBuilder.append(front[preIndex++]).append(",");
                multipleIndex++;
            }
            // The pre-increment resumes at the entry just after the replaced range.
            while ((++multipleEndPos) < multipleParamArr.size()) {
                stringBuilder.append(multipleParamArr.get(multipleEndPos)).append(",");
                multipleIndex++;
            }


            // 不足数量时补齐逗号
            if (allMultipleAmount != multipleIndex) {
                preIndex = 0;
                int needComma = allMultipleAmount - multipleIndex;
                while (preIndex < needComma) {
                    stringBuilder.append(",");
                    preIndex++;
                }
            }

            // 判断末尾是否满足
            if (stringBuilder.charAt(stringBuilder.length() - 1) == ",".charAt(0)) {
                return stringBuilder.substring(0, stringBuilder.length() - 1);
            }

            return stringBuilder.toString();
        }

        @Override
        public String[] encodeParams() {
            // Unlike getParamsValues, the stored MAC list goes out whole as a single value at
            // index 8.
            return new String[]
                    {getModeStr(), null, null, null, null, null, getStartIndexStr(), getEndIndexStr(), getMACListStr(), null};
        }

        @Override
        public boolean checkParams(String[] params) {
            /*
            mac地址个数需与end index - start index + 1 一致
             */
            boolean b = true;
            // These reads happen before the inherited check, so params must already hold at least
            // 9 elements.
            String mode = params[1];
            String startIndex = params[7];
            String endIndex = params[8];
            // 字段检测不通过
            if (!super.checkParams(params)) {
                return false;
            }
            // 判断范围
            if (
                    !MatcherUtil.matchesRange0_1(mode)
                            || !MatcherUtil.matchesRange1_10(startIndex)
                            || !MatcherUtil.matchesRange1_10(endIndex)
            ) {
                return false;
            }
            // 判断个数是否满足
            byte sIndex = NumberUtils.parseByte(startIndex);
            byte eIndex = NumberUtils.parseByte(endIndex);

            // For example, start 3 and end 4 require exactly 2 MAC entries.
            int subIndex = eIndex - sIndex + 1;

            int endParamIndex = params.length - 2;
            int macIndex = 9;
            // MAC entries run from params[9] up to, but not including, params.length − 2.
            int trueLen = endParamIndex - macIndex;
            if (trueLen != subIndex) {
                return false;
            }
            // 判断mac地址的布局
            for (int i = 9; i < endParamIndex; i++) {
                String mac = params[i];
                if (!MatcherUtil.matchesBTMac(mac)) {
                    return false;
                }
            }

            return b;
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTBMKMODE", "0");
        }

        public static String getStartIndexStr() {
            return TrackAirMMKV.instance().get("AT+GTBMKSTART_INDEX", "1");
        }

        public static String getEndIndexStr() {
            return TrackAirMMKV.instance().get("AT+GTBMKEND_INDEX", "1");
        }

        public static String getMACListStr() {
            return TrackAirMMKV.instance().get("AT+GTBMKMAC_LIST", ",,,,,,,,,");
        }

        public static byte getStartIndex() {
            return NumberUtils.parseByte(getStartIndexStr());
        }

        public static byte getEndIndex() {
            return NumberUtils.parseByte(getEndIndexStr());
        }

        public static List<String> getMacList() {
            // A limit of -1 keeps trailing empty strings, so the default of nine commas yields ten
            // empty entries.
            return Arrays.asList(getMACListStr().split(",", -1));
        }

        public static byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        @Override
        public boolean isNeedPost() {
            // BMK is the only message here that is not posted.
            return false;
        }
    }
}
