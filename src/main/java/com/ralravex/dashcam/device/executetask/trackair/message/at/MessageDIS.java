/*
 * Describes the AT+GTDIS command as a nested At message. Its mode and validity time are stored per
 * input ID, with the ID appended to each store key, for example "AT+GTDISMODE1". The input ID slot
 * has no key: encodeParams fills it from curEncodeParamValue, and getMultipleEncodeParam offers
 * only 1, the same value checkParams demands at params[1].
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MessageDIS {
    /**
     * 电子指纹的获取与上报
     */
    public static class At extends BaseAtMessage{
        public static final int DEF_INPUT_ID = 1;

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    null, /* input_id = 1 */
                    "AT+GTDISMODE",
                    "AT+GTDISVALIDATITY_TIME",
            };
        }

        @Override
        public String[] encodeParams() {
            // The cast needs curEncodeParamValue to hold an Integer, as the single value 1 from
            // getMultipleEncodeParam does; anything else throws.
            return new String[]{
                    String.valueOf((int) curEncodeParamValue), /* input_id = 1 */
                    getModeStr(((int) curEncodeParamValue)),
                    getValidatityTimeStr(((int) curEncodeParamValue)),
                    null,
                    null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            return super.checkParams(params)
                    && MatcherUtil.matcherArr(Arrays.asList(1), params[1])
                    && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2, 3), params[2])
                    && MatcherUtil.matchesRangeDEC(params[3], 1, 3000);
        }

        @Override
        public Integer getPrimaryKeyIndexForMultiple() {
            return 1;
        }

        @Override
        public List<Object> getMultipleEncodeParam() {
            return Collections.singletonList(1);
        }

        public static String getModeStr(int id) {
            return TrackAirMMKV.instance().get("AT+GTDISMODE" + id, "0");
        }

        public static String getValidatityTimeStr(int id) {
            return TrackAirMMKV.instance().get("AT+GTDISVALIDATITY_TIME" + id, "10");
        }

        public static int getValidatityTime(int id) {
            // Scales the stored value by 10: the default "10" gives 100, and the accepted range of
            // 1 to 3000 gives 10 to 30000.
            return NumberUtils.parseInt(getValidatityTimeStr(id)) * 10;
        }
    }
}
