/*
 * Base for management-tool command handlers: subclasses build a reply in getResponse, and send
 * writes it to the device's communication channel followed by CRLF. When the TrackAir AT message
 * registered for the same cmd lists several encode parameters, send sets each value on that
 * message in turn and writes one reply per value. It pauses between writes when the message asks
 * for it.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.utils.base.BaseMessage;

import java.util.List;

public abstract class BaseManageToolMessage extends BaseMessage {

    /**
     * TrackAir message found for this cmd on the last send, with curEncodeParamValue set to the
     * value currently being sent; package-visible.
     */
    BaseAtMessage message;

    @Override
    public boolean sendForResult() {
        send();
        return true;
    }

    @Override
    public boolean send() {
        message = (BaseAtMessage) TrackAirMessageFactory.get("AT+GT", cmd);
        if (message != null && !isOnlySendOnceAtMultiParam()) {
            List<Object> multipleEncodeParam = message.getMultipleEncodeParam();
            if (!CollectionUtils.isEmpty(multipleEncodeParam)) {
                int waitABitWhenMtRead = message.waitABitWhenMtRead();
                for (Object o : multipleEncodeParam) {
                    message.curEncodeParamValue = o;
                    sendToSerialPort();
                    if (waitABitWhenMtRead > 0) {
                        try {
                            Thread.sleep(waitABitWhenMtRead);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            } else {
                sendToSerialPort();
            }
        } else{
            sendToSerialPort();
        }
        return true;
    }

    private void sendToSerialPort() {
        // A null reply writes nothing, not even the CRLF.
        byte[] resp = getResponse();
        if (resp != null) {
            IProtocolSender handler = CommunicationManager.getInstance(Utils.getApp());
            handler.sendProtocol(resp);
            handler.sendProtocol("\r\n".getBytes());
        }
    }

    public abstract byte[] getResponse();

    /**
     * Subclasses return true to write a single reply even when the TrackAir message has several
     * parameters.
     */
    public boolean isOnlySendOnceAtMultiParam() {
        return false;
    }

}
