/*
 * Holds the values that the native decryptsvr writes into an instance passed to it: a success
 * flag, an imei value, a timestamp split into single bytes, and a status array with its length.
 * The class itself decodes nothing. toString formats the fields for logging, showing imei in hex
 * and reading fixed positions of status.
 */
package com.ralravex.qlpwd;

import java.util.Arrays;

// 由 native decryptsvr 填充的解码结果
public class SVRDecryptInfo {
    public boolean success;
    public long imei;
    public byte yearMinus2000; // 年份
    public byte month; // 月
    public byte day; // 日
    public byte hour; // 时
    public byte minute; // 分
    public byte second; // 秒
    public byte dayOfWeek; // 周
    public byte statusLen; // 长度
    public byte[] status; // 状态信息

    // imei 的十六进制表示
    public String getRealImei() {
        // Treats the long as unsigned, without leading zeros: imei 0x123456789 gives "123456789".
        return Long.toHexString(imei);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("success=").append(success);
        sb.append(", imei='").append(getRealImei()).append('\'');
        sb.append(", yearMinus2000=").append(yearMinus2000);
        sb.append(", month=").append(month);
        sb.append(", day=").append(day);
        sb.append(", hour=").append(hour);
        sb.append(", minute=").append(minute);
        sb.append(", second=").append(second);
        sb.append(", dayOfWeek=").append(dayOfWeek);
        sb.append(", statusLen=").append(statusLen);
        sb.append(", ").append(getStatusStr());
        sb.append('}');
        return sb.toString();
    }


    private String getStatusStr() {
        if (status == null) return "null";
        StringBuilder sb = new StringBuilder();
        // Positions are checked against status.length, not statusLen. Masking with 0xff shows a
        // byte of -128 as "10000000".
        if (status.length > 0) {
            sb.append("Mask=0b").append(Integer.toBinaryString(status[0] & 0xff)).append(", ");
        }
        if (status.length > 2) {
            int monitorState = status[1] & 0xff;
            // Low byte first: status[1]=0x34 and status[2]=0x12 give 0x1234. This needs at least
            // three bytes, so a two-byte status skips it.
            monitorState |= (status[2] & 0xff) << 8; // 2bytes
            sb.append("MonitorState=0b").append(Integer.toBinaryString(monitorState)).append("/0x").append(Integer.toHexString(monitorState)).append(", ");
        }
        if (status.length > 3)
            sb.append("Battery=").append(status[3] & 0xff).append("%, ");
        if (status.length > 4)
            sb.append("CMD=").append(status[4] & 0xff).append(", ");

        // Always appended as signed bytes, so values above 127 appear negative here.
        sb.append("source=").append(Arrays.toString(status));
        return sb.toString();
    }

}
