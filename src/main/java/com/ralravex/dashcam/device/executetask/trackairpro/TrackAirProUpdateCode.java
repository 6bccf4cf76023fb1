package com.ralravex.dashcam.device.executetask.trackairpro;

/**
 * Update status bytes. Code and F3Code both use 0x01 and 0x02 with different meanings, so the
 * group must be known from context.
 */
public interface TrackAirProUpdateCode {
    interface Code {
        byte START_DOWNLOAD = 0x01;// start to download
        byte START_UPDATE = 0x02;// start to update
        byte UPDATE_SUCCESS = 0x03;// device update success
        byte REFUSED = 0x04;// refused
        byte CANCELED = 0x05;// canceled
        byte FAILED_TO_CONNECT = 0x06;// failed to connect
        byte FAILED_TO_DOWNLOAD = 0x07;// failed to download
        byte FAILED_UPDATE = 0x08;// failed to update
    }

    interface F3Code {
        byte START_UPLOAD = 0x01;// start to upload
        byte UPLOAD_SUCCESS = 0x02;// upload success
    }

    /**
     * Grouped by high nibble: 0x1x power or ignition, 0x2x network, 0x3x file. 0xFF and 0xF0 need
     * the byte cast because they exceed the signed byte range; 0xFF is stored as -1.
     */
    interface SubCode {
        byte NORMAL = 0x00;// normal
        byte UNKNOWN = (byte) 0xFF;// 0xFF: unknown
        byte UPDATING = (byte) 0xF0;// 0xF0: updating

        byte LOW_BATTERY = 0x10;// low battery
        byte EXTERNAL_POWER_NOT_ALLOW = 0x11;// external power is not allowed to upload
        byte IN_IGN = 0x12;// in IGN

        byte NO_NETWORK = 0x20;// no network
        byte FAILED_CONNECT = 0x21;// failed to connect

        byte FILE_NOT_FOUND = 0x30;// file is not found
        byte FILE_CRC_ERROR = 0x31;// file CRC error (File Verification Failed)
        byte FILE_TYPE_ERROR = 0x32;// FIle Suffix Name/Type error
        byte FILE_SIZE_ERROR = 0x33;// FIle size encoding error
        byte VERSION_INCORRECT = 0x34;// Version Number Incorrect
    }
}
