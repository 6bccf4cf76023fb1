/*
 * MMKV store bound to ID_TRACK_AIR_PRO. Every write, remove and clear operation is also applied to
 * the TrackAirProFactoryMMKV store whenever VariableSharing.isFctMode() is true, and the mode is
 * checked on each call. Returned results come only from this store; the factory store's results
 * are ignored. instance() returns whatever Base was last passed to changeInstance, so the copying
 * happens only while that instance is a TrackAirProMMKV.
 */
package com.ralravex.dashcam.device.common.data;

import android.os.Parcelable;

import com.tencent.mmkv.MMKV;

import java.util.Set;

public class TrackAirProMMKV extends MMKVManager.Base{

    /**
     * Volatile so that a store swapped in by changeInstance is seen by later instance() calls on
     * other threads. It is typed as Base so any store can replace it.
     */
    private static volatile MMKVManager.Base INSTANCE = new TrackAirProMMKV();

    @Override
    protected MMKV getMMKVInstance() {
        return MMKV.mmkvWithID("ID_TRACK_AIR_PRO");
    }

    private TrackAirProMMKV() {
        super();
    }

    public static synchronized void changeInstance(MMKVManager.Base instance) {
        INSTANCE = instance;
    }

    public static MMKVManager.Base instance() {
        return INSTANCE;
    }

    @Override
    public void saveSet(String key, Set<String> values) {
        // Sets and clears update this store before the factory copy; the single-value writes and
        // remove below do the reverse.
        super.saveSet(key, values);
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().saveSet(key, values);
        }
    }

    @Override
    public boolean save(String key, String value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().save(key, value);
        }
        // The factory store's result is discarded; only this store's success is reported.
        return super.save(key, value);
    }

    @Override
    public boolean saveLong(String key, long value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().saveLong(key, value);
        }
        return super.saveLong(key, value);
    }

    @Override
    public boolean saveInt(String key, int value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().saveInt(key, value);
        }
        return super.saveInt(key, value);
    }

    @Override
    public boolean save(String key, boolean value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().save(key, value);
        }
        return super.save(key, value);
    }

    @Override
    public boolean save(String key, double value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().save(key, value);
        }
        return super.save(key, value);
    }

    @Override
    public boolean save(String key, float value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().save(key, value);
        }
        return super.save(key, value);
    }

    @Override
    public void remove(String key) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().remove(key);
        }
        super.remove(key);
    }

    @Override
    public boolean saveParcelable(String key, Parcelable value) {
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().saveParcelable(key, value);
        }
        return super.saveParcelable(key, value);
    }

    @Override
    public void clearAllExcept(String... keys) {
        super.clearAllExcept(keys);
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().clearAllExcept(keys);
        }
    }

    @Override
    public void replaceAllExcept(MMKVManager.Base base, String... keys) {
        // The same source store and the same kept keys are applied to the factory store.
        super.replaceAllExcept(base, keys);
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().replaceAllExcept(base, keys);
        }
    }

    @Override
    public void clearAll() {
        super.clearAll();
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().clearAll();
        }
    }

    @Override
    public boolean commit() {
        // Commit is issued to both stores while the mode is on, but only this store's outcome is
        // returned.
        if (VariableSharing.isFctMode()) {
            TrackAirProFactoryMMKV.instance().commit();
        }
        return super.commit();
    }
}
