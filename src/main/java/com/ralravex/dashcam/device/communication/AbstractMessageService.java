/*
 * Android Service base that owns one message handle and connects it to transport hooks supplied by
 * a subclass. The subclass calls initService with its protocol, feeds received bytes through
 * writeRawMsgToCircleBuff, and implements start, stop, send and cleanup. The inner handle calls
 * those hooks back from its own threads.
 */
package com.ralravex.dashcam.device.communication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralravex.dashcam.device.communication.protocol.IProtocol;

import io.netty.buffer.ByteBuf;

public abstract class AbstractMessageService extends Service {
    private static final String TAG = "AbstractMessageService";

    private DefaultMessageHandle mMessageHandle;

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Must run before the other methods that use the handle, since they dereference mMessageHandle
     * without a null check; each call builds a new handle.
     */
    public void initService(IProtocol protocol) {
        mMessageHandle = new DefaultMessageHandle(this);
        mMessageHandle.init(protocol);
    }

    public void notifyDisConnected() {
        mMessageHandle.disconnectCleanUp();
    }

    @Override
    public void onDestroy() {
        mMessageHandle.disconnectCleanUp();

        super.onDestroy();
    }

    public void writeRawMsgToCircleBuff(byte[] buff, int offset, int len) {
        mMessageHandle.writeRawMsgToCircleBuff(buff, offset, len);
    }

    public void writeRawMsgToCircleBuff(ByteBuf byteBuf, int len) {
        mMessageHandle.writeRawMsgToCircleBuff(byteBuf, len);
    }

    public abstract Binder getBinder();

    /** 开始接收原始数据 */
    public abstract void startReceiveRawMsg();

    /** 停止接收原始数据 */
    public abstract void stopReceiveRawMsg();

    public abstract boolean sendData(byte[] data);

    public abstract void cleanUp();

    public void setProtocolDistributeListener(IProtocolDistributeListener l) {
        mMessageHandle.setProtocolDistributeListener(l);
    }

    public boolean isConnected() {
        // Reads the handle's volatile flag, so it reflects disconnectCleanUp as soon as that runs,
        // from either notifyDisConnected or onDestroy.
        return mMessageHandle.mIsConnected;
    }

    /**
     * Adapts the handle's abstract hooks back onto the enclosing service; the boolean result of
     * the service's sendData is discarded.
     */
    private class DefaultMessageHandle extends AbstractMessageHandle {
        private AbstractMessageService mAbstractMessageService;

        public DefaultMessageHandle(AbstractMessageService service) {
            mAbstractMessageService = service;
        }

        @Override
        public void cleanUp() {
            mAbstractMessageService.cleanUp();
        }

        @Override
        public void startReceiveRawMsg() {
            mAbstractMessageService.startReceiveRawMsg();
        }

        @Override
        public void stopReceiveRawMsg() {
            mAbstractMessageService.stopReceiveRawMsg();
        }

        @Override
        public void sendData(byte[] data) {
            mAbstractMessageService.sendData(data);
        }
    }
}
