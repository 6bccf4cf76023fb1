/*
 * Keeps TrackAir messages waiting to be sent as SMS in one bounded in-memory queue of phone number
 * and message pairs, and carries them across restarts through the buffer database. init reloads
 * the stored SMS rows on an IO thread and rebuilds each row as a message. save drains the queue
 * into new rows of protocol type 3. The base class supplies the other buffers. The matching send
 * and timing-transfer managers are each provided as their own singleton.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.SmsDataMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferTimingTransferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseSendManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class TrackAirBufferManager extends BaseBufferManager {

    private static final String TAG = "TrackAirBuffer";

    private TrackAirBufferManager() {

    }

    /**
     * The holder class creates the instance on first use of getInstance, and class loading makes
     * it created once.
     */
    private final static class SingleHolder {
        final static TrackAirBufferManager INSTANCE = new TrackAirBufferManager();
    }

    public static TrackAirBufferManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * 短信存储队列,300
     */
    public static final BlockingQueue<Pair<String, BaseTrackAirMessage>> SMS_BUF =
            new ArrayBlockingQueue<>(300);

    @Override
    public void init() {
        super.init();

        // The database read runs on the IO scheduler, so queued entries may appear after init
        // returns.
        RxUtil.runOnIo(r -> {
            List<BufferBean> allBufferSMS = DatabaseUtil.BUFFER_DAO.getAllBuf(3);
            if (!CollectionUtils.isEmpty(allBufferSMS)) {
                LoggerUtil.f(getLogId(), TAG, "init sms: number of rows read from the database: " + allBufferSMS.size());
                for (BufferBean bufferBean : allBufferSMS) {
                    String prefix = bufferBean.getPrefix();
                    String cmd = bufferBean.getCmd();
                    if (prefix == null && cmd == null) {
                        // A row with neither prefix nor cmd is plain SMS text, as save writes for
                        // SmsDataMessage. The row is kept on the message so a later save writes no
                        // duplicate.
                        addToSmsBuf(bufferBean.getContent(), bufferBean.getPhoneNumber(), bufferBean);
                    } else {
                        // Rows whose type, prefix and cmd give no message are dropped and not
                        // queued again. A row with a cmd but no prefix came from a binary report
                        // (type 4), which the SMS row's type 3 does not tell.
                        BaseTrackAirMessage message = getMessage(prefix == null ? 4 : bufferBean.getProtocolType(), prefix, cmd);
                        if (message != null) {
                            // Linking the row marks the message as already stored, which save
                            // checks before writing.
                            message.bufferBean = bufferBean;
                            if (message instanceof BaseBinMessage) {
                                // Binary content was saved as a hex string, so it is turned back
                                // into bytes here. Text content uses the platform default charset,
                                // as in save.
                                message.content = MessageParser.hexStringToBytes(bufferBean.getContent());
                            } else {
                                message.content = bufferBean.getContent().getBytes();
                            }
                            message.dateTime = bufferBean.getDateTime();
                            message.countNumber = bufferBean.getCountNumber();

                            addToSmsBuf(message, bufferBean.getPhoneNumber());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void save() {
        super.save();

        List<BufferBean> bufferSMS = new ArrayList<>();
        // Polling until empty drains the whole queue, so after save the queue holds nothing saved
        // before the call.
        while (!SMS_BUF.isEmpty()) {
            Pair<String, BaseTrackAirMessage> pair = SMS_BUF.poll();
            // Pairs whose message already has a bufferBean, as every one rebuilt by init does, are
            // removed without a new row.
            if (pair != null && pair.second != null && pair.second.bufferBean == null) {
                BufferBean bufferBean = new BufferBean();
                if (pair.second instanceof SmsDataMessage) {
                    bufferBean.setContent(((SmsDataMessage) pair.second).data);
                } else {
                    BaseTrackAirMessage msg = pair.second;
                    // Content is encoded lazily, only when the message was never encoded before.
                    if (msg.content == null) {
                        msg.content = MessageParser.encodeMessageToBytes(msg);
                    }
                    bufferBean.setContent(msg instanceof BaseBinMessage ?
                            MessageParser.hexBytesToString(msg.content) :
                            new String(msg.content));
                    // Prefix and cmd are stored so init can rebuild the message through
                    // getMessage. A cmd with a null prefix makes init treat it as binary.
                    bufferBean.setPrefix(msg.prefix);
                    bufferBean.setCmd(msg.cmd);
                    bufferBean.setDateTime(msg.dateTime);
                    bufferBean.setCountNumber(msg.countNumber);
                }
                bufferBean.setPhoneNumber(pair.first);
                // Every row gets type 3, the type init reads back with getAllBuf(3).
                bufferBean.setProtocolType(3);
                bufferSMS.add(bufferBean);
            }
        }
        DatabaseUtil.BUFFER_DAO.insert(bufferSMS);
        LoggerUtil.f(getLogId(), TAG, "save sms: number of rows write to the database: " + bufferSMS.size());
    }

    @Override
    public void add(BaseTrackAirMessage message) {
        super.add(message);
    }

    @Override
    public void clearAllBuf() {
        super.clearAllBuf();
        SMS_BUF.clear();
    }

    @Override
    protected BaseBufferTimingTransferManager getBufferTransferManager() {
        return TrackAirBufferTimingTransferManager.getInstance();
    }

    @Override
    protected BaseTrackAirMessage getMessage(int protocolType, String prefix, String cmd) {
        if (protocolType == 4) {
            BaseBinMessage baseBinMessage = BaseBinMessage.empty();
            baseBinMessage.cmd = cmd;
            return baseBinMessage;
        } else {
            return TrackAirMessageFactory.get(prefix, cmd);
        }
    }

    public boolean addToSmsBuf(BaseTrackAirMessage message, String phoneNumber) {
        // offer does not block. When 300 pairs are already queued the new pair is not added.
        SMS_BUF.offer(new Pair<>(phoneNumber, message));
        return true;
    }

    public void addToSmsBuf(String message, String phoneNumber) {
        addToSmsBuf(message, phoneNumber, null);
    }

    public void addToSmsBuf(String message, String phoneNumber, BufferBean bufferBean) {
        // Raw text is wrapped so it shares the queue with structured messages. save later stores
        // only its data field.
        SmsDataMessage smsDataMessage = new SmsDataMessage(message);
        smsDataMessage.bufferBean = bufferBean;
        SMS_BUF.offer(new Pair<>(phoneNumber, smsDataMessage));
    }

    @Override
    protected BaseSendManager getSendManager() {
        return TrackAirSendManager.getInstance();
    }

    @Override
    protected boolean isDisableBuf() {
        // When the SRI protocol config disables buffering, the base class receives true here.
        return ProtocolControl.get(IProtocolConfig.SRI.class).isDisableBuffer();
    }

    @Override
    public String getLogId() {
        return "01";
    }

    @Override
    protected int getMaxRBufLength() {
        return TrackAirConfig.MAX_R_BUF_LENGTH;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
