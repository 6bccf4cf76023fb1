/*
 * Handles control 20 of command 9016 by switching the camera night mode through the shared Gpio.
 * It accepts it only when the third parameter is "0" or "1". It initialises the GPIO before each
 * switch and replies dqa_cammera20_ok, or sends an error when the parameters are rejected.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import android.text.TextUtils;

import com.rensabex.Gpio;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * <pre>
 *      desc   : 摄像机红外
 * </pre>
 */
@Handler(control = "20", value = "9016")
public class CameraInfraredHandler extends DQAHandler {
    @Override
    public boolean deal() {
        if (checkParams()) {
            Gpio.getSharedGpio().initGPIO();
            // Once checkParams() passes, params[2] is exactly "0" or "1", so one of the two
            // branches below always runs and replies.
            String param = params[2];
            if (TextUtils.equals("1", param)) {
                Gpio.getSharedGpio().setNightMode(true);
                send("dqa_cammera20_ok", true);
            } else if (TextUtils.equals("0", param)) {
                Gpio.getSharedGpio().setNightMode(false);
                send("dqa_cammera20_ok", true);
            }
        } else {
            sendError();
        }
        // Returns false on every path, including a successful switch.
        return false;
    }

    @Override
    public boolean checkParams() {
        // It needs exactly three params, and the third must be a single character 0 or 1. For
        // example, "1" passes, while "10" or "2" fail. requireNonNull throws rather than returning
        // false when the third param is null.
        return params != null && params.length == 3 && Pattern.compile("^[0-1]$").matcher(Objects.requireNonNull(params[2])).matches();
    }
}
