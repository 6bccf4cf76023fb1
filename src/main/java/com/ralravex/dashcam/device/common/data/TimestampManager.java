/*
 * Keeps stored millisecond timestamps meaningful when the system clock is changed. saveLong writes
 * a timestamp into a given MMKV store and remembers the key together with that store.
 * setCurrentTimeMillis records the age of each remembered timestamp, sets the clock and notifies
 * listeners. It then rewrites every timestamp as the new current time minus its age, so elapsed
 * time survives the jump.
 */
package com.ralravex.dashcam.device.common.data;

import android.os.SystemClock;

import androidx.collection.SimpleArrayMap;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 系统时间变化管理者
 */
public final class TimestampManager extends BaseStateManager<TimestampManager.OnSystemTimeChangeListener>{
 private static final String TAG = "TimestampManager";
    private static final TimestampManager INSTANCE = new TimestampManager();

    /**
     * Read only by setCurrentTimeMillis to find which timestamps to shift.
     */
    private final ConcurrentHashMap<String, MMKVManager.Base> mTimestampMap = new ConcurrentHashMap<>();

    private TimestampManager() {
    }

    public static TimestampManager getInstance() {
        return INSTANCE;
    }

    /**
     * 设置系统时间及时间戳，会回调修改成功，同时返回是否成功。
     * 系统默认不给修改时间，需要系统权限
     *
     * @param millis the time in milliseconds since the Epoch
     */
    public boolean setCurrentTimeMillis(long millis) {
        LoggerUtil.f("0608", TAG, "setCurrentTimeMillis: " + millis + ", " + DateTimeUtil.getYyyyMMdd_HHmmss(millis));
        SimpleArrayMap<Map.Entry<String, MMKVManager.Base>, Long> map = new SimpleArrayMap<>();
        for (final Map.Entry<String, MMKVManager.Base> entry : mTimestampMap.entrySet()) {
            MMKVManager.Base mmkv = entry.getValue();
            String key = entry.getKey();
            // 此方法不影响 MMKV 内部数据
            long oldTimestamp = mmkv.getLong(key, 0);
            // A value of 0 means nothing was stored, so that key is skipped. A timestamp in the
            // future is given age 0.
            if (oldTimestamp != 0) {
                long savedTimestamp = System.currentTimeMillis() - oldTimestamp;
                if (savedTimestamp < 0) {
                    savedTimestamp = 0;
                }
                map.put(entry, savedTimestamp);
            }
        }
        // If the clock cannot be set, nothing is rewritten and listeners are not called.
        boolean result = SystemClock.setCurrentTimeMillis(millis);
        if (!result) {
            LoggerUtil.f("0608", TAG, "setCurrentTimeMillis: false");
            return false;
        }
        // Listeners run before the rewrite below, so during the callback they still read the old
        // stored values.
        forEach(OnSystemTimeChangeListener::onSystemTimeChange);
        for (int i = 0; i < map.size(); i++) {
            Map.Entry<String, MMKVManager.Base> entry = map.keyAt(i);
            Long savedTimestamp = map.valueAt(i);
            MMKVManager.Base mmkv = entry.getValue();
            String key = entry.getKey();
            // Example: a value saved at 1,000,000 while now is 1,060,000 has age 60,000. After the
            // clock is set to 5,000,000 it is rewritten as 4,940,000.
            long newTimestamp = System.currentTimeMillis() - savedTimestamp;
            mmkv.saveLong(key, newTimestamp);
        }
        return true;
    }

    /**
     * 往 MMKV 中保存毫秒值时间戳
     * @param mmkv MMKV
     * @param key  保存时的KEY，如果同一个key使用多个MMKV保存，后产生的会覆盖先产生的值
     */
    public void saveLong(MMKVManager.Base mmkv, String key) {
        saveLong(mmkv, key, System.currentTimeMillis(), false);
    }

    /**
     * 往 MMKV 中保存毫秒值时间戳
     * @param mmkv MMKV
     * @param key  保存时的KEY，如果同一个key使用多个MMKV保存，后产生的会覆盖先产生的值
     * @param toSecond 是否舍弃毫秒数据
     */
    public void saveLong(MMKVManager.Base mmkv, String key, boolean toSecond) {
        saveLong(mmkv, key, System.currentTimeMillis(), toSecond);
    }

    public void saveLong(MMKVManager.Base mmkv, String key, long value, boolean toSecond) {
        // toSecond drops the milliseconds; for example, 1,234,567 becomes 1,234,000.
        mmkv.saveLong(key, toSecond ? value / 1000 * 1000 : value);
        // Registering the key makes this timestamp shift on later clock changes.
        mTimestampMap.put(key, mmkv);
    }

    @Override
    protected void onAddListener(OnSystemTimeChangeListener listener) { }

    public interface OnSystemTimeChangeListener {
        void onSystemTimeChange();
    }
}
