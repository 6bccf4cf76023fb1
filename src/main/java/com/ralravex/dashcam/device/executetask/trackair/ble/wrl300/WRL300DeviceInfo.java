/*
 * Holds the advertised name and relay output that WRL300Scanner fills from each scan result;
 * WRL300Connection reads the relay output on each connection state change to seed its own
 * relayState.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wrl300;

import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;

public class WRL300DeviceInfo extends BaseDeviceInfo<WRL300DeviceInfo> {
    private String name;
    private int relayOutputState = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRelayOutputState() {
        return relayOutputState;
    }

    public void setRelayOutputState(int relayOutputState) {
        this.relayOutputState = relayOutputState;
    }

    @Override
    protected void cloneTo(WRL300DeviceInfo wrl300DeviceInfo) {

    }

    @Override
    protected String getTag() {
        return "WRL300Device";
    }
}
