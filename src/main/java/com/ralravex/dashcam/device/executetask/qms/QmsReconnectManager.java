/*
 * Supplies the QMS hooks to the shared reconnect logic through one shared instance: which
 * connection manager to drive, and the id and tag to log under. Reconnecting is wanted only while
 * the stored report mode is not zero.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.utils.base.BaseConnectionManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseReconnectManager;

/**
 * 类描述:重连管理
 */
public class QmsReconnectManager extends BaseReconnectManager {

    private static final String TAG = "QmsReconnect";

    public static final QmsReconnectManager INSTANCE = new QmsReconnectManager();

    private QmsReconnectManager() {
    }

    /**
     * DMS开启了，才做重连
     */
    @Override
    protected Boolean isNeedReconnect() {
        // Mode 0 is ReportMode.STOP_REPORTING, so any of modes 1 to 3 keeps reconnects on.
        return QmsDMS.At.getReportMode() != 0;
    }

    @Override
    protected BaseConnectionManager getConnectionManager() {
        return QmsConnectionManager.getInstance();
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
