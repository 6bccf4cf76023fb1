/*
 * Sends position reports from a single background worker that first requests a GNSS fix, limiting
 * each wait to a 150 s budget. Messages that need a location are queued through offer into a
 * bounded queue. The worker takes each one, holds a WaitOtherCompleteTask slot, requests one fix
 * and sends it with callSuperSend, plus an optional GSM report. mIsRequestLocation marks the
 * message being located; removeRecord03 and transferBuffer claim it with compareAndSet and
 * interrupt the worker, so only one side sends or drops it. Queued high-priority records raise a
 * flag that makes tryWaitHighRecord callers wait on LOCK until reset finds none left.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.os.SystemClock;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.communication.trackair.TcpByteToStringCodec;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPosition;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_01;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_03;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RealTimePositioningManager {

    public static final String TAG = "RealTimePositioning";

    private final static RealTimePositioningManager INSTANCE = new RealTimePositioningManager();

    /**
     * elapsedRealtime of the last removeRecord03 call; the worker drops any record 03 enqueued
     * before it.
     */
    private volatile static long mLastDisconnectedTime;

    public static RealTimePositioningManager getInstance() {
        return INSTANCE;
    }

    private RealTimePositioningManager() {
    }

    /**
     * If a location is needed, this generates the report id and type, queues the message and
     * returns true at once. Otherwise it sends on the caller thread, returns the callSuperSend
     * result, and bases the GSM decision on the loss state read before sending.
     */
    public boolean asyncSendForResult(RespPosition message) {
        boolean result;
        if (message.isNeedRequestLocation()) {
            message.generateReportIdAndType();
            RealTimePositioningThread.offer(message);
            result = true;
        } else {
            boolean isOnline = !LocationFailedManager.getInstance().isLoss();
            result = message.callSuperSend();
            sendGSM(message, isOnline);
        }
        return result;
    }

    /**
     * The message is always queued. With isSendForResult, the caller blocks in waitForResult,
     * using the timeout when one is given.
     */
    public void asyncSend(BaseOutMessage message, boolean isSendForResult,
                          Integer timeout) {
        RealTimePositioningThread.offer(message);
        if (isSendForResult) {
            if (timeout != null) {
                message.waitForResult(timeout);
            } else {
                message.waitForResult();
            }
        }
    }

    private static void sendGSM(BaseOutMessage message, boolean isHaveAGNSS) {
        // Only SOS, RTL, LBC and FRI can trigger a GSM report, each gated by its own config flag;
        // any other cmd sends none.
        if ("SOS".equals(message.cmd) && ProtocolControl.get(IProtocolConfig.CFG.class).isGSMReportRespSOS()) {
            sendGSM(isHaveAGNSS, message.cmd);
        } else if ("RTL".equals(message.cmd) && ProtocolControl.get(IProtocolConfig.CFG.class).isGSMReportRespRTL()) {
            sendGSM(isHaveAGNSS, message.cmd);
        } else if ("LBC".equals(message.cmd) && ProtocolControl.get(IProtocolConfig.CFG.class).isGSMReportRespLBC()) {
            sendGSM(isHaveAGNSS, message.cmd);
        } else if ("FRI".equals(message.cmd) && ProtocolControl.get(IProtocolConfig.CFG.class).isGSMReportRespFRI()) {
            sendGSM(isHaveAGNSS, message.cmd);
        }
    }

    private static void sendGSM(boolean isHaveAGNSS, String cmd) {
        // Mode 1 reports only when the fix failed, mode 2 only when it succeeded, and mode 3
        // always. Any other value sends nothing.
        switch (ProtocolControl.get(IProtocolConfig.CFG.class).getGSMReport()) {
            case 1:
                if (!isHaveAGNSS) {
                    LoggerUtil.f("01", "RealTimePositioning", "GSM Report 1, cmd=" + cmd + ", " +
                            "location failed, send GSM");
                    ProtocolControl.INSTANCE.REPORT.sendGSM(cmd);
                } else {
                    LoggerUtil.f("01", "RealTimePositioning", "GSM Report 1, cmd=" + cmd + ", " +
                            "location successful, not send GSM");
                }
                break;
            case 2:
                if (isHaveAGNSS) {
                    LoggerUtil.f("01", "RealTimePositioning", "GSM Report 2, cmd=" + cmd + "," +
                            " location successful, send GSM");
                    ProtocolControl.INSTANCE.REPORT.sendGSM(cmd);
                } else {
                    LoggerUtil.f("01", "RealTimePositioning", "GSM Report 2, cmd=" + cmd + "," +
                            " location failed, not send GSM");
                }
                break;
            case 3:
                ProtocolControl.INSTANCE.REPORT.sendGSM(cmd);
                break;
        }
    }

    public void tryWaitHighRecord() {
        RealTimePositioningThread.tryWaitHighRecord();
    }

    public void removeRecord03() {
        // The time is stamped first, so record 03 messages that the iterator misses are still
        // abandoned by the worker's timestamp check.
        mLastDisconnectedTime = SystemClock.elapsedRealtime();

        Iterator<Pair<BaseOutMessage, Long>> iterator
                = RealTimePositioningThread.MESSAGES.iterator();
        while (iterator.hasNext()) {
            Pair<BaseOutMessage, Long> pair = iterator.next();
            if (pair != null && pair.first != null && isRecord03(pair.first)) {
                LoggerUtil.f("01", TAG, "remove record 03");
                iterator.remove();
            }
        }

        BaseOutMessage isRequestLocationMessage
                = RealTimePositioningThread.mIsRequestLocation.get();
        if (isRequestLocationMessage != null
                && isRecord03(isRequestLocationMessage)) {
            Thread thread = RealTimePositioningThread.mThread;
            if (thread != null) {
                // Claiming the in-flight record 03 makes the worker's own compareAndSet fail, so
                // that message is dropped, not sent.
                if (RealTimePositioningThread.mIsRequestLocation.compareAndSet(isRequestLocationMessage, null)) {
                    LoggerUtil.f("01", TAG, "remove record 03, interrupt thread");
                    thread.interrupt();
                }
            }
        }
    }

    public void transferBuffer() {
        // Drained messages and the in-flight one are sent right away on the caller thread, using
        // the current fix validity instead of waiting. The in-flight message goes first.
        List<Pair<BaseOutMessage, Long>> lost = new ArrayList<>();
        RealTimePositioningThread.MESSAGES.drainTo(lost);

        LoggerUtil.f("01", TAG, "transferBuffer, size=" + lost.size());

        BaseOutMessage isRequestLocationMessage
                = RealTimePositioningThread.mIsRequestLocation.get();
        if (isRequestLocationMessage != null) {
            Thread thread = RealTimePositioningThread.mThread;
            if (thread != null) {
                if (RealTimePositioningThread.mIsRequestLocation.compareAndSet(isRequestLocationMessage, null)) {
                    LoggerUtil.f("01", TAG, "add current message to buffer, interrupt thread");
                    thread.interrupt();
                    RealTimePositioningThread.send(isRequestLocationMessage, GNSSManager.isLocationValid());
                }
            }
        }

        for (Pair<BaseOutMessage, Long> pair : lost) {
            if (pair.first == null)
                continue;
            RealTimePositioningThread.send(pair.first, GNSSManager.isLocationValid());
        }
    }

    /**
     * True only while the worker is waiting for a fix for a message.
     */
    public boolean isRequesting() {
        return RealTimePositioningThread.mIsRequestLocation.get() != null;
    }

    private static boolean isRecord03(BaseOutMessage message) {
        return BaseRecordCfg.getRecordIdStr(RecordCfg_03.class).equals(message.cmd);
    }

    private static class RealTimePositioningThread extends Thread {

        /**
         * Bounded at 300 entries. When full, offer fails and the message is not queued. Each entry
         * pairs a message with its enqueue time.
         */
        public final static BlockingQueue<Pair<BaseOutMessage, Long>> MESSAGES
                = new ArrayBlockingQueue<>(300);

        /**
         * Replaced by newThread whenever run exits; this is the thread the claim-and-interrupt
         * paths interrupt.
         */
        private static volatile RealTimePositioningThread mThread;
        private final static Object LOCK = new Object();
        /**
         * Set by offer when a high-priority record is queued and cleared by reset once none
         * remains in the queue.
         */
        private final static AtomicBoolean mIsSendThreadNeedWait = new AtomicBoolean(false);
        private final static AtomicReference<BaseOutMessage> mIsRequestLocation
                = new AtomicReference<>();

        static {
            // The worker starts when this nested class is first used.
            newThread();
        }

        /**
         * Applies to TrackAirPro only. The flag is checked again under LOCK, and the caller waits
         * up to 300000 ms (5 min) or until reset notifies; an interrupt just ends the wait.
         */
        private static void tryWaitHighRecord() {
            if (!ProtocolControl.INSTANCE.isTrackAirPro()) {
                return;
            }
            if (mIsSendThreadNeedWait.get()) {
                synchronized (LOCK) {
                    if (mIsSendThreadNeedWait.get()) {
                        try {
                            LoggerUtil.f("01", TAG, "Wait High priority record");
                            LOCK.wait(300000L);
                            LoggerUtil.f("01", TAG, "Wait High priority record complete");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        private static boolean isHighRecord(BaseOutMessage message) {
            // The cast assumes that any message whose cmd matches record 01 or 03 is a
            // BaseBinMessage.
            return message != null
                    && (BaseRecordCfg.getRecordIdStr(RecordCfg_01.class).equals(message.cmd)
                    || RealTimePositioningManager.isRecord03(message))
                    && !((BaseBinMessage) message).isEventFirstForLocation();
        }

        private static void offer(BaseOutMessage position) {
            // Setting the flag and enqueuing happen under the same LOCK as reset's scan, so reset
            // cannot clear the flag between the two steps.
            synchronized (LOCK) {
                if (isHighRecord(position)) {
                    LoggerUtil.f("01", TAG, "high priority ");
                    mIsSendThreadNeedWait.set(true);
                }

                MESSAGES.offer(new Pair<>(position, SystemClock.elapsedRealtime()));
            }
        }

        private static void newThread() {
            mThread = new RealTimePositioningThread();
            mThread.start();
        }

        @Override
        public void run() {
            try {
                long timeout;
                Pair<BaseOutMessage, Long> pair;
                String uuid;
                while (true) {
                    pair = MESSAGES.take();
                    BaseOutMessage message = pair.first;
                    uuid = WaitOtherCompleteTask.getInstance()
                            .blockSleep(TAG + message.cmd,
                                    150000L);
                    if (ProtocolControl.INSTANCE.isTrackAirPro()) {
                        long noFixTime = GNSSLossManager.getInstance().getNoFixTime();
                        if (OpenGNSSOnDemandManager.isOpenOnDemand()) {//开启了按需
                            // On demand: 150000 - noFixTime while noFixTime is under 150000,
                            // otherwise the full 150000. For example, 40000 gives 110000 and
                            // 200000 gives 150000.
                            timeout = noFixTime < 150000L ? 150000L - noFixTime
                                    : 150000L;
                            LoggerUtil.f("01", TAG, "open on demand, timeout=" + timeout);
                        } else {
                            // Always on: 150000 - noFixTime, floored at 0. For example, 40000
                            // gives 110000 and 200000 gives 0, which means no wait.
                            timeout =
                                    150000L
                                            - noFixTime < 0 ? 0
                                            : 150000L
                                            - noFixTime;
                            LoggerUtil.f("01", TAG, "always on, timeout=" + timeout);
                        }
                    } else {
                        // Non-Pro: the budget is counted from enqueue time. A message queued 30 s
                        // ago gets 120000.
                        timeout = 150000L
                                - (SystemClock.elapsedRealtime() - pair.second);
                    }
                    timeout = timeout < 0 ? 0 : timeout;

                    // A record 03 enqueued before the last removeRecord03 is dropped without any
                    // fix request.
                    if (isRecord03(message) && pair.second < mLastDisconnectedTime) {
                        LoggerUtil.f("01", TAG, "abandon record 03");
                        reset(uuid);
                        continue;
                    } else {
                        mIsRequestLocation.set(message);
                        // A non-null result from requestSingleUpdate counts as a valid fix.
                        boolean isLocationValid = GNSSManager.requestSingleUpdate(timeout) != null;
                        // A failed swap means another thread already sent or dropped this message.
                        if (mIsRequestLocation.compareAndSet(message, null)) {
                            send(message, isLocationValid);
                            LoggerUtil.f("01", TAG, "send "
                                    + (message.content == null
                                    ? MessageParser.encodeMessageToString(message)
                                    : TcpByteToStringCodec.isBinMsg(message.protocolType, message.content)
                                    ? ByteUtils.byteToHexString(message.content, message.content.length, true)
                                    : new String(message.content)) + ", timeout=" + timeout);
                        } else {
                            LoggerUtil.f("01", TAG, "abandon message=" + message.cmd);
                        }
                        // reset runs on both the send and abandon paths, releasing the blockSleep
                        // slot every time.
                        reset(uuid);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            newThread();
        }

        /**
         * Sends first, then decides on the GSM report using the supplied fix flag.
         */
        public static void send(BaseOutMessage message, boolean isHaveAGNSS) {
            message.callSuperSend();
            sendGSM(message, isHaveAGNSS);
        }

        private void reset(String uuid) {
            // The in-flight marker is cleared before the high-priority flag is re-evaluated.
            mIsRequestLocation.set(null);
            if (mIsSendThreadNeedWait.get()) {
                synchronized (LOCK) {
                    boolean hasHigh = false;
                    for (Pair<BaseOutMessage, Long> pair : MESSAGES) {
                        if (isHighRecord(pair.first)) {
                            hasHigh = true;
                            break;
                        }
                    }
                    LoggerUtil.f("01", TAG, "has high=" + hasHigh);
                    if (!hasHigh) {
                        mIsSendThreadNeedWait.set(false);
                    }
                    // While the flag is set, waiters are woken after every processed message,
                    // whether or not the flag was just cleared.
                    LOCK.notifyAll();
                }
            }
            WaitOtherCompleteTask.getInstance().notBlockSleep(uuid);
        }
    }
}
