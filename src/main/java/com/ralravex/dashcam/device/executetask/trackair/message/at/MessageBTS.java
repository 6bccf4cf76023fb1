/*
 * Handles AT+GTBTS, whose 21-slot layout holds a mode at params[1] and two hexadecimal masks, a
 * report mask at params[7] and an event mask at params[8]. checkParams bounds the mode to one
 * digit and each mask to four hex digits. The static helpers read the stored masks and test single
 * bits to decide which Bluetooth events fire and which peer fields reports include.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import androidx.annotation.StringDef;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageBTS extends BaseAtMessage {

    private static final String KEY_MODE = "AT+GTBTSMODE";
    private static final String KEY_BLUETOOTH_REPORT_MASK = "AT+GTBTSBLUETOOTH_REPORT_MASK";
    private static final String KEY_BLUETOOTH_EVENT_MASK = "AT+GTBTSBLUETOOTH_EVENT_MASK";


    @Retention(RetentionPolicy.SOURCE)
    @StringDef({DisconnectionReason.NORMAL, DisconnectionReason.PAIRING_FAIL})
    public @interface DisconnectionReason {
        String NORMAL = "0";// 正常断开
        String PAIRING_FAIL = "4";// 配对失败
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PeerRole.MASTER, PeerRole.SLAVE})
    public @interface PeerRole {
        String MASTER = "0";
        String SLAVE = "1";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PeerAddressType.PUBLIC, PeerAddressType.RANDOM})
    public @interface PeerAddressType {
        String PUBLIC = "0";
        String RANDOM = "1";
    }

    @Override
    public String[] getParamsKeys() {
        // Key i pairs with params[i + 1], which places the report mask at params[7] and the event
        // mask at params[8].
        return new String[]{
                KEY_MODE,
                null,
                null,
                null,
                null,
                null,
                KEY_BLUETOOTH_REPORT_MASK,
                KEY_BLUETOOTH_EVENT_MASK,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        // Same 21-slot layout as the keys, so each stored value returns to the slot it was read
        // from.
        String[] result = new String[]{
                getModeStr(),
                null,
                null,
                null,
                null,
                null,
                getBluetoothReportMaskStr(),
                getBluetoothEventMaskStr(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        };
        return result;
    }

    @Override
    public boolean checkParams(String[] params) {
        // The inherited check, which pads params, runs before any index is read. The mode may be
        // empty or "0"/"1". Each mask may be empty or up to 4 hex digits within 0 to FFFF.
        if (super.checkParams(params)) {
            boolean paramsValid = (params[1].length() == 1 || params[1].isEmpty())
                    && params[7].length() <= 4
                    && params[8].length() <= 4
                    && MatcherUtil.matchesRange0_FFFF(params[7])
                    && MatcherUtil.matchesRange0_FFFF(params[8])
                    && MatcherUtil.matchesRange0_1(params[1]);
            return paramsValid;
        }
        return false;
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }

    public static String getModeStr() {
        // The default is "1", so isEnable is true until another mode is stored.
        return TrackAirMMKV.instance().get(KEY_MODE, "1");
    }

    public static String getBluetoothReportMaskStr() {
        // 0x0902 sets bits 1, 8 and 11: the local address, peer role and peer MAC are reported by
        // default, while the peer address type at bit 10 is not.
        return TrackAirMMKV.instance().get(KEY_BLUETOOTH_REPORT_MASK, "0902");
    }

    public static String getBluetoothEventMaskStr() {
        // 0x0003 sets bits 0 and 1, so the BCS and BDS events are both on by default.
        return TrackAirMMKV.instance().get(KEY_BLUETOOTH_EVENT_MASK, "0003");
    }

    public static boolean isEnable() {
        return "1".equals(getModeStr());
    }

    /**
     * Bluetooth Event Mask
     *
     * @param bindex 位下标
     * @return true为使能状态
     */
    private static boolean isEventMaskEnable(int bindex) {
        // The stored text is parsed as base 16 on every call, so a newly stored mask takes effect
        // at once.
        int value = NumberUtils.parseInt(getBluetoothEventMaskStr(), 16);
        return ByteUtils.isBitEnable(value, bindex);
    }

    /**
     * Bluetooth Report Mask
     *
     * @param bindex 位下标
     * @return true为使能状态
     */
    private static boolean isReportMaskEnable(int bindex) {
        // Uses the same bit test as the event mask, applied to the report mask.
        int value = NumberUtils.parseInt(getBluetoothReportMaskStr(), 16);
        return ByteUtils.isBitEnable(value, bindex);
    }

    /**
     * BCS事件是否开启
     */
    public static boolean isBCSEnable() {
        return isEventMaskEnable(0);
    }

    /**
     * BDS事件是否开启
     */
    public static boolean isBDSEnable() {
        return isEventMaskEnable(1);
    }

    /**
     * 发生事件时显示本机蓝牙地址
     */
    public static boolean isBluetoothAddressEnable() {
        return isReportMaskEnable(1);
    }

    /**
     * 发生事件时显示对端的地址类型
     */
    public static boolean isPeerAddressTypeEnable() {
        // Bit 10 is the only one of the four report bits tested here that is cleared in the
        // default mask.
        return isReportMaskEnable(10);
    }

    /**
     * 发生事件时显示对端的角色
     */
    public static boolean isPeerRoleEnable() {
        return isReportMaskEnable(8);
    }

    /**
     * 发生事件时显示对端的MAC地址
     */
    public static boolean isPeerMacAddressEnable() {
        return isReportMaskEnable(11);
    }


}
