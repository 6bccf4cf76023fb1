/*
 * Answers request 0301 with a version line built from the fixed field 1, the fixed tag CV200 and
 * the short modem version.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.galrenex.modemtool.ModemTool;

@Handler("0301")
public class ModemReadHandler extends DQAHandler {

    @Override
    public boolean deal() {

        // For example, a short version V1 gives +VER,1,CV200_V1.
        send(String.format("+VER,%s,%s_%s", "1", "CV200" , ModemTool.getShortModemVersion()), true);
        return true;
    }
}
