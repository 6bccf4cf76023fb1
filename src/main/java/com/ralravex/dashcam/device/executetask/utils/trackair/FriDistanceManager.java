/*
 * Singleton BaseDistanceManager whose isEnable always returns false, logging under id 0101 with
 * its own tag.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseDistanceManager;

public final class FriDistanceManager extends BaseDistanceManager {

    private static final String TAG = "FriDistanceManager";

    private FriDistanceManager() {
    }

    public static FriDistanceManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    protected boolean isEnable() {
        // the FRI mode is read, but distance counting stays disabled
        ProtocolControl.get(IProtocolConfig.FRI.class).getFRIMode();
        return false;
    }

    @Override
    public String getLogId() {
        return "0101";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Holder class: the JVM creates INSTANCE once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class SingleHolder {
        private static final FriDistanceManager INSTANCE = new FriDistanceManager();
    }
}
