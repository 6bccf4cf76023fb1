/*
 * Holds the SIM auto-unlock flag and the PIN in TrackAirMMKV. When the framework decodes a change
 * to either value, decodeParams asks the PIN protocol config to run its unlock. checkParams limits
 * what may be saved, including a guard against using up the last PIN attempt. The settings cannot
 * be reset.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.PinManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.SimStateManager;

import java.util.Objects;

public class MessagePIN {
    public static class At extends BaseAtMessage {
        @Override
        public boolean isSupportReset(byte resetType) {
            return false;
        }

        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    "AT+GTPINENABLE_AUTO-UNLOCK_PIN",
                    "AT+GTPINPIN"
            };
        }

        @Override
        public void decodeParams(String[] params) {
            // 1 and 2 are the indexes of the auto-unlock flag and the PIN. An unchanged command
            // does not trigger an unlock.
            if (isParamsChanged(1, 2)) {
                //如果autoUnlock或Pin码有变更，就直接走解锁流程
                ProtocolControl.get(IProtocolConfig.PIN.class).unlock();
            }
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getAutoUnlockStr(),
                    getPin(),
                    null,
                    null,
                    null,
                    null,
                    null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            String autoUnlockStr = params[1];
            String pinStr = params[2];
            //如果设置了auto unlock，但是Pin码格式不正确，就不能设置！
            if ("1".equals(autoUnlockStr)) {
                if (!MatcherUtil.matchesPIN(pinStr)) {
                    return false;
                }
            }

            // A PIN that is present must always be well-formed, even when auto-unlock is off.
            if (!pinStr.isEmpty()) {
                if (!MatcherUtil.matchesPIN(pinStr)) {
                    return false;
                }
            }

            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_1(autoUnlockStr)
                    //在请求PIN码状态下
                    //如果用户要打开auto unlock，而且已保存的pin和用户输入的pin不符的话，就去检查剩余的尝试次数
                    && (!SimStateManager.getInstance().isPinRequired()
                    || !"1".equals(autoUnlockStr)
                    || Objects.equals(pinStr, getPin())
                    || PinManager.getAttemptsRemaining(TelephonyAndSms.getSimIccId()) > 1);
        }

        public static boolean isAutoUnlock() {
            // Only "1" counts as enabled; the default "0" and any other stored text mean off.
            return "1".equals(getAutoUnlockStr());
        }

        public static String getAutoUnlockStr() {
            return TrackAirMMKV.instance().get("AT+GTPINENABLE_AUTO-UNLOCK_PIN", "0");
        }

        public static String getPin() {
            return TrackAirMMKV.instance().get("AT+GTPINPIN");
        }
    }
}
