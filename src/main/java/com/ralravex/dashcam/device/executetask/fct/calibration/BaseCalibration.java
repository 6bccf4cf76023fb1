/*
 * Gives calibration classes a logger named after the subclass and helpers that write text replies
 * through the protocol sender.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;

public abstract class BaseCalibration {
    protected Logger logger = LoggerFactory.getLogger("08", getClass().getSimpleName());
    /**
     * Null or empty text sends nothing; otherwise the text, CRLF and, with isLog true, OK CRLF go
     * out as separate writes in the platform default charset.
     */
    protected void send(String response,boolean isLog){
        if(!TextUtils.isEmpty(response)){
            IProtocolSender sender = CommunicationManager.getInstance(Utils.getApp());
            sender.sendProtocol(response.getBytes());
            sender.sendProtocol("\r\n".getBytes());
            if (isLog) sender.sendProtocol("OK\r\n".getBytes());
        }
    }
    /**
     * Both helpers send without the extra OK line.
     */
    protected void sendError() {
            send("ERROR",false);
    }

    protected void sendOK(){
        send("OK",false);
    }
}
