/*
 * Runs one high-priority send thread that blocks on TAKE_MSG_QUEUE and calls the subclass's
 * sendOneMsg each time it takes an entry; the queue holds only empty strings used as wake-up
 * tokens. pauseSend and resumeSend gate that thread through mPauseSend and PAUSE_THREAD_LOCK, and
 * sendMsg keeps the token count near getBufSize. The helpers let subclasses drop a sent message
 * from its queue, the R buffer and the database, push back the buffer transfer timeout, send bytes
 * through CommunicationManager, and wake callers blocked in waitForResult or waitToDisconnect.
 * Incoming acknowledgements are queued in SACK_QUEUE.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import android.os.SystemClock;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @ClassName : BaseSendManager
 * @Description : 消息发送管理
 */
public abstract class BaseSendManager implements IBaseManagerLog {
    /**
     * Holds the packet number and the elapsedRealtime of its arrival; with 500 pending, the offer
     * in sack drops the new entry.
     */
    protected final BlockingQueue<Pair<Integer, Long>> SACK_QUEUE = new ArrayBlockingQueue<>(500);
    public final BlockingQueue<String> TAKE_MSG_QUEUE = new ArrayBlockingQueue<>(50000);

    protected final Object PAUSE_THREAD_LOCK = new Object();
    protected final Object WAIT_SEND_COMPLETED_LOCK = new Object();
    /**
     * Starts true, so the thread waits on PAUSE_THREAD_LOCK until resumeSend is called.
     */
    protected volatile boolean mPauseSend = true;
    /**
     * Cleared by the send thread after each successful send or a crash; waitToDisconnect waits
     * only while it is true.
     */
    protected volatile boolean mSending = false;

    protected volatile boolean mIsWaitSACK = false;

    protected long mLastSendTime = 0;

    protected abstract BaseBufferManager getBufferManager();

    protected abstract BaseBufferTimingTransferManager getBufferTransferManager();

    protected abstract int getProtocolType();

    protected abstract boolean isSACKEnable();

    public abstract BaseSendThread getSendThread();

    protected abstract int getBufSize();

    private Thread mSendThread;

    public void init() {
        // init runs again from the send thread after a crash, and a Thread can be started only
        // once, so getSendThread must return a new thread on each call.
        mSendThread = getSendThread();
        mSendThread.setPriority(10);
        mSendThread.start();
    }

