/*
 * Binds a message service to a shared SocketManager. onCreate first registers this service with
 * that manager and then initializes the base service with a TrackAirProtocol. Outgoing bytes from
 * sendData go straight to the manager's send, and in-process clients reach the instance through
 * LocalBinder.getService.
 */
package com.ralravex.dashcam.device.communication.qms;

import android.os.Binder;

import com.ralravex.dashcam.device.communication.AbstractMessageService;
import com.ralravex.dashcam.device.communication.protocol.TrackAirProtocol;
import com.ralravex.dashcam.device.communication.trackair.SocketManager;

/**
 * description: 消息服务
 */
public class QmsService extends AbstractMessageService {
    private final Binder mBinder = new LocalBinder();
    private final SocketManager mSocketManager;

    public QmsService() {
        // Takes the manager from its static getInstance factory, so this service shares whatever
        // instance that factory returns for this argument.
        mSocketManager = SocketManager.getInstance(2);
    }

    public class LocalBinder extends Binder {
        public QmsService getService() {
            return QmsService.this;
        }
    }

    @Override
    public Binder getBinder() {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSocketManager.setService(this);
        initService(new TrackAirProtocol());
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void startReceiveRawMsg() {

    }

    @Override
    public void stopReceiveRawMsg() {

    }

    @Override
    public boolean sendData(byte[] bytes) {
        // Returns the manager's own result unchanged; no retry or buffering happens here.
        return mSocketManager.send(bytes);
    }

}
