/*
 * Turns raw protocol bytes or text into a parsed message. For inbound messages whose params pass
 * their check, it stores the params, sends the right kind of acknowledgement and announces the
 * message. Subclasses supply the protocol type, plus the log id and tag used for every log line.
 * Inside dispatcher the order is fixed: pick the ack kind, let saveParams record values and set
 * one bit per changed index, let an arg1 override cancel the ack, run the ack, then let
 * postMessage notify sleep handling, post on EventBus and possibly wake the screen.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import android.os.Message;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;
import com.ralravex.dashcam.device.executetask.mcu.slp.SleepManager;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseTrackAirMessageDispatcher implements IProtocolDistributeListener, IBaseManagerLog {
    /**
     * Put in extraMessage.arg1 to cancel any acknowledgement; dispatcher checks it only after
     * saving params, so values are still stored but neither processingAck nor
     * processingAckForResult runs.
     */
    public static final int MESSAGE_ARG1_NO_NEED_ACK = 1000;//表示不需要ACK

    /**
     * 获取协议类型
     *
     * @return 协议类型
     */
    public abstract int getProtocolType();

    @Override
    public void onDistribution(byte[] protocol) {
        // Only logs the raw bytes; parsing goes through decode.
        LoggerUtil.f(getLogId(), getTag(), "onDistribution: ", protocol);
    }

    /**
     * Parses the bytes for this dispatcher's protocol type, then dispatches the result; only
     * dispatch exceptions are caught, logged with both stack traces and turned into false, while
     * an exception from MessageParser.decode reaches the caller.
     */
    public Boolean decode(byte[] protocol, Message extraMessage) {
        BaseTrackAirMessage decoded = MessageParser.decode(getProtocolType(), protocol, extraMessage);
        try {
            return dispatcher(decoded, extraMessage);
        } catch (Exception e) {
            LoggerUtil.e(getLogId(), getTag(), Utils.getStackTrace() + "\n" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Text counterpart of the byte decode, with the same exception handling.
     */
    public Boolean decode(String protocol, Message extraMessage) {
        BaseTrackAirMessage decoded = MessageParser.decode(getProtocolType(), protocol, extraMessage);
        try {
            return dispatcher(decoded, extraMessage);
        } catch (Exception e) {
            LoggerUtil.e(getLogId(), getTag(), Utils.getStackTrace() + "\n" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Handles inbound messages only; any other message returns false. Returns true once params
     * pass checkParams and the message is posted, and false otherwise, because isAck is changed
     * only on the path that returns true.
     */
    public Boolean dispatcher(BaseTrackAirMessage baseTrackAirMessage, Message extraMessage) {
        // Three states: false means no ack, true a plain ack, null an ack that carries the command
        // result.
        Boolean isAck = false;
        if (baseTrackAirMessage instanceof BaseInMessage) {
            baseTrackAirMessage.extraMessage = extraMessage;
            boolean isFromMT = false;
            // what 4 sets isFromMT, and then no ack of any kind is produced.
            if (extraMessage != null && extraMessage.what == 4) {
                isFromMT = true;
            }
            BaseInMessage result = (BaseInMessage) baseTrackAirMessage;

            String[] params = result.params;
            if (result.checkParams(params)) {
                String[] keys = result.getParamsKeys();
                String[] commandParams = result.getParamsValues();
                BaseAtMessage at = null;
                // Only BaseAtMessage instances get an ack; processingSerialNum runs before the ack
                // kind is chosen.
                if (!isFromMT && result instanceof BaseAtMessage) {
                    isAck = true;
                    at = (BaseAtMessage) result;
                    at.processingSerialNum();

                    // null 表示按结果应答
                    if (commandParams != null && at.isAckForResult(commandParams)) {
                        // With what 3, isAck stays true, so a plain ack goes out instead of the
                        // result ack.
                        if (extraMessage != null && extraMessage.what == 3) {
                            LoggerUtil.f(getLogId(), getTag(), "From MT, not ack for result");
                        } else {
                            LoggerUtil.f(getLogId(), getTag(), "Ack for result");
                            isAck = null;
                        }
                    }
                }
                // Runs before the ack calls, so the paramFlag set in saveParams is already on the
                // message when they run.
                saveParams(result, keys, commandParams);
                if (extraMessage != null && extraMessage.arg1 == MESSAGE_ARG1_NO_NEED_ACK){
                    isAck = false;
                }
                if (at != null) {
                    if (isAck == null) {
                        at.processingAckForResult();
                    } else if (isAck) {
                        at.processingAck();
                    }
                }

                // Posting happens whether or not an ack was sent, as long as params were valid.
                postMessage(result, params);
                return true;
            } else {
                LoggerUtil.f(getLogId(), getTag(), "protocol type=" + result.protocolType + ", prefix=" + result.prefix + ", cmd=" + result.cmd + ", params error " + Arrays.toString(result.params));
            }
        }
        return isAck;
    }

    /**
     * 检查AT参数是否变化，并且保存参数
     *
     * @param result        AT消息
     * @param keys          AT消息参数的保存KEY
     * @param commandParams AT消息参数
     */
    public void saveParams(BaseInMessage result, String[] keys, String[] commandParams) {
        //先处理参数
        long paramFlag = 0;
        // keys[i] pairs with commandParams[i + 1]; slot 0 has no key. Example: keys {"a","b"},
        // commandParams {"X","5","7"}, stored values "5" and "6": only "b" changed, so bit 2 is
        // set and paramFlag is 4.
        if (keys != null && commandParams != null) {
            List<Integer> emptyIndex = null;
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                int paramIndex = i + 1;
                if (StringUtils.isEmpty(key) || paramIndex >= commandParams.length) {
                    continue;
                }
                String param = commandParams[paramIndex];
                // An empty string is skipped unless its index is in getParamsIndexCanBeEmpty, and
                // then it is saved as null; a null param is saved as "" instead.
                if (param != null && param.isEmpty()) {
                    if (emptyIndex == null) {
                        emptyIndex = result.getParamsIndexCanBeEmpty();
                    }
                    if (emptyIndex == null || !emptyIndex.contains(paramIndex)) {
                        continue;
                    } else {
                        param = null;
                    }
                } else if (param == null) {
                    param = "";
                }
                // For messages holding several records, the key gets the value at the primary
                // index appended, and a second primary index adds "$" plus its value, so each
                // record keeps its own stored entry; key "a" with primary value "2" becomes "a2".
                Integer primaryKeyIndexForMultiple = result.getPrimaryKeyIndexForMultiple();
                if (primaryKeyIndexForMultiple != null && primaryKeyIndexForMultiple < commandParams.length) {
                    key = key.concat(commandParams[primaryKeyIndexForMultiple]);
                    Integer primaryKeyIndexForMultiple2 = result.getPrimaryKeyIndexForMultiple2();
                    if (primaryKeyIndexForMultiple2 != null && primaryKeyIndexForMultiple2 < commandParams.length) {
                        key = key.concat("$").concat(commandParams[primaryKeyIndexForMultiple2]);
                    }
                }
                String oldParam = result.saveParam.getOldParam(key);
                // Objects.equals lets a null param match a null stored value, so that case sets no
                // bit.
                if (!Objects.equals(param, oldParam)) {
                    paramFlag |= 1L << paramIndex;
                }
                // Saved whether or not the value changed.
                result.saveParam.saveParam(result.cmd, key, param);
            }
        }
        // Non-AT messages still have params saved but get no flag.
        if (result instanceof BaseAtMessage) {
            ((BaseAtMessage) result).setParamFlag(paramFlag);
        }
    }

    /**
     * 上报AT，通知
     *
     * @param result 消息
     * @param params 参数数组
     */
    public void postMessage(BaseInMessage result, String[] params) {
        // Sets SleepManager's AT change flag and calls waitSleeping before decodeParams is called,
        // then posts on the default EventBus only when isNeedPost is true.
        LoggerUtil.f(getLogId(), getTag(), "AT changed, protocol type=" + result.protocolType + ", prefix=" + result.prefix + ", cmd=" + result.cmd + ", params " + Arrays.toString(result.params));
        SleepManager.setATChange(true);
        SleepManager.getInstance().waitSleeping();
        result.decodeParams(params);

        if (result.isNeedPost()) {
            EventBus.getDefault().post(result);
        }
        // A prefix starting with "+SACK" skips tryScreenOn; every other message requests it.
        if (isSACK(result)){
            return;
        }
        ScreenOnOffManager.getInstance().tryScreenOn();
    }

    private boolean isSACK(BaseTrackAirMessage result) {
        return result.prefix != null && result.prefix.startsWith("+SACK");
    }
}
