/*
 * Binds the shared timed transfer logic of BaseBufferTimingTransferManager to the QMS buffer, as a
 * lazily built singleton.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferTimingTransferManager;

public final class QmsBufferTimingTransferManager extends BaseBufferTimingTransferManager {
    private static final String TAG = "QmsBufferTimingTransfer";

    private static class SingleHolder {
        private static final QmsBufferTimingTransferManager INSTANCE = new QmsBufferTimingTransferManager();
    }

    private QmsBufferTimingTransferManager() {
    }

    public static QmsBufferTimingTransferManager getInstance() {
        return QmsBufferTimingTransferManager.SingleHolder.INSTANCE;
    }

    @Override
    protected BaseBufferManager getBufferManager() {
        // This is the buffer the base class drains; its counterpart returns this class from
        // getBufferTransferManager.
        return QmsBufferManager.getInstance();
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
