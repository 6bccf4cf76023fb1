/*
 * Holds up to four over-speed levels, each a speed threshold with a duration, plus an exit value,
 * all stored as strings with the defaults 50/70/90/110 and 30. The key and encoded arrays leave
 * position 0 null, and checkParams reads the same fields one position higher, at params[2] to
 * params[10]. checkParams first bounds lengths and ranges, then accepts the four speeds when all
 * are zero or when isSpeedValid finds them strictly ascending with zeros only at the end.
 * getSpeedList and getValidTimeList parse the stored values as shorts, and isEnable treats
 * all-zero speeds as off.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Over Speeding Alarm
 * 超速报警。多级限速设置（最多4级），根据速度与时间设置（最多4级），超出设置时间报警
 */
public class AT_OSPD extends BaseAT{
    private static final String KEY_SPEED_THRESHOLD_1 = "KEY_TRACK_AIR_PRO_OSPD_SPEED_THRESHOLD_1";
    private static final String KEY_DURATION_1 = "KEY_TRACK_AIR_PRO_OSPD_DURATION_1";
    private static final String KEY_SPEED_THRESHOLD_2 = "KEY_TRACK_AIR_PRO_OSPD_SPEED_THRESHOLD_2";
    private static final String KEY_DURATION_2 = "KEY_TRACK_AIR_PRO_OSPD_DURATION_2";
    private static final String KEY_SPEED_THRESHOLD_3 = "KEY_TRACK_AIR_PRO_OSPD_SPEED_THRESHOLD_3";
    private static final String KEY_DURATION_3 = "KEY_TRACK_AIR_PRO_OSPD_DURATION_3";
    private static final String KEY_SPEED_THRESHOLD_4 = "KEY_TRACK_AIR_PRO_OSPD_SPEED_THRESHOLD_4";
    private static final String KEY_DURATION_4 = "KEY_TRACK_AIR_PRO_OSPD_DURATION_4";
    private static final String KEY_EXIT_ALARM_VALIDITY = "KEY_TRACK_AIR_PRO_OSPD_EXIT_ALARM_VALIDITY";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_SPEED_THRESHOLD_1, KEY_DURATION_1,
                KEY_SPEED_THRESHOLD_2, KEY_DURATION_2,
                KEY_SPEED_THRESHOLD_3, KEY_DURATION_3,
                KEY_SPEED_THRESHOLD_4, KEY_DURATION_4,
                KEY_EXIT_ALARM_VALIDITY};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getSpeedThreshold1Str(),getDuration1Str(),
                getSpeedThreshold2Str(),getDuration2Str(),
                getSpeedThreshold3Str(),getDuration3Str(),
                getSpeedThreshold4Str(),getDuration4Str(),
                getExitAlarmValidityStr()};
    }

    @Override
    public boolean checkParams(String[] params) {
        if (super.checkParams(params) &&
                params[2].length() <= 3 && params[3].length() <= 4 &&
                params[4].length() <= 3 && params[5].length() <= 4 &&
                params[6].length() <= 3 && params[7].length() <= 4 &&
                params[8].length() <= 3 && params[9].length() <= 4 &&
                params[10].length() <= 4 &&
                MatcherUtil.matchesRangeDEC(params[2], 0, 400) &&
                MatcherUtil.matchesRangeDEC(params[3], 0, 3600) &&
                MatcherUtil.matchesRangeDEC(params[4], 0, 400) &&
                MatcherUtil.matchesRangeDEC(params[5], 0, 3600) &&
                MatcherUtil.matchesRangeDEC(params[6], 0, 400) &&
                MatcherUtil.matchesRangeDEC(params[7], 0, 3600) &&
                MatcherUtil.matchesRangeDEC(params[8], 0, 400) &&
                MatcherUtil.matchesRangeDEC(params[9], 0, 3600) &&
                MatcherUtil.matchesRangeDEC(params[10], 0, 3600)){
            // 进行速度逻辑校验
            String speedThreshold1 = params[2];
            String speedThreshold2 = params[4];
            String speedThreshold3 = params[6];
            String speedThreshold4 = params[8];
            // Speeds are already limited to 0..400 above, so parsing them as short cannot
            // overflow.
            List<Short> speedThresholdList = Arrays.asList(
                    NumberUtils.parseShort(speedThreshold1),
                    NumberUtils.parseShort(speedThreshold2),
                    NumberUtils.parseShort(speedThreshold3),
                    NumberUtils.parseShort(speedThreshold4));
            // All four speeds at zero is accepted as a valid setting; isEnable reports that state
            // as disabled.
            if (isAllZero(speedThresholdList)){
                return true;
            } else {
                // Validation starts from the last index, 3, with trailing zeros still allowed.
                return isSpeedValid(speedThresholdList, speedThresholdList.size() - 1, true);
            }
        }
        return false;
    }

    /**
     * Returns true for an empty list as well, since the loop then never runs.
     */
    private static boolean isAllZero(List<Short> speedThresholdList){
        for (short integer : speedThresholdList) {
            if (integer != 0){
                return false;
            }
        }
        return true;
    }

    /**
     * 速度值验证。
     * 后一位必须大于前一位。
     * 如果为零值，必须是末尾所有零值后面必须都是零值。
     * <p/>
     * e.g. [60,40,0,0] false
     * e.g. [20,40,80,90] true
     *
     * @param speedThresholdList 所有上报速度集合 1、2、3、4
     * @param endIndex           循环结束下标，倒序
     * @param endElementCanBeZero 递归用，用来控制递归过程中零值是否合法，一旦遇到非零值，自动主动更改为false
     */
    private static boolean isSpeedValid(List<Short> speedThresholdList, int endIndex, boolean endElementCanBeZero){
        if (endIndex < 0){
            return true;
        }
        // Trace [0,40,0,0]: indices 3 and 2 are zero and recurse with zeros still allowed. Index 1
        // holds 40, beats the 0 before it and turns the flag off. Index 0 is then a zero that is
        // no longer allowed, so the result is false.
        short temp = speedThresholdList.get(endIndex);
        // 如果列表第一位值为0，但又不允许零值，则返回false
        if (endIndex == 0 && temp == 0 && !endElementCanBeZero) {
            return false;
        }
        // Zeros are skipped only while no non-zero value has been seen from the end.
        if (temp == 0 && endElementCanBeZero) {
            return isSpeedValid(speedThresholdList, endIndex - 1, true);
        }
        // Each non-zero value must exceed every earlier element, not only its neighbour; a zero
        // reached after the flag is off also lands here and fails, because 0 <= any earlier value
        // from the 0..400 range.
        for (short i = 0; i < endIndex; i++) {
            if (temp <= speedThresholdList.get(i)){
                return false;
            }
        }
        // Once a non-zero value is accepted, every earlier element must be non-zero too.
        return isSpeedValid(speedThresholdList, endIndex - 1, false);
    }

    public static String getSpeedThreshold1Str() {
        return TrackAirProMMKV.instance().get(KEY_SPEED_THRESHOLD_1, "50"); // 固定50初始值
    }

    public static String getDuration1Str() {
        return TrackAirProMMKV.instance().get(KEY_DURATION_1, "30");
    }

    public static String getSpeedThreshold2Str() {
        return TrackAirProMMKV.instance().get(KEY_SPEED_THRESHOLD_2, "70"); // 固定70初始值
    }

    public static String getDuration2Str() {
        return TrackAirProMMKV.instance().get(KEY_DURATION_2, "30");
    }

    public static String getSpeedThreshold3Str() {
        return TrackAirProMMKV.instance().get(KEY_SPEED_THRESHOLD_3, "90"); // 固定90初始值
    }

    public static String getDuration3Str() {
        return TrackAirProMMKV.instance().get(KEY_DURATION_3, "30");
    }

    public static String getSpeedThreshold4Str() {
        return TrackAirProMMKV.instance().get(KEY_SPEED_THRESHOLD_4, "110"); // 固定110初始值
    }

    public static String getDuration4Str() {
        return TrackAirProMMKV.instance().get(KEY_DURATION_4, "30");
    }

    public static String getExitAlarmValidityStr() {
        return TrackAirProMMKV.instance().get(KEY_EXIT_ALARM_VALIDITY, "30"); // 固定30初始值
    }

    /**
     * Parsed in level order 1 to 4, the same order checkParams validates.
     */
    public static List<Short> getSpeedList() {
        return Arrays.asList(
                NumberUtils.parseShort(getSpeedThreshold1Str()),
                NumberUtils.parseShort(getSpeedThreshold2Str()),
                NumberUtils.parseShort(getSpeedThreshold3Str()),
                NumberUtils.parseShort(getSpeedThreshold4Str()));
    }

    /**
     * Durations go up to 3600, well inside the short maximum of 32767.
     */
    public static List<Short> getValidTimeList() {
        return Arrays.asList(
                NumberUtils.parseShort(getDuration1Str()),
                NumberUtils.parseShort(getDuration2Str()),
                NumberUtils.parseShort(getDuration3Str()),
                NumberUtils.parseShort(getDuration4Str()));
    }

    /**
     * True when any stored speed threshold is non-zero; with the defaults this is true.
     */
    public static boolean isEnable(){
        return !isAllZero(getSpeedList());
    }
}
