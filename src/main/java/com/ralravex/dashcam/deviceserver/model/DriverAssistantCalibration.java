package com.ralravex.dashcam.deviceserver.model;

/**
 * Answer of /device/driver_assistance_calibration, written with Gson by field name.
 * type is the DriverAssistantType the request named; result is 0 when the ADAS parameters are
 * invalid, 1 when the calibration was saved and 2 when the feature is not activated.
 */
public class DriverAssistantCalibration {

    private String type;

    private int result;

    public DriverAssistantCalibration(String type, int result) {
        this.type = type;
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public int getResult() {
        return result;
    }
}
