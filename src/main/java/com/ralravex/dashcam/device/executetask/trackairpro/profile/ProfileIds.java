package com.ralravex.dashcam.device.executetask.trackairpro.profile;

import java.util.Arrays;
import java.util.List;

/**
 * Ids are decimal strings. Default priority equals the numeric value, so a larger id wins unless
 * priorities are reset.
 */
public interface ProfileIds {

    /** 1. 网络漫游 */
    public static final String ROAMING_1 = "1";

    /**
     * 6. IGN，点火监听
     * <ul>
     *     <li>点火 ON 时可能进入此模式</li>
     * </ul>
     */
    public static final String IGNITION_ON_6 = "6";

    /**
     * 7. IGN，点火监听
     * <ul>
     *     <li>点火 OFF 时可能进入此模式</li>
     * </ul>
     */
    public static final String IGNITION_OFF_7 = "7";

    /**
     * 10. 备电电池电量低
     * <ul>
     *     <li>备电电池电量低，可能进入此模式，但只有优先级高的模式都不满足才考虑</li>
     * </ul>
     */
    public static final String LOW_BATTERY_10 = "10";

    /**
     * 11. 外电电量低
     * <ul>
     *     <li>外电电量低，可能进入此模式，但只有优先级高的模式都不满足才考虑</li>
     * </ul>
     */
    public static final String LOW_POWER_11 = "11";

    /**
     * 0. 默认模式，优先级最低（保持最低优先级不允许改变）<br/>
     * <br/>
     * 当其他状态都不满足才考虑该模式，这种模式不能被设置。
     */
    public static final String DEF_0 = "0";

    /** 63. SOS / RTO，优先级最高（保持最高优先级不允许改变）*/
    public static final String EMERGENCY_63 = "63";

    /**
     * ProfileManager.resetPriority() pins these two at 1000 and 0 whatever order is requested.
     */
    String MAX_PRIORITY_ID = EMERGENCY_63;
    String MIN_PRIORITY_ID = DEF_0;

    /**
     * 预置 Profile 全集，默认优先级按 ID 数值排列：<br/>
     * 63 SOS > 11 外电电量低 > 10 备电电池电量低 > 7 点火 OFF > 6 点火 ON > 1 漫游 > 0 默认模式<br/>
     */
    public static List<String> ALL_PROFILE = Arrays.asList(DEF_0, ROAMING_1, IGNITION_ON_6, IGNITION_OFF_7, LOW_BATTERY_10, LOW_POWER_11, EMERGENCY_63);

    /** 固定优先级 Profile 集合 */
    public static List<String> FIXED_PROFILE = Arrays.asList(DEF_0, EMERGENCY_63);

    /**
     * Exact string match against "0" and "63" only.
     */
    static boolean isFixedProfile(String id) {
        return DEF_0.equals(id) || EMERGENCY_63.equals(id);
    }
}
