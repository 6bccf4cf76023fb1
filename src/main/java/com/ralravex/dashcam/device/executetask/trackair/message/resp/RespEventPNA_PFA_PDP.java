/*
 * Changes only isPFA, which is true just when the command string equals "PFA".
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

public class RespEventPNA_PFA_PDP extends BaseRespMessage {
    @Override
    public boolean isPFA() {
        return "PFA".equals(cmd);
    }
}
