/*
 * Builds the frame header and later patches the frame length into it. generateData lays out, in
 * order: start marker, reserved byte, a one- or two-byte length placeholder, optional packet-type
 * and frame-count bytes, IMEI, device type, two bytes of the value 8 and a zero byte.
 * setFrameLength must run after generateData on the complete frame, because generateData sets
 * where the length field sits and how wide it is.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.util.ArrayList;
import java.util.List;

public class Head implements IBinary {
    public static final byte BUFFER = 0x2D;
    private static final byte REAL_TIME = 0x2B;
    private static final byte SINGLE_PACKET = 0x00, MULTI_PACKET = (byte) 0x80;

    /**
     * null omits the second length byte and the packet-type bytes; false writes the single-packet
     * flag; true also adds frame count and frame number.
     */
    private Boolean isMultiPacket = false;
    private int frameCount = 0;
    private int frameNumber = 0;
    private int frameLengthStartIndex = 2;
    private int frameLengthSize = 1;  //占用几个字节
    private byte headReserved = 0x00;

    /**
     * Writes the whole frame's size, either as one byte (cast, so sizes above 255 wrap) or as high
     * then low byte. For example, a 53-byte single-packet frame gets 0x00 0x35.
     */
    public void setFrameLength(List<Byte> dataContent) {
        int length = dataContent.size();
        if (frameLengthSize == 1) {
            dataContent.set(frameLengthStartIndex, (byte) length);
        } else {
            dataContent.set(frameLengthStartIndex, NumberUtils.getHigh(length));
            dataContent.set(frameLengthStartIndex + 1, NumberUtils.getLow(length));
        }
    }

    public void setHeadReserved(byte headReserved) {
        this.headReserved = headReserved;
    }

    public void setMultiPacket(Boolean multiPacket) {
        isMultiPacket = multiPacket;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public int getMinLength() {
        // 18 is the single-packet layout: 1 marker, 1 reserved, 2 length, 1 flag, 8 IMEI, 2 device
        // type, 2 fixed and 1 zero byte, when the IMEI and device type pad to 16 and 4 hex digits.
        return 18;
    }

    public int getMaxLength() {
        // The multi-packet layout adds the frame count and frame number bytes.
        return getMinLength() + 2;
    }

    @Override
    public List<Byte> generateData() {
        List<Byte> result = new ArrayList<>(getMaxLength());
        //数据开始标志
        result.add(REAL_TIME);

        result.add(headReserved);
        //长度,后期填充
        frameLengthStartIndex = result.size();
        result.add((byte) 0x00);

        if (isMultiPacket != null) {
            // Widens the length field to two bytes for setFrameLength.
            frameLengthSize += 1;
            //长度占两字节
            result.add((byte) 0x00);

            if (isMultiPacket) {
                result.add(MULTI_PACKET);
                result.add((byte) frameCount);
                result.add((byte) frameNumber);
            } else {
                result.add(SINGLE_PACKET);
            }
        }

        //IMEI
        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        String imei = deviceInformation.getImei();
        // Falls back to the last known IMEI when the current one is empty.
        if (TextUtils.isEmpty(imei)) {
            imei = deviceInformation.getLastImei();
            LoggerUtil.w("0F", getClass().getName(), "imei is empty, last imei=" + imei);
        }
        BaseBinMessage.parseHexStr(imei, 16, result);

        //设备类型
        BaseBinMessage.parseHexStr(VersionInfoManager.ProDeviceType.getDeviceType(), 4, result);

        result.add(NumberUtils.getHigh(8));
        result.add(NumberUtils.getLow(8));

        result.add((byte) 0x00);
        return result;
    }
}
