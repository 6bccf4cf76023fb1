/*
 * Derives the FRI periodic report config from record config 50 of the profile that ProfileManager
 * currently marks active. Each getter looks the profile up again, so mode and interval follow
 * profile changes. The IGF report interval reuses the send interval, and corner reporting and the
 * check interval are fixed at 0.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_50;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

public class TrackAirProFRI implements IProtocolConfig.FRI {
    /**
     * The mode is 1 only when the profile's 50 mode is "1" and its interval is non-zero. For
     * example, mode "1" with interval 0 yields 0.
     */
    @Override
    public byte getFRIMode() {
        String profileId = ProfileManager.INSTANCE.getCurrProfile().id;
        boolean friEnable = "1".equals(RecordCfg_50.getModeStr(profileId));
        int interval = RecordCfg_50.getTimeInterval(profileId);
        return friEnable && interval!=0 ? (byte)1 : 0;
    }

    @Override
    public int getSendInterval() {
        return RecordCfg_50.getTimeInterval(ProfileManager.INSTANCE.getCurrProfile().id);
    }

    /**
     * With ignition on, only profile "6" returns false; with ignition off, only profile "7"
     * returns false. Every other profile returns true.
     */
    @Override
    public boolean reRunWhenIgnition() {
        boolean ign = IgnitionManager.getInstance().isIgnitionOn();
        if(ign) {
            return !"6".equals(ProfileManager.INSTANCE.getCurrProfile().id);
        }
        return !"7".equals(ProfileManager.INSTANCE.getCurrProfile().id);
    }

    @Override
    public short getCornerReport() {
        return 0;
    }

    @Override
    public int getCheckInterval() {
        return 0;
    }

    @Override
    public int getIGFReportInterval() {
        return getSendInterval();
    }
}