    /**
     * Tops the queue up to getBufSize and adds one more token. Example with getBufSize 10: 3
     * queued gives 7 added plus one, 11; 15 queued gives 5 removed plus one, 11; 12 queued is
     * within the tolerance of two, so nothing is removed and the total is 13.
     */
    public void sendMsg() {
        int currentSize = TAKE_MSG_QUEUE.size();
        int threshold = getBufSize();
        int diff = threshold - currentSize;
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                TAKE_MSG_QUEUE.offer("");
            }
        } else {
            diff = Math.abs(diff);
            if (diff > 2) {
                for (int i = 0; i < diff; i++) {
                    TAKE_MSG_QUEUE.poll();
                }
            }
        }
        TAKE_MSG_QUEUE.offer("");
    }

    /**
     * Tokens are added before unpausing, and notify wakes the thread waiting in run, which
     * re-checks mPauseSend.
     */
    public void resumeSend() {
        sendMsg();
        mPauseSend = false;
        synchronized (PAUSE_THREAD_LOCK) {
            PAUSE_THREAD_LOCK.notify();
        }
    }

    /**
     * After the flag is set and the queue cleared, sendMsg refills tokens, so a thread blocked in
     * take wakes, sees the pause and goes to wait on PAUSE_THREAD_LOCK.
     */
    public void pauseSend() {
        mPauseSend = true;
        TAKE_MSG_QUEUE.clear();
        sendMsg();
    }

    /**
     * 发送发送应答
     */
    public void sack(int packetNumber) {
        boolean isSACKEnabled = isSACKEnable();
        LoggerUtil.f(getLogId(), getTag(), "SACK=" + isSACKEnabled + ", hex format=" + NumberUtils.toHexString(packetNumber, 4));
        if (!isSACKEnabled)
            return;

        SACK_QUEUE.offer(new Pair<>(packetNumber, SystemClock.elapsedRealtime()));
    }

    public boolean tryInterruptSACK() {
        if (!mIsWaitSACK) {
            return false;
        }

        // Waits 500 ms and interrupts the send thread only if it is still waiting for a SACK. An
        // InterruptedException that leaves sendOneMsg ends in run's catch, which starts a new
        // thread through init.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mIsWaitSACK && mSendThread != null) {
            LoggerUtil.f(getLogId(), getTag(), "tryInterrupt");
            mSendThread.interrupt();
            return true;
        }

        return false;
    }

    protected void poll(ConcurrentLinkedQueue<BaseTrackAirMessage> queue, BaseTrackAirMessage msg) {
        poll(queue, msg, true);
    }

    protected void poll(ConcurrentLinkedQueue<BaseTrackAirMessage> queue, BaseTrackAirMessage msg, boolean setSendTime) {
        if (queue != null && msg != null) {
            // The head is removed by identity; otherwise remove searches the queue, and the log
            // shows whether it found the message.
            if (queue.peek() == msg) {
                queue.poll();
            } else {
                boolean remove = queue.remove(msg);
                LoggerUtil.f(getLogId(), getTag(), "remove=" + remove);
            }

            // A message that came from the buffer is also taken out of the R buffer, and its row
            // is deleted on an IO thread.
            if (msg.bufferBean != null) {
                getBufferManager().removeMessageFromR(msg);
                //删除数据库
                RxUtil.runOnIo(o -> {
                    LoggerUtil.f(getLogId(), getTag(), "Delete the message from the database, id=" + msg.bufferBean.getId() + ", content=" + msg.bufferBean.getContent());
                    DatabaseUtil.BUFFER_DAO.delete(msg.bufferBean);
                });
            }
        }

        // The send time is reset even when queue or msg is null.
        if (setSendTime) {
            getBufferTransferManager().resetLastSendSuccessfulTime();
        }
    }

    /**
     * 回调发送结果
     */
    protected void notifyForResult(BaseTrackAirMessage msg, Boolean sendSuccess) {
        if (msg.isSendForResult) {
            //如果需要等待 +BACK 回应时，在此延时300毫秒，因为接下来需要等待 +BACK 回应时，如果直接收到回应就执行了notify，wait 则还没执行，会一直等到 +BACK 超时。
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        msg.isSendForResult = false;
        // A null result counts as failure.
        msg.isSendSuccess = sendSuccess != null && sendSuccess;
        synchronized (msg) {
            msg.notifyAll();
        }
    }

    /**
     * TrackAir 消息发送
     * <p>
     * 将消息数据按当前协议类型发送出去。对于成功发送，它返回true。
     *
     * @param msg  消息
     * @param data 消息数据
     * @return 指示请求是否已发送的布尔值
     */
    protected boolean send(BaseTrackAirMessage msg, byte[] data) {
        LoggerUtil.f(getLogId(), getTag(), "send " + msg.cmd);
        // The send time and the report call are recorded whether or not sendProtocol succeeds.
        mLastSendTime = SystemClock.elapsedRealtime();
        boolean sendProtocol = CommunicationManager.getInstance(Utils.getApp()).sendProtocol(data, getProtocolType());
        ProtocolControl.INSTANCE.REPORT.onSendMessage();
        return sendProtocol;
    }

    public void waitToDisconnect() {
        ThreadUtils.checkMainThread();

        if (mSending) {
            synchronized (WAIT_SEND_COMPLETED_LOCK) {
                try {
                    LoggerUtil.f(getLogId(), getTag(), "To disconnect the server, you need to wait for the current message to be sent.");
                    // The wait is bounded by the SACK timeout times the resending count in
                    // seconds, e.g. 10 and 3 give 30000 ms; if mSending is already false, no wait
                    // happens.
                    WAIT_SEND_COMPLETED_LOCK.wait(ProtocolControl.get(IProtocolConfig.SACK.class).timeout()
                            * ProtocolControl.get(IProtocolConfig.SACK.class).resendingTime() * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean waitForResult(BaseTrackAirMessage msg) {
        return waitForResult(msg, 60000);
    }

    /**
     * 等待发送结果
     *
     * @param msg   等待发送的消息
     * @param delay 等待时长（单位：毫秒）
     * @return 是否发送成功
     */
    public boolean waitForResult(BaseTrackAirMessage msg, int delay) {
        ThreadUtils.checkMainThread();
        synchronized (msg) {
            try {
                // +ACK:GT messages wait at most 10 seconds whatever delay says; on timeout the
                // method returns whatever isSendSuccess holds then.
                if ("+ACK:GT".equals(msg.prefix)) {
                    // +ACK:GT 最多等待 10 秒
                    msg.wait(10 * 1000L);
                } else {
                    msg.wait(delay);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return msg.isSendSuccess;
        }
    }

    public abstract class BaseSendThread extends Thread {
        private boolean isLogForWaitingMsg = true;

        protected BaseSendThread() {
        }

        protected abstract boolean sendOneMsg() throws InterruptedException;

        @Override
        public void run() {
            try {
                while (true) {
                    // While paused, the reconnect hook runs and the thread waits for resumeSend;
                    // continue re-checks the flag, so a spurious wake-up waits again.
                    if (mPauseSend) {
                        synchronized (PAUSE_THREAD_LOCK) {
                            LoggerUtil.f(getLogId(), getTag(), "Waiting for connection");

                            checkIfNeedReconnect();

                            PAUSE_THREAD_LOCK.wait();
                        }
                        continue;
                    }

                    if (isLogForWaitingMsg) {
                        LoggerUtil.f(getLogId(), getTag(), "Waiting for message");
                        isLogForWaitingMsg = false;
                    }

                    //一直等待消息
                    TAKE_MSG_QUEUE.take();

                    // Re-checked after take because pauseSend wakes the thread with tokens while
                    // setting the pause.
                    if (mPauseSend) {
                        continue;
                    }

                    //发送消息
                    boolean sendSuccess = sendOneMsg();

                    // A failed send skips the completion notice, so a waitToDisconnect caller
                    // keeps waiting until its timeout.
                    if (!sendSuccess) {
                        continue;
                    }

                    mSending = false;
                    synchronized (WAIT_SEND_COMPLETED_LOCK) {
                        LoggerUtil.f(getLogId(), getTag(), "completed. Next.");
                        WAIT_SEND_COMPLETED_LOCK.notifyAll();
                    }

                    isLogForWaitingMsg = true;
                }
            } catch (Throwable throwable) {
                // Any Throwable ends the loop: waiters are released, then init starts a
                // replacement thread from this dying one.
                LoggerUtil.e(getLogId(), getTag(), "Send thread error, trace=" + LoggerUtil.getStackTraceString(throwable));

                mSending = false;
                synchronized (WAIT_SEND_COMPLETED_LOCK) {
                    WAIT_SEND_COMPLETED_LOCK.notifyAll();
                }

                BaseSendManager.this.init();
            }
        }

        protected void checkIfNeedReconnect() {

        }

        private void changePrefix(BaseTrackAirMessage msg, String prefix) {
            changePrefix(msg, prefix.getBytes());
        }

        private void changePrefix(BaseTrackAirMessage msg, byte[] prefix) {
            // content must be longer than the prefix, otherwise it is left unchanged; the prefix
            // bytes overwrite its start in place.
            if (msg.content == null || msg.content.length <= prefix.length) {
                return;
            }

            System.arraycopy(prefix, 0, msg.content, 0, prefix.length);
        }

        /**
         * 修改消息标识，将缓存转换成相应的缓存发送指令
         *
         * @param msg    消息
         * @param isRBuf R buf
         */
        protected void changePrefix(BaseTrackAirMessage msg, boolean isRBuf) {
            if (!isRBuf) {
                return;
            }

            // Only R-buffer messages are rewritten. "+RESP:GT" becomes "+BUFF:GT", the same eight
            // bytes. The listed short prefixes get B in their second place, so "+RSP" becomes
            // "+BSP" and "+EVT" becomes "+BVT". A binary message gets '-' as its first byte.
            if ("+RESP:GT".equals(msg.prefix)) {
                changePrefix(msg, "+BUFF:GT");
            } else if ("+RSP".equals(msg.prefix) || "+INF".equals(msg.prefix) || "+EVT".equals(msg.prefix)
                    || "+CRD".equals(msg.prefix) || "+HEX".equals(msg.prefix)) {
                //将 +RSP 转成 +BSP
                changePrefix(msg, msg.prefix.substring(0, 1).concat("B").concat(msg.prefix.substring(2)));
            } else if (msg instanceof BaseBinMessage) {
                changePrefix(msg, new byte[]{'-'});
            }
        }
    }

}
