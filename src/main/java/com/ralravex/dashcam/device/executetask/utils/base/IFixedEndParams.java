/*
 * Default builder for the parameters appended to the end of an outgoing message: optional serial
 * number, then send time, then count number. Implementers can switch the time and count generation
 * on or off and pick the count sub type.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.CountNumberManager;

public interface IFixedEndParams {
    /**
     * 固定结尾参数
     *      应答流水号
     *      发送时间
     *      计数号
     */
    default String[] getFixedEndParams(BaseOutMessage outMessage) {
        String[] params;
        // index starts at -1 and is pre-incremented, so the first slot written is 0. Without a
        // serial number the array is [time, count]; with serial "0012" it is ["0012", time,
        // count].
        int index = -1;
        if (outMessage.serialNumber == null) {
            params = new String[2];
        } else {
            params = new String[3];
            params[++index] = outMessage.serialNumber;
        }
        fillTimeAndCount(outMessage, params, index);
        return params;
    }

    default void fillTimeAndCount(BaseOutMessage outMessage, String[] params, int index) {
        if (isReportSendTime()) {
            // The time is generated once and kept on the message, so a later build of the same
            // message reuses it.
            if (outMessage.dateTime == null) {
                outMessage.dateTime = DateTimeUtil.getYyyyMMddHHmmss();
            }
            params[++index] = outMessage.dateTime;//时间
        } else {
            // The time slot stays in the array, holding null, when send time is not reported.
            params[++index] = null;//时间
        }

        // With no sub type, the protocol type is passed for both arguments. When generation is
        // off, the count number already on the message is written instead.
        if (isGenerateCountNumber()) {
            Integer countNumberSubType = getCountNumberSubType();
            if (countNumberSubType == null) {
                outMessage.countNumber = CountNumberManager.get(outMessage.protocolType, outMessage.protocolType, isSaveCountNumber());
            } else {
                outMessage.countNumber = CountNumberManager.get(outMessage.protocolType, countNumberSubType, isSaveCountNumber());
            }
        }
        params[++index] = NumberUtils.toHexString(outMessage.countNumber, 4);
    }

    default boolean isReportSendTime() {
        return ProtocolControl.get(IProtocolConfig.CFG.class).isReportSendTime();
    }

    default Integer getCountNumberSubType() {
        return null;
    }

    default boolean isGenerateCountNumber() {
        return true;
    }

    default boolean isSaveCountNumber() {
        return true;
    }
}
