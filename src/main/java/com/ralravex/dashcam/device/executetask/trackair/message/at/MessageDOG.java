/*
 * Sets up the AT+GTDOG command, which covers the wake-up mode and the periodic reboot schedule.
 * Values come from the TrackAirMMKV store with defaults. getParamsKeys lists six keys with nulls
 * at positions 1 and 4, and encodeParams returns eleven slots with the same leading layout.
 * checkParams validates the mode, interval, time and report flag. Typed getters parse the strings,
 * and getRebootTime splits an HHMM string into hour and minute.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

/**
 * 低功耗唤醒设置
 */
public class MessageDOG {
    public static class At extends BaseAtMessage {
        @Override
        public String[] getParamsKeys() {
            // There are six keys against eleven encoded slots; positions 6 to 10 of encodeParams
            // are null and have no key here.
            return new String[]{
                    "AT+GTDOGMODE",
                    null,
                    "AT+GTDOGREBOOT_INTERVAL",
                    "AT+GTDOGREBOOT_TIME",
                    null,
                    "AT+GTDOGREPORT_BEFORE_REBOOT"
            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getModeStr(),
                    null,
                    getRebootIntervalStr(),
                    getRebootTimeStr(),
                    null,
                    getReportBeforeRebootStr(),
                    null,
                    null,
                    null,
                    null,
                    null,
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // params[4] may be empty, meaning no reboot time is given; when present it must pass
            // isHHMMValid. params[2] and params[5] are not checked here.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_2(params[1])
                    && MatcherUtil.matchesRange1_30(params[3])
                    && (TextUtils.isEmpty(params[4]) || DateTimeUtil.isHHMMValid(params[4]))
                    && MatcherUtil.matchesRange0_1(params[6]);
        }

        /**
         * 0 -待机唤醒默认关闭
         * 1-待机唤醒启用
         * 2-暗暗报警模式
         * <p>
         * 务必保证"上次停车"功能为OFF
         */
        public static String getModeStr() {
            // The default "1" lies within the 0 to 2 range that checkParams accepts.
            return TrackAirMMKV.instance().get("AT+GTDOGMODE","1");
        }

        public static String getIgnitionFrequencyStr() {
            // Not in the key or encode arrays, so this value is only read, through
            // getIgnitionFrequency.
            return TrackAirMMKV.instance().get("AT+GTDOGIGNITION_FREQUENCY","60");
        }

        public static String getRebootIntervalStr() {
            return TrackAirMMKV.instance().get("AT+GTDOGREBOOT_INTERVAL","7");
        }

        /**
         * 格式是hhmm
         */
        public static String getRebootTimeStr() {
            // The default "0200" is the same time that getRebootTime falls back to.
            return TrackAirMMKV.instance().get("AT+GTDOGREBOOT_TIME","0200");
        }

        public static String getReportBeforeRebootStr() {
            return TrackAirMMKV.instance().get("AT+GTDOGREPORT_BEFORE_REBOOT","1");
        }


        /**
         * 汽车停放时(只有shock没有ACC off)，给设备断电的间隔，让设备进入休眠状态，并通过上报一条定位信息，让电检查SHOCK是否继续出现
         * 如果发现有，就重新启动设备；如果发现没有，就一直休眠。紧急Shock不受这个参数的干扰，会全天监听。
         * <p>
         * 1 - 1 min
         * 2 - 3 min
         * 3 - 5 min
         * 以次类推，每增加1，间隔增加2分钟。
         */
        public static byte getIgnitionFrequency() {
            return NumberUtils.parseByte(getIgnitionFrequencyStr());
        }

        /**
         * 休眠或唤醒前，是否上报一条重启的位置消息
         * 0 - 不上报
         * 1 - 上报
         */
        public static boolean isReportBeforeReboot() {
            return "1".equals(getReportBeforeRebootStr());
        }

        /**
         * 设备休眠/唤醒的时间间隔
         * 1 - 1 day
         * 2 - 2 day
         * 以次类推，每增加1，间隔增加1天
         * 最多30天
         */
        public static byte getRebootInterval() {
            // Accepted values of 1 to 30 fit in a byte.
            return NumberUtils.parseByte(getRebootIntervalStr());
        }

        /**
         * 返回重启时间的小时与分钟，格式无效时返回 02:00
         *
         * @return Pair -> 时分
         */
        public static Pair<Byte, Byte> getRebootTime() {
            String rebootTimeStr = getRebootTimeStr();
            if (!DateTimeUtil.isHHMMValid(rebootTimeStr)) {
                return new Pair<>((byte) 2, (byte) 0);
            }

            // The hour is the first two characters and the minute the rest: "2330" becomes (23,
            // 30).
            return new Pair<>(NumberUtils.parseByte(rebootTimeStr.substring(0, 2)), NumberUtils.parseByte(rebootTimeStr.substring(2)));
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }
    }
}
