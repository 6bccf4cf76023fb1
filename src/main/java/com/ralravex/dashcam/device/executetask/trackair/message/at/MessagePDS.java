/*
 * Keeps the PDS mode and hex mask in TrackAirMMKV and links them to PDSManager. encodeParams
 * reports the stored values, but a stored mode 2 is replaced by the last real mode.
 * getParamsValues reacts to an incoming mode by clearing or resetting PDSManager state before
 * returning the params unchanged. The static isSave* helpers test single bits of the mask for
 * other code to read.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.PDSManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessagePDS {
    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTPDSMODE",
                    "AT+GTPDSMASK"
            };
        }

        @Override
        public String[] encodeParams() {
            //当PDS Mode为Mode2时，额外做一个特殊处理
            String modeStr = getModeStr();
            // Eight slots, of which only mode and mask are filled; the rest stay null.
            String[] encodeParams = new String[8];
            // Mode 2 is never reported as is. The last mode from PDSManager is sent instead, and
            // if that is also 2 the value falls back to 1. For example, stored 2 with last 0
            // reports "0".
            if (PDSMode.RESET_LOGICAL_STATES_LIST == NumberUtils.parseByte(modeStr)) {
                //说明当前是Mode 2，需要恢复到Last Mode再上报服务器
                byte lastPdsMode = PDSManager.getLastPdsMode();
                if (PDSMode.RESET_LOGICAL_STATES_LIST == lastPdsMode) {
                    lastPdsMode = PDSMode.PRESERVE_SPECIAL_DEVICE_LOGICAL_STATE;
                }
                encodeParams[0] = String.valueOf(lastPdsMode);
            } else {
                encodeParams[0] = modeStr;
            }
            encodeParams[1] = getMaskStr();
            return encodeParams;
        }

        @Override
        public String[] getParamsValues() {
            // params[1] is the incoming mode. The stored mode read by getPDSMode below is whatever
            // was in storage when this runs.
            String mode = params[1];
            byte modeInt = NumberUtils.parseByte(mode);
            // Mode 1 has no case here, so it causes no PDSManager side effect.
            switch (modeInt) {
                case PDSMode.DISABLE: {
                    //清理内存
                    PDSManager.clearState();
                    break;
                }
                case PDSMode.RESET_LOGICAL_STATES_LIST: {
                    //复位DSM状态到Mode 2
                    byte lastMode = getPDSMode();
                    if (PDSMode.RESET_LOGICAL_STATES_LIST == lastMode) {
                        lastMode = PDSManager.getLastPdsMode();
                        if (PDSMode.RESET_LOGICAL_STATES_LIST == lastMode) {
                            lastMode = PDSMode.PRESERVE_SPECIAL_DEVICE_LOGICAL_STATE;
                        }
                    }
                    PDSManager.resetLogicalStatesList(lastMode);
                    break;
                }
            }
            return params;
        }

        @Override
        public boolean checkParams(String[] params) {
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_2(params[1])
                    && MatcherUtil.matchesRange0_FFFF(params[2]);
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PDSMode {
            byte DISABLE = 0x0;
            byte PRESERVE_SPECIAL_DEVICE_LOGICAL_STATE = 0x1;
            byte RESET_LOGICAL_STATES_LIST = 0x2;
        }

        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTPDSMODE", "1");
        }

        public static String getMaskStr() {
            return TrackAirMMKV.instance().get("AT+GTPDSMASK", "007F");
        }

        private static boolean isMaskEnable(int bitPos) {
            // The mask is parsed as base-16. The default "007F" (127) sets bits 0 to 6, so GEO,
            // last-known position and ignition are on, while bits 8, 9 and 10 (SSR, main power,
            // PEO) are off.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getMaskStr(), 16), bitPos);
        }

        public static boolean isSaveGEO() {
            return isMaskEnable(0);
        }

        public static boolean isSaveLastKnownPos() {
            return isMaskEnable(3);
        }

        public static boolean isSaveIgnition() {
            return isMaskEnable(4);
        }

        public static boolean isSaveSSR() {
            return isMaskEnable(8);
        }

        public static boolean isSaveMainPower() {
            return isMaskEnable(9);
        }

        public static boolean isSavePEO() {
            return isMaskEnable(10);
        }

        public static byte getPDSMode() {
            return NumberUtils.parseByte(getModeStr());
        }

        public static void changePDSMode(byte pdsMode) {
            // Writes straight to storage with no range check, so callers must pass 0, 1 or 2.
            TrackAirMMKV.instance().save("AT+GTPDSMODE", String.valueOf(pdsMode));
        }
    }
}
