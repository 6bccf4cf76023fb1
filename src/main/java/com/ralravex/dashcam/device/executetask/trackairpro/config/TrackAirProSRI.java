package com.ralravex.dashcam.device.executetask.trackairpro.config;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConfig;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.task.TimedTaskManager;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_ACK;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_BSS;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_BSS2;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RPS;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.EmergencyManager;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.List;

/**
 * Server/Reporting Parameters
 */
public class TrackAirProSRI implements IProtocolConfig.SRI {

    private static final String TAG = "TrackAirProSRI";

    /**
     * Cache mode {@link IProtocolConfig.SRI#getBufferMode()}
     */
    private volatile byte bufferMode = 0;

    public TrackAirProSRI() {
    }

    /**
     * @return {@link com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.SRI#getReportMode()}
     */
    @Override
    public byte getReportMode() {

        Triple<String, Integer, Integer> mainServer = getMainServer();
        if (mainServer == null) {
            // No main server configured, nothing is reported
            LoggerUtil.e("0F", TAG, "main server is null");
            return 0;
        }

        // Transmission mode "0" is buffered transmission
        boolean bufferMode = AT_BSS.getTransmissionModeStr().equals("0");
        // Connection mode 0 : timed long connection, 2 : on demand
        String connectionModeStr = AT_BSS.getConnectionModeStr();
        // Mode "0" depends on ignition and, when buffered with ignition off, on the timed-task
        // sleep flag. Mode "2" ignores ignition.
        switch (connectionModeStr) {
            case "0":
                if (IgnitionManager.getInstance().isIgnitionOn()) {
                    return bufferMode ? (byte) 7 : (byte) 4;
                } else {
                    if (bufferMode) {
                        // The cache is reported when the ignition is off.
                        // When it is in the period of regular connection, it can sleep.
                        // If it is not in the period of regular connection, keep the connection state.
                        TimedTaskManager instance = TimedTaskManager.getInstance();
                        // A null flag is the initial state and is treated like true. Only an
                        // explicit false keeps the connection.
                        Boolean canSleep = instance.isCanSleep();
                        if (canSleep != null && !canSleep) {
                            // Not within a fixed time period, keep it on hold
                            return 7;
                        } else {
                            // Fixed time period or initial state, hibernation
                            return 2;
                        }
                    } else {
                        // Real-time reporting, ignition off. Standby and wait for the wake-up command
                        return 4;
                    }
                }
            case "2":
                // On-demand connection
                return bufferMode ? (byte) 7 : (byte) 4;
            default:
                // All other situations, no data reported
                return 0;
        }
    }

    /**
     * @return {@link IProtocolConfig.SRI#getMainServer()}
     */
    @Override
    public Triple<String, Integer, Integer> getMainServer() {
        return AT_BSS.getMainServer();
    }

    @Override
    public Triple<String, Integer, Integer> getBackupServer() {
        return AT_BSS2.getBackupServer();
    }

    /**
     * Initialize cache mode
     * */
    @Override
    public void initBufferMode() {
        // The buffered count is compared with the threshold. For example, 5 buffered reports with
        // a threshold of 5 give mode 1, and 4 give mode 2.
        int size = TrackAirBufferManager.getInstance().R_BUF.size();
        int numberOfBufferReports = AT_RPS.getNumberOfBufferReports();
        LoggerUtil.i("0F", TAG, "initBufferMode RBuf size=" + size + ", numberOfBufferReports=" + numberOfBufferReports);
        if (size >= numberOfBufferReports) {
            bufferMode = 1;
        } else {
            bufferMode = 2;
        }
    }

    /**
     * @return {@link IProtocolConfig.SRI#getBufferMode()}
     */
    @Override
    public byte getBufferMode() {
        // While the emergency mode is enabled, the cache mode needs to be set to 1
        if (EmergencyManager.INSTANCE.isEmergency()) {
            return 1;
        }

        // Priority "0" always gives 2 and "1" always gives 1. Priority "2" uses the cached mode,
        // and any other value gives 0.
        String reportPriority = AT_RPS.getReportPriorityStr();
        switch (reportPriority) {
            case "0":
                return 2;
            case "1":
                return 1;
            case "2":
                // The cached mode is computed only on first use and then reused until
                // initBufferMode is called again. The field is volatile, so other threads see the
                // stored value.
                if (bufferMode == 0) {
                    initBufferMode();
                }
                return bufferMode;
        }
        return 0;
    }

    /**
     * @return {@link IProtocolConfig.SRI#getSACKEnable(BaseTrackAirMessage)}
     */
    @Override
    public byte getSACKEnable(BaseTrackAirMessage message) {
        // Only binary messages use SACK; any other message returns 0 (disabled)
        if (message != null && !(message instanceof BaseBinMessage)) {
            return 0;
        }

        // A null message passes the check above and uses the configured mode. Only "1" and "2" are
        // passed on; anything else is 0.
        String sackModeStr = AT_ACK.getSACKModeStr();
        switch (sackModeStr) {
            case "1":
                return 1;
            case "2":
                return 2;
        }
        return 0;
    }

    /**
     * @return {@link IProtocolConfig.SRI#getStayTime()}
     */
    @Override
    public int getStayTime() {
        // While the emergency mode is enabled, the connection is kept indefinitely
        if (EmergencyManager.INSTANCE.isEmergency()) {
            return Integer.MAX_VALUE;
        }

        // The value is a short, so a configured stay time is at most 32767 before widening to int.
        short stayTime = AT_BSS.getStayTime();
        // Fall back to the default short-connection disconnect time
        return stayTime <= 0 ? (int) TrackAirConfig.TCP_SHORT_DISCONNECT_TIME.first.shortValue() : (int) stayTime;
    }

    /**
     * @return {@link IProtocolConfig.SRI#getConnectionTime()}
     */
    @Override
    public List<Pair<Byte, Byte>> getConnectionTime() {
        return AT_BSS.getConnectionTime();
    }

    @Override
    public boolean sendHBufOnly() {
        // Only a current profile mode of "2" turns this on.
        return "2".equals(ProfileManager.INSTANCE.getCurrProfile().getMode());
    }

    @Override
    public boolean isNeedTimedConnection() {
        // This is the same "0" that selects the timed branch in getReportMode; keep the two in
        // step.
        return "0".equals(AT_BSS.getConnectionModeStr());
    }

    @Override
    public String getBackupServerMode() {
        return AT_BSS2.getModeStr();
    }

    @Override
    public String getSmsGateway() {
        // This config never supplies a server-level SMS gateway.
        return null;
    }

    @Override
    public boolean isDisableBuffer() {
        // Buffering is never switched off here; buffer behaviour follows getBufferMode.
        return false;
    }
}
