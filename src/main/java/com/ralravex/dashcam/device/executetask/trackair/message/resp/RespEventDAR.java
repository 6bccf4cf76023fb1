/*
 * Reports the DmsStatus state of one DAR type as 12 slots: the type, activation and calibration
 * flags, an event status flag, and the activation and calibration times formatted by
 * DateTimeUtil.getYyyyMMddHHmmss. Slots 4 to 6 and 9 to 11 are not set here and stay null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

import java.util.List;

public class RespEventDAR extends BaseRespMessage {
    public String type;

    @Override
    public String[] encodeParams() {
        // 0：DAR Type，1
        // 1：Active Status，值为0,1
        // 2：Calibration Status，0,1
        // 3：Event Status，值为0,1
        // 4：Movement Status，0,1
        // 5：Alert Status，值为0,1
        // 6：Eco Coach Status，0,1
        // 7：Activation Time，格式YYYYMMddHHmmss
        // 8：Calibration Time，格式YYYYMMddHHmmss
        // 9：Movement Time，格式YYYYMMddHHmmss
        // 10：Alert Time，格式YYYYMMddHHmmss
        // 11：Eco Coach Time Time，格式YYYYMMddHHmmss
        String[] paramList = new String[12];
        paramList[0] = type;
        // Flags are "1" or "0". Calibration counts as set only when getCalibration returns exactly
        // 1.
        paramList[1] = DmsStatus.INSTANCE.isActivated(type) ? "1" : "0";
        paramList[2] = DmsStatus.INSTANCE.getCalibration(type) == 1 ? "1" : "0";
        // Only type "1" takes its event flag from the event selection list. For example, a list
        // holding "0" and "3" gives "1", while a list holding only "0" gives "0".
        if ("1".equals(type)) {
            List<String> value = (DmsStatus.INSTANCE.getDmsEventSelection());
            if (CollectionUtils.isEmpty(value)) {
                // 未设置上报的数据类型，则上报全部数据类型
                paramList[3] = "0";
            } else {
                if (value.size() == 1 && value.get(0).equals("0")) {
                    // 若只上报"FFFFFFFF"，表示上报全部数据类型，无需再指定拼接上报哪些数据类型
                    paramList[3] = "0";
                } else {
                    // 有指定的数据类型，需要上报"FFFFFFFF"以外的数据类型
                    paramList[3] = "1";
                }
            }
        } else {
            // Every other type uses whether its command is enabled.
            paramList[3] = DmsStatus.INSTANCE.isCommandEnabled(type) ? "1" : "0";
        }
        long activationTime = DmsStatus.INSTANCE.getActivationTime(type);
        // A time of 0 or less leaves its slot null; slot 8 follows the same rule.
        if (activationTime > 0) {
            paramList[7] = DateTimeUtil.getYyyyMMddHHmmss(activationTime);
        }
        long calibrationTime = DmsStatus.INSTANCE.getCalibrationTime(type);
        if (calibrationTime > 0) {
            paramList[8] = DateTimeUtil.getYyyyMMddHHmmss(calibrationTime);
        }
        return paramList;
    }
}
