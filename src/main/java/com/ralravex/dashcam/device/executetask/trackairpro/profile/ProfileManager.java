/*
 * Chooses which low-power profile is active from device conditions: emergency, external power,
 * backup battery, ignition and network roaming. init() builds two lists, every known profile and
 * the enabled ones, from DefMMKV, then registers as a listener with each condition source; every
 * callback ends in changeProfile(). changeProfile() walks the enabled list from highest priority
 * down and picks the first whose condition holds, persists it and notifies listeners and EventBus.
 * enableProfile(), disableProfile() and reorder() change the lists and priorities; reorder()
 * rebuilds priorities through resetPriority(), which copies them into the enabled list. init()
 * must run before changeProfile(), since it sets currProfile.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.profile;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_PPS;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.BaseBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * ProfileManager（功耗模式管理器）。
 *
 * <p>该类用于管理设备的低功耗模式（Profile），并在条件变化时动态切换 Profile。
 * <p>它负责：
 *   <ul>
 *       <li>维护“所有 Profile”和“当前启用 Profile”集合</li>
 *       <li>根据事件（点火、电量、SOS、漫游等）自动切换 Profile</li>
 *       <li>支持启用、禁用 Profile，并自动排序优先级</li>
 *       <li>发布事件给监听者和 EventBus</li>
 *   </ul>
 *
 */
public class ProfileManager extends BaseStateManager<ProfileManager.OnProfileChangedListener> implements IgnitionManager.IgnitionListener, BaseBatteryManager.BatteryListener, EmergencyManager.EmergencyListener {
    /** 日志标签 */
    private static final String TAG = "ProfileManager";

    /** MMKV 存储键：当前启用的 Profile */
    public static final String KEY_CURR_ENABLE_PROFILE_ID = "KEY_CURRENT_ENABLE_PROFILE_ID";
    /** MMKV 存储键：全部 Profile 集合 */
    public static final String KEY_ALL_PROFILE_ID = "KEY_ALL_PROFILE_ID";
    /** MMKV 存储键：全部启用 Profile 集合 */
    public static final String KEY_ALL_ENABLE_PROFILE_ID = "KEY_ALL_ENABLE_PROFILE_ID";

    /** 单例实例 */
    public static final ProfileManager INSTANCE = new ProfileManager();

    /** 当前启用的 Profile 集合，按优先级排序 */
    private final List<Profile> enableProfiles = new ArrayList<>();
    /** 所有 Profile 集合，按优先级排序 */
    private final List<Profile> allProfiles = new ArrayList<>();

    /** 当前实际生效的 Profile */
    private volatile Profile currProfile = null;


    /**
     * Private so INSTANCE is the only manager; nothing is loaded until init() is called.
     */
    private ProfileManager() {
    }

