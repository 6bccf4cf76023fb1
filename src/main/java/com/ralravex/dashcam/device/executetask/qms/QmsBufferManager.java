/*
 * Supplies the QMS-specific settings to the shared BaseBufferManager logic: which timed transfer
 * manager drains the buffer, which send manager receives messages, how messages are built, the R
 * buffer limit, and when buffering is off. The instance is a lazily created singleton; the holder
 * class builds it on the first getInstance call. This class and QmsBufferTimingTransferManager
 * reach each other only through getInstance, so neither keeps a field for the other.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferTimingTransferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseSendManager;

public final class QmsBufferManager extends BaseBufferManager {
    private static final String TAG = "QmsBuffer";
    /**
     * Upper bound on the R buffer length, returned by getMaxRBufLength and applied by the base
     * class.
     */
    private static final int QMS_MAX_R_BUF_LENGTH = 2500;


    private static class SingleHolder {
        private static final QmsBufferManager INSTANCE = new QmsBufferManager();
    }

    private QmsBufferManager() {

    }

    public static QmsBufferManager getInstance() {
        return QmsBufferManager.SingleHolder.INSTANCE;
    }

    @Override
    protected BaseBufferTimingTransferManager getBufferTransferManager() {
        return QmsBufferTimingTransferManager.getInstance();
    }

    @Override
    protected BaseTrackAirMessage getMessage(int type, String preStr, String suffixStr) {
        // The type argument is ignored; the message is chosen only from the prefix and suffix.
        return QmsMessageFactory.get(preStr, suffixStr);
    }

    @Override
    protected boolean isDisableBuf() {
        // Buffering is disabled whenever the DMS setting isBuffer is false.
        return !QmsDMS.At.isBuffer();
    }


    @Override
    protected boolean isNoIntoR(String suffix) {
        // Adds the ALS suffix to whatever the base class already keeps out of R.
        return super.isNoIntoR(suffix) || "ALS".equals(suffix);
    }

    @Override
    protected BaseSendManager getSendManager() {
        return QmsSendManager.getInstance();
    }

    @Override
    public String getLogId() {
        // Every QMS class here uses log id "02".
        return "02";
    }

    @Override
    protected int getMaxRBufLength() {
        return QMS_MAX_R_BUF_LENGTH;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
