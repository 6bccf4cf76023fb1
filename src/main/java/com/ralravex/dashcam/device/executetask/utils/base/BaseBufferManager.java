/*
 * Holds outgoing messages in priority queues and keeps the retry queue R_BUF in a database so it
 * survives restarts. Messages enter through add: while a firmware update runs, those not allowed
 * are parked in U_BUF until an update outcome replays them; the rest are sorted by getBufType into
 * the REAL_TIME, HH, H, M or E queue, and the send manager is prompted. The package-private
 * eBufToRBuf, hBufToRBuf and hhBufToRBuf drain those queues into R_BUF, where each message is
 * inserted as a BufferBean row and the queue is re-sorted by bufType. init reloads stored rows
 * into R_BUF, and a save-state event asks the transfer manager to move the buffers, then runs
 * save. Subclasses supply the protocol, message factory, size cap and disable switch.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import androidx.arch.core.util.Function;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.BaseProOutMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_01;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_03;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_05;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_10;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_11;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_12;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_22;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_26;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_62;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_74;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D0;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D1;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D2;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D3;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_E0;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F1;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F2;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F3;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Registers itself as a save-state listener in init, so onSaveState runs on save-state events only
 * after init.
 */
public abstract class BaseBufferManager implements SaveStateManager.SaveStateListener, IBaseManagerLog {

    /**
     * Default queue for messages whose getBufType is 0, which covers any cmd not listed there.
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> E_BUF = new ConcurrentLinkedQueue<>();
    /**
     * 重试缓存
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> R_BUF = new ConcurrentLinkedQueue<>();
    /**
     * Queue for bufType -250, such as VDO, PIC, RFQ and the D0 to D2 records.
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> M_BUF = new ConcurrentLinkedQueue<>();
    /**
     * Queue for bufType -300, such as UPD, SOS, QSS and most listed record ids.
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> H_BUF = new ConcurrentLinkedQueue<>();
    /**
     * Queue for bufType -400, which holds the RecordCfg_01 and RecordCfg_03 record ids.
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> HH_BUF = new ConcurrentLinkedQueue<>();
    /**
     * 实时返回缓存
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> REAL_TIME_BUF = new ConcurrentLinkedQueue<>();
    /**
     * 升级缓存
     */
    public final ConcurrentLinkedQueue<BaseTrackAirMessage> U_BUF = new ConcurrentLinkedQueue<>();
    /**
     * Set only by onSaveState with event type 2 and not reset in this class; once set, addToR
     * writes synchronously even on the main thread.
     */
    private volatile boolean mIsCrash = false;
    /**
     * 是否因为保存状态而转移了缓存
     */
    private volatile boolean mIsTransferBufferBySaveState = false;

