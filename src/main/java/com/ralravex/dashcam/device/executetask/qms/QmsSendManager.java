/*
 * Sends queued QMS messages one at a time on the send thread that BaseSendManager runs, plugging
 * in the QMS buffers, timing transfer manager, log id and protocol type. Each call to sendOneMsg
 * picks the head of the highest-priority non-empty queue. It rewrites device type and protocol
 * version for messages forwarded from the track side, then sends. With SACK on, it sends up to
 * five times while waiting for a server acknowledgement. A message leaves its queue only after a
 * send counts as successful, or when five tries fail and it is moved to R.
 */
package com.ralravex.dashcam.device.executetask.qms;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConfig;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferTimingTransferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseSendManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 类描述:发送管理
 */
public final class QmsSendManager extends BaseSendManager {

    private static final String TAG = "QmsSender";

    private static class SingleHolder {
        private static final QmsSendManager INSTANCE = new QmsSendManager();
    }

    public static QmsSendManager getInstance() {
        return QmsSendManager.SingleHolder.INSTANCE;
    }

    /**
     * A new SendThread object is created on each call.
     */
    @Override
    public BaseSendThread getSendThread() {
        return new SendThread();
    }

    @Override
    protected int getBufSize() {
        return QmsBufferManager.getInstance().getBufSize();
    }

    @Override
    protected boolean isSACKEnable() {
        return QmsDMS.At.isSACKEnable();
    }

    @Override
    protected BaseBufferTimingTransferManager getBufferTransferManager() {
        return QmsBufferTimingTransferManager.getInstance();
    }

    @Override
    protected BaseBufferManager getBufferManager() {
        return QmsBufferManager.getInstance();
    }

    @Override
    public String getLogId() {
        return "02";
    }

