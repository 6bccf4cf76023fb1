/*
 * Stores the keyfob settings in TrackAirProMMKV: fob type, a '|'-separated list of fob IDs,
 * detection mode and duration, a low-battery voltage threshold and a button-event flag.
 * getParamsKeys and encodeParams return parallel ten-slot arrays, and checkParams validates each
 * setting one index further on, so the type at index 1 is checked as params[2]. Beyond ranges and
 * code lists, checkParams checks the ID list entry by entry. getMacList splits the same stored
 * string back into IDs for callers.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

/**
 * KEYFOB
 * 钥匙扣相关配置
 */
public class AT_KEYFOB extends BaseAT {


    /**
     * Index 5 is null, so the field that checkParams would read as params[6] is neither stored nor
     * validated.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_TYPE,
                KEY_KEYFOB_ID,
                KEY_DETECTION_MODE,
                KEY_DETECTION_DURATION,
                null,
                KEY_LOW_VOLTAGE_THRESHOLD,
                KEY_BUTTON_EVENT_DETECTION,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null, getTypeStr(), getKeyfobIDStr(), getDetectionModeStr(), getDetectionDurationStr(),
                null,
                getLowVoltageThresholdStr(), getButtonEventDetectionStr(),
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {

        // The 129-character cap fits ten 12-character IDs joined by nine separators (120 + 9).
        // Type codes are compared as integers, so the list holds 0 and 11, which is why the type
        // field may take two characters. The voltage field allows four characters, for values up
        // to 5000.
        boolean superValid = super.checkParams(params) &&

                // 检查参数长度
                params[2].length() <= 2 &&
                params[3].length() <= 129 &&
                (params[4].length() == 1 || params[4].isEmpty()) &&
                params[5].length() <= 2 &&
                params[7].length() <= 4 &&
                (params[8].length() == 1 || params[8].isEmpty()) &&

                // 判断参数范围
                MatcherUtil.matcherArr(Arrays.asList(
                        Integer.valueOf(Type.NONE),
                        Integer.valueOf(Type.WKF300)
                ), params[2]) &&
                MatcherUtil.matcherArr(Arrays.asList(
                        Integer.valueOf(DetectionMode.DISABLE),
                        Integer.valueOf(DetectionMode.ONCE_DETECTION),
                        Integer.valueOf(DetectionMode.CONTINUOUS_DETECTION)
                ), params[4]) &&
                MatcherUtil.matchesRangeDEC(params[5], 1, 60) &&
                MatcherUtil.matchesRangeDEC(params[7], 0, 5000) &&
                MatcherUtil.matcherArr(Arrays.asList(
                        Integer.valueOf(0),
                        Integer.valueOf(1)
                ), params[8]);
        // Returns here if any basic check failed. The ID list is then examined on its own: an
        // empty list is accepted, and a single ID must be exactly 12 letters or digits.
        if (!superValid) {
            return false;
        }

        // 获取MAC地址参数
        String keyfobIds = params[3];

        // 当地址不为空时
        if (!keyfobIds.isEmpty()) {

            // 走是否是有多个地址的分支
            if (keyfobIds.contains("|")) {
                // 按照|分割
                String[] macs = keyfobIds.split("\\|", -1);
                // 遍历每一个元素
                for (String mac : macs) {
                    // 判断是否是MAC地址
                    if (!mac.matches("[a-zA-Z0-9]{12}")) {
                        // One malformed entry rejects the whole list. Because the split used limit
                        // -1, empty pieces from a leading, trailing or doubled '|' are kept and
                        // fail the 12-character pattern here.
                        return false;
                    }
                }
            }

            // 走单个地址分支
            else {
                // 判断是否是MAC地址
                return keyfobIds.matches("[a-zA-Z0-9]{12}");
            }
        }

        // 所有数据都正确时认为正确
        return true;
    }

    /**
     * Detection type.
     */
    private static final String KEY_TYPE = "KEY_TRACK_AIR_PRO_KEYFOB_TYPE";
    /**
     * A source-retention annotation listing the fob type codes; NONE and WKF300 are the only types
     * checkParams accepts.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String NONE = "0";
        String WKF300 = "11";
    }

    /**
     * Keyfob IDs, separated by '|'.
     * Each ID is 12 alphanumeric characters.
     */
    private static final String KEY_KEYFOB_ID = "KEY_TRACK_AIR_PRO_KEYFOB_KEYFOB_ID";
    /**
     * Detection mode of electronic key detection.
     */
    private static final String KEY_DETECTION_MODE = "KEY_TRACK_AIR_PRO_KEYFOB_DETECTION_MODE";
    /**
     * The detection modes accepted by checkParams; the stored default is DISABLE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DetectionMode {
        String DISABLE = "0";
        String ONCE_DETECTION = "1";
        String CONTINUOUS_DETECTION = "2";
    }
    /**
     * Detection duration.
     */
    private static final String KEY_DETECTION_DURATION = "KEY_TRACK_AIR_PRO_KEYFOB_DETECTION_DURATION";
    /**
     * Battery voltage threshold of the keyfob.
     */
    private static final String KEY_LOW_VOLTAGE_THRESHOLD = "KEY_TRACK_AIR_PRO_KEYFOB_LOW_VOLTAGE_THRESHOLD";
    /**
     * Whether button event detection is enabled. Default value is 0.
     * 1: Button event detection enabled
     */
    private static final String KEY_BUTTON_EVENT_DETECTION = "KEY_TRACK_AIR_PRO_KEYFOB_BUTTON_EVENT_DETECTION";
    /**
     * The defaults are type 0 (NONE), no IDs, detection disabled, duration 5, voltage threshold
     * 2400 and button detection off; each passes the checks in checkParams.
     */
    public static String getTypeStr() {
        return TrackAirProMMKV.instance().get(
                KEY_TYPE,
                "0"
        );
    }
    public static String getKeyfobIDStr() {
        return TrackAirProMMKV.instance().get(
                KEY_KEYFOB_ID,
                ""
        );
    }
    public static String getDetectionModeStr() {
        return TrackAirProMMKV.instance().get(
                KEY_DETECTION_MODE,
                "0"
        );
    }
    public static String getDetectionDurationStr() {
        return TrackAirProMMKV.instance().get(
                KEY_DETECTION_DURATION,
                "5"
        );
    }
    public static String getLowVoltageThresholdStr() {
        return TrackAirProMMKV.instance().get(
                KEY_LOW_VOLTAGE_THRESHOLD,
                "2400"
        );
    }
    public static String getButtonEventDetectionStr() {
        return TrackAirProMMKV.instance().get(
                KEY_BUTTON_EVENT_DETECTION,
                "0"
        );
    }

    /**
     * 获取MAC集合
     * @return 按|分割后的MAC列表
     */
    public static List<String> getMacList() {
        // With the default empty ID string, this returns a one-element list holding an empty
        // string, not an empty list. Arrays.asList returns a fixed-size list, so callers cannot
        // add or remove entries.
        return Arrays.asList(getKeyfobIDStr().split("\\|", -1));
    }
    /**
     * 当按钮事件检测启用时
     * @return true:是 false:否
     */
    public static boolean isDetectBtn(){
        // Any stored value other than 1 counts as off.
        return "1".equals(getButtonEventDetectionStr());
    }
    /**
     * 电压阈值
     * @return 返回电压阈值
     */
    public static int getLowVoltageThreshold() {
        // Parses the stored threshold, 2400 unless another value has been saved; accepted values
        // lie between 0 and 5000.
        return NumberUtils.parseInt(getLowVoltageThresholdStr());
    }
    /**
     * 检测时长
     * @return 返回检测时长
     */
    public static short getDetectionDuration() {
        // A short is enough, because accepted durations lie between 1 and 60.
        return NumberUtils.parseShort(getDetectionDurationStr());
    }
}
