/*
 * Processes the MCU heartbeat. Each valid HBD line records its arrival time in a static field
 * shared by all instances, forwards power and battery readings to McuTaskControlManager, sets the
 * output level from the last field and asks HBDTask to check its timeout. Using that shared
 * timestamp, isTimeout lets other code test whether heartbeats have stopped while the screen is
 * on.
 */
package com.ralravex.dashcam.device.executetask.mcu.message;

import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.RegexUtils;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.task.HBDTask;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.command.CommandPrefix;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageHBD {

    /**
     * @see com.ralravex.dashcam.device.executetask.mcu.task.HBDTask
     */
    @Command("HBD")
    @CommandPrefix("+")
    public static class Ack extends BaseMcuAckMessage {

    }

    /**
     * HBD,Status1,Status2,Status3,Status4,Status5,Batting,Status6
     */
    @Command("HBD")
    public static class At extends BaseMcuAtMessage {

        /**
         * Static and volatile so that the time written on the message thread is seen by any thread
         * calling isTimeout; it stays 0 until the first heartbeat arrives.
         */
        private static volatile long lastHbdTime;

        public static boolean isTimeout() {
            // Example: a last heartbeat at 10000 ms of elapsed realtime and a current time of
            // 12600 give 2600, which reaches the 2500 ms limit, so the result is true if the
            // screen is on and HBDTask is running.
            return ScreenOnOffManager.getInstance().isScreenOn()
                    && !HBDTask.getInstance().isStop()
                    && SystemClock.elapsedRealtime() - lastHbdTime >= 2500;
        }

        public static void resetTimeout() {
            lastHbdTime = SystemClock.elapsedRealtime();
        }

        @Override
        protected void internalDeal() {
            // Refreshed first, before any parsing, so the heartbeat counts as received even if a
            // later step throws.
            resetTimeout();
            int sysType = Integer.parseInt(params[0]);
            int acc = NumberUtils.parseInt(params[2]);
            String powerStatus = params[3];
            int externalVoltage = Integer.parseInt(params[4]);
            int internalVoltage = NumberUtils.parseInt(params[5]);
            // checkParams does not check params[5], so a negative reading is clamped to 0 here.
            if (internalVoltage < 0){
                internalVoltage = 0;
            }
            byte battery = Byte.parseByte(params[6]);
            McuTaskControlManager mcuTaskControlManager = McuTaskControlManager.getInstance();

            mcuTaskControlManager.onPwrChanged(acc, powerStatus, externalVoltage, internalVoltage, battery);

            int gpsAntStatus = NumberUtils.parseInt(params[7],10,-1);
            // An antenna field that parses to -1 is sent on as level 0.
            mcuTaskControlManager.setOutLevel(gpsAntStatus==-1 ? 0 : gpsAntStatus);

            HBDTask.getInstance().checkTimeout();
        }

        @Override
        public boolean checkParams() {
            return params != null
                    && params.length >= 8
                    && Pattern.compile("^[0-3]$").matcher(Objects.requireNonNull(params[0])).matches()
                    && Pattern.compile("^[0-1]$").matcher(Objects.requireNonNull(params[1])).matches()
                    && Pattern.compile("^[0-1]$").matcher(Objects.requireNonNull(params[2])).matches()
                    && Pattern.compile("^[0-9a-fA-F]{1,2}$").matcher(Objects.requireNonNull(params[3])).matches()
                    && RegexUtils.checkNumInRange(params[4], 0, 36000)
                    && RegexUtils.checkNumInRange(params[6], 0, 100)
                    && Pattern.compile("^[0-1]$").matcher(Objects.requireNonNull(params[7])).matches();
        }
    }
}
