/*
 * Gives BaseDisconnectManager its QMS values: the connection manager it acts on and how long an
 * idle link may stay open. QmsConnectionManager starts and cancels it, and QmsMessageDispatcher
 * resets it on each incoming message.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseConnectionManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseDisconnectManager;

public final class QmsDisconnectManager extends BaseDisconnectManager {
    private static final String TAG = "QmsDisconnect";
    private static final QmsDisconnectManager INSTANCE = new QmsDisconnectManager();

    private QmsDisconnectManager() {

    }

    public static QmsDisconnectManager getInstance() {
        return QmsDisconnectManager.INSTANCE;
    }

    @Override
    protected BaseConnectionManager getConnectionManager() {
        return QmsConnectionManager.getInstance();
    }

    @Override
    protected long getStayTime() {
        // The connection life is used only when it exceeds the SRI stay time. It is then
        // multiplied by 1000, for example 120 becomes 120000; otherwise the base default applies.
        // The 1000L literal makes the multiplication use long arithmetic.
        int duration = QmsDMS.At.getConnectionLife();
        if (duration > ProtocolControl.get(IProtocolConfig.SRI.class).getStayTime()) {
            return duration * 1000L;
        }
        return super.getStayTime();
    }

    @Override
    public String getLogId() {
        return "02";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