    @Override
    protected int getProtocolType() {
        return 2;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private QmsSendManager() {
    }

    private class SendThread extends BaseSendManager.BaseSendThread {

        /**
         * Returns data unchanged unless the message is marked for forwarding to QMS. Otherwise it
         * works on a copy, so the original array is not modified. Starting at msg.protocolIndex,
         * it overwrites the QMS device type bytes followed by the protocol version bytes.
         */
        private byte[] changeDeviceTypeAndProtocolVer(BaseTrackAirMessage msg, byte[] data) {
            if (msg.isTrackAirSendToQms()) {
                byte[] nData = new byte[data.length];
                System.arraycopy(data, 0, nData, 0, data.length);
                byte[] deviceType = VersionInfoManager.DeviceType.getQmsDeviceType().getBytes();
                System.arraycopy(deviceType, 0, nData, msg.protocolIndex, deviceType.length);
                byte[] protocolVer = VersionInfoManager.Protocol.getQmsProtocolVer().getBytes();
                System.arraycopy(protocolVer, 0, nData, msg.protocolIndex + deviceType.length, protocolVer.length);
                // The copy is then split on commas to patch an empty send time. For example, a
                // frame ending ",,0001$" gives a last field "0001$" of 5 characters with an empty
                // field before it. That field is filled with the current yyyyMMddHHmmss time, and
                // the fields are rejoined with commas.
                String strData = new String(nData);
                String[] strDatas = strData.split(",");
                if (strDatas.length > 1 && strDatas[strDatas.length - 1] != null && strDatas[strDatas.length - 1].endsWith("$") && strDatas[strDatas.length - 1].length() == 5 && TextUtils.isEmpty(strDatas[strDatas.length - 2])) {
                    LoggerUtil.f(getLogId(), TAG + " SendThread", "send time is empty");
                    StringBuilder builder = new StringBuilder();
                    strDatas[strDatas.length - 2] = DateTimeUtil.getYyyyMMddHHmmss();
                    for (int i = 0; i < strDatas.length; i++) {
                        builder.append(strDatas[i]);
                        if (i != strDatas.length - 1) {
                            builder.append(",");
                        }
                    }
                    return builder.toString().getBytes();
                }
                // No empty time field was found, so the device type and version patch alone is
                // returned.
                return nData;
            }
            return data;
        }

        @Override
        protected boolean sendOneMsg() throws InterruptedException {
            BaseTrackAirMessage msg = null;
            ConcurrentLinkedQueue<BaseTrackAirMessage> sourceQueue;
            boolean isReBuf = false;
            // H is always read first. With buffering enabled, R comes before E; with it disabled,
            // only H and E are read. peek leaves the message in its queue until a send counts as
            // done.
            if (!QmsBufferManager.getInstance().H_BUF.isEmpty()) {
                msg = QmsBufferManager.getInstance().H_BUF.peek();
                sourceQueue = QmsBufferManager.getInstance().H_BUF;
                LoggerUtil.f(getLogId(), TAG + " SendThread", "message from h buf");
            } else if (QmsDMS.At.isBuffer()) {
                if (!QmsBufferManager.getInstance().R_BUF.isEmpty()) {
                    msg = QmsBufferManager.getInstance().R_BUF.peek();
                    sourceQueue = QmsBufferManager.getInstance().R_BUF;
                    // isReBuf marks a message taken from R. It is passed to changePrefix, and it
                    // stops a failed resend from being added to R again.
                    isReBuf = true;
                    LoggerUtil.f(getLogId(), TAG + " SendThread", "buffer enabled, message from r buf");
                } else if (!QmsBufferManager.getInstance().E_BUF.isEmpty()) {
                    msg = QmsBufferManager.getInstance().E_BUF.peek();
                    sourceQueue = QmsBufferManager.getInstance().E_BUF;
                    LoggerUtil.f(getLogId(), TAG + " SendThread", "buffer enabled, message from e buf");
                } else {
                    sourceQueue = null;
                }
            } else if (!QmsBufferManager.getInstance().E_BUF.isEmpty()) {
                msg = QmsBufferManager.getInstance().E_BUF.peek();
                sourceQueue = QmsBufferManager.getInstance().E_BUF;
                LoggerUtil.f(getLogId(), TAG + " SendThread", "buffer disabled, message from e buf");
            } else {
                sourceQueue = null;
            }
            if (msg != null && sourceQueue != null) {
                changePrefix(msg, isReBuf);
                mSending = true;
                boolean isSendSuccess = false;
                // Messages with preset content are sent as they are; others are encoded on every
                // pickup.
                byte[] data = msg.content == null ? MessageParser.encodeMessageToBytes(msg) : msg.content;
                data = changeDeviceTypeAndProtocolVer(msg, data);
                // The SACK flag is read again for every message, so changing AT+GTDMSSACK_ENABLE
                // applies from the next send.
                if (QmsDMS.At.isSACKEnable()) {
                    LoggerUtil.f(getLogId(), TAG + " SendThread", "Need SACK");
                    // The disconnect timer stays cancelled for the whole wait and is reset once
                    // the retry loop ends, however it ends.
                    QmsDisconnectManager.getInstance().cancel();
                    int i = 0;
                    retryLoop:
                    while (true) {
                        i++;
                        LoggerUtil.f(getLogId(), TAG + " SendThread", "retry = " + i);
                        // After five sends without a fresh SACK, the message leaves its queue for
                        // R unless it already came from R. The pending take and SACK queues are
                        // cleared, and a reconnect starts unless a disconnect was requested.
                        // isSendSuccess stays false.
                        if (i > 5) {
                            LoggerUtil.f(getLogId(), TAG + " SendThread", "reconnect, isRequestDis = " + QmsConnectionManager.getInstance().mIsRequestDisconnect);
                            if (!isReBuf) {
                                LoggerUtil.f(getLogId(), TAG + " SendThread", "add to R");
                                poll(sourceQueue, msg, false);
                                QmsBufferManager.getInstance().addToR(msg);
                            }
                            TAKE_MSG_QUEUE.clear();
                            SACK_QUEUE.clear();
                            mSending = false;
                            if (!QmsConnectionManager.getInstance().mIsRequestDisconnect) {
                                QmsConnectionManager.getInstance().startConnectInWorkerThread();
                            }
                            break;
                        }
                        send(msg, data);
                        // Blocks for up to TrackAirConfig.SACK_TIMEOUT; a null result means no
                        // SACK arrived in time.
                        Pair<Integer, Long> sack = SACK_QUEUE.poll(TrackAirConfig.SACK_TIMEOUT.first, TrackAirConfig.SACK_TIMEOUT.second);
                        if (sack == null || sack.first == null || sack.second == null) {
                            LoggerUtil.f(getLogId(), TAG + " SendThread", "not sack");
                            // A timeout counts as a retry only while connected. If the link
                            // dropped, the loop ends with isSendSuccess false, and the message
                            // stays at the head of its queue for the next call.
                            if (!QmsConnectionManager.getInstance().mIsConnected) {
                                SACK_QUEUE.clear();
                                break;
                            }
                            continue;
                        }
                        // Only a SACK stamped no earlier than the last send counts; its first value
                        // is not matched against the message.
                        if (sack.second >= mLastSendTime) {
                            LoggerUtil.f(getLogId(), TAG + " SendThread", "SACK not check");
                            poll(sourceQueue, msg);
                            isSendSuccess = true;
                            break;
                        }
                        // A stale SACK, for example one stamped 990 when mLastSendTime is 1000,
                        // belongs to an earlier send. The inner loop drains further queued SACKs,
                        // each with its own timeout, looking for a fresh one.
                        LoggerUtil.f(getLogId(), TAG + " SendThread", "SACK error, lastSendTime=" + mLastSendTime + ", SACK time=" + sack.second);
                        while (true) {
                            Pair<Integer, Long> nextSack = SACK_QUEUE.poll(TrackAirConfig.SACK_TIMEOUT.first, TrackAirConfig.SACK_TIMEOUT.second);
                            // A timeout while disconnected leaves both loops at once. A timeout
                            // while connected returns to the outer loop, which resends and counts
                            // another try.
                            if (nextSack == null || nextSack.first == null || nextSack.second == null) {
                                if (!QmsConnectionManager.getInstance().mIsConnected) {
                                    SACK_QUEUE.clear();
                                    break retryLoop;
                                }
                                break;
                            }
                            if (nextSack.second >= mLastSendTime) {
                                LoggerUtil.f(getLogId(), TAG + " SendThread", "SACK not check!");
                                poll(sourceQueue, msg);
                                isSendSuccess = true;
                                break;
                            }
                        }
                        // Only a fresh SACK found by the inner loop ends the outer loop here.
                        if (isSendSuccess) {
                            break;
                        }
                    }
                    QmsDisconnectManager.getInstance().reset();
                } else {
                    QmsDisconnectManager.getInstance().reset();
                    // Without SACK, the outcome of send alone decides success. A failed message
                    // stays at the head of its queue and is retried on the next call.
                    isSendSuccess = send(msg, data);
                    LoggerUtil.f(getLogId(), TAG + " SendThread", "Don't need sack, successful=" + isSendSuccess);
                    if (isSendSuccess) {
                        poll(sourceQueue, msg);
                    }
                    // A fixed 300 ms pause follows every send made without SACK.
                    Thread.sleep(300);
                }
                // The outcome is reported for every picked message, including failures after five
                // tries or a dropped link.
                notifyForResult(msg, isSendSuccess);
                return true;
            }
            // false tells the caller that every queue it may read was empty.
            return false;
        }

    }

}
