/*
 * Android service for type 4. On creation it registers itself with that type's SocketManager, so
 * received data reaches its buffer, and then initialises with its protocol. sendData forwards
 * bytes to SocketManager.send. The receive start and stop hooks and cleanUp do nothing here.
 */
package com.ralravex.dashcam.device.communication.trackair;

import android.os.Binder;

import com.ralravex.dashcam.device.communication.AbstractMessageService;
import com.ralravex.dashcam.device.communication.protocol.TrackAirProProtocol;

public class TrackAirProService extends AbstractMessageService {

    private final Binder mBinder = new LocalBinder();

    /**
     * Type 4 matches the type the codecs use to look up this manager for received data. It is also
     * the only type isBinMsg can classify as binary.
     */
    private final SocketManager mSocketManager = SocketManager.getInstance(4);

    @Override
    public Binder getBinder() {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before anything is received, because writeToBuf uses the service without a
        // null check.
        mSocketManager.setService(this);
        initService(new TrackAirProProtocol());
    }

    public class LocalBinder extends Binder {
        public TrackAirProService getService() {
            return TrackAirProService.this;
        }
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
        return mSocketManager.send(bytes);
    }
}
