/*
 * Answers the AT@PROBE command with a single "+PROBE:" line. The parsed parameters go to
 * TrackAirProCheckPwd, and the result becomes "0" on success or "2" on failure. The line then
 * holds the device type, the fixed protocol type "01", capacity 23, input ID size 8, a list of
 * device identity entries, and a closing "FFFF$". Every value in the reply is read at call time,
 * so repeated probes reflect current device state.
 */
package com.ralravex.dashcam.device.executetask.managetoolpro.message;

import android.app.Application;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRDY;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProCheckPwd;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class MessageProbe {
    public static class At extends BaseManageToolMessage {
        private final static String AIR_PROTOCOL_TYPE = "01";

        @Override
        public byte[] getResponse() {
            // params is the comma-split text after the separator. A bare "AT@PROBE?" yields [""].
            boolean checkPwdResult = TrackAirProCheckPwd.getInstance().checkPwd(params);
            String ackResult = checkPwdResult ? "0" : "2";
            final String deviceType = VersionInfoManager.ProDeviceType.getDeviceType();
            int capacity = 23;
            int inputIdSize = 8;
            // Example shape: "+PROBE:0,<type>,01,23,8,0|<sn>,1|<imei>,…,22|<iccid>,FFFF$". The
            // type info contains its own commas, so the fields after the fifth one are
            // "code|value" pairs.
            String result = String.format("+PROBE:%s,%s,%s,%s,%s,%s,FFFF$", ackResult, deviceType, AIR_PROTOCOL_TYPE,
                    String.valueOf(capacity), String.valueOf(inputIdSize), getTypeInfo());
            LoggerUtil.i("060F", "Probe", result);
            // getBytes without a charset encodes with the platform default.
            return result.getBytes();
        }

        /**
         * 获取设备的类型信息，格式为 类型|内容，各项以逗号分隔
         */
        private String getTypeInfo() {
            // The entries appear in a fixed code order: 0 serial, 1 IMEI, 2 device name, 6 MCU
            // version, 7 hardware version, 8 app version, 16 platform version, 21 IMSI, 22 ICCID.
            // StringBuffer.append writes a null String as "null", so a missing value still keeps
            // its slot.
            StringBuffer buffer = new StringBuffer("0|");
            final Application context = Utils.getApp();
            buffer.append(MessageRDY.Ack.getSN()).append(",")
                    .append("1|").append(DeviceInformation.getInstance(context).getImeiDirectly()).append(",")
                    .append("2|").append(GlobalConfigShare.getDeviceName(context)).append(",")
                    .append("6|").append(VersionInfoManager.Other.getFullMcuVersion()).append(",")
                    .append("7|").append(VersionInfoManager.Hardware.getFullHardwareVersion()).append(",")
                    .append("8|").append(AppUtils.getAppVersionName()).append(",")
                    .append("16|").append(ProtocolControl.INSTANCE.CONFIG.getPlatformVersion()).append(",")
                    .append("21|").append(DeviceInformation.getInstance(context).getImsi()).append(",")
                    .append("22|").append(DeviceInformation.getInstance(context).getIcCid());
            return buffer.toString();
        }
    }

}
