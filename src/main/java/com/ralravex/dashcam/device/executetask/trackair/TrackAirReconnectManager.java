/*
 * Reconnect policy for the TrackAir connection, built on BaseReconnectManager. It takes its
 * decision from the SRI report mode, and in report mode 5 it schedules a one-shot exact alarm that
 * calls connectWithSmsMode.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseConnectionManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseReconnectManager;

public final class TrackAirReconnectManager extends BaseReconnectManager {

    private static final String TAG = "TrackAirReconnect";
    private static final TrackAirReconnectManager INSTANCE = new TrackAirReconnectManager();

    private TrackAirReconnectManager() {

    }

    public static TrackAirReconnectManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getLogId() {
        return "01";
    }

    @Override
    protected BaseConnectionManager getConnectionManager() {
        return TrackAirConnectionManager.getInstance();
    }

    @Override
    protected Boolean isNeedReconnect() {
        // There are three outcomes: report mode 5 gives null, mode 0 gives false, and any other
        // mode gives true.
        byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
        if (reportMode == 5) return null;
        return reportMode != 0;
    }

    public void startWithSmsMode() {
        // No alarm is scheduled while the network state is unknown.
        if (networkUnknown()) return;

        byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
        // Only report mode 5 schedules anything here, which the callback logs as SMS mode. The
        // alarm fires once, RECONNECT_INTERVAL after now, under the inherited timer request code.
        if (reportMode == 5) {
            AlarmManagerControl.setExact(getTag(), mTimerRequestCode, System.currentTimeMillis() + TrackAirConfig.RECONNECT_INTERVAL, code -> {
                // The state is checked again when the alarm fires, so no second connection starts
                // while one is up or in progress.
                if (!getConnectionManager().mIsConnected && !getConnectionManager().mIsConnecting) {
                    LoggerUtil.f(getLogId(), getTag(), "In SMS mode, reconnect to the server.");
                    TrackAirConnectionManager.getInstance().connectWithSmsMode();
                }
            });
        }
    }
}
