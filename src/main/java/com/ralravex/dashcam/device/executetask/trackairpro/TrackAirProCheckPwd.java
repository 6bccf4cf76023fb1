/*
 * Accepts a command when its first parameter is 8 to 16 characters long and equals the password
 * stored by AT_CFG.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CFG;
import com.ralravex.dashcam.device.executetask.utils.base.ICheckPwd;

public class TrackAirProCheckPwd implements ICheckPwd {
    private static final int MIN_SIZE = 8;
    private static final int MAX_SIZE = 16;

    private TrackAirProCheckPwd() {
    }

    public static TrackAirProCheckPwd getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public boolean checkPwd(String[] params) {
        // params must hold at least one non-null element, or this throws. A 7-character value is
        // rejected without reading the stored password.
        if (params[0].length() < MIN_SIZE || params[0].length() > MAX_SIZE) {
            return false;
        }
        String password = AT_CFG.getPassword();
        return params[0].equals(password);
    }

    private static class SingleHolder {
        private static final TrackAirProCheckPwd INSTANCE = new TrackAirProCheckPwd();
    }
}
