/*
 * Checks a TrackAir command password by passing only the first argument to MessageCFG.At.checkPwd.
 * An empty array throws instead of returning false. One instance is created lazily through the
 * holder class.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.base.ICheckPwd;

public class TrackAirCheckPwd implements ICheckPwd {

    private TrackAirCheckPwd() {

    }

    private final static class SingleHolder {
        final static TrackAirCheckPwd INSTANCE = new TrackAirCheckPwd();
    }

    public static TrackAirCheckPwd getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public boolean checkPwd(String[] args) {
        return MessageCFG.At.checkPwd(args[0]);
    }
}
