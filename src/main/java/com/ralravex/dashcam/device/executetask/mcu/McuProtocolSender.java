/*
 * Sends protocol lines to the MCU through a process-wide singleton and stops further traffic after
 * certain commands. Each accepted send records its command in lastCmd. Once that is SLP, STP, OFF
 * or RST, every later send except RDY and POF is refused. The block lasts until one of those two
 * goes out or reset clears lastCmd.
 */
package com.ralravex.dashcam.device.executetask.mcu;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.communication.CommunicationManager;

/**
 * 部分系统命令，发送之后需要停止发送其他所有类型命令
 */
public class McuProtocolSender {
    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingleInstanceHolder{
        private static final McuProtocolSender instance = new McuProtocolSender();
    }
    public static McuProtocolSender getInstance(){
        return SingleInstanceHolder.instance;
    }
    protected Logger logger = LoggerFactory.getLogger("0903", "McuProtocolSender");

    /**
     * volatile so that the write in reset, which is not synchronized, is seen by send.
     */
    private volatile String lastCmd;

    private McuProtocolSender(){

    }

    public void reset(){
        lastCmd = null;
    }

    public synchronized boolean send(String cmd, String data) {
        // Example: after send(SLP) succeeds, send(LED) returns false and leaves lastCmd at SLP. A
        // later send(RDY) passes, replaces lastCmd and lifts the block.
        if (!ready(cmd) && !pof(cmd)) {
            if (intercept()) {
                logger.Log_f(cmd + ": >>" + data + "<< has bean intercepted!");
                return false;
            }
        }

        // Recorded before sending. True is returned even when recombineData yields null and
        // nothing is written.
        lastCmd = cmd;
        byte[] response = McuUtil.recombineData(data.getBytes());
        sendToSerialPort(response);
        return true;
    }

    private boolean ready(String cmd){
        return McuProtocolConstants.CMD_RDY.equals(cmd);
    }

    private boolean pof(String cmd) {
        return McuProtocolConstants.CMD_POF.equals(cmd);
    }

    private boolean intercept() {
        if (McuProtocolConstants.CMD_SLP.equals(lastCmd)) {
            logger.Log_f("ready to go into sleep mode! The following cmd will not handle!");
            return true;
        } else if (McuProtocolConstants.CMD_STP.equals(lastCmd)) {
            logger.Log_f("ready to go into stop mode! The following cmd will not handle!");
            return true;
        } else if (McuProtocolConstants.CMD_OFF.equals(lastCmd)) {
            logger.Log_f("ready to go into off mode! The following cmd will not handle!");
            return true;
        } else if (McuProtocolConstants.CMD_RST.equals(lastCmd)) {
            logger.Log_f("ready to reboot! The following cmd will not handle!");
            return true;
        }
        return false;
    }

    private void sendToSerialPort(byte[] response){
        if (null != response){
            CommunicationManager.getInstance(Utils.getApp()).sendProtocol(response);
        }
    }
}
