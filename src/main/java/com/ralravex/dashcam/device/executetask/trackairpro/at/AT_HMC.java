/*
 * Holds the starting hour-meter count, a number of minutes, in TrackAirProMMKV and exposes it as
 * the single non-null positional field. When a non-empty value arrives, decodeParams resets the
 * running hour-meter counter. getInitialHourMeterCountMillis turns the stored minutes into
 * milliseconds.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.HourMeterCountManager;

/**
 * HMC
 * 发动机工作时长
 */
public class AT_HMC extends BaseAT {
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_INITIAL_HOUR_METER_COUNT,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getInitialHourMeterCountStr(),
                null
        };
    }

    /**
     * The upper bound 16777215 has eight digits, which is why the length cap is 8.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params) &&

                // 检查参数长度
                params[2].length() <= 8 &&

                // 判断参数范围
                MatcherUtil.matchesRangeDEC(params[2], 0, 16777215);
    }

    /**
     * An empty field leaves the counter as it is; only a supplied value triggers the reset.
     */
    @Override
    public void decodeParams() {
        // 如果时间不为空说明设置了状态
        if (!TextUtils.isEmpty(params[2])) {
            // 重置计时器
            HourMeterCountManager.resetHourMeterCount();
        }
    }

    /**
     * Initial hour meter count. The period is in minute. The value is at
     * most FFFFFF min.
     */
    private static final String KEY_INITIAL_HOUR_METER_COUNT = "KEY_TRACK_AIR_PRO_HMC_INITIAL_HOUR_METER_COUNT";

    public static String getInitialHourMeterCountStr() {
        return TrackAirProMMKV.instance().get(
                KEY_INITIAL_HOUR_METER_COUNT, "0"
        );
    }

    /**
     * Multiplies the minutes by 60000 in long arithmetic, since parseLong yields a long. For
     * example, the largest accepted count of 16777215 minutes gives 1006632900000 ms.
     */
    public static long getInitialHourMeterCountMillis() {
        return NumberUtils.parseLong(getInitialHourMeterCountStr())*60*1000;
    }
}
