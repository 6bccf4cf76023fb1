/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv). The served AAR keeps its store in a native library
 * built for Android, which cannot load on the JVM. This is a file-backed key-value store with the
 * members the tree calls: one file per id under the root dir (<files>/mmkv), plus <id>.crc holding
 * the CRC-32 of that file. Every change is written through, so values outlive a restart of the
 * program. As in MMKV, a data file whose .crc does not match is discarded on open, bool/int/long
 * share one number coding, and encoding a null string or set removes the key.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class MMKV {
    private static final String TAG = "MMKV";
    private static final String DEFAULT_MMAP_ID = "mmkv.default";

    private static final byte TYPE_BOOL = 1;
    private static final byte TYPE_INT = 2;
    private static final byte TYPE_LONG = 3;
    private static final byte TYPE_FLOAT = 4;
    private static final byte TYPE_DOUBLE = 5;
    private static final byte TYPE_STRING = 6;
    private static final byte TYPE_STRING_SET = 7;
    private static final byte TYPE_BYTES = 8;

    private static String rootDir = null;
    /** Open stores by id; close() drops the entry, so the next open reads the file again. */
    private static final Map<String, MMKV> OPENED = new HashMap<>();

    private final String mmapID;
    private final File file;
    private final File crcFile;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static String initialize(Context context) {
        String root = context.getFilesDir().getAbsolutePath() + "/mmkv";
        new File(root).mkdirs();
        rootDir = root;
        return root;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_MMAP_ID);
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        synchronized (OPENED) {
            MMKV mmkv = OPENED.get(mmapID);
            if (mmkv == null) {
                mmkv = new MMKV(mmapID, rootDir);
                OPENED.put(mmapID, mmkv);
            }
            return mmkv;
        }
    }

    private MMKV(String mmapID, String root) {
        this.mmapID = mmapID;
        this.file = new File(root, mmapID);
        this.crcFile = new File(root, mmapID + ".crc");
        load();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] crc = crcFile.exists() ? Files.readAllBytes(crcFile.toPath()) : new byte[0];
            if (crc.length != 4 || ByteBuffer.wrap(crc).getInt() != crc32(data)) {
                Log.e(TAG, "check crc [" + mmapID + "] fail, discard the file");
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte type = in.readByte();
                values.put(key, readValue(in, type));
            }
        } catch (IOException e) {
            Log.e(TAG, "load [" + mmapID + "] fail: " + e);
            values.clear();
        }
    }

    private static Object readValue(DataInputStream in, byte type) throws IOException {
        switch (type) {
            case TYPE_BOOL:
                return in.readBoolean();
            case TYPE_INT:
                return in.readInt();
            case TYPE_LONG:
                return in.readLong();
            case TYPE_FLOAT:
                return in.readFloat();
            case TYPE_DOUBLE:
                return in.readDouble();
            case TYPE_STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case TYPE_STRING_SET: {
                String[] set = new String[in.readInt()];
                for (int i = 0; i < set.length; i++) {
                    set[i] = new String(readBytes(in), StandardCharsets.UTF_8);
                }
                return set;
            }
            case TYPE_BYTES:
                return readBytes(in);
            default:
                throw new IOException("unknown value type " + type);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Boolean) {
            out.writeByte(TYPE_BOOL);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            out.writeByte(TYPE_INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(TYPE_LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(TYPE_FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(TYPE_DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            out.writeByte(TYPE_STRING);
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof String[]) {
            out.writeByte(TYPE_STRING_SET);
            String[] set = (String[]) value;
            out.writeInt(set.length);
            for (String s : set) {
                writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            out.writeByte(TYPE_BYTES);
            writeBytes(out, (byte[]) value);
        }
    }

    private static int crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /** Writes the whole store, then its .crc. */
    private boolean write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                writeValue(out, e.getValue());
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.write(crcFile.toPath(), ByteBuffer.allocate(4).putInt(crc32(data)).array());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write [" + mmapID + "] fail: " + e);
            return false;
        }
    }

    private synchronized boolean put(String key, Object value) {
        values.put(key, value);
        return write();
    }

    private synchronized Object value(String key) {
        return values.get(key);
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        Object v = value(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue() != 0;
        }
        return defaultValue;
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public int decodeInt(String key, int defaultValue) {
        Object v = value(key);
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return defaultValue;
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public long decodeLong(String key, long defaultValue) {
        Object v = value(key);
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return defaultValue;
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    public float decodeFloat(String key, float defaultValue) {
        Object v = value(key);
        return v instanceof Float ? (Float) v : defaultValue;
    }

    public boolean encode(String key, double value) {
        return put(key, value);
    }

    public double decodeDouble(String key, double defaultValue) {
        Object v = value(key);
        return v instanceof Double ? (Double) v : defaultValue;
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return put(key, value);
    }

    public String decodeString(String key, String defaultValue) {
        Object v = value(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public boolean encode(String key, Set<String> value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return put(key, value.toArray(new String[0]));
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object v = value(key);
        return v instanceof String[] ? new HashSet<>(Arrays.asList((String[]) v)) : defaultValue;
    }

    public boolean encode(String key, Parcelable value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        Parcel source = Parcel.obtain();
        value.writeToParcel(source, value.describeContents());
        byte[] bytes = source.marshall();
        source.recycle();
        return put(key, bytes);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass, T defaultValue) {
        Object v = value(key);
        if (tClass == null || !(v instanceof byte[])) {
            return defaultValue;
        }
        byte[] bytes = (byte[]) v;
        Parcel source = Parcel.obtain();
        source.unmarshall(bytes, 0, bytes.length);
        source.setDataPosition(0);
        try {
            Field f = tClass.getField("CREATOR");
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) f.get(null);
            if (creator != null) {
                return creator.createFromParcel(source);
            }
            Log.e(TAG, "Parcelable protocol requires a non-null static Parcelable.Creator object called CREATOR on class " + tClass);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            source.recycle();
        }
        return defaultValue;
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    /** Returns null for an empty store. */
    public synchronized String[] allKeys() {
        return values.isEmpty() ? null : values.keySet().toArray(new String[0]);
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) {
            write();
        }
    }

    public MMKV remove(String key) {
        removeValueForKey(key);
        return this;
    }

    public synchronized void clearAll() {
        values.clear();
        write();
    }

    /** Changes are written through; this writes the store once more and reports the result. */
    public synchronized boolean commit() {
        return write();
    }

    /**
     * In this stub a closed instance stays usable and keeps writing its file, while a later
     * mmkvWithID for the same id opens a second instance from that file; in MMKV itself a closed
     * instance must not be used again.
     */
    public void close() {
        synchronized (OPENED) {
            if (OPENED.get(mmapID) == this) {
                OPENED.remove(mmapID);
            }
        }
    }
}
