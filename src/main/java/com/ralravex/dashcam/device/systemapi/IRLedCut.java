/*
 * Switches an infrared LED and an IR cut filter by writing 1 or 0 to two sysfs GPIO control nodes
 * through a non-root shell, and reads their current values back with cat. Every public method
 * sends one fixed command through exeCommand. The query methods therefore return nothing, and
 * their value appears only in the log.
 */
package com.ralravex.dashcam.device.systemapi;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ShellUtils;

public class IRLedCut {

    private static final String TAG = "IRLedCut";

    private static final String IR_LED_CTRL_PATH = "/sys/galrenex_control/gpio_ir_led_ctrl";
    private static final String IR_CUT_CTRL_PATH = "/sys/galrenex_control/gpio_ir_cut_ctrl";

    /**
     * Each command relies on shell redirection, so it only takes effect when the shell user may
     * write the node; 1 switches on and 0 switches off.
     */
    private static final String OPEN_IR_LED_CTRL_CMD = "echo 1 > " + IR_LED_CTRL_PATH;
    private static final String CLOSE_IR_LED_CTRL_CMD = "echo 0 > " + IR_LED_CTRL_PATH;
    private static final String QUERY_IR_LED_STATS_CMD = "cat " + IR_LED_CTRL_PATH;
    private static final String OPEN_IR_CUT_CTRL_CMD = "echo 1 > " + IR_CUT_CTRL_PATH;
    private static final String CLOSE_IR_CUT_CTRL_CMD = "echo 0 > " + IR_CUT_CTRL_PATH;
    private static final String QUERY_IR_CUT_STATS_CMD = "cat " + IR_CUT_CTRL_PATH;

    // open infrared light emitting diode
    public static void openIRLed() {
        exeCommand(OPEN_IR_LED_CTRL_CMD);
    }

    // close infrared light emitting diode
    public static void closeIRLed() {
        exeCommand(CLOSE_IR_LED_CTRL_CMD);
    }

    // log whether infrared light emitting diode is open
    public static void isIRLedOpened() {
        exeCommand(QUERY_IR_LED_STATS_CMD);
    }

    // open IR cut filter
    public static void openIRCut() {
        exeCommand(OPEN_IR_CUT_CTRL_CMD);
    }

    // close IR cut filter
    public static void closeIRCut() {
        exeCommand(CLOSE_IR_CUT_CTRL_CMD);
    }

    // log whether IR cut filter is open
    public static void isIRCut() {
        exeCommand(QUERY_IR_CUT_STATS_CMD);
    }

    /**
     * Logs the string form of the command result under module code "06" and returns nothing, so
     * callers cannot tell whether a write took effect.
     */
    private static void exeCommand(String command) {
        ShellUtils.CommandResult commandResult = ShellUtils.execCmd(command, false);
        LoggerUtil.i("06", TAG, commandResult.toString());
    }
}
