/*
 * Base for parsed readings, keeping the source text with null stored as "".
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

public class BaseCANDataEntity {

    public final String src;

    public BaseCANDataEntity(String src) {
        this.src = src == null ? "" : src;
    }
}
