/*
 * Builds a dash-separated user-agent string from these fields in order: protocol version, IMEI,
 * time from TMA, status bits, a fixed text field, hardware version, version mask, firmware version
 * and MCU version. MD5Util.uaencrypt of everything before it is then appended as the last field.
 * The result is logged and returned.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.cn.ralravex.common.utils.MD5Util;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.utils.CalibrateTimeManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class UserAgentFormatUtil {
    private static final String TAG = "UserAgentFormatUtil";

    /**
     * The binary "00000011" equals 3, which is appended in decimal as "3".
     */
    private static final int VERSION_MASK = Integer.parseInt("00000011", 2);

    private UserAgentFormatUtil() {

    }

    /**
     * Source retention only: the annotation marks the allowed values for tooling and leaves
     * nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateType {
        byte UPDATE_FIRMWARE = 0x00;
        byte UPDATE_CFG = 0x01;
    }

    public static String getUserAgent(@UpdateType byte updateType) {
        StringBuilder builder = new StringBuilder();

        // QMS protocol version-
        builder.append(VersionInfoManager.Protocol.getQmsProtocolVer());
        builder.append("-");

        //IMEI-
        builder.append(DeviceInformation.getInstance(Utils.getApp()).getImei());
        builder.append("-");

        //yyyyMMddHHmmss-
        builder.append(DateTimeUtil.getYyyyMMddHHmmss(MessageTMA.At.getUtcFromTMA()));
        builder.append("-");

        //status bits in hex-
        String statusBits = String.valueOf(updateType)

                // Bit 1 - update type (0: update firmware, 1: update configuration)
                // Bit 0 - whether vehicle calibration is successful
                // 0: Not successful
                // 1: Successful
                + (CalibrateTimeManager.INSTANCE.isCalibrateSuccessful() ? "1" : "0");

        // The two digits are joined as text and read as binary, so updateType must be 0 or 1. Type
        // 1 with a successful calibration gives "11", which is hex "3"; type 0 without calibration
        // gives "0".
        builder.append(Integer.toHexString(NumberUtils.parseInt(statusBits, 2)));
        builder.append("-");

        //CV200-
        builder.append("CV200");
        builder.append("-");

        //hardware version-
        builder.append(VersionInfoManager.Hardware.getHardwareVersion());
        builder.append("-");

        //version mask-
        builder.append(VERSION_MASK);
        builder.append("-");

        //firmware version-
        builder.append(VersionInfoManager.Firmware.getFirmwareVersionForQms());
        builder.append("-");

        //MCU version-
        builder.append(VersionInfoManager.Other.getMcuVersionForQms());
        builder.append("-");


        String orgContent = builder.toString();

        // The encoded input includes the trailing dash, and no dash follows the appended value.
        builder.append(MD5Util.uaencrypt(orgContent, orgContent.length()));

        LoggerUtil.i("F0", TAG, "User agent=" + builder.toString());

        return builder.toString();
    }
}
