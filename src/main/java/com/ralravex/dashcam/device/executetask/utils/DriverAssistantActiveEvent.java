/*
 * Immutable event holding a type and a user key; the constructor turns a null user key into an
 * empty string, so getUserKey never returns null.
 */
package com.ralravex.dashcam.device.executetask.utils;

public class DriverAssistantActiveEvent {

    private final String type;//类型
    private final String userKey;//用户密匙

    public DriverAssistantActiveEvent(String type, String userKey) {
        this.type = type;
        this.userKey = userKey != null ? userKey : "";
    }

    public String getType() {
        return type;
    }

    public String getUserKey() {
        return userKey;
    }
}
