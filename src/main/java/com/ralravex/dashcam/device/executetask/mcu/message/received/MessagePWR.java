/*
 * Handles power status lines from the MCU. After checkParams passes, internalDeal hands the work
 * to the executor from DispatchExecutor.getWORK(). That task reads the charge flag, power status
 * code, two voltages and battery level from params, passes them to
 * McuTaskControlManager.onPwrChanged and then replies OK, so deal returns before the reply is
 * sent. ChargeStatus and PowerStatus are source-only annotations listing named codes.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.received;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.RegexUtils;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAtMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * <pre>
 * desc   : 电源状态
 * </pre>
 */
public class MessagePWR {

    /**
     * 充电状态
     */
    @IntDef({
            ChargeStatus.IDE,
            ChargeStatus.CHARGING,
    })
    @Retention(RetentionPolicy.SOURCE)
   public @interface ChargeStatus {
        int IDE = 0x0;
        int CHARGING = 0x01;
    }

    /**
     * Power status
     */
    @StringDef({
            PowerStatus.UNKNOWN,

            PowerStatus.EXTERNAL_POWER_CONNECTED,
            PowerStatus.EXTERNAL_POWER_LOW_WARN,
            PowerStatus.EXTERNAL_POWER_SHUTDOWN_WARN,

            PowerStatus.BACKUP_POWER_CONNECTED,
            PowerStatus.BACKUP_POWER_LOW_WARN,
            PowerStatus.BACKUP_POWER_SHUTDOWN_WARN,

    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface PowerStatus {
        // The codes are strings because the power status field is passed on as raw text, which
        // checkParams allows as one or two hex digits. The numbering is not grouped by source: for
        // example, external shutdown is "6" and backup shutdown is "5".
        String UNKNOWN = "0";

        String EXTERNAL_POWER_CONNECTED = "1";
        String EXTERNAL_POWER_LOW_WARN = "2";
        String EXTERNAL_POWER_SHUTDOWN_WARN = "6";

        String BACKUP_POWER_CONNECTED = "3";
        String BACKUP_POWER_LOW_WARN = "4";
        String BACKUP_POWER_SHUTDOWN_WARN = "5";
    }


    /**
     * PWR,Status1,Status2,Status3,Current1,Status4,Value1,Status6,Status7,Batting
     *
     */
    @Command("PWR")
    public static class At extends BaseMcuAtMessage {

        @Override
        public void internalDeal() {
            // Parsing and the reply run on the worker thread, so params are read when the task
            // runs, not when deal is called.
            DispatchExecutor.getWORK().execute(new Runnable() {
                @Override
                public void run() {
                    // checkParams validates fields 0, 1, 4 and 5, but this code does not use them.
                    int charge = NumberUtils.parseInt(params[2]);

                    String powerType = params[3];
                    int totalVoltage = Integer.parseInt(params[6]);
                    int realTimeVoltage = Integer.parseInt(params[7]);
                    byte battery = Byte.parseByte(params[8]);

                    McuTaskControlManager.getInstance().onPwrChanged(charge,powerType,totalVoltage,realTimeVoltage,battery);
                    resultOk();
                }
            });
        }

        @Override
        public boolean checkParams() {
            // Needs at least nine fields: three 0/1 flags, a power status of one or two hex
            // digits, three voltages checked against the bounds 0 and 36000, a non-negative number
            // at index 5, and a battery level checked against the bounds 0 and 100.
            return params != null
                    && params.length >= 9
                    && Pattern.compile("^[0-1]$")
                    .matcher(Objects.requireNonNull(params[0])).matches()
                    && Pattern.compile("^[0-1]$")
                    .matcher(Objects.requireNonNull(params[1])).matches()
                    && Pattern.compile("^[0-1]$")
                    .matcher(Objects.requireNonNull(params[2])).matches()
                    && Pattern.compile("^[0-9a-fA-F]{1,2}$")
                    .matcher(Objects.requireNonNull(params[3])).matches()
                    && checkVoltage(params[4])
                    && Long.parseLong(Objects.requireNonNull(params[5])) >= 0
                    && checkVoltage(params[6])
                    && checkVoltage(params[7])
                    && RegexUtils.checkNumInRange(params[8], 0, 100);
        }

        private boolean checkVoltage(String battery) {
            return RegexUtils.checkNumInRange(battery, 0, 36000);
        }

    }
}
