/*
 * Base class for factory-test command handlers. Each subclass reads the inherited params, prefix
 * and cmd fields, and either overrides deal() or supplies a reply through getResponse(); by
 * default deal() defers to the parent's send(). Every send overload ends in send(byte[], boolean),
 * which writes to the communication manager's protocol sender.
 */
package com.ralravex.dashcam.device.executetask.fct.message;

import android.content.Context;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;

import java.io.Serializable;

public abstract class BaseFctMessage extends BaseManageToolMessage implements Serializable {

    protected String TAG = getClass().getSimpleName();

    public boolean deal() {
        return super.send();
    }

    public Context getContext() {
        return Utils.getApp().getApplicationContext();
    }

    public byte[] bytes(String str) {
        return str.getBytes();
    }

    public void send(byte[] value, boolean isOK) {
        // A null payload sends nothing at all, not even the line ending.
        if (value != null) {
            LoggerUtil.d("08", TAG, "send = " + new String(value));
            IProtocolSender protocolSender = CommunicationManager.getInstance(Utils.getApp());
            protocolSender.sendProtocol(value);
            // Each payload is ended with CRLF; with isOK set, "x" goes out as x, CRLF, OK, CRLF.
            protocolSender.sendProtocol("\r\n".getBytes());
            if (isOK)
                protocolSender.sendProtocol(bytes("OK\r\n"));
        }
    }

    public void send(byte[] value) {
        send(value, false);
    }

    public void send(String value) {
        send(bytes(value), false);
    }

    public void send(String value, boolean isOK) {
        send(bytes(value), isOK);
    }

    public void sendError() {
        // The string already ends in CRLF and send appends another, so ERROR is followed by two
        // line endings.
        send(bytes("ERROR\r\n"));
    }

    public void sendOK() {
        send(bytes("OK\r\n"));
    }

    public boolean checkParams() {
        return true;
    }

    public boolean isNeedOk() {
        return true;
    }

    @Override
    public byte[] getResponse() {
        return new byte[0];
    }
}
