/*
 * Central registry and helpers for MMKV key-value stores. Each subclass of the nested Base opens
 * its own store in its constructor and adds itself to the static INSTANCES list, which commitAll,
 * clearAll, clearAllExceptTrack and readAll walk. MMKV must be initialized through init before any
 * store is opened. A store joins the registry only when its singleton is first created, so bulk
 * calls skip stores that have not been touched yet.
 */
package com.ralravex.dashcam.device.common.data;

import android.content.Context;
import android.os.Parcelable;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.FileUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MMKVManager {
    /**
     * Each ID names a separate MMKV store file under the root directory.
     */
    static final String ID_DRIVER_ASSISTANT = "ID_DRIVER_ASSISTANT";
    static final String ID_SENSOR = "ID_SENSOR";
    static final String ID_TRACK_AIR = "ID_TRACK_AIR";
    public static final String ID_TRACK_AIR_PRO = "ID_TRACK_AIR_PRO";
    public static final String ID_TRACK_AIR_PRO_FACTORY = "ID_TRACK_AIR_PRO_FACTORY";
    static final String ID_QMS = "ID_QMS";
    /**
     * Grows by one for each constructed Base and is never pruned, not even by close.
     */
    private static final List<Base> INSTANCES = new ArrayList<>();

    private MMKVManager() {
    }

    public static void init(Context context) {
        MMKV.initialize(context);
    }

    public static String getRootPath() {
        return MMKV.getRootDir();
    }

    /**
     * Copies a store file together with its .crc companion inside the MMKV root; for example,
     * copy("a", "b") copies a to b and a.crc to b.crc.
     */
    public static void copy(String src, String dest) {
        String rootPath = getRootPath();
        FileUtils.copy(new File(rootPath, src), new File(rootPath, dest));
        FileUtils.copy(new File(rootPath, src + ".crc"), new File(rootPath, dest + ".crc"));
    }

    /**
     * Stops at the first store whose commit fails and returns false, leaving later stores
     * uncommitted; it returns true when no store is registered.
     */
    public static boolean commitAll() {
        boolean commit;
        for (Base i : INSTANCES) {
            commit = i.commit();
            if (!commit) {
                return false;
            }
        }
        return true;
    }

    public static void clearAll() {
        for (Base i : INSTANCES) {
            i.clearAll();
        }
    }

    /**
     * The instanceof test also skips subclasses of TrackAirMMKV.
     */
    public static void clearAllExceptTrack() {
        for (Base i : INSTANCES) {
            if (!(i instanceof TrackAirMMKV)) {
                i.clearAll();
            }
        }
    }

    /**
     * Dumps all registered stores as key=value lines, reading each value through get(key), which
     * passes null as the default.
     */
    public static String readAll() {
        StringBuilder sb = new StringBuilder();
        for (Base i : INSTANCES) {
            String[] all = i.mmkv.allKeys();
            if (all != null) {
                for (int j = 0; j < all.length; j++) {
                    String k = all[j];
                    sb.append(k).append("=").append(i.get(k));
                    // Keys are separated by newlines and one more newline closes each store's
                    // block, so a store with an empty key array adds a blank line.
                    if (j < all.length - 1) {
                        sb.append("\n");
                    }
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Wraps one MMKV handle. The constructor calls getMMKVInstance before the subclass's field
     * initializers run, so implementations must not read their own instance fields.
     */
    public abstract static class Base {
        private MMKV mmkv;

        protected abstract MMKV getMMKVInstance();

        public Base() {
            mmkv = getMMKVInstance();
            INSTANCES.add(this);
        }

        /**
         * After close the handle is null, and accessors other than close and clearAll dereference
         * it directly, so recreate must run before the store is used again.
         */
        public void close() {
            if (mmkv != null) {
                mmkv.close();
                mmkv = null;
            }
        }

        /**
         * Reopens the handle without registering again, because this object is already in
         * INSTANCES.
         */
        public void recreate() {
            close();
            mmkv = getMMKVInstance();
        }

        public String[] getAll() {
            return mmkv.allKeys();
        }

        public String get(String key, String defValue) {
            return mmkv.decodeString(key, defValue);
        }

        public boolean get(String key, boolean value) {
            return mmkv.decodeBool(key, value);
        }

        public double get(String key, double defValue) {
            return mmkv.decodeDouble(key, defValue);
        }

        public float get(String key, float defValue) {
            return mmkv.decodeFloat(key, defValue);
        }

        public long getLong(String key, long defValue) {
            return mmkv.decodeLong(key, defValue);
        }

        public int getInt(String key, int defValue) {
            return mmkv.decodeInt(key, defValue);
        }

        /**
         * A missing key gives null.
         */
        public String get(String key) {
            return get(key, null);
        }

        public Set<String> getSet(String key) {
            return getSet(key, null);
        }

        public Set<String> getSet(String key, Set<String> defValue) {
            return mmkv.decodeStringSet(key, defValue);
        }

        public void saveSet(String key, Set<String> value) {
            mmkv.encode(key, value);
        }

        public boolean save(String key, String value) {
            return mmkv.encode(key, value);
        }

        public boolean saveLong(String key, long value) {
            return mmkv.encode(key, value);
        }

        public boolean saveInt(String key, int value) {
            return mmkv.encode(key, value);
        }

        public boolean save(String key, boolean value) {
            return mmkv.encode(key, value);
        }

        public boolean save(String key, double value) {
            return mmkv.encode(key, value);
        }

        public boolean save(String key, float value) {
            return mmkv.encode(key, value);
        }

        public void remove(String key) {
            mmkv.removeValueForKey(key);
        }

        public boolean contains(String key) {
            return mmkv.contains(key);
        }

        public <T extends Parcelable> T get(String key, Class<T> tClass, T defaultValue) {
            return mmkv.decodeParcelable(key, tClass, defaultValue);
        }

        public boolean saveParcelable(String key, Parcelable value) {
            return mmkv.encode(key, value);
        }

        /**
         * Removes every key that starts with none of the given prefixes; with no prefixes at all,
         * every key is removed.
         */
        public void clearAllExcept(String... ignoreKeyPre) {
            filterAllKeysExcept(key -> mmkv.remove(key), ignoreKeyPre);
        }

        /**
         * For each non-ignored key of this store, writes into this store the String value that
         * save.get(key) returns; keys present only in save are not copied.
         */
        public void replaceAllExcept(Base save, String... ignoreKeyPre) {
            filterAllKeysExcept(key -> save(key, save.get(key)), ignoreKeyPre);
        }

        public void filterAllKeysExcept(Consumer<String> consume, String... ignoreKeyPre) {
            String[] all = mmkv.allKeys();
            // A store with no keys gets no callbacks.
            if (all == null) {
                return;
            }
            boolean isIgnore;
            for (String i : all) {
                isIgnore = false;
                // The first matching prefix ends the check and that key is skipped.
                for (String j : ignoreKeyPre) {
                    if (i.startsWith(j)) {
                        isIgnore = true;
                        break;
                    }
                }
                if (!isIgnore) {
                    consume.accept(i);
                }
            }
        }

        /**
         * Only this accessor and close tolerate a closed store.
         */
        public void clearAll() {
            if (mmkv != null) {
                mmkv.clearAll();
            }
        }

        public boolean commit() {
            return mmkv.commit();
        }
    }
}