    /**
     * Registers the update and save-state listeners and, on an IO thread, restores stored R_BUF
     * rows for the current protocol.
     */
    public void init() {
        // Every terminal update outcome (cancel, oversize, failure, refusal, wrong firmware,
        // success) replays U_BUF; start, download-success, start-update and confirm events leave
        // the parked messages waiting.
        UpdateManager.UpdateNotify.getInstance().addListener(new UpdateManager.UpdateNotify.UpdateStatusListener() {
            @Override
            public void onStartDownload(int firmwareType) {

            }

            @Override
            public void onDownloadSuccess(int length, int firmwareType) {

            }

            @Override
            public void onCancelByBackendServer(int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onOverSize(int length, int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onDownloadFailed(int code, int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onAbortDownload(int code, int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onIllegalFirmware(int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onWrongFirmwareVerCode(int oldCode, int newCode, int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onStartUpdate(int firmwareType) {

            }

            @Override
            public void onConnectFailed(int code, int firmwareType) {
                handleUBuf();
            }

            @Override
            public void mcuRefuseUpdate(int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onCancelByBatteryLow(int firmwareType) {
                handleUBuf();
            }

            @Override
            public void refuseUpdateByBatteryLow(int firmwareType) {
                handleUBuf();
            }

            @Override
            public void onUpdateFailed(int firmwareType) {
                handleUBuf();
            }

            @Override
            public boolean onUpdateSuccessful(String savePath, int firmwareType) {
                handleUBuf();
                return true;
            }

            @Override
            public void confirmUpdate(int firmwareType) {

            }
        });
        // Rows for which getMessage returns null are skipped in memory but stay in the database.
        RxUtil.runOnIo((d) -> {
            List<BufferBean> allBufferBean = DatabaseUtil.BUFFER_DAO.getAllBuf(getSendManager()
                                                                                       .getProtocolType());
            if (!CollectionUtils.isEmpty(allBufferBean)) {
                LoggerUtil.f(getLogId(), getTag(), "Get all the messages from the database. The number of " +
                        "messages is " + allBufferBean.size());
                for (BufferBean one : allBufferBean) {
                    String prefix = one.getPrefix();
                    BaseTrackAirMessage message = getMessage(one.getProtocolType(), prefix, one.getCmd());
                    if (message != null) {
                        // Keeping the stored bean attached makes getBufferBean return null for
                        // this message, so save and addToRSync do not insert it a second time.
                        message.bufferBean = one;
                        if (message instanceof BaseBinMessage) {
                            // Binary messages were stored as hex text by getBufferBean, others as
                            // plain text, so decoding mirrors that choice.
                            message.content = MessageParser.hexStringToBytes(one.getContent());
                        } else {
                            message.content = one.getContent().getBytes();
                        }
                        message.dateTime = one.getDateTime();
                        message.countNumber = one.getCountNumber();
                        // Goes straight to addToRAndSort, skipping the filters, size trimming and
                        // database insert of addToRSync.
                        addToRAndSort(message);
                    }
                }
            }
        });
        SaveStateManager.getInstance().addListener(this);
    }

    /**
     * Supplies the protocol type that keys every database row and the sendMsg call made after
     * queueing.
     */
    protected abstract BaseSendManager getSendManager();

    /**
     * 注入具体协议的 message
     *
     * @param protocolType message的协议类型
     * @param prefix message的类型
     * @param cmd     message命令
     * @return 对应的message
     */
    protected abstract BaseTrackAirMessage getMessage(int protocolType, String prefix,
                                                      String cmd);

    /**
     * 禁用缓存, 设置为true则erase缓存, 并且不会有新的缓存
     *
     * @return true禁用, false不禁用
     */
    protected abstract boolean isDisableBuf();

    protected abstract BaseBufferTimingTransferManager getBufferTransferManager();

    /**
     * Cap used both for trimming the database table in save and for trimming R_BUF in addToRSync.
     */
    protected abstract int getMaxRBufLength();

    /**
     * Replays through addMessage rather than add, so the update check is not run again, then
     * empties U_BUF.
     */
    public void handleUBuf() {
        if (!U_BUF.isEmpty()) {
            LoggerUtil.f(getLogId(), getTag(), "handle u buf");
            for (BaseTrackAirMessage one : U_BUF) {
                addMessage(one);
            }
            U_BUF.clear();
        }
    }

    /**
     * Polls a copy so the live R_BUF is not drained; only messages without a bufferBean produce
     * rows, so restored or already inserted ones are not duplicated.
     */
    public void save() {
        List<BufferBean> list = new ArrayList<>();
        ConcurrentLinkedQueue<BaseTrackAirMessage> r_buf_clone = new ConcurrentLinkedQueue<>(R_BUF);
        while (!r_buf_clone.isEmpty()) {
            Optional.ofNullable(getBufferBean(r_buf_clone.poll()))
                    .ifPresent(list::add);
        }
        DatabaseUtil.BUFFER_DAO.insert(list);
        // Trims the database to getMaxRBufLength. Example: max 100, 130 rows counted after the
        // insert for this protocol gives 100 - 130 = -30, so 30 rows are deleted.
        int count =
                getMaxRBufLength() - DatabaseUtil.BUFFER_DAO.getBufSize(getSendManager()
                                                                                .getProtocolType());
        if (count < 0) {
            count = Math.abs(count);
            int delete = DatabaseUtil.BUFFER_DAO.delete(getSendManager().getProtocolType(), count);
            LoggerUtil.f(getLogId(), getTag(), delete + " database message data have been deleted.");
        }
        LoggerUtil.f(getLogId(), getTag(), "Save all messages to the database. The " +
                "number of messages is " + list.size());
    }

    /**
     * Returns the live queues, not copies, in the order E, R, M, H, HH, REAL_TIME, U.
     */
    public List<ConcurrentLinkedQueue<BaseTrackAirMessage>> getAllBuf() {
        List<ConcurrentLinkedQueue<BaseTrackAirMessage>> result = new ArrayList<>();
        result.add(E_BUF);
        result.add(R_BUF);
        result.add(M_BUF);
        result.add(H_BUF);
        result.add(HH_BUF);
        result.add(REAL_TIME_BUF);
        result.add(U_BUF);
        return result;
    }

    /**
     * Returns null both for a null message and for one already linked to a row; callers read null
     * as nothing new to insert.
     */
    private BufferBean getBufferBean(BaseTrackAirMessage one) {
        if (one == null || one.bufferBean != null) {
            return null;
        } else {
            BufferBean bufferBean = new BufferBean();
            if (one.content == null) {
                // Encodes content lazily and writes it back to the message, so later sends reuse
                // the same bytes.
                one.content = MessageParser.encodeMessageToBytes(one);
            }
            // The stored bufType is what addToRAndSort sorts R_BUF by.
            bufferBean.setBufType(getBufType(one, one.cmd));
            bufferBean.setContent(one instanceof BaseBinMessage ?
                                          MessageParser.hexBytesToString(one.content) : new String(one.content));
            bufferBean.setPrefix(one.prefix);
            bufferBean.setCmd(one.cmd);
            // Rows are stamped with the current protocol, which init and the delete calls use to
            // select them.
            bufferBean.setProtocolType(getSendManager().getProtocolType());
            bufferBean.setDateTime(one.dateTime);
            bufferBean.setCountNumber(one.countNumber);
            return bufferBean;
        }
    }

    public synchronized void clearRBuf() {
        clearRBuf(null);
    }

    /**
     * With a non-empty exceptCmd, removes R messages whose cmd is not in the list; messages with a
     * null cmd are always kept.
     */
    public synchronized void clearRBuf(List<String> exceptCmd) {
        boolean isEmptyExceptCmdList = CollectionUtils.isEmpty(exceptCmd);
        if (isEmptyExceptCmdList) {
            R_BUF.clear();
        } else {
            Iterator<BaseTrackAirMessage> iterator = R_BUF.iterator();
            while (iterator.hasNext()) {
                BaseTrackAirMessage message = iterator.next();
                if (message.cmd == null) {
                    continue;
                }
                if (!exceptCmd.contains(message.cmd)) {
                    iterator.remove();
                }
            }
        }
        LoggerUtil.f(getLogId(), getTag(), "Delete all buffer, exceptCmd=" + exceptCmd + ", protocol " +
                "type=" + getSendManager().getProtocolType() + ", stack trace=" + Utils.getStackTrace());
        // erase db
        FutureTask<Void> futureTask = new FutureTask<>(() -> {
            // An empty list deletes every row of the current protocol; otherwise the except list
            // is handed to the DAO.
            if (isEmptyExceptCmdList) {
                DatabaseUtil.BUFFER_DAO.deleteAll(getSendManager().getProtocolType());
            } else {
                DatabaseUtil.BUFFER_DAO.deleteAll(exceptCmd);
            }
            return null;
        });
        new Thread(futureTask).start();
        try {
            futureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除所有缓存命令
     */
    public void clearAllBuf() {
        clearAllBuf(null);
    }

    /**
     * 删除所有缓存命令, 实时返回缓存和E缓存可根据条件删除, 其余缓存会全部删除.
     *
     * @param realTimeFilter 实时缓存过滤器. true删除, false不删除
     */
    public void clearAllBuf(Function<BaseTrackAirMessage, Boolean> realTimeFilter) {
        // R_BUF and its database rows are always cleared in full; only REAL_TIME_BUF and E_BUF
        // honour the filter.
        clearRBuf();
        M_BUF.clear();
        U_BUF.clear();
        H_BUF.clear();
        HH_BUF.clear();
        if (realTimeFilter == null) {
            REAL_TIME_BUF.clear();
            E_BUF.clear();
        } else {
            removeWithFilter(realTimeFilter, REAL_TIME_BUF);
            removeWithFilter(realTimeFilter, E_BUF);
        }
    }

    /**
     * The filter must not return null, since unboxing a null Boolean throws a
     * NullPointerException.
     */
    private void removeWithFilter(Function<BaseTrackAirMessage, Boolean> filter,
                                  ConcurrentLinkedQueue<BaseTrackAirMessage> buf) {
        Iterator<BaseTrackAirMessage> it = buf.iterator();
        while (it.hasNext()) {
            BaseTrackAirMessage msg = it.next();
            if (filter.apply(msg)) {
                it.remove();
            }
        }
    }

    /**
     * Leaves U_BUF out of the count, so parked update messages do not count as pending.
     */
    public int getBufSize() {
        return M_BUF.size() + E_BUF.size() + H_BUF.size() + HH_BUF.size()
                + REAL_TIME_BUF.size() + R_BUF.size();
    }

    /**
     * Builds a snapshot list in the order E, HH, H, REAL_TIME, R, M, U; later queue changes do not
     * affect it.
     */
    public List<BaseTrackAirMessage> getAllMessage() {
        List<BaseTrackAirMessage> allMessage = new ArrayList<>(E_BUF);
        allMessage.addAll(HH_BUF);
        allMessage.addAll(H_BUF);
        allMessage.addAll(REAL_TIME_BUF);
        allMessage.addAll(R_BUF);
        allMessage.addAll(M_BUF);
        allMessage.addAll(U_BUF);
        return allMessage;
    }

    public boolean contains(String cmd) {
        for (BaseTrackAirMessage message : getAllMessage()) {
            // Objects.equals lets a null cmd match messages whose cmd is also null.
            if (Objects.equals(message.cmd, cmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When buffering is disabled, every queue and the R rows are wiped instead of moved; otherwise
     * REAL_TIME, M and E drain into R in that order.
     */
    void eBufToRBuf() {
        if (isDisableBuf()) {
            clearAllBuf();
            return;
        }
        addToR(REAL_TIME_BUF);
        addToR(M_BUF);
        addToR(E_BUF);
    }

    /**
     * Same disable rule as eBufToRBuf, applied to H_BUF only.
     */
    void hBufToRBuf() {
        if (isDisableBuf()) {
            clearAllBuf();
            return;
        }
        addToR(H_BUF);
    }

    /**
     * Same disable rule as eBufToRBuf, applied to HH_BUF only.
     */
    void hhBufToRBuf() {
        if (isDisableBuf()) {
            clearAllBuf();
            return;
        }
        addToR(HH_BUF);
    }

    public void add(BaseTrackAirMessage message) {
        // 升级期间, 不允许发送的消息先放入升级缓存
        if (UpdateManager.isUpdating()
                && !UpdateManager.isReceiverWhenUpdating(message)) {
            LoggerUtil.f("07", getTag(),
              "send: updating, don't send msg, prefix=" + message.prefix + ", cmd=" + message.cmd);
            // U_BUF shares the 1500-message cap of the other queues; overflow goes to R through
            // addToEOrH.
            addToEOrH(U_BUF, message, 1500);
            return;
        }
        addMessage(message);
    }

    /**
     * Starts the transfer manager before queueing, then classifies a binary message and each of
     * its otherContent parts separately, so parts may land in different queues.
     */
    private void addMessage(BaseTrackAirMessage message) {
        // 有数据发送时启动
        getBufferTransferManager().start();
        if (message instanceof BaseBinMessage) {
            BaseBinMessage m = (BaseBinMessage) message;
            addToEOrH(m);
            if (!CollectionUtils.isEmpty(m.otherContent)) {
                for (BaseBinMessage mm : m.otherContent) {
                    addToEOrH(mm);
                }
            }
        } else {
            addToEOrH(message);
        }
        // Asks the send manager to send once all parts are queued.
        getSendManager().sendMsg();
    }

    /**
     * 缓存类型: -200实时返回, -400 HH, -300 H, -250 M, 0 E. 在R缓存中按该值升序排序
     */
    public int getBufType(BaseTrackAirMessage message, String cmd) {
        if (message instanceof BaseProOutMessage) {
            return -200;
        }
        if (BaseRecordCfg.getRecordIdStr(RecordCfg_01.class).equals(cmd)) {
            return -400;
        } else if (BaseRecordCfg.getRecordIdStr(RecordCfg_03.class).equals(cmd)) {
            return -400;
        } else if (BaseRecordCfg.getRecordIdStr(RecordCfg_05.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_10.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_11.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_12.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_22.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_26.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_62.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_74.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_D3.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_E0.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_F1.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_F2.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_F3.class).equals(cmd)

                || "UPD".equals(cmd) || "UPC".equals(cmd)
                || "SOS".equals(cmd) || "SRI".equals(cmd)
                || "BSI".equals(cmd) || "SOD".equals(cmd) || "QSS".equals(cmd)) {
            return -300;
        } else if (BaseRecordCfg.getRecordIdStr(RecordCfg_D0.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_D1.class).equals(cmd)
                || BaseRecordCfg.getRecordIdStr(RecordCfg_D2.class).equals(cmd)
                || "VDO".equals(cmd)
                || "PIC".equals(cmd)
                || "RFQ".equals(cmd)) {
            return -250;
        }
        return 0;
    }

    private void addToEOrH(BaseTrackAirMessage message) {
        // Falls back to the prefix when cmd is null, so prefix-only messages can still match the
        // listed codes.
        int bufType = getBufType(message, message.cmd == null ? message.prefix : message.cmd);
        if (bufType == -200) {
            addToEOrH(REAL_TIME_BUF, message, 1500);
        } else if (bufType == -400) {
            addToEOrH(HH_BUF, message, 1500);
        } else if (bufType == -300) {
            addToEOrH(H_BUF, message, 1500);
        } else if (bufType == -250) {
            addToEOrH(M_BUF, message, 1500);
        } else {
            addToEOrH(E_BUF, message, 1500);
        }
    }

    /**
     * Overridable filter: ALC, ALM, PDP and the RecordCfg_03 id never enter R_BUF; a null cmd is
     * allowed.
     */
    protected boolean isNoIntoR(String cmd) {
        if (cmd == null) {
            return false;
        }
        switch (cmd) {
            case "ALC":
            case "ALM":
            case "PDP":
                return true;
        }
        if (cmd.equals(BaseRecordCfg.getRecordIdStr(RecordCfg_03.class))) {
            return true;
        }
        return false;
    }

    /**
     * Polls until empty, so messages added while the loop runs are drained too.
     */
    private void addToR(ConcurrentLinkedQueue<BaseTrackAirMessage> buf) {
        while (!buf.isEmpty()) {
            addToR(buf.poll());
        }
    }

    /**
     * A main-thread call is moved to an IO thread unless the crash flag is set, in which case it
     * writes immediately so the row exists before the call returns.
     */
    public void addToR(BaseTrackAirMessage bufMessage) {
        if (ThreadUtils.isMainThread()) {
            LoggerUtil.i(getLogId(), getTag(), "Write data to database in main thread. " +
                    Utils.getStackTrace());
            if (mIsCrash) {
                addToRSync(bufMessage);
            } else {
                RxUtil.runOnIo((x) -> addToRSync(bufMessage));
            }
        } else {
            addToRSync(bufMessage);
        }
    }

    public synchronized void removeMessageFromR(BaseTrackAirMessage message) {
        if (message == null) {
            return;
        }

        R_BUF.remove(message);
    }

    /**
     * Drops the message without storing it when buffering is disabled, when its prefix is an ACK,
     * NACK or query reply, or when isNoIntoR rejects its cmd.
     */
    private synchronized void addToRSync(BaseTrackAirMessage bufMessage) {
        if (bufMessage == null) {
            return;
        }
        if (isDisableBuf()) {
            return;
        }

        if ("+ACK:GT".equals(bufMessage.prefix) || "+ACK:".equals(bufMessage.prefix) || "+NACK:".equals(bufMessage.prefix)) {
            return;
        }

        if ("+QRY:".equals(bufMessage.prefix)) {
            return;
        }

        if ("+ACK".equals(bufMessage.prefix)) {
            return;
        }

        if (isNoIntoR(bufMessage.cmd)) {
            return;
        }

        // The check is strictly greater than, so R may reach max+1 before trimming. It then drops
        // the 10 oldest messages (lowest database ids, as save() trims the table), not the heads,
        // which R's sort by bufType makes the most urgent, and deletes them from the database too.
        if (R_BUF.size() > getMaxRBufLength()) {
            LoggerUtil.i(getLogId(), getTag(), "R buf size > " + getMaxRBufLength() + ", Discard 10 old messages.");
            int num = 10;
            for (int i = 0; i < num; i++) {
                BaseTrackAirMessage p = R_BUF.stream().min((o1, o2) -> o1.bufferBean == null || o2.bufferBean == null
                        ? 0 : Long.compare(o1.bufferBean.getId(), o2.bufferBean.getId())).orElse(null);
                R_BUF.remove(p);
                if (p != null && p.bufferBean != null) {
                    LoggerUtil.f(getLogId(), getTag(), "Delete the message from the database = " + p.bufferBean.getContent());
                    DatabaseUtil.BUFFER_DAO.delete(p.bufferBean);
                }
            }
        }

        // A non-null bean means a new message: the returned row id is stored on the bean before it
        // joins R_BUF.
        BufferBean bufferBean = getBufferBean(bufMessage);
        if (bufferBean != null) {
            long id = DatabaseUtil.BUFFER_DAO.insert(bufferBean);
            bufferBean.setId(id);
            bufMessage.bufferBean = bufferBean;
            LoggerUtil.i(getLogId(), getTag(), "Save one msg, id=" + id + ", content=" + bufferBean.getContent());
            addToRAndSort(bufMessage);
        } else {
            // 协议切换后, 以新的协议类型重新保存这条msg
            BufferBean oldBufferBean = bufMessage.bufferBean;
            // Reached for an already stored message; it is inserted again only when the protocol
            // changed and it is not already in R_BUF.
            if (oldBufferBean != null && oldBufferBean.getId() != null) {
                int newProtocolType = getSendManager().getProtocolType();
                if (newProtocolType != oldBufferBean.getProtocolType()) {
                    if (!R_BUF.contains(bufMessage)) {
                        // Clearing the id before insert and keeping the returned id links the
                        // message to the new row.
                        oldBufferBean.setId(null);
                        oldBufferBean.setProtocolType(newProtocolType);
                        long newId = DatabaseUtil.BUFFER_DAO.insert(oldBufferBean);
                        oldBufferBean.setId(newId);
                        LoggerUtil.i(getLogId(), getTag(), "Save msg, id=" + newId + ", " +
                                "content=" + oldBufferBean.getContent());
                        addToRAndSort(bufMessage);
                    }

                }
            }
        }

        // Runs after the insert or re-insert branch, and also when neither applies.
        getSendManager().sendMsg();
    }

    /**
     * Copies R_BUF, sorts it by stored bufType and re-adds it; the sort is stable, so equal types
     * keep arrival order. Example: R holds E (0), H (-300), then HH (-400) arrives, giving HH, H,
     * E. Messages without a bean compare equal to all.
     */
    private synchronized void addToRAndSort(BaseTrackAirMessage message) {
        R_BUF.offer(message);
        // 只有一条时无需排序
        if (R_BUF.size() <= 1) {
            return;
        }
        // 根据bufType排序
        ArrayList<BaseTrackAirMessage> messages = new ArrayList<>(R_BUF);
        Collections.sort(messages, (o1, o2) -> {
            if (o1.bufferBean == null || o2.bufferBean == null) {
                return 0;
            }
            return Integer.compare(o1.bufferBean.getBufType(), o2.bufferBean.getBufType());
        });
        R_BUF.clear();
        R_BUF.addAll(messages);
    }

    /**
     * The size check runs before the offer, so a queue can hold maxLength+1; at 1501 the next add
     * moves the ten head messages to R through addToR, even when bufMessage is null.
     */
    private void addToEOrH(ConcurrentLinkedQueue<BaseTrackAirMessage> buf,
                           BaseTrackAirMessage bufMessage, int maxLength) {
        if (buf.size() > maxLength) {
            LoggerUtil.i(getLogId(), getTag(), (buf == E_BUF ? "E"
                    : buf == M_BUF ? "M" : buf == H_BUF ? "H" : "HH") +
                    " buf size > " + maxLength + ", Discard 10 old messages.");
            int num = 10;
            for (int i = 0; i < num; i++) {
                BaseTrackAirMessage p = buf.poll();
                if (p != null) {
                    addToR(p);
                }
            }
        }

        if (bufMessage == null) {
            LoggerUtil.i(getLogId(), getTag(), "message is empty, track=" + Utils.getStackTrace());
            return;
        }

        buf.offer(bufMessage);
    }

    /**
     * Covers the five priority queues only; R_BUF and U_BUF are not checked.
     */
    public boolean is_H_E_Empty() {
        return REAL_TIME_BUF.isEmpty() &&
                HH_BUF.isEmpty() &&
                H_BUF.isEmpty() &&
                E_BUF.isEmpty() &&
                M_BUF.isEmpty();
    }

    /**
     * Adds R_BUF to the check; U_BUF is still not considered.
     */
    public boolean isEmpty() {
        return is_H_E_Empty() &&
                R_BUF.isEmpty() &&
                M_BUF.isEmpty();
    }

    public boolean isTransferBufferBySaveState() {
        return mIsTransferBufferBySaveState;
    }

    /**
     * Event type 3 is ignored and type 2 also sets the crash flag; transferBuffer runs before
     * save, so whatever it moves into R_BUF is in the snapshot that save takes.
     */
    @Override
    public void onSaveState(byte eventType) {
        if (eventType == 3) {
            return;
        }
        if (eventType == 2) {
            mIsCrash = true;
        }
        mIsTransferBufferBySaveState = true;
        getBufferTransferManager().transferBuffer(true);
        save();
    }
}
