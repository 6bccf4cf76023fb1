/*
 * Holds status text about the adapter itself (version, serial, search status, car model and name)
 * in a process-wide singleton. It also maps the raw search status to a SyncStatus code. Setters
 * store their strings unchanged, null included. getSyncStatus reads searchStatus afresh on each
 * call and classifies it by text checks in a fixed order.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CANOtherData {

    private static volatile CANOtherData instance;

    @NonNull
    public static CANOtherData getInstance() {
        if (instance == null) {
            synchronized (CANOtherData.class) {
                if (instance == null) {
                    instance = new CANOtherData();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static synchronized void reset() {
        if (instance != null) {
            instance = new CANOtherData();
        }
    }

    private CANOtherData() {
    }

    public static final String SYNCHRONIZED = "SYNCHRONIZED";

    /**
     * SOURCE retention means these annotations serve only compile-time lint checks; at run time
     * the status is a plain int.
     */
    @IntDef(value = {SyncStatus.SUCCESSFUL, SyncStatus.NOT_CONNECTED, SyncStatus.CAR_NOT_SUPPORTED, SyncStatus.NOT_RESPOND, SyncStatus.SEARCHING, SyncStatus.UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SyncStatus {
        int SUCCESSFUL = 1;
        int NOT_CONNECTED = 2;
        int CAR_NOT_SUPPORTED = 3;
        int NOT_RESPOND = 4;
        int SEARCHING = 5;
        int UNKNOWN = 6;
    }

    /**
     * Unlike the other groups, these fields have no default and stay null until set, and the
     * setters keep null as given.
     */
    private volatile String version;
    private volatile String sn;
    private volatile String searchStatus;
    private volatile String carModelID;
    private volatile String carName;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSearchStatus(String searchStatus) {
        this.searchStatus = searchStatus;
    }

    /**
     * Order matters. "SYNCHRONIZED" is tested before "NOT CONNECTED", so text containing both
     * counts as SUCCESSFUL. "sync" must match the whole string exactly, so "sync ok" falls through
     * to later checks. "STARTING" reaches SEARCHING through isStarting, and text with no marker,
     * such as "", gives UNKNOWN.
     */
    @SyncStatus
    public int getSyncStatus() {
        if (searchStatus == null) {
            return SyncStatus.UNKNOWN;
        }
        if (searchStatus.contains(SYNCHRONIZED)) {
            return SyncStatus.SUCCESSFUL;
        }
        if (searchStatus.contains("NOT CONNECTED")) {
            return SyncStatus.NOT_CONNECTED;
        }
        if (searchStatus.equals("sync")) {
            return SyncStatus.SUCCESSFUL;
        }
        if (searchStatus.contains("UNKNOWN VEHICLE")) {
            return SyncStatus.CAR_NOT_SUPPORTED;
        }
        if (isStarting()) {
            return SyncStatus.SEARCHING;
        }
        return SyncStatus.UNKNOWN;
    }

    /**
     * A case-sensitive substring match: "STARTING" counts but "starting" does not, and null means
     * not starting.
     */
    public boolean isStarting() {
        if (searchStatus == null) {
            return false;
        }
        return searchStatus.contains("STARTING");
    }

    public String getVersion() {
        return version;
    }

    public String getSn() {
        return sn;
    }

    public String getSearchStatusStr() {
        return searchStatus;
    }

    @Nullable
    public String getCarModelID() {
        return carModelID;
    }

    public void setCarModelID(String carModelID) {
        this.carModelID = carModelID;
    }

    @Nullable
    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }
}
