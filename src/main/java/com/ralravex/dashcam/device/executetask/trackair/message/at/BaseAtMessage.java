/*
 * Handles inbound AT commands shared by the concrete messages. It records which parameters changed
 * as bits in a long, and pads a short incoming parameter array to the length the subclass key list
 * implies. It also builds the reply by asking the getAck provider for a message matching cmd, then
 * copies this message's protocol type, extra message, serial number and extra ack params onto it.
 * Subclasses supply getParamsKeys and may override the default hooks for ack params, reset
 * support, post and multi-package handling.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseInMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.utils.base.IGetAck;

import java.util.Arrays;

public abstract class BaseAtMessage extends BaseInMessage {
    /**
     * Dereferenced without a null check by getAck(), so it must be assigned before processingAck
     * or processingAckForResult runs.
     */
    public IGetAck getAck;

    /**
     * 换算到byte为
     * 6  5  4  3  2  1
     * 0  1  0  0  0  0
     */
    private long paramFlag;

    public BaseAtMessage() {
        // Copied onto every ack built in getAck, so replies carry the same protocol type.
        protocolType = 1;
    }

    public void setParamFlag(long paramFlag) {
        this.paramFlag = paramFlag;
    }

    /**
     * 值为true就表示修改了
     * isParamChanged(3)==true 则表示 第三个参数修改了
     */
    public boolean isParamChanged(int index) {
        // Bit index per parameter. For example, index 3 tests mask 8. Java takes a long shift
        // distance mod 64, so index 64 tests bit 0 again.
        return (paramFlag & (1L << index)) != 0;
    }

    public boolean isParamChanged() {
        return paramFlag != 0;
    }

    public long getParamFlag() {
        return paramFlag;
    }

    /**
     * 传入的下标数字,任意存在一个参数被修改，则返回true
     */
    public boolean isParamsChanged(int... index) {
        // Stops at the first changed index, so an empty argument list returns false.
        for (int anIndex : index) {
            if (isParamChanged(anIndex)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNeedEncodeMultipleParamsWhenReset() {
        return true;
    }

    /**
     * 处理TA设备下，meg信息中的序列号
     */
    public void processingSerialNum() {
        // Only for the "AT+GT" prefix, the serial number is taken from the last parameter, so
        // params must be non-empty.
        if ("AT+GT".equals(prefix)) {
            serialNumber = params[params.length - 1];
        }
    }

    @Override
    public boolean checkParams(String[] params) {
        // Padding runs before the inherited check so that the trailing element sits at the index
        // the key list expects.
        ensureParamsLengthCorrect(params);
        return super.checkParams(params);
    }

    /**
     * 确保参数数组长度正确
     *
     * @param params 参数数组
     */
    public final void ensureParamsLengthCorrect(String[] params) {
        String[] paramsKeys = getParamsKeys();
        // One leading slot plus one per key plus one trailing slot. For example, three keys give a
        // target of 5. Null keys give 0, which any array satisfies.
        int targetLen = paramsKeys == null ? 0 : paramsKeys.length + 2;
        boolean isLengthCorrect = params.length >= targetLen;
        if (!isLengthCorrect) {
            // 扩容
            String[] newParams = new String[targetLen];
            // Padded slots read as "" rather than null. Everything but the last element is copied
            // in place, and the last element moves to the end: [p0,a,b,t] with target 5 becomes
            // [p0,a,b,"",t]. The input must hold at least one element.
            Arrays.fill(newParams, "");
            // 拷贝
            System.arraycopy(params, 0, newParams, 0, params.length - 1);
            // 末尾元素为原数组末尾元素
            newParams[targetLen - 1] = params[params.length - 1];
            LoggerUtil.i("01", "CheckParams", "params len=" + params.length + ", target len=" + targetLen);
            // Only the field is replaced; the argument array keeps its length.
            this.params = newParams;
        }
    }

    /**
     * 回复ACK,需要返回结果
     */
    public final void processingAckForResult() {
        // Relies on the provider returning a non-null ack for cmd, since the result is used
        // directly.
        getAck().sendForResult();
    }

    public final void processingAck() {
        getAck().send();
    }

    public <T extends BaseOutMessage> T getAck() {
        BaseOutMessage baseOutMessage = getAck.getAck(cmd);
        if (baseOutMessage != null) {
            baseOutMessage.protocolType = protocolType;
            baseOutMessage.extraMessage = extraMessage;
            baseOutMessage.serialNumber = serialNumber;
            // Ack params are replaced by getExtraAckParams, which is null unless a subclass
            // overrides it.
            baseOutMessage.params = getExtraAckParams();
        }
        // Unchecked cast, so the caller's T must match the provider's actual type or a
        // ClassCastException follows at the use site.
        return (T) baseOutMessage;
    }

    public String[] getExtraAckParams() {
        return null;
    }

    public boolean isAckForResult(String[] params) {
        return false;
    }

    public boolean isSupportReset(byte resetType) {
        return true;
    }

    /**
     * No-op by default; subclasses override it to act on accepted values.
     */
    @Override
    public void decodeParams(String[] params) {
    }

    /**
     * 是否是多包的字段, 默认为false
     *
     * @return 每个字段是否是多包
     */
    public boolean isMultiPackage() {
        return false;
    }

    /**
     * 获取多包总包字段的下标
     *
     * @return 多包总包的下标
     */
    public int getParamIndexForMultiPackage() {
        // -1 signals that no multi-package total index exists.
        return -1;
    }

    @Override
    public abstract String[] getParamsKeys();

}
