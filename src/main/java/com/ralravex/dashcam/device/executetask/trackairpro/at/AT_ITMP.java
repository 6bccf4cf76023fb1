/*
 * Holds the temperature-alarm settings in TrackAirProMMKV: an on/off mode, low and high thresholds
 * in the range -40 to 80, an alarm validity time, an alarm interval and a check interval.
 * getParamsKeys and encodeParams return parallel arrays, and checkParams reads each setting one
 * index further on. Beyond per-field length and range checks, checkParams requires the high
 * threshold to exceed the low one, taking any missing side from storage. Typed getters convert the
 * stored strings, for example getAlarmInterval, which returns milliseconds.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

/**
 * ITMP
 * 温度检测
 */
public class AT_ITMP extends BaseAT {
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_MODE,
                KEY_LOW_TEMPERATURE,
                KEY_HIGH_TEMPERATURE,
                KEY_ALARM_VALIDITY,
                KEY_ALARM_INTERVAL,
                KEY_CHECK_INTERVAL
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getModeStr(),
                getLowTemperatureStr(),
                getHighTemperatureStr(),
                getAlarmValidityStr(),
                getAlarmIntervalStr(),
                getCheckIntervalStr()
        };
    }

    /**
     * Validation has two stages: field-by-field checks first, then a cross-check of the two
     * thresholds.
     */
    @Override
    public boolean checkParams(String[] params) {
        String lowTemperatureParam = params[3];
        String highTemperatureParam = params[4];
        // Caps of 3 admit signed values such as -40, and caps of 5 fit the largest interval
        // values, 86400 and 43200. The alarm interval check alone passes an extra argument, 0, to
        // matchesRangeDEC.
        boolean superValid = super.checkParams
                (params) &&

                // 检查参数长度
                (params[2].length() == 1 || params[2].isEmpty()) &&
                lowTemperatureParam.length() <= 3 &&
                highTemperatureParam.length() <= 3 &&
                params[5].length() <= 5 &&
                params[6].length() <= 5 &&
                params[7].length() <= 5 &&

                // 判断参数范围
                MatcherUtil.matchesRangeDEC(params[2], 0, 1) &&
                MatcherUtil.matchesRangeDEC(lowTemperatureParam, -40, 80) &&
                MatcherUtil.matchesRangeDEC(highTemperatureParam, -40, 80) &&
                MatcherUtil.matchesRangeDEC(params[5], 0, 86400) &&
                MatcherUtil.matchesRangeDEC(params[6], 30, 43200, 0) &&
                MatcherUtil.matchesRangeDEC(params[7], 1, 86400);
        // Returns before any parsing when a field has failed, so the threshold comparison only
        // sees values that already passed their ranges.
        if (!superValid) {
            return false;
        }

        // 获取低温和高温阈值的原始值
        int lowTemperature = NumberUtils.parseInt(lowTemperatureParam, 10, -1000);
        // -1000 marks a field that did not parse, such as an empty one; it lies outside the
        // accepted -40..80 range, so a real threshold never equals it. If only one side is
        // supplied, the other comes from storage. For example, low empty and high -10 with a
        // stored low of 0 is rejected. Equal values such as 20 and 20 are also rejected, because
        // the comparison is strict.
        int highTemperature = NumberUtils.parseInt(highTemperatureParam, 10, -1000);
        // 检查两个值是否都未设置
        if (lowTemperature == -1000 && highTemperature == -1000) {
            // 都未设置时无需比较
            return true;
        }

        // 当低温阈值无效时
        if (lowTemperature == -1000) {
            // 从历史对象中获取
            lowTemperature = getLowTemperature();
        }

        // 当高温阈值无效时
        else if (highTemperature == -1000) {
            // 从历史对象中获取
            highTemperature = getHighTemperature();
        }

        // 判断这两个值是否合理
        return highTemperature > lowTemperature;
    }

    /**
     * Enable/disable the temperature detection feature.
     */
    private static final String KEY_MODE= "KEY_TRACK_AIR_PRO_ITMP_MODE";
    /**
     * Low temperature threshold.
     */
    private static final String KEY_LOW_TEMPERATURE= "KEY_TRACK_AIR_PRO_ITMP_LOW_TEMPERATURE";
    /**
     * High temperature threshold.
     */
    private static final String KEY_HIGH_TEMPERATURE= "KEY_TRACK_AIR_PRO_ITMP_HIGH_TEMPERATURE";
    /**
     * Time to validate a temperature alarm.
     */
    private static final String KEY_ALARM_VALIDITY= "KEY_TRACK_AIR_PRO_ITMP_ALARM_VALIDITY";
    /**
     * Interval of sending temperature alarm.
     * unit: s
     */
    private static final String KEY_ALARM_INTERVAL= "KEY_TRACK_AIR_PRO_ITMP_ALARM_INTERVAL";

    /**
     * Interval between temperature checks.
     */
    private static final String KEY_CHECK_INTERVAL= "KEY_TRACK_AIR_PRO_ITMP_CHECK_INTERVAL";

    /**
     * The defaults are mode 0, low 0, high 60, validity 5, alarm interval 0 and check interval 5;
     * the default thresholds already satisfy high > low.
     */
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(
                KEY_MODE,
                "0"
        );
    }
    public static String getLowTemperatureStr() {
        return TrackAirProMMKV.instance().get(
                KEY_LOW_TEMPERATURE,
                "0"
        );
    }
    public static String getHighTemperatureStr() {
        return TrackAirProMMKV.instance().get(
                KEY_HIGH_TEMPERATURE,
                "60"
        );
    }
    public static String getAlarmValidityStr() {
        return TrackAirProMMKV.instance().get(
                KEY_ALARM_VALIDITY,
                "5"
        );
    }
    public static String getAlarmIntervalStr() {
        return TrackAirProMMKV.instance().get(
                KEY_ALARM_INTERVAL,
                "0"
        );
    }
    /**
     * A byte is wide enough here because accepted thresholds lie within -40..80.
     */
    public static byte getLowTemperature() {
        return NumberUtils.parseByte(getLowTemperatureStr());
    }
    public static byte getHighTemperature() {
        return NumberUtils.parseByte(getHighTemperatureStr());
    }
    public static int getAlarmValidity() {
        return NumberUtils.parseInt(getAlarmValidityStr());
    }
    /**
     * Converts stored seconds to milliseconds, e.g. 30 gives 30000; the default 0 gives 0.
     */
    public static long getAlarmInterval() {
        return NumberUtils.parseInt(getAlarmIntervalStr())*1000L;
    }
    public static String getCheckIntervalStr() {
        return TrackAirProMMKV.instance().get(
                KEY_CHECK_INTERVAL,
                "5"
        );
    }
    /**
     * 温度检测是否开启
     * @return true:开启 false:关闭
     */
    public static boolean isEnable() {
        // Off by default, since getModeStr falls back to 0.
        return "1".equals(getModeStr());
    }
}
