/*
 * Encodes and decodes the SVR status payload, where byte 0 is a bit mask that flags which optional
 * fields are present and also carries two plain flags, real-time data and RTC valid. The
 * byte-array constructor reads monitor state, battery percentage and command at fixed offsets 1-2,
 * 3 and 4 when their bits are set and the array is long enough. getData instead writes only the
 * non-null fields, back to back after the mask, and recomputes the mask to match them.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.svr;

import com.ralravex.dashcam.device.common.utils.ByteUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;
import java.util.List;

public class SVRData {
    //bit 0 是否是实时数据
    private static final byte BIT_REAL_TIME_DATA = 1;
    //bit 1 是否包含监测状态
    private static final byte BIT_MONITOR_STATE = 1 << 1;
    //bit 2 是否包含电池电量
    private static final byte BIT_BATTERY_PERCENT = 1 << 2;
    //bit 3 是否包含命令标识
    private static final byte BIT_CMD = 1 << 3;
    //bit 4 RTC 是否有效
    private static final byte BIT_RTC_IS_VALID = 1 << 4;


    /**
     * 命令标识
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CMD {
        byte RESERVED = 0;
        byte WAKEUP_GHOST = 1;
    }

    /**
     * Starts at 0 and is only ever assigned non-null values.
     */
    private Byte mask = 0;
    /**
     * Null fields are left out of the payload; getData sets a field's mask bit only when that
     * field is non-null.
     */
    private Integer monitorState;
    private Byte batteryPercentage;
    private Byte cmd;
    private boolean realTimeData;
    private boolean rtcIsValid;

    public SVRData() {
    }

    /**
     * 从data解析
     *
     * @param data data
     */
    public SVRData(byte[] data) {
        // Null input leaves every field at its default; an empty array also leaves the mask at 0.
        if (data == null) {
            return;
        }
        if (data.length >= 1) {
            mask = data[0];
            realTimeData = ByteUtils.containsFlag(mask, BIT_REAL_TIME_DATA);
            rtcIsValid = ByteUtils.containsFlag(mask, BIT_RTC_IS_VALID);
            if (ByteUtils.containsFlag(mask, BIT_MONITOR_STATE) && data.length >= 3) {
                monitorState = 0;
                // Little-endian: data[1] = 0x34 and data[2] = 0x12 give 0x1234.
                monitorState |= ByteUtils.toUnsignedInt(data[1]);
                monitorState |= ByteUtils.toUnsignedInt(data[2]) << 8;
            }
            if (ByteUtils.containsFlag(mask, BIT_BATTERY_PERCENT) && data.length >= 4) {
                batteryPercentage = data[3];
            }
            if (ByteUtils.containsFlag(mask, BIT_CMD) && data.length >= 5) {
                cmd = data[4];
            }
        }
    }

    public byte[] getData() {
        List<Byte> out = new LinkedList<>();
        // The mask is rebuilt from the current fields rather than taken from the stored one, and
        // it is saved back at the end so getMask matches the returned bytes.
        byte mask = 0;
        if (monitorState != null) {
            mask |= BIT_MONITOR_STATE;
            // Only the low 16 bits are written, low byte first, so 0x1234 becomes 0x34, 0x12.
            out.add(monitorState.byteValue());
            out.add((byte) (monitorState >> 8));
        }
        if (batteryPercentage != null) {
            mask |= BIT_BATTERY_PERCENT;
            out.add(batteryPercentage);
        }
        if (cmd != null) {
            mask |= BIT_CMD;
            out.add(cmd);
        }
        if (realTimeData) {
            mask |= BIT_REAL_TIME_DATA;
        }
        if (rtcIsValid) {
            mask |= BIT_RTC_IS_VALID;
        }
        // The mask goes in at index 0 once the field bytes are known; a command alone with
        // real-time set gives [0x09, cmd].
        out.add(0, mask);
        this.mask = mask;
        return ByteUtils.byteList2ByteArr(out);
    }

    /**
     * Since mask is never null, this returns true for every instance, including one built from
     * null data.
     */
    public boolean isValid() {
        return mask != null;
    }

    //region get set
    public Byte getMask() {
        return mask;
    }

    public Integer getMonitorState() {
        return monitorState;
    }

    public Byte getBatteryPercentage() {
        return batteryPercentage;
    }

    public Byte getCmd() {
        return cmd;
    }

    public boolean isRealTimeData() {
        return realTimeData;
    }

    public boolean isRtcIsValid() {
        return rtcIsValid;
    }

    public void setMonitorState(int monitorState) {
        this.monitorState = monitorState;
    }

    public void setBatteryPercentage(byte batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setRealTimeData(boolean realTimeData) {
        this.realTimeData = realTimeData;
    }

    public void setRtcIsValid(boolean rtcIsValid) {
        this.rtcIsValid = rtcIsValid;
    }
    //endregion

    @Override
    public String toString() {
        return "SVRData{" +
                "mask=" + "0b" + (mask == null ? "" : Integer.toBinaryString(mask)) +
                ", monitorState=" + "0b" + (monitorState == null ? "" : Integer.toBinaryString(monitorState)) +
                ", batteryPercentage=" + batteryPercentage +
                ", cmd=" + cmd +
                '}';
    }
}
