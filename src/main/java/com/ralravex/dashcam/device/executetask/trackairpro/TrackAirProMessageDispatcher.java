/*
 * Routes decoded Pro-protocol messages. onDistribution runs the base handling and then decodes the
 * raw bytes. dispatcher answers AT commands itself before delegating: an Unsupported command is
 * refused, and a query passes through checks on password, parameter count, parameter validity and
 * query support before it is answered. All other messages go to the base dispatcher, and an AT
 * command that the base rejects is refused with its stored reason or 0x00. saveParams also records
 * the time of the last parameter change.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import android.os.Message;

import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.at.BaseAT;
import com.ralravex.dashcam.device.executetask.trackairpro.at.Unsupported;
import com.ralravex.dashcam.device.executetask.utils.base.BaseTrackAirMessageDispatcher;

public class TrackAirProMessageDispatcher extends BaseTrackAirMessageDispatcher {
    private static final String TAG = "TrackAirProMessageDispatcher";
    public static final TrackAirProMessageDispatcher INSTANCE = new TrackAirProMessageDispatcher();

    private TrackAirProMessageDispatcher() {
    }

    @Override
    public void onDistribution(byte[] input) {
        super.onDistribution(input);

        decode(input, null);
    }

    @Override
    public Boolean dispatcher(BaseTrackAirMessage message, Message msg) {
        // Every message routed here must be a BaseInMessage, or the cast throws.
        BaseInMessage inMessage = (BaseInMessage) message;
        Boolean support;

        if (inMessage instanceof BaseAT) {
            BaseAT atMessage = (BaseAT) inMessage;

            if (atMessage instanceof Unsupported) {// 不支持 指令：发送 NACK

                // 处理 SN
                atMessage.processingSerialNum();

                return atMessage.processNACK((byte) 0x01);
            } else if (atMessage.isQuery) {// 查询指令

                // 处理 SN
                atMessage.processingSerialNum();

                // The password is checked first, so params[0] is read even when fewer than 3
                // parameters arrived.
                if (atMessage.checkPwd.checkPwd(atMessage.params) && atMessage.params.length >= 3) {// 密码正确且参数至少3个
                    // There are three outcomes. null means the parameters are invalid and gets
                    // NACK 0x01. true runs processQuery. false falls through to NACK 0x00 below.
                    Boolean isQuery = atMessage.checkQueryParams(atMessage.params);

                    if (isQuery == null) {// 查询指令、参数不正确：发送 NACK
                        return atMessage.processNACK((byte) 0x01);
                    }

                    support = atMessage.isSupportQRY();

                    if (!support) {// 查询指令、不支持：发送 NACK
                        return atMessage.processNACK((byte) 0x01);
                    }

                    if (isQuery) {// 查询指令：处理结果
                        return atMessage.processQuery();
                    }
                }
                // 查询指令、参数不完整 或者 密码不对：发送 NACK
                return atMessage.processNACK((byte) 0x00);
            }
        }

        // Non-query AT commands and all non-AT messages arrive here. A null result from the base
        // sends no NACK and is returned as it is.
        support = super.dispatcher(message, msg);
        if (support != null && !support && message instanceof BaseAT) {// AT 指令不符合配置：发送 NACK
            BaseAT atMessage = (BaseAT) message;

            // 处理 SN
            atMessage.processingSerialNum();

            // The reason is cleared after use because the factory may cache this AT instance;
            // otherwise the reason would carry over to the next command of the same type.
            if (atMessage.nackReason != null) {
                atMessage.processNACK(atMessage.nackReason);
                atMessage.nackReason = null;
            } else {
                atMessage.processNACK((byte) 0x00);
            }
        }

        return support;
    }

    @Override
    public void saveParams(BaseInMessage message, String[] needSaveKeys, String[] needSaveValue) {
        super.saveParams(message, needSaveKeys, needSaveValue);

        // Only AT messages can mark a parameter change.
        if (!(message instanceof BaseAtMessage)) {
            return;
        }
        BaseAtMessage atMessage = (BaseAtMessage) message;

        // The last-modified time is saved only when the command actually changed a parameter, not
        // on every save.
        if (atMessage.isParamChanged()) {
            GTCFile.saveLastParamModifiedTime();
        }
    }

    @Override
    public String getLogId() {
        // Log id used by the base dispatcher for this protocol's log lines.
        return "07";
    }

    @Override
    public int getProtocolType() {
        return IProtocolSender.TYPE_TRACK_AIR_PRO;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
