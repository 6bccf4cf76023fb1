/*
 * Hands out sequence numbers per (type, sub) pair from a two-level ConcurrentHashMap of
 * AtomicInteger counters. Counters are created on first use and seeded from DefMMKV under a key
 * built from type and sub. get returns the current value, then advances it, and wraps after
 * 0xFFFF. Counters created with save set are written on each change and also flushed by save()
 * whenever SaveStateManager notifies. resetAll zeroes every counter and then flushes.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.SaveStateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 尾随序号管理器<br/>
 *
 */
public final class CountNumberManager {

    private static final String TAG = "CountNumberManager";

    /**
     * Keys follow the pattern prefix + type + "_" + sub, so type 1 and sub 2 give
     * KEY_TAIL_COUNT_NUMBER_1_2.
     */
    private static final String KEY_TAIL_COUNT_NUMBER = "KEY_TAIL_COUNT_NUMBER_";

    private static final int START_VALUE = 0;

    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, CountNumberAtomicInteger>> MAP = new ConcurrentHashMap<>();

    static {
        // Registered once, when the class is loaded; the listener's argument is ignored.
        SaveStateManager.getInstance().addListener(b -> save());
    }

    private CountNumberManager() {
    }

    private static void save() {
        for (Map.Entry<Integer, ConcurrentHashMap<Integer, CountNumberAtomicInteger>> main : MAP.entrySet()) {
            for (Map.Entry<Integer, CountNumberAtomicInteger> item : main.getValue().entrySet()) {
                CountNumberAtomicInteger value = item.getValue();
                // Only counters created with save set are persisted. The flag is fixed by the
                // first caller for that pair.
                if (value.save) {
                    DefMMKV.instance().saveInt(getKey(main.getKey(), item.getKey()), value.get());
                }
            }
        }
    }

    /**
     * Reset count number.
     */
    public static void resetAll() {
        for (ConcurrentHashMap<Integer, CountNumberAtomicInteger> main : MAP.values()) {
            for (CountNumberAtomicInteger item : main.values()) {
                item.set(START_VALUE);
            }
        }
        save();
    }


    /**
     * Reset.
     *
     * @param type type
     * @param sub  sub type
     * @param save need to save
     */
    public static void reset(int type, int sub, boolean save) {
        // With save false, only the in-memory counter is reset and the stored value is kept.
        getCountNumberAtomicInteger(type, sub, save).set(START_VALUE);
        if (save) {
            DefMMKV.instance().saveInt(getKey(type, sub), START_VALUE);
        }
    }

    /**
     * Increment and get.
     *
     * @param type type
     * @param sub  sub type
     * @param save need to save
     * @return A count number.
     */
    public static int get(int type, int sub, boolean save) {
        CountNumberAtomicInteger atomicInteger = getCountNumberAtomicInteger(type, sub, save);
        // Locking on the counter keeps the read, the wrap check and the increment together, so two
        // callers cannot get the same number.
        synchronized (atomicInteger) {
            int result = atomicInteger.get();
            // A counter at 0xFFFF returns 65535 and becomes 65536. The next call sees 65536,
            // returns 0 and stores 1, giving 65535, 0, 1.
            if (result > 0xFFFF || result < 0) {
                //溢出后归0，下一个为1
                LoggerUtil.i("07", TAG, "Reset the message count. type=" + type + ", sub=" + sub);
                result = START_VALUE;
                atomicInteger.set(START_VALUE + 1);
            } else {
                atomicInteger.incrementAndGet();
            }
            if (save) {
                // Stores the next number to be handed out, not the one returned.
                DefMMKV.instance().saveInt(getKey(type, sub), atomicInteger.get());
            }
            return result;
        }
    }

    private static CountNumberAtomicInteger getCountNumberAtomicInteger(int type, int sub, boolean save) {
        ConcurrentHashMap<Integer, CountNumberAtomicInteger> subMap = MAP.get(type);
        if (subMap == null) {
            // Checks again under the class lock, so concurrent first calls for a type share one
            // sub-map.
            synchronized (CountNumberManager.class) {
                subMap = MAP.get(type);
                if (subMap == null) {
                    subMap = new ConcurrentHashMap<>();
                }
                MAP.put(type, subMap);
            }
        }
        CountNumberAtomicInteger atomicInteger = subMap.get(sub);
        if (atomicInteger == null) {
            synchronized (CountNumberManager.class) {
                atomicInteger = subMap.get(sub);
                if (atomicInteger == null) {
                    // Reads the stored value even when save is false, so a pair saved earlier
                    // resumes from that value.
                    atomicInteger = new CountNumberAtomicInteger(DefMMKV.instance().getInt(getKey(type, sub), START_VALUE), save);
                    subMap.put(sub, atomicInteger);
                }
            }
        }
        return atomicInteger;
    }

    private static String getKey(int type, int sub) {
        return KEY_TAIL_COUNT_NUMBER + type + "_" + sub;
    }

    /**
     * Sub-type values for the sub argument, kept at source level only.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubType {
        byte TRACK_AIR_PRO_HBD = 0;
        byte TRACK_AIR_PRO_ACK_NACK = 1;
        byte TRACK_AIR_PRO_BIN = 2;
        byte TRACK_AIR_PRO_QRY = 3;
    }

    private static class CountNumberAtomicInteger extends AtomicInteger {
        /**
         * Decides whether save() and resetAll persist this counter.
         */
        private final boolean save;

        public CountNumberAtomicInteger(int initialValue, boolean save) {
            super(initialValue);
            this.save = save;
        }

    }
}
