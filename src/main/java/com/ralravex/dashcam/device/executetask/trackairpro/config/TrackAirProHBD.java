/*
 * Reads heartbeat settings from AT_HBD, keyed by the id of the profile ProfileManager reports as
 * current. The profile is fetched again on each call, so a profile switch shows in the next read.
 * The resend count and timeout are fixed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_HBD;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProHBD implements IProtocolConfig.HBD {

    @Override
    public boolean isSHBDEnable() {
        return AT_HBD.isSHBDEnable(ProfileManager.INSTANCE.getCurrProfile().id);
    }

    @Override
    public int getInterval() {
        return NumberUtils.parseInt(AT_HBD.getHeartbeatIntervalStr(ProfileManager.INSTANCE.getCurrProfile().id));
    }

    @Override
    public String getMode() {
        return AT_HBD.getHeartbeatModeStr(ProfileManager.INSTANCE.getCurrProfile().id);
    }

    /**
     * Fixed at 2 and not read from any stored setting.
     */
    @Override
    public int resendingTime() {
        return 2;
    }

    @Override
    public int timeout() {
        return 60;
    }
}
