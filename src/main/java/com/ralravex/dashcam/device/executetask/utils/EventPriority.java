/*
 * Priority constants grouped by area in nested interfaces, whose fields are implicitly public
 * static final; the private constructor stops the holder class from being instantiated. Most
 * values fit a byte, and those that don't are declared short.
 */
package com.ralravex.dashcam.device.executetask.utils;

public final class EventPriority {
    private EventPriority() {
    }


    public static interface FFC {
        byte FFC_MANAGER = (byte) 100;
        byte FRI_TASK = (byte) 90;
    }

    public static interface BleScanner {
        byte WiFiBtConflict = (byte) 100;
    }

    public static interface BTS {
        byte ADVERTISING = (byte) 100;
        byte BLE_TASK = (byte) 99;
    }

    public static interface ScreenOnOff {
        byte CHECK_INTERIOR_CAMERA = (byte) 100;
        byte SNSR = (byte) 99;
    }

    public static interface TF {
        byte VIDEO_RECORD = (byte) 100;
    }

    public static interface Emergency {
        byte PROFILE = (byte) 100;
    }

    public static interface Power {
        byte PROFILE = (byte) 100;
    }

    /**
     * CACHE_PSG, UPLOAD, STOP_PUSH_STREAM and VIDEO_RECORD exceed the byte maximum of 127, so they
     * are short constants. PFA, at 100, still fits in a byte.
     */
    public static interface SAVE_STATE {
        short CACHE_PSG = (short) 400;
        byte PFA = (byte) 100;
        short UPLOAD = (short) 300;
        short STOP_PUSH_STREAM = (short) 200;
        short VIDEO_RECORD = (short) 200;
        short STOP_INTERIOR_CAMERA_DETECT = (short) 1;
    }

    public static interface GNSS {
        byte LOCATION_FAILED = (byte) 120;
    }

    public static interface DOG {
        byte DOG_TASK = (byte) 100;
    }

    public interface CFG {
        byte CFG_TASK = (byte) 100;
        byte CFG_UPDATE_TASK = (byte) 80;
        byte GNSS_LOSS_TIME = (byte) 90;
        byte FRI_TASK = (byte) 80;
        byte INF_TASK = (byte) 80;
        /**
         * SLP is the only negative value in CFG, at -40, so it sits below every other constant in
         * this group.
         */
        byte SLP = (byte) -40;
    }

    public interface DMS {
        byte DMS_TASK = 100;
    }

    /**
     * Same constant names and values as the FFC group: FFC_MANAGER is 100 and FRI_TASK is 90.
     */
    public interface FRI {
        byte FFC_MANAGER = (byte) 100;
        byte FRI_TASK = (byte) 90;
    }

    public interface Ignition {
        byte FRI = (byte) 100;
        byte SNSR = (byte) 120;
        byte LOCK_LOCATION = (byte) 124;
        byte SLP_SERVICE_START = (byte) 127;
        byte SLP = (byte) -40;
        /**
         * 227 is above the byte maximum of 127, so PROFILE is the one short in a group that is
         * otherwise byte constants.
         */
        short PROFILE = (short) 227;
        byte SLP_TASK_MANAGER = 30;
    }
}
