package com.ralravex.dashcam.device.executetask.trackairpro.profile;

import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;

/**
 * Profile（功耗模式配置项）。
 *
 * <p>表示一个“功耗模式（Profile）”，包含模式编号（id）、模式（mode）、优先级（priority）。
 * 不同的 profile 用于控制设备在不同场景下的工作策略。
 *
 * <p>使用注意：
 * <ul>
 *     <li>{@link #priority} 值越大，优先级越高，{@link #compareTo(Profile)} 按照 priority 升序排序。</li>
 *     <li>{@link ProfileIds#MAX_PRIORITY_ID} 为最高优先级，{@link ProfileIds#MIN_PRIORITY_ID} 为最低优先级。</li>
 *     <li>固定 Profile（{@link ProfileIds#isFixedProfile(String)}）的模式固定为 "1"，{@link #setMode(String)} 不会改变它。</li>
 * </ul>
 *
 */
public class Profile implements Comparable<Profile> {
    /**
     * Each profile is stored under this prefix plus its id, e.g. "KEY_PROFILE_INFO_7".
     */
    private static final String KEY_PROFILE_INFO = "KEY_PROFILE_INFO_";
    /** 模式 */
    private String mode;

    /** 低功耗模式 ID */
    public String id;

    /** 优先级，数字越大优先级越高 */
    public int priority;


    /**
     * id must be assigned before setMode(), because setMode() checks id to detect a fixed profile.
     */
    private Profile(String id, String mode, int priority) {
        this.id = id.trim();
        setMode(mode);
        this.priority = priority;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        // For ids 0 and 63 the given mode is ignored, and the mode is always "1".
        if (ProfileIds.isFixedProfile(id)) {
            // 固定 Profile 不需要模式比较，统一使用固定模式 "1"
            this.mode = ProfileIds.ROAMING_1;
        } else {
            this.mode = mode;
        }
    }

    /**
     * Gson writes the fields, so mode and priority are stored together under the id.
     */
    public void save() {
        String data = GsonUtils.toJson(this);
        DefMMKV.instance().save(KEY_PROFILE_INFO + id, data);
    }

    public void remove() {
        DefMMKV.instance().remove(KEY_PROFILE_INFO + id);
    }

    /**
     * 创建新的 {@link Profile}，并自动将 {@link #id} 作为 {@link #priority}（ID 越大优先级越高）。
     *
     * @param id   模式编号
     * @param mode 模式
     * @return Profile 实例
     */
    public static Profile createWithDefPriority(String id, String mode) {
        String trimId = id.trim();
        // Priority is the numeric id, e.g. " 10 " gives id "10" and priority 10.
        return new Profile(trimId, mode, NumberUtils.parseInt(trimId));
    }

    public static Profile get(String id) {
        String data = DefMMKV.instance().get(KEY_PROFILE_INFO + id.trim());
        // ProfileManager treats a null result as "never saved" and falls back to defaults.
        return GsonUtils.fromJson(data, Profile.class);
    }

    /**
     * Profile 按照 {@link #priority} 升序排序。
     */
    @Override
    public int compareTo(Profile o) {
        // Equal priorities compare as equal. Collections.sort is stable, so such profiles keep
        // their list order.
        return Integer.compare(this.priority, o.priority);
    }

    @Override
    public String toString() {
        return "Profile{" +
                "mode='" + mode + '\'' +
                ", priority=" + priority +
                ", id='" + id + '\'' +
                '}';
    }
}
