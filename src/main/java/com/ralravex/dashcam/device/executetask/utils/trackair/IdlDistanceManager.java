/*
 * Distance tracker used for idle detection. It is enabled only while IDLManager reports idling and
 * the configured debounce distance is above 0. IDLManager calls onConfigChanged after each IDN and
 * IDF so this condition is re-read, and it receives onDistanceChanged callbacks through its
 * listener.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseDistanceManager;

public class IdlDistanceManager extends BaseDistanceManager {

    private static final String TAG = "IdlDistanceManager";

    private IdlDistanceManager() {
    }

    private static class SingleHolder {
        private final static IdlDistanceManager INSTANCE = new IdlDistanceManager();
    }

    public static IdlDistanceManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    protected boolean isEnable() {
        return ProtocolControl.get(IProtocolConfig.IDL.class).getDebounceDistance() > 0 && IDLManager.getInstance().isIdling();
    }

    @Override
    public String getLogId() {
        return "010C";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
