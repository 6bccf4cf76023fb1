/*
 * Base class for outgoing trackAir messages: it encodes the message, routes the bytes to one or
 * more channels, and can wait for a reply. `send` encodes `content` through MessageParser and then
 * branches on `protocolType`. Type 2 goes only to the QMS buffer. Any other type may also be
 * copied to QMS, depending on the QmsDMS settings and the prefix/cmd pair. It may then be echoed
 * to a manage tool, and is finally queued for trackAir by SMS or TCP/UDP. `sendForResult` sets
 * `isSendForResult`, sends, then blocks in the send manager that matches `protocolType`.
 * Subclasses supply `decodeParams` and `encodeParams`.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

import android.os.Message;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.qms.QmsConnectionManager;
import com.ralravex.dashcam.device.executetask.qms.QmsSendManager;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirReconnectManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSRI;
import com.ralravex.dashcam.device.executetask.trackairpro.BaseProOutMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseMessage;

public abstract class BaseTrackAirMessage extends BaseMessage {
    private static final String TAG = "BaseTrackAirMessage";

    /**
     * 60000 ms is 60 seconds; the no-argument `sendForResult` and `waitForResult` use it through
     * `getDefSendForResultTimeout`.
     */
    public static final int MAX_SEND_TIMEOUT_FOR_RESULT = 60000;

    /**
     * Fetched once when the class loads and shared by every instance; only `isSend` reads it.
     */
    private static IProtocolConfig.RMD rmd = ProtocolControl.get(IProtocolConfig.RMD.class);

    /**
     * Only the value 2 changes routing in `send` and `waitForResult`; every other value takes the
     * trackAir path.
     */
    public int protocolType; // 0: trackAir, 1: trackAirPro, 2: qms

    /**
     * 报文中参数部分的起始偏移 (prefix + cmd + 分隔符), 非空时表示该报文同时发送给 QMS
     */
    public Integer protocolIndex;

    /**
     * 1. what == 1 且 obj 非空时, 通过短信发送出去
     * 2. what == 3 时, 发送给 manage tool
     */
    public Message extraMessage;

    /**
     * Rewritten at the start of each `send`, so `sendToManageTool` called on its own sends
     * whatever the last `send` encoded.
     */
    public byte[] content;
    public String serialNumber;
    public String dateTime;
    public int countNumber;

    public BufferBean bufferBean;

    /**
     * 毫秒
     */
    public long dateTimeMillis;

    /**
     * `dateTime` and `dateTimeMillis` are both filled from one clock read, so they always describe
     * the same instant.
     */
    public long generateDateTime() {
        long time = generateDateTimeMillis();
        dateTime = DateTimeUtil.getYyyyMMddHHmmss(time);

        return time;
    }

    public long generateDateTimeMillis() {
        dateTimeMillis = System.currentTimeMillis();

        return dateTimeMillis;
    }

    @Override
    public boolean sendForResult() {
        return sendForResult(getDefSendForResultTimeout());
    }

    /**
     * The flag is set before `send` runs. If `send` reports failure, no wait happens and false is
     * returned at once.
     */
    public boolean sendForResult(int timeout) {
        LoggerUtil.f("07", TAG, "Send for result, prefix=" + prefix + ", cmd=" + cmd + ", timeout=" + timeout);
        isSendForResult = true;

        if (!send()) {
            return false;
        }

        return waitForResult(timeout);
    }

    public boolean waitForResult() {
        return waitForResult(getDefSendForResultTimeout());
    }

    /**
     * Picks the waiter by `protocolType`, as `send` does. A trackAir message that was also copied
     * to QMS therefore waits only on TrackAirSendManager.
     */
    public boolean waitForResult(int timeout) {
        if (protocolType == 2) {
            return QmsSendManager.getInstance().waitForResult(this, timeout);
        }

        return TrackAirSendManager.getInstance().waitForResult(this, timeout);
    }

    @Override
    public boolean send() {
        boolean isSuccess = false;

        // Encoded once so every channel below sends identical bytes.
        content = MessageParser.encodeMessageToBytes(this);

        // QMS
        if (protocolType == 2) {
            LoggerUtil.f("07", TAG, "send to QMS, prefix=" + prefix + ", cmd=" + cmd);
            isSuccess = sendToQms();

        } else { // default trackAir
            // 是否要发送给 QMS
            if (QmsDMS.At.isSetDMS() && QmsDMS.At.getReportMode() != 0) {
                if ("+ACK:GT".equals(prefix)) {
                    byte ackMode = QmsDMS.At.getAckMode();
                    switch (ackMode) {
                        case 1:
                            // 响应所有的上报指令
                            protocolIndex = prefix.getBytes().length + cmd.getBytes().length + 1;
                            isSuccess = sendToQms();

                            break;

                        case 2:
                            // 仅响应额外指定的上报指令
                            if ("BSI".equals(cmd) || "SRI".equals(cmd) || "CFG".equals(cmd)) {
                                protocolIndex = prefix.getBytes().length + cmd.getBytes().length + 1;
                                isSuccess = sendToQms();
                            }
                            break;

                        case 0:
                        default:
                            break;
                    }

                } else if ("+RESP:GT".equals(prefix)) {
                    if ("UPD".equals(cmd) || "EUD".equals(cmd) || "UPC".equals(cmd) || "EUC".equals(cmd)) {
                        // Example: "+RESP:GT" (8) plus "UPD" (3) plus 1 gives 12.
                        protocolIndex = prefix.getBytes().length + cmd.getBytes().length + 1;
                        isSuccess = sendToQms();
                    }

                }
            }

            // The manage-tool copy goes out before the trackAir send. Only a `+QRY:` message stops
            // here with true.
            if (isTrackAirSendToManageTool()) {
                isSuccess = true;
                sendToManageTool();

                if ("+QRY:".equals(prefix)) {
                    // 这个不是发给 trackAir 的指令, 直接返回
                    return isSuccess;
                }
            }

            // The value returned for the trackAir path is this call's result.
            isSuccess = sendToTrackAir();
        }

        return isSuccess;
    }

    /**
     * @return 消息入缓存, 或 reconnect, success
     */
    private boolean sendToTrackAir() {
        // Starts true, so TCP/UDP paths report success once the message is buffered, not when it
        // is delivered.
        boolean isSuccess = true;

        // Mode 5 only buffers, mode 0 fails, and any other mode buffers and may start a
        // connection.
        byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();

        if (isSendViaSMS(extraMessage)) {
            String mode = ProtocolControl.get(IProtocolConfig.ACK.class).getMode();
            LoggerUtil.f("07", TAG, "send by SMS, prefix=" + prefix + ", cmd=" + cmd + ", ack mode=" + mode);

            // Only mode "0" makes the result depend on the SMS buffer. An unmatched mode keeps
            // true and queues nothing.
            switch (mode) {
                case "-1":
                    isSuccess = true;

                    // 仅 TCP/UDP
                    sendToTrackAirByTcpUdp(reportMode);
                    break;

                case "0":
                    // 仅短信
                    isSuccess = TrackAirBufferManager.getInstance().addToSmsBuf(this, (String) extraMessage.obj);
                    break;

                case "1":
                    // 短信 + TCP/UDP
                    isSuccess = true;

                    TrackAirBufferManager.getInstance().addToSmsBuf(this, (String) extraMessage.obj);
                    sendToTrackAirByTcpUdp(reportMode);

                    break;

                default:
                    break;
            }

            return isSuccess;
        } else {
            // reportMode 为 5 时, 仅存入缓存
            if (reportMode == 5) {
                // Buffered without starting any connection.
                TrackAirBufferManager.getInstance().add(this);
            } else if (reportMode == 0) {
                isSuccess = false;
            } else {
                sendToTrackAirByTcpUdp(reportMode);
            }

            return isSuccess;
        }
    }

    /**
     * The SMS path is taken only when SRI's SMS ack is enabled; otherwise an SMS-tagged message
     * falls through to the DMS report mode. Mode 0 fails. Any other mode buffers the message, and
     * only mode 1 starts a connection, and only when none is up or in progress.
     */
    private boolean sendToQms() {
        byte reportMode;

        if (isSendViaSMS(extraMessage)) {
            if (MessageSRI.At.isSmsAckEnable()) {
                LoggerUtil.f("07", TAG, "send by SMS, prefix=" + prefix + ", cmd=" + cmd);

                return TrackAirBufferManager.getInstance().addToSmsBuf(this, (String) extraMessage.obj);
            }
        }

        reportMode = QmsDMS.At.getReportMode();

        boolean isSuccess = true;

        if (reportMode == 0) {
            isSuccess = false;

        } else {
            QmsBufferManager.getInstance().add(this);

            if (!QmsConnectionManager.getInstance().mIsConnected && !QmsConnectionManager.getInstance().mIsConnecting) {
                if (reportMode == 1) {
                    QmsConnectionManager.getInstance().startConnectInWorkerThread();
                }
            }
        }

        return isSuccess;
    }

    /**
     * The message is always buffered first, so an early return below still leaves it queued for a
     * later connection.
     */
    private void sendToTrackAirByTcpUdp(int reportMode) {
        TrackAirBufferManager.getInstance().add(this);

        if (!TrackAirConnectionManager.getInstance().mIsConnected && !TrackAirConnectionManager.getInstance().mIsConnecting) {
            // With the main trackAir task not launched, it only logs the init flags and starts no
            // connection.
            if (!TaskControlManager.getInstance().isMainTrackAirLaunched()) {
                CommunicationManager manager = CommunicationManager.getInstance(Utils.getApp());

                LoggerUtil.i("01", TAG, "track air init=" + manager.isTrackAirInit()
                        + ", track air pro init=" + manager.isTrackAirProInit());

                return;
            }

            // Mode 2, or a preference for short TCP without SMS, connects at once. Otherwise it
            // connects only when TrackAirReconnectManager is not running.
            if (reportMode == 2 || TrackAirConnectionManager.getInstance().isTcpShortPreferredButNotSendSms()) {
                // An SRI ACK stays buffered here and does not trigger a short-TCP connection.
                if ("SRI".equals(cmd) && "+ACK:GT".equals(prefix)) {
                    LoggerUtil.i("01", TAG, "don't need reconnect by tcp short");
                    return;
                }

                TrackAirConnectionManager.getInstance().startConnectInWorkerThread();

            } else if (!TrackAirReconnectManager.getInstance().isRunning()) {
                LoggerUtil.i("01", TAG, "reconnect right now");
                TrackAirConnectionManager.getInstance().startConnectInWorkerThread();
            }
        }
    }

    public abstract void decodeParams(String[] params);

    public abstract String[] encodeParams();

    public boolean isTrackAirSendToQms() {
        // True only for type 1 with an index set; `send` assigns `protocolIndex` only on its
        // non-QMS path.
        return protocolType == 1 && protocolIndex != null;
    }

    public boolean isTrackAirSendToManageTool() {
        return extraMessage != null && extraMessage.what == 3;
    }

    private static boolean isSendViaSMS(Message extraMessage) {
        // All three conditions are needed; `what` 1 with a null `obj` is not treated as SMS.
        return extraMessage != null && extraMessage.what == 1 && extraMessage.obj != null;
    }

    /**
     * 是否上报该事件 (RMD 配置)
     *
     * @return true 上报, false 不上报
     */
    public boolean isSend() {
        // The decision is keyed by `cmd` alone, using the shared RMD config.
        return rmd.isReportEvent(cmd);
    }

    /**
     * Does nothing unless `obj` is set, and casts `obj` to IProtocolSender. A trackAirPro
     * out-message has this instance's `countNumber` written into the bytes before sending. A
     * separate CRLF write then ends each record.
     */
    public void sendToManageTool() {
        if (extraMessage != null && extraMessage.obj != null) {
            if (ProtocolControl.INSTANCE.isTrackAirPro() && this instanceof BaseProOutMessage) {
                BaseProOutMessage message = (BaseProOutMessage) this;
                Pair<byte[], Integer> obj = BaseProOutMessage.setCountNumber(content, 0, message.getCountNumberSubType(), this.countNumber);
                ((IProtocolSender) extraMessage.obj).sendProtocol(obj.first);
            } else {
                ((IProtocolSender) extraMessage.obj).sendProtocol(content);
            }

            ((IProtocolSender) extraMessage.obj).sendProtocol(("\r\n").getBytes());
        }
    }

    /**
     * Override to change the default wait used by the no-argument `sendForResult` and
     * `waitForResult`.
     */
    public int getDefSendForResultTimeout() {
        return MAX_SEND_TIMEOUT_FOR_RESULT;
    }

    @Deprecated
    public boolean isCacheInstance() {
        // Always false.
        return false;
    }
}
