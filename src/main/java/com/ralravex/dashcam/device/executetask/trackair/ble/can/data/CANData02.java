/*
 * Holds identity text for the vehicle and its tachograph drivers in a process-wide singleton that
 * setters overwrite and getters read. Unlike the numeric groups, values are kept as plain strings
 * without parsing. Every field starts as "" and is never null, because each setter turns null into
 * "". The fields are volatile, so a value written on one thread is visible to readers on others.
 * reset swaps in a fresh instance with all fields empty, but only when one already exists.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CANData02 {

    /**
     * Volatile so that double-checked creation never exposes a half-built object to the unlocked
     * first check.
     */
    private static volatile CANData02 instance;

    @NonNull
    public static CANData02 getInstance() {
        if (instance == null) {
            synchronized (CANData02.class) {
                // Rechecked under the lock so that racing callers still create only one instance.
                if (instance == null) {
                    instance = new CANData02();
                }
            }
        }
        return instance;
    }

    /**
     * Locks the class, as getInstance does while creating, so a reset and a creation cannot
     * overlap. References taken earlier keep their old values.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance = new CANData02();
        }
    }

    private CANData02() {

    }

    private volatile String tachographDriver1CardNumber = "";
    private volatile String tachographDriver2CardNumber = "";
    private volatile String tachographDriver1Name = "";
    private volatile String tachographDriver2Name = "";
    private volatile String vin = "";
    private volatile String registrationNumber = "";

    public void setTachographDriver1CardNumber(@Nullable String tachographDriver1CardNumber) {
        this.tachographDriver1CardNumber = tachographDriver1CardNumber == null ? "" : tachographDriver1CardNumber;
    }

    public void setTachographDriver2CardNumber(@Nullable String tachographDriver2CardNumber) {
        this.tachographDriver2CardNumber = tachographDriver2CardNumber == null ? "" : tachographDriver2CardNumber;
    }

    public void setTachographDriver1Name(@Nullable String tachographDriver1Name) {
        this.tachographDriver1Name = tachographDriver1Name == null ? "" : tachographDriver1Name;
    }

    public void setTachographDriver2Name(@Nullable String tachographDriver2Name) {
        this.tachographDriver2Name = tachographDriver2Name == null ? "" : tachographDriver2Name;
    }

    public void setVin(@Nullable String vin) {
        this.vin = vin == null ? "" : vin;
    }

    public void setRegistrationNumber(@Nullable String registrationNumber) {
        this.registrationNumber = registrationNumber == null ? "" : registrationNumber;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @NonNull
    public String getTachographDriver1CardNumber() {
        return tachographDriver1CardNumber;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @NonNull
    public String getTachographDriver2CardNumber() {
        return tachographDriver2CardNumber;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @NonNull
    public String getTachographDriver1Name() {
        return tachographDriver1Name;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @NonNull
    public String getTachographDriver2Name() {
        return tachographDriver2Name;
    }

    @NonNull
    public String getVin() {
        return vin;
    }

    @NonNull
    public String getRegistrationNumber() {
        return registrationNumber;
    }
}