    /**
     * 初始化 ProfileManager。
     *
     * <p>包括以下步骤：
     * <ul>
     *     <li>加载预置 Profile</li>
     *     <li>读取已保存的 Profile 状态</li>
     *     <li>注册网络漫游、点火、电池电量和紧急状态监听</li>
     * </ul>
     */
    public void init() {
        // On other protocols init() returns early, leaving both lists empty and currProfile null.
        if (!ProtocolControl.INSTANCE.isTrackAirPro()) return;
        for (String profileId : getAllProfileId()) {
            // Priorities here come from the numeric id, not from the stored order; reorder() and
            // resetPriority() later turn order into priorities.
            Profile profile = Profile.createWithDefPriority(profileId, ProfileIds.ROAMING_1);
            allProfiles.add(profile);
        }

        String currEnableProfileId = DefMMKV.instance().get(KEY_CURR_ENABLE_PROFILE_ID, ProfileIds.DEF_0);
        // Enabled profiles are loaded from their saved JSON, keeping any saved mode and priority;
        // ids with no saved entry get defaults.
        for (String enableProfileId : getAllEnableProfileId()) {
            Profile profile = Profile.get(enableProfileId);
            if (profile == null) {
                // 尚未设置，需要设置默认配置
                profile = Profile.createWithDefPriority(enableProfileId, ProfileIds.ROAMING_1);
            }
            enableProfiles.add(profile);
            if (Objects.equals(currEnableProfileId, enableProfileId)) {
                currProfile = profile;
            }
        }
        // Sorting puts the lowest priority at index 0 and the highest last, which changeProfile()
        // relies on when it scans from the end.
        Collections.sort(enableProfiles);
        LoggerUtil.i("0D", TAG, "enable profile=" + enableProfiles + ", curr profile=" + currEnableProfileId);

        // The saved current id may no longer be enabled; it then falls back to the enabled default
        // profile, or a new default if none is enabled.
        if (currProfile == null) {
            for (Profile p : enableProfiles) {
                // 默认配置必须存在
                if (ProfileIds.DEF_0.equals(p.id)) {
                    currProfile = p;
                    LoggerUtil.w("0D", TAG, "curr profile is null, reset to default");
                    break;
                }
            }
            if (currProfile == null) {
                currProfile = Profile.createWithDefPriority(ProfileIds.DEF_0, ProfileIds.ROAMING_1);
                LoggerUtil.w("0D", TAG, "curr profile is null, reset to default!");
            }
        }

        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            /**
             * 当前网络是否漫游。
             */
            boolean networkRoaming = TelephonyAndSms.isNetworkRoaming();

            @Override
            public void onChanged(NetworkUtils.NetworkType networkType) {
                // This local shadows the field; the comparison below uses this.networkRoaming as
                // the previous value.
                boolean networkRoaming = TelephonyAndSms.isNetworkRoaming();
                if (this.networkRoaming != networkRoaming) {
                    LoggerUtil.i("0D", TAG, "onChange data roaming, network roaming=" + networkRoaming);
                    changeProfile();
                }
                // Recorded after the check so the next callback compares against this value.
                this.networkRoaming = networkRoaming;
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) { }

            @Override
            public void onDisconnected() { }
        });

        IgnitionManager.getInstance().addListener(this, 227);
        BackupBatteryManager.getInstance().addListener(this, 100);
        ExternalPowerManager.getInstance().addListener(new BaseBatteryManager.BatteryListener() {
            @Override
            public void onPowerLow() {
                changeProfile();
            }

            @Override
            public void onPowerNormal() {
                changeProfile();
            }
        }, 100);
        // Emergency changes from EmergencyManager reach onEmergencyChanged(), so SOS or RTO can
        // switch to profile 63.
        EmergencyManager.INSTANCE.addListener(this, 100);
    }

    /**
     * 根据当前系统状态，重新选择应生效的 Profile。
     *
     * <p>逻辑：
     * <ul>
     *     <li>从高到低遍历启用的 Profile，选出优先级最高且条件满足的 Profile；都不满足时取优先级最低的一个</li>
     *     <li>若与当前 Profile 不同，则更新并通知监听者</li>
     *     <li>发布 {@link ProfileManager} 事件给 EventBus</li>
     * </ul>
     */
    public synchronized void changeProfile() {
        Profile targetProfile = null;
        // Scans from the highest priority and stops at the first profile whose condition holds.
        // Example: enabled [0, 6, 7, 63], no emergency, ignition off: 63 fails, 7 matches. If none
        // matches, the loop ends on index 0, the lowest priority, which is usually the default
        // profile; it has no condition of its own.
        for (int i = enableProfiles.size() - 1; i >= 0; i--) {
            targetProfile = enableProfiles.get(i);
            if (ProfileIds.EMERGENCY_63.equals(targetProfile.id)) {
                if (EmergencyManager.INSTANCE.isEmergency()) {
                    break;
                }
            } else if (ProfileIds.LOW_POWER_11.equals(targetProfile.id)) {
                // Low power counts only while the source is connected, so a disconnected supply
                // never selects profiles 11 or 10.
                if (ExternalPowerManager.getInstance().isConnected() && ExternalPowerManager.getInstance().isPowerLow()) {
                    break;
                }
            } else if (ProfileIds.LOW_BATTERY_10.equals(targetProfile.id)) {
                if (BackupBatteryManager.getInstance().isConnected() && BackupBatteryManager.getInstance().isPowerLow()) {
                    break;
                }
            } else if (ProfileIds.IGNITION_OFF_7.equals(targetProfile.id)) {
                if (!IgnitionManager.getInstance().isIgnitionOn()) {
                    break;
                }
            } else if (ProfileIds.IGNITION_ON_6.equals(targetProfile.id)) {
                if (IgnitionManager.getInstance().isIgnitionOn()) {
                    break;
                }
            } else if (ProfileIds.ROAMING_1.equals(targetProfile.id)) {
                if (TelephonyAndSms.isNetworkRoaming()) {
                    break;
                }
            }
        }
        // Null only when the enabled list is empty; the default id is then the target.
        String targetProfileId = targetProfile == null ? ProfileIds.DEF_0 : targetProfile.id;
        // Nothing is persisted or notified when the choice is unchanged, so repeated events from
        // several sources are cheap.
        if (Objects.equals(targetProfileId, currProfile.id)) {
            LoggerUtil.i("0D", TAG, "same profile, not notify, id=" + targetProfileId);
            return;
        }
        // The target is taken from the enabled list so currProfile is the same object later
        // updated by enableProfile() or resetPriority().
        for (Profile profile : enableProfiles) {
            if (Objects.equals(targetProfileId, profile.id)) {
                LoggerUtil.i("0D", TAG, "notify, id=" + targetProfileId);
                currProfile = profile;
                DefMMKV.instance().save(KEY_CURR_ENABLE_PROFILE_ID, currProfile.id);
                notifyListener(targetProfileId);
                return;
            }
        }
        // Reached only when the target id is not enabled, as with an empty list whose target falls
        // back to the default id; currProfile stays as it was.
        LoggerUtil.i("0D", TAG, "error, targetProfileId=" + targetProfileId + ", enable=" + enableProfiles);
    }

    /**
     * 通知监听器当前 Profile 已改变，并发布事件。
     *
     * @param targetProfileId 新的 Profile ID
     */
    private void notifyListener(String targetProfileId) {
        forEach(listener -> listener.onChanged(targetProfileId));
        // Subscribers receive this manager itself and can read getCurrProfile() for the new
        // profile.
        EventBus.getDefault().post(this);
    }

    // ---------------------- 事件回调 ----------------------

    @Override
    public void onIgnitionOn() {
        changeProfile();
    }

    @Override
    public void onIgnitionOff() {
        changeProfile();
    }

    @Override
    public void onPowerLow() {
        changeProfile();
    }

    @Override
    public void onPowerNormal() {
        changeProfile();
    }

    @Override
    public void onEmergencyChanged(boolean emergency) {
        changeProfile();
    }

    @Override
    protected void onAddListener(OnProfileChangedListener listener) {

    }

    // ---------------------- Profile 管理 ----------------------

    /**
     * 获取当前启用的 Profile ID 集合。
     *
     * @return 已启用 Profile ID 集合
     */
    private Set<String> getAllEnableProfileId() {
        // Fixed profiles 0 and 63 are always added to the returned set, so they are always
        // enabled, but they are written to storage only when no set was stored yet.
        Set<String> set = DefMMKV.instance().getSet(KEY_ALL_ENABLE_PROFILE_ID);
        if (set == null) {
            set = new HashSet<>();
            set.add(ProfileIds.DEF_0);
            set.add(ProfileIds.EMERGENCY_63);
            DefMMKV.instance().saveSet(KEY_ALL_ENABLE_PROFILE_ID, set);
        } else {
            set.add(ProfileIds.DEF_0);
            set.add(ProfileIds.EMERGENCY_63);
        }
        return set;
    }

    /**
     * 获取所有配置的 Profile ID 集合。
     *
     * @return Profile ID 集合
     */
    private List<String> getAllProfileId() {
        // Stored as ids joined by "<" in priority order, e.g. "0<1<6<7<10<11<63", which is the
        // first-run value.
        String data = DefMMKV.instance().get(KEY_ALL_PROFILE_ID);
        List<String> storeAll = StringUtils.isEmpty(data)
                ? new ArrayList<>(ProfileIds.ALL_PROFILE)
                : Arrays.asList(data.split("<"));
        if (StringUtils.isEmpty(data)) {
            // On first run the preset ids are sorted numerically and persisted, so later starts
            // read the same order.
            Collections.sort(storeAll, (o1, o2) -> Integer.compare(Integer.parseInt(o1), Integer.parseInt(o2)));
            saveAllProfilePriority(storeAll);
        }
        return storeAll;
    }

    /**
     * 持久化存储所有 Profile 的优先级顺序。
     *
     * @param allProfiles 按优先级顺序排列的 Profile ID 列表
     */
    private void saveAllProfilePriority(List<String> allProfiles) {
        // Joins with "<" and no trailing separator, matching the split in getAllProfileId().
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < allProfiles.size(); i++) {
            builder.append(allProfiles.get(i));
            if (i != allProfiles.size() - 1) {
                builder.append("<");
            }
        }
        String value = builder.toString();
        LoggerUtil.i("0D", TAG, "profiles priority=" + value);
        DefMMKV.instance().save(KEY_ALL_PROFILE_ID, value);
    }

    /**
     * 禁用指定的低功耗配置（模式）
     * @param targetProfileId 低功耗配置（模式）id
     */
    public synchronized void disableProfile(String targetProfileId) {
        // Profiles 0 and 63 cannot be disabled; the request is ignored.
        if (ProfileIds.isFixedProfile(targetProfileId.trim())) {
            LoggerUtil.i("0D", TAG, "fixed id=" + targetProfileId);
            return;
        }

        LoggerUtil.i("0D", TAG, "disableProfile id=" + targetProfileId);

        targetProfileId = targetProfileId.trim();
        Set<String> enableProfileId = DefMMKV.instance().getSet(KEY_ALL_ENABLE_PROFILE_ID);
        LoggerUtil.i("0D", TAG, "enabled profile id set=" + enableProfileId);
        if (enableProfileId != null) {
            // Storage is rewritten only when the id was actually in the saved set.
            if (enableProfileId.remove(targetProfileId)) {
                DefMMKV.instance().saveSet(KEY_ALL_ENABLE_PROFILE_ID, enableProfileId);
            }
        }
        Iterator<Profile> iterator = enableProfiles.iterator();
        while (iterator.hasNext()) {
            Profile p = iterator.next();
            if (targetProfileId.equals(p.id)) {
                // 找到了
                p.remove();
                iterator.remove();
                // Re-selects at once, since the removed profile may have been the active one.
                // Removal happens before changeProfile() so it can no longer be chosen.
                changeProfile();
                LoggerUtil.i("0D", TAG, "remove Profile, result=" + enableProfiles);
                break;
            }
        }
    }

    /**
     * 启用或更新某个 Profile。
     *
     * <p>逻辑：
     * <ul>
     *     <li>若 Profile 已存在，更新 mode</li>
     *     <li>若 Profile 不存在，创建并插入到优先级合适的位置</li>
     *     <li>若在 {@link AT_PPS#getProfileIDsList()} 中，按该顺序重新排序</li>
     * </ul>
     *
     * @param profileId 需要启用/更新的 Profile ID
     * @param profileMode Profile 模式
     */
    public synchronized void enableProfile(String profileId, String profileMode) {
        // Fixed profiles keep their fixed mode and place, so enabling or updating them is ignored.
        if (ProfileIds.isFixedProfile(profileId.trim())) {
            LoggerUtil.i("0D", TAG, "fixed id=" + profileId);
            return;
        }
        LoggerUtil.i("0D", TAG, "enableProfile, id=" + profileId + ", mode=" + profileMode);
        profileId = profileId.trim();

        Set<String> enableProfileId = DefMMKV.instance().getSet(KEY_ALL_ENABLE_PROFILE_ID);
        if (enableProfileId == null) {
            LoggerUtil.i("0D", TAG, "last enabled profile id set is empty");
            enableProfileId = new HashSet<>();
        } else {
            LoggerUtil.i("0D", TAG, "last enabled profile id set=" + enableProfileId);
        }
        // add() returns false for an id already saved, which avoids a redundant write.
        boolean saveEnable = enableProfileId.add(profileId);
        if (saveEnable) {
            DefMMKV.instance().saveSet(KEY_ALL_ENABLE_PROFILE_ID, enableProfileId);
        }
        for (Profile profile : enableProfiles) {
            if (profileId.equals(profile.id)) {
                // An existing profile keeps its priority; only a changed mode is saved and
                // triggers re-selection.
                if (!Objects.equals(profile.getMode(), profileMode)) {
                    profile.setMode(profileMode);
                    profile.save();
                    changeProfile();
                    LoggerUtil.i("0D", TAG, "changed Profile mode");
                }
                return;
            }
        }
        Profile profile = Profile.createWithDefPriority(profileId, profileMode);
        List<String> paramValues = AT_PPS.getProfileIDsList();
        if (!paramValues.contains(profileId)) {
            // 不在指令支持列表里，插在最后一个 id 比自己小的 Profile 之后
            int id = NumberUtils.parseInt(profile.id);
            // Example: enabled [0, 6, 63] with priorities 0, 6, 1000, adding 7: 63 is not below 7,
            // 6 is, so 7 goes after 6 with priority 6 + 1 = 7.
            for (int i = enableProfiles.size() - 1; i >= 0; i--) {
                Profile p = enableProfiles.get(i);
                int compareId = NumberUtils.parseInt(p.id);
                if (compareId < id) {
                    profile.priority = p.priority + 1;
                    enableProfiles.add(i + 1, profile);
                    LoggerUtil.i("0D", TAG, "add Profile, result=" + enableProfiles);
                    break;
                }
            }
        } else {
            // 在指令支持列表里，按指令顺序重新排序
            enableProfiles.add(profile);
            // reorder() rebuilds priorities in allProfiles and copies them into every enabled
            // profile, the new one included, then re-sorts.
            reorder(paramValues);
            LoggerUtil.i("0D", TAG, "add Profile, result=" + enableProfiles);
        }
        Collections.sort(enableProfiles);
        // Re-selects because the new profile may now be the highest one whose condition holds.
        changeProfile();
    }


    /**
     * 根据传入的 id 顺序对全部 Profile 进行排序。
     *
     * <p>基于 {@link #allProfiles}（所有支持的 Profile）进行排序，排序后所有优先级都会重置
     * （见 {@link #resetPriority()}）。
     * <ul>
     *     <li>从 {@link #allProfiles} 中取出传入 id 对应的 Profile</li>
     *     <li>插到最后一个优先级低于第一个取出项的 Profile 之后；找不到时插在第一个位置之后</li>
     *     <li>最大/最小优先级 Profile（{@link ProfileIds#MAX_PRIORITY_ID}、{@link ProfileIds#MIN_PRIORITY_ID}）的优先级保持不变</li>
     * </ul>
     *
     * @param sort 按期望顺序排列的 Profile ID 列表
     */
    public synchronized void reorder(List<String> sort) {
        // An empty order leaves every priority unchanged.
        if (sort.isEmpty()) {
            LoggerUtil.i("0D", TAG, "reordering nothing");
            return;
        }

        List<Profile> waitingToSort = new ArrayList<>();
        Profile lastOne = null;
        // 从已有集合中取出该集合排序的对象
        for (String s : sort) {
            // Each id is moved from allProfiles into waitingToSort in the order given. The break
            // right after remove() ends the iteration over the changed list, and ids not found are
            // skipped. lastOne is the first profile found.
            for (Profile profile : allProfiles) {
                if (profile.id.equals(s)) {
                    if (lastOne == null) {
                        lastOne = profile;
                    }
                    waitingToSort.add(profile);
                    allProfiles.remove(profile);
                    break;
                }
            }
        }
        if (waitingToSort.isEmpty()) {
            LoggerUtil.i("0D", TAG, "waitingToSort is empty");
            return;
        }

        if (waitingToSort.size() == 1 && sort.size() == 1) {
            // 只有一个待排序项时，直接插在第一个位置之后
            allProfiles.addAll(allProfiles.isEmpty() ? 0 : 1, waitingToSort);
            resetPriority();
            LoggerUtil.i("0D", TAG, "sort result=" + allProfiles);
            return;
        }

        // 找到最后一个优先级低于 lastOne.priority 的位置，插在其后
        boolean inserted = false;
        // Example: ["7", "1"] with priorities equal to ids leaves [0, 6, 10, 11, 63]; 6 is the
        // last below 7, giving [0, 6, 7, 1, 10, 11, 63].
        for (int i = allProfiles.size() - 1; i >= 0; i--) {
            Profile profile = allProfiles.get(i);
            if (profile.priority < lastOne.priority) {
                allProfiles.addAll(i + 1, waitingToSort);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            // 未找到插入位置，插在第一个位置之后
            allProfiles.addAll(allProfiles.isEmpty() ? 0 : 1, waitingToSort);
        }
        // Priorities are derived from list order only from here on, so the insert position above
        // decides the final ranking.
        resetPriority();
        LoggerUtil.i("0D", TAG, "sort result=" + allProfiles);
    }

    /**
     * 重置所有 Profile 的优先级。
     * <p>优先级规则：
     * <ul>
     *     <li>默认 Profile（ID=0）优先级 0</li>
     *     <li>EMERGENCY（ID=63）优先级 1000</li>
     *     <li>其他 Profile 按顺序分配 20、30、40...</li>
     * </ul>
     */
    private void resetPriority() {
        // Starts at 10 and adds 10 before each use, so the first non-fixed profile gets 20.
        // Example: [0, 6, 7, 1, 10, 11, 63] gives 0, 20, 30, 40, 50, 60, 1000.
        int priority = 10;
        for (Profile p : allProfiles) {
            if (p.id.equals(ProfileIds.DEF_0)) {
                p.priority = 0;
            } else if (p.id.equals(ProfileIds.EMERGENCY_63)) {
                p.priority = 1000;
            } else {
                priority += 10;
                p.priority = priority;
            }
        }
        // Sorting leaves 0 first and 63 last whatever their list position, since their fixed
        // priorities bound the others.
        Collections.sort(allProfiles);

        List<String> newIds = new ArrayList<>();
        for (Profile profile : allProfiles) {
            newIds.add(profile.id);
        }
        // Persists the new order so getAllProfileId() returns it on the next start.
        saveAllProfilePriority(newIds);


        // Enabled profiles take the priority of the same id in allProfiles and are saved, so their
        // ranking survives a restart; enabled ids missing from allProfiles keep their old
        // priority.
        for (Profile profile : enableProfiles) {
            for (Profile sortedProfile : allProfiles) {
                if (sortedProfile.id.equals(profile.id)) {
                    profile.priority = sortedProfile.priority;
                    profile.save();
                    break;
                }
            }
        }
        Collections.sort(enableProfiles);
    }

    /** 获取当前启用的 Profile 列表 */
    public List<Profile> getEnableProfiles() {
        // Returns the live list, not a copy, so callers see later changes.
        return enableProfiles;
    }

    /** 获取所有配置的 Profile 列表 */
    public List<Profile> getAllProfiles() {
        // Also the live list; its order is the persisted priority order after any reorder().
        return allProfiles;
    }

    /** 获取当前实际生效的 Profile */
    public Profile getCurrProfile() {
        // Null until init() has run on a TrackAir Pro protocol.
        return currProfile;
    }

    /**
     * Profile 变更监听接口。
     */
    interface OnProfileChangedListener {
        /**
         * 当前 Profile 变化时回调。
         *
         * @param targetProfileId 新的 Profile ID
         */
        void onChanged(String targetProfileId);
    }

}
