/*
 * Sends buffered tracker messages, one per call from a send thread, over TCP to the backend or by
 * SMS, according to the current SRI report and buffer settings. Each round picks a single message
 * from TrackAirBufferManager's queues in a fixed priority order and routes it to sendToSms or
 * sendToBackend. The message leaves its queue only once the send is confirmed or it is moved to
 * the R buffer. When SACK is enabled, backend sends wait on the shared SACK_QUEUE for an
 * acknowledgement whose count number and time match the last send, and resend until the SACK
 * resending limit is reached. The outcome is then reported through notifyForResult, and the
 * network-reset, reconnect and disconnect managers are told about it.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.SlowLogControl;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.task.FRITask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.SACK;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.SRI;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferTimingTransferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseSendManager;
import com.ralravex.dashcam.device.executetask.utils.base.ICountNumber;
import com.ralravex.dashcam.device.executetask.utils.trackair.FakeRoamingStatusManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RealTimePositioningManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.ResetNetworkManager;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class TrackAirSendManager extends BaseSendManager {
    /**
     * Eagerly built instance. Callers reach the active sender through getInstance, which asks the
     * protocol configuration and does not read this field.
     */
    public static final TrackAirSendManager INSTANCE = new TrackAirSendManager();
    private static final String TAG = "TrackAirSender";

    protected TrackAirSendManager() {

    }

    /**
     * Delegates to the protocol configuration, so the returned sender can be this class or a
     * subclass chosen there.
     */
    public static TrackAirSendManager getInstance() {
        return ProtocolControl.INSTANCE.CONFIG.getSendManager();
    }

    @Override
    protected int getProtocolType() {
        return 1;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public BaseSendThread getSendThread() {
        return new SendThread();
    }

    @Override
    protected int getBufSize() {
        return TrackAirBufferManager.getInstance().getBufSize();
    }

    @Override
    protected boolean isSACKEnable() {
        // Passes a null message, so this reads the SACK setting as a whole; sendToBackend passes
        // the message to get the value for that message.
        return ProtocolControl.get(SRI.class).getSACKEnable(null) != 0;
    }

    /**
     * Reports the result through the base class first. A PFA out-message taken from any buffer
     * other than R then pauses sending after the attempt, whether it succeeded or not.
     */
    private void notifyForResult(boolean isRBuf, BaseTrackAirMessage peekMsg, Boolean result) {
        super.notifyForResult(peekMsg, result);
        if (!isRBuf) {
            if (peekMsg instanceof BaseOutMessage && ((BaseOutMessage) peekMsg).isPFA()) {
                pauseSend();
            }
        }
    }

    @Override
    protected void poll(ConcurrentLinkedQueue<BaseTrackAirMessage> QUEUE, BaseTrackAirMessage peekMsg) {
        super.poll(QUEUE, peekMsg);
    }

    @Override
    protected BaseBufferTimingTransferManager getBufferTransferManager() {
        return TrackAirBufferTimingTransferManager.getInstance();
    }

    @Override
    protected BaseBufferManager getBufferManager() {
        return TrackAirBufferManager.getInstance();
    }

    /**
     * A message is special if it is a +RESP:GT ALC, ALM, GSM, CRA or CRD response, or any +DAT
     * message, or an FRI message while the FRI task interval divided by 1000 is 15 or less. The
     * division is integer, so 15999 gives 15 and is special, while 16000 gives 16 and is not. A
     * null interval never makes FRI special. In SMS routing, special messages are sent over TCP
     * instead of SMS.
     */
    public boolean isSpecialCmd(BaseTrackAirMessage msg) {
        boolean isSpecialResp = false;
        boolean isHex = false;
        boolean isSpecialFRI = false;

        if ("+RESP:GT".equals(msg.prefix)) {
            if ("ALC".equals(msg.cmd) ||
                    "ALM".equals(msg.cmd) ||
                    "GSM".equals(msg.cmd) ||
                    "CRA".equals(msg.cmd) ||
                    "CRD".equals(msg.cmd)) {
                isSpecialResp = true;
            }
        }

        if ("+DAT".equals(msg.prefix)) {
            isHex = true;
        }

        Long interval = FRITask.getInstance().getInterval();
        if ("FRI".equals(msg.cmd)) {
            if (interval != null && interval / 1000 <= 15) {
                isSpecialFRI = true;
            }
        }
        LoggerUtil.f(getLogId(), TAG, "Is special resp=" + isSpecialResp + ", is hex DAT=" + isHex + ", is special FRI=" + isSpecialFRI);
        return isSpecialResp || isHex || isSpecialFRI;
    }

    @Override
    public String getLogId() {
        // Log channel id passed with every log line of this sender.
        return "01";
    }

    /**
     * Empty hook that runs at the start of every backend send, including special commands that
     * sendToSms routes to the backend. Subclasses can override it because it is protected.
     */
    protected void onSendToBackend() {
        
    }

    /**
     * Send loop for this protocol. The base thread calls sendOneMsg each round and calls
     * checkIfNeedReconnect.
     */
    private class SendThread extends BaseSendManager.BaseSendThread {
        /**
         * When home, returns the queue head, or null if the queue has emptied since it was
         * checked. Otherwise it scans from the head and returns the first message whose isSend()
         * is true, leaving the skipped messages in place, and returns null when none qualifies.
         */
        private BaseTrackAirMessage takeMessage(ConcurrentLinkedQueue<BaseTrackAirMessage> QUEUE) {
            if (FakeRoamingStatusManager.isHome()) {
                return QUEUE.peek();
            } else {
                Iterator<BaseTrackAirMessage> iterator = QUEUE.iterator();
                while (iterator.hasNext()) {
                    BaseTrackAirMessage next = iterator.next();
                    if (next.isSend()) {
                        return next;
                    }
                }
                return null;
            }
        }

        @Override
        protected boolean sendOneMsg() throws InterruptedException {
            ConcurrentLinkedQueue<BaseTrackAirMessage> QUEUE;
            BaseTrackAirMessage peekMsg;
            String logBuf = null;
            // Runs before any buffer is read, so a pending high-priority record can arrive first.
            RealTimePositioningManager.getInstance().tryWaitHighRecord();
            byte sriReportMode = ProtocolControl.get(SRI.class).getReportMode();
            boolean isRBuf = false;
            // HH, H and REAL_TIME buffers always come first, in that order. The first non-empty
            // one is used even if takeMessage finds nothing sendable in it.
            if (!TrackAirBufferManager.getInstance().HH_BUF.isEmpty()) {
                peekMsg = takeMessage(TrackAirBufferManager.getInstance().HH_BUF);
                QUEUE = TrackAirBufferManager.getInstance().HH_BUF;
                logBuf = "HH buf";
            } else if (!TrackAirBufferManager.getInstance().H_BUF.isEmpty()) {
                peekMsg = takeMessage(TrackAirBufferManager.getInstance().H_BUF);
                QUEUE = TrackAirBufferManager.getInstance().H_BUF;
                logBuf = "H buf";
            } else if (!TrackAirBufferManager.getInstance().REAL_TIME_BUF.isEmpty()) {
                peekMsg = takeMessage(TrackAirBufferManager.getInstance().REAL_TIME_BUF);
                QUEUE = TrackAirBufferManager.getInstance().REAL_TIME_BUF;
                logBuf = "REAL_TIME buf";
            } else {
                byte bufferMode;
                // SMS report mode (5) and short-TCP-preferring-SMS both force buffer mode 0, which
                // never reads the R buffer.
                if (sriReportMode == 5 || TrackAirConnectionManager.getInstance().isTcpShortPreferredSendSms()) {
                    bufferMode = 0;
                } else {
                    bufferMode = ProtocolControl.get(SRI.class).getBufferMode();
                }
                QUEUE = null;
                peekMsg = null;
                logBuf = "M buf";
                // Buffer mode 1 tries M, then E, then R. Mode 2 puts R ahead of M and E. Mode 0
                // tries M then E only. Any other value matches no case and leaves QUEUE and
                // peekMsg null, so the method returns false.
                if (bufferMode != 0) {
                    logBuf = "R buf";
                    switch (bufferMode) {
                        case 1:
                            if (!TrackAirBufferManager.getInstance().M_BUF.isEmpty()) {
                                peekMsg = takeMessage(TrackAirBufferManager.getInstance().M_BUF);
                                QUEUE = TrackAirBufferManager.getInstance().M_BUF;
                                logBuf = "M buf";
                            } else if (!TrackAirBufferManager.getInstance().E_BUF.isEmpty()) {
                                peekMsg = takeMessage(TrackAirBufferManager.getInstance().E_BUF);
                                QUEUE = TrackAirBufferManager.getInstance().E_BUF;
                                logBuf = "E buf";
                            } else if (!TrackAirBufferManager.getInstance().R_BUF.isEmpty()) {
                                peekMsg = takeMessage(TrackAirBufferManager.getInstance().R_BUF);
                                QUEUE = TrackAirBufferManager.getInstance().R_BUF;
                                logBuf = "R buf";
                                isRBuf = true;
                            }
                            break;
                        case 2:
                            if (!TrackAirBufferManager.getInstance().R_BUF.isEmpty()) {
                                peekMsg = takeMessage(TrackAirBufferManager.getInstance().R_BUF);
                                QUEUE = TrackAirBufferManager.getInstance().R_BUF;
                                logBuf = "R buf";
                                isRBuf = true;
                            } else if (!TrackAirBufferManager.getInstance().M_BUF.isEmpty()) {
                                peekMsg = takeMessage(TrackAirBufferManager.getInstance().M_BUF);
                                QUEUE = TrackAirBufferManager.getInstance().M_BUF;
                                logBuf = "M buf";
                            } else if (!TrackAirBufferManager.getInstance().E_BUF.isEmpty()) {
                                peekMsg = takeMessage(TrackAirBufferManager.getInstance().E_BUF);
                                QUEUE = TrackAirBufferManager.getInstance().E_BUF;
                                logBuf = "E buf";
                            }
                            break;
                    }
                } else if (!TrackAirBufferManager.getInstance().M_BUF.isEmpty()) {
                    peekMsg = takeMessage(TrackAirBufferManager.getInstance().M_BUF);
                    QUEUE = TrackAirBufferManager.getInstance().M_BUF;
                    logBuf = "M buf";
                } else if (!TrackAirBufferManager.getInstance().E_BUF.isEmpty()) {
                    peekMsg = takeMessage(TrackAirBufferManager.getInstance().E_BUF);
                    QUEUE = TrackAirBufferManager.getInstance().E_BUF;
                    logBuf = "E buf";
                }

                // The H-buffer-only restriction applies only to these lower buffers. A message
                // from M is let through. One from E, or a null pick, stops the round.
                if (ProtocolControl.get(SRI.class).sendHBufOnly()) {
                    if (QUEUE != TrackAirBufferManager.getInstance().M_BUF) {
                        if (peekMsg == null) {
                            return false;
                        }
                        if (QUEUE != TrackAirBufferManager.getInstance().R_BUF) {
                            if (SlowLogControl.isLog(hashCode()))
                                LoggerUtil.f(getLogId(), TAG, "send H Buf Only.");
                            return false;
                        }
                        // From R, only buf types -300, -400 and -250 may go out as they are. Any
                        // other R message is replaced by the M-buffer head if M has anything,
                        // otherwise the round ends. In mode 2, for example, R is chosen ahead of a
                        // non-empty M, so M is used instead.
                        boolean isCorrection = false;
                        int bufType = TrackAirBufferManager.getInstance().getBufType(peekMsg, peekMsg.cmd);
                        switch (bufType) {
                            case -300:
                            case -400:
                            case -250:
                                isCorrection = true;
                                break;
                        }
                        if (isCorrection) {
                            //do nothing
                        } else if (TrackAirBufferManager.getInstance().M_BUF.isEmpty()) {
                            if (SlowLogControl.isLog(hashCode()))
                                LoggerUtil.f(getLogId(), TAG, "send H Buf Only");
                            return false;
                        } else {
                            peekMsg = takeMessage(TrackAirBufferManager.getInstance().M_BUF);
                            QUEUE = TrackAirBufferManager.getInstance().M_BUF;
                            logBuf = "M buf";
                            isRBuf = false;
                        }
                    }
                }
            }
            if (peekMsg == null) {
                return false;
            }
            LoggerUtil.f(getLogId(), TAG, logBuf);
            // Runs before either send path encodes the message, and is told whether it came from
            // the R buffer.
            changePrefix(peekMsg, isRBuf);
            Boolean result;
            // Set before routing. On the SACK path it is cleared only when the retries run out.
            mSending = true;
            // Report mode 5 and short-TCP-preferring-SMS both route through sendToSms. Everything
            // else goes straight to the backend.
            if (sriReportMode == 5) {
                result = sendToSms(QUEUE, peekMsg, isRBuf);
            } else {
                if (TrackAirConnectionManager.getInstance().isTcpShortPreferredSendSms()) {
                    result = sendToSms(QUEUE, peekMsg, isRBuf);
                } else {
                    result = sendToBackend(QUEUE, peekMsg, isRBuf);
                }
            }

            // result can be null when SMS is not available, so it is unboxed only after the null
            // check. Only a confirmed true counts as a network success.
            if (result != null && result) {
                ResetNetworkManager.INSTANCE.onSendSuccess();
            }
            notifyForResult(isRBuf, peekMsg, result);
            return true;
        }

        /**
         * Returns null only when non-special SMS is not available. In that case the message stays
         * queued and the 500 ms sleep keeps the loop from spinning.
         */
        private Boolean sendToSms(ConcurrentLinkedQueue<BaseTrackAirMessage> QUEUE, BaseTrackAirMessage peekMsg, boolean isRBuf) throws InterruptedException {
            Boolean result;
            if (isSpecialCmd(peekMsg)) {
                // Special commands are sent over the existing TCP link if one is up. Otherwise the
                // result is false and the message is handled by one of three recoveries.
                if (TrackAirConnectionManager.getInstance().mIsConnected) {
                    result = sendToBackend(QUEUE, peekMsg, isRBuf);
                } else {
                    result = false;
                    if (TrackAirConnectionManager.getInstance().isTcpShortPreferredSendSms()) {
                        pauseSend();
                        TrackAirReconnectManager.getInstance().start();
                    } else {
                        // With neither server configured, no connection can be opened. The message
                        // is copied into R before it is removed from its current queue, so it is
                        // never out of both.
                        if (ProtocolControl.get(SRI.class).getMainServer() == null &&
                                ProtocolControl.get(SRI.class).getBackupServer() == null) {
                            LoggerUtil.f(getLogId(), TAG, "The server is not configured. Try to put the message in the R buf.");
                            TrackAirBufferManager.getInstance().addToR(peekMsg);
                            poll(QUEUE, peekMsg);
                        } else {
                            pauseSend();
                            TrackAirConnectionManager.getInstance().connectWithSmsMode();
                        }
                    }
                }
            } else {
                // Any non-null SMS result, including false, removes the message from its queue, so
                // a failed SMS is not retried from this queue.
                result = TrackAirSmsManager.sendForResult(peekMsg, ProtocolControl.get(SRI.class).getSmsGateway());
                if (result == null) {
                    LoggerUtil.f(getLogId(), TAG, "sms is not capable");
                    Thread.sleep(500L);
                } else {
                    LoggerUtil.f(getLogId(), TAG, "sms send=" + result);
                    poll(QUEUE, peekMsg);
                }
                // In short-TCP-preferring-SMS mode, sending pauses and a reconnect starts after
                // every non-special SMS, whatever the SMS result.
                if (TrackAirConnectionManager.getInstance().isTcpShortPreferredSendSms()) {
                    pauseSend();
                    TrackAirReconnectManager.getInstance().start();
                }
            }
            return result;
        }

        @Override
        protected void checkIfNeedReconnect() {
            byte reportMode = ProtocolControl.get(SRI.class).getReportMode();
            if (reportMode == 2) {
                TrackAirDisconnectManager.getInstance().cancel();
                boolean isEmpty = TrackAirBufferManager.getInstance().isEmpty();
                LoggerUtil.f(getLogId(), TAG, "In TCP short forced mode, buffer size=" + getBufferManager().getBufSize());
                if (!isEmpty) {
                    TrackAirConnectionManager.getInstance().startConnectInWorkerThread();
                }
            }
        }

        /**
         * Returns true only when the message was confirmed, by SACK or by a successful plain send.
         * On true, the message has already been polled from its queue.
         */
        private boolean sendToBackend(ConcurrentLinkedQueue<BaseTrackAirMessage> QUEUE, BaseTrackAirMessage peekMsg, boolean isRBuf) throws InterruptedException {
            onSendToBackend();
            boolean isCountNumber;
            byte[] encodeContent;
            // A message with pre-built content is sent as is. Otherwise it is encoded here on
            // every call.
            if (peekMsg.content == null) {
                encodeContent = MessageParser.encodeMessageToBytes(peekMsg);
            } else {
                encodeContent = peekMsg.content;
            }
            if (peekMsg instanceof ICountNumber) {
                isCountNumber = true;
            } else {
                isCountNumber = false;
            }

            // ICountNumber messages get their count number written into the bytes. countNumber is
            // read after that call, and in SACK mode 1 the SACK must echo this value.
            byte[] content = isCountNumber ? ((ICountNumber) peekMsg).setCountNumber(encodeContent) : encodeContent;
            int countNumber = peekMsg.countNumber;
            LoggerUtil.f(getLogId(), TAG, "count number=" + NumberUtils.toHexString(countNumber, 4));
            boolean isSend;
            if (ProtocolControl.get(SRI.class).getSACKEnable(peekMsg) != 0) {
                LoggerUtil.f(getLogId(), TAG, "Need SACK");
                // The pending disconnect is cancelled so the link stays up while SACKs are
                // awaited.
                TrackAirDisconnectManager.getInstance().cancel();
                isSend = false;
                int times = 0;
                while (true) {
                    // times counts attempts. With resendingTime 3, attempts 1 to 3 each send once
                    // and the fourth pass gives up; with 0, it gives up before any send.
                    if (++times > ProtocolControl.get(SACK.class).resendingTime()) {
                        // all retries used up without a valid SACK
                        mSending = false;
                        // In SMS mode the message leaves its queue, and unless it came from R it
                        // is kept by copying it into R. A failed R message is dropped.
                        if (ProtocolControl.get(SRI.class).getReportMode() == 5) {
                            LoggerUtil.f(getLogId(), TAG, "In SMS mode, sending a message failed.");
                            poll(QUEUE, peekMsg);
                            if (!isRBuf) {
                                TrackAirBufferManager.getInstance().addToR(peekMsg);
                            }
                        } else {
                            // Outside SMS mode, a non-R message moves to R. An R message stays
                            // where it is for a later round. Pending taken messages are cleared,
                            // and a reconnect is forced unless a disconnect was requested.
                            if (!isRBuf) {
                                LoggerUtil.f(getLogId(), TAG, "add to R");
                                poll(QUEUE, peekMsg, false);
                                TrackAirBufferManager.getInstance().addToR(peekMsg);
                            }
                            TAKE_MSG_QUEUE.clear();
                            ResetNetworkManager.INSTANCE.onSendFailed();
                            if (!TrackAirConnectionManager.getInstance().mIsRequestDisconnect) {
                                LoggerUtil.f(getLogId(), TAG, "Failed to send message, try to reconnect.");
                                TrackAirConnectionManager.getInstance().startConnectInWorkerThread(true);
                            }
                        }
                        break;
                    }
                    LoggerUtil.f(getLogId(), TAG, "retries = " + times);
                    // Each attempt sends the same bytes again, so the count number does not change
                    // between retries.
                    send(peekMsg, content);
                    mIsWaitSACK = true;
                    Pair<Integer, Long> sack = null;
                    try {
                        // The SACK queue is polled only while connected. When disconnected, sack
                        // stays null at once and the null branch below ends the loop.
                        if (TrackAirConnectionManager.getInstance().mIsConnected) {
                            sack = SACK_QUEUE.poll(ProtocolControl.get(SACK.class).timeout(), TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException e) {
                        LoggerUtil.e(getLogId(), TAG, "interrupt SACK. " + LoggerUtil.getStackTraceString(e));
                    }
                    mIsWaitSACK = false;
                    if (sack != null && sack.first != null && sack.second != null) {
                        if (ProtocolControl.get(SRI.class).getSACKEnable(peekMsg) == 1) {
                            // SACK enable 1 needs both a matching count number and a SACK time
                            // not before the last send (the clock counts milliseconds, and a near
                            // backend answers within the send's). Any other non-zero value checks
                            // only the time (branch at 434).
                            if (sack.first == countNumber && sack.second >= mLastSendTime) {
                                LoggerUtil.f(getLogId(), TAG, "SACK check successful");
                                poll(QUEUE, peekMsg);
                                isSend = true;
                                break;
                            } else {
                                LoggerUtil.f(getLogId(), TAG, "SACK check failed, send=" + countNumber + ", SACK=" + sack.first +
                                        ", lastSendTime=" + mLastSendTime + ", SACK time=" + sack.second);
                                // Failed SACKs are drained one by one while connected. Each
                                // non-matching one is discarded, until a match arrives or a poll
                                // times out. After a timeout the outer loop resends and uses
                                // another attempt.
                                if (TrackAirConnectionManager.getInstance().mIsConnected) {
                                    mIsWaitSACK = true;
                                    try {
                                        do {
                                            if (!TrackAirConnectionManager.getInstance().mIsConnected) {
                                                break;
                                            }
                                            sack = SACK_QUEUE.poll(ProtocolControl.get(SACK.class).timeout(), TimeUnit.SECONDS);
                                            if (sack != null && sack.first != null && sack.second != null) {
                                                if (sack.first == countNumber && sack.second >= mLastSendTime) {
                                                    LoggerUtil.f(getLogId(), TAG, "SACK check successful");
                                                    poll(QUEUE, peekMsg);
                                                    isSend = true;
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        } while (true);
                                    } catch (InterruptedException e) {
                                        LoggerUtil.e(getLogId(), TAG, "interrupt SACK.. " + LoggerUtil.getStackTraceString(e));
                                    }
                                    if (isSend) {
                                        break;
                                    }
                                    mIsWaitSACK = false;
                                    // If the link dropped while draining, leftover SACKs are
                                    // cleared and the loop ends with isSend false. The give-up
                                    // path is skipped, so the message stays in its queue.
                                    if (!TrackAirConnectionManager.getInstance().mIsConnected) {
                                        SACK_QUEUE.clear();
                                        break;
                                    }
                                } else {
                                    SACK_QUEUE.clear();
                                    break;
                                }
                            }
                        } else {
                            // SACK time at or after the last send confirms the message whatever
                            // count number it carries.
                            if (sack.second >= mLastSendTime) {
                                LoggerUtil.f(getLogId(), TAG, "SACK not check");
                                poll(QUEUE, peekMsg);
                                isSend = true;
                                break;
                            } else {
                                LoggerUtil.f(getLogId(), TAG, "SACK error, lastSendTime=" + mLastSendTime + ", SACK time=" + sack.second);
                                // Older SACKs are drained here as in the count check, until one is
                                // new enough or a poll times out.
                                mIsWaitSACK = true;
                                try {
                                    do {
                                        if (!TrackAirConnectionManager.getInstance().mIsConnected) {
                                            break;
                                        }
                                        sack = SACK_QUEUE.poll(ProtocolControl.get(SACK.class).timeout(), TimeUnit.SECONDS);
                                        if (sack != null && sack.first != null && sack.second != null) {
                                            if (sack.second >= mLastSendTime) {
                                                LoggerUtil.f(getLogId(), TAG, "SACK not check!");
                                                poll(QUEUE, peekMsg);
                                                isSend = true;
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    } while (true);
                                } catch (InterruptedException e) {
                                    LoggerUtil.e(getLogId(), TAG, "interrupt SACK... " + LoggerUtil.getStackTraceString(e));
                                }
                                if (isSend) {
                                    break;
                                }
                                mIsWaitSACK = false;
                                if (!TrackAirConnectionManager.getInstance().mIsConnected) {
                                    SACK_QUEUE.clear();
                                    break;
                                }
                            }
                        }
                    } else {
                        // No SACK arrived within the timeout. While still connected this resends
                        // and uses an attempt. If disconnected, the loop ends with the message
                        // left in its queue.
                        LoggerUtil.f(getLogId(), TAG, "The server is not SACK.");
                        if (TrackAirConnectionManager.getInstance().mIsConnected) {
                            continue;
                        }
                        SACK_QUEUE.clear();
                        break;
                    }
                }
                // Runs after every SACK exchange, confirmed or not, as long as the link is still
                // up.
                if (TrackAirConnectionManager.getInstance().mIsConnected) {
                    TrackAirDisconnectManager.getInstance().reset();
                }
                // In report mode 2, unless the device itself started the disconnect, the thread
                // pauses 1300 ms before the next send.
                if (ProtocolControl.get(SRI.class).getReportMode() == 2 &&
                        !TrackAirDisconnectManager.getInstance().isDisconnectFromDevice()) {
                    LoggerUtil.f(getLogId(), TAG, "Wait a little bit");
                    Thread.sleep(1300L);
                }
            } else {
                //not need sack
                TrackAirDisconnectManager.getInstance().reset();
                isSend = send(peekMsg, content);
                LoggerUtil.f(getLogId(), TAG, "Don't need SACK, success=" + isSend);
                if (isSend) {
                    poll(QUEUE, peekMsg);
                }
                // This 300 ms pause runs after every plain send, whether it succeeded or not.
                Thread.sleep(300L);
            }
            return isSend;
        }
    }
}
