/*
 * Binds four local Android services (serial port, TrackAir, TrackAirPro and QMS) and routes
 * outgoing protocol bytes to the one the caller names. Each bind method starts an asynchronous
 * bind. The matching inner ServiceConnection later stores the service in a volatile field, gives
 * it the caller's distribute listener and then fires the caller's connected callback. Until that
 * callback runs, and again after a disconnect clears the field, the matching isXInit check returns
 * false and sendProtocol for that type logs an error and returns false.
 */
package com.ralravex.dashcam.device.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.communication.qms.QmsService;
import com.ralravex.dashcam.device.communication.serialport.SerialPortMessageService;
import com.ralravex.dashcam.device.communication.trackair.TrackAirProService;
import com.ralravex.dashcam.device.communication.trackair.TrackAirService;

public class CommunicationManager implements IProtocolSender {
    private static final String TAG = "CommunicationManager";

    /**
     * Group tag that every LoggerUtil call in this class passes along with TAG.
     */
    private static final String LOG_GROUP = "F0";

    /**
     * These fields are volatile because the ServiceConnection callbacks write them while
     * sendProtocol and the isXInit checks read them, possibly on other threads. Null means the
     * service is not bound yet or has disconnected.
     */
    private volatile SerialPortMessageService mSerialPortMessageService = null;
    private volatile TrackAirService mTrackAirService = null;
    private volatile TrackAirProService mTrackAirProService = null;
    private volatile QmsService mQmsService = null;

    /**
     * Every bindService call uses this context, which comes from the first getInstance call.
     */
    private final Context mContext;

    private static CommunicationManager sInstance;

    private CommunicationManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the single instance lazily under the class lock. The context argument is used only
     * on the first call and is ignored afterwards.
     */
    public static synchronized CommunicationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CommunicationManager(context);
        }
        return sInstance;
    }

    /**
     * Each isXInit check becomes true once its connection has stored a service, and turns false
     * again after onServiceDisconnected clears it.
     */
    public boolean isSerialPortInit() {
        return null != mSerialPortMessageService;
    }

    /**
     * Returns null before the bind completes or after a disconnect.
     */
    public SerialPortMessageService getSerialPortMessageService() {
        return mSerialPortMessageService;
    }

    public boolean isTrackAirInit() {
        return null != mTrackAirService;
    }

    public boolean isTrackAirProInit() {
        return null != mTrackAirProService;
    }

    public boolean isQmsInit() {
        return null != mQmsService;
    }

    /**
     * Starts an asynchronous bind with BIND_AUTO_CREATE, which also creates the service if it is
     * not running. The listener and callback are held by the new connection and applied only when
     * onServiceConnected fires. The null check skips a service that is already connected. A second
     * call made before the first connection arrives issues another bindService with its own
     * connection.
     */
    public void bindSerialPortMessageService(IProtocolDistributeListener distributeListener,
        IServiceConnected serviceConnectedCallback) {
        if (null == mSerialPortMessageService) {
            SerialPortMsgServiceConnection serialPortMsgServiceConnection
                = new SerialPortMsgServiceConnection(distributeListener,
                serviceConnectedCallback);
            Intent it = new Intent(mContext, SerialPortMessageService.class);
            mContext.bindService(it, serialPortMsgServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Follows the same pattern for TrackAirService. Its connection calls the callback without a
     * null check, so the callback must be non-null.
     */
    public void bindTrackAirService(IProtocolDistributeListener distributeListener,
        IServiceConnected serviceConnectedCallback) {
        if (null == mTrackAirService) {
            TrackAirServiceConnection trackAirServiceConnection
                = new TrackAirServiceConnection(distributeListener,
                serviceConnectedCallback);
            Intent it = new Intent(mContext, TrackAirService.class);
            mContext.bindService(it, trackAirServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Follows the same pattern for TrackAirProService. The callback must be non-null here too.
     */
    public void bindTrackAirProService(IProtocolDistributeListener distributeListener,
        IServiceConnected serviceConnectedCallback) {
        if (null == mTrackAirProService) {
            TrackAirProServiceConnection trackAirProServiceConnection
                = new TrackAirProServiceConnection(distributeListener,
                serviceConnectedCallback);
            Intent it = new Intent(mContext, TrackAirProService.class);
            mContext.bindService(it, trackAirProServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Follows the same pattern for QmsService. The callback must be non-null.
     */
    public void bindQmsService(IProtocolDistributeListener distributeListener,
        IServiceConnected serviceConnectedCallback) {
        if (null == mQmsService) {
            QmsServiceConnection qmsServiceConnection
                = new QmsServiceConnection(distributeListener,
                serviceConnectedCallback);
            Intent it = new Intent(mContext, QmsService.class);
            mContext.bindService(it, qmsServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sends the bytes to the service for the given type and returns that service's sendData
     * result. If that service is not connected, it logs an error and returns false. TYPE_SMS and
     * any other unlisted type fall to default and return false without logging.
     */
    @Override
    public boolean sendProtocol(byte[] protocol, @Type int type) {
        switch (type) {
            case TYPE_SERIAL_PORT: {
                if (null != mSerialPortMessageService) {
                    return mSerialPortMessageService.sendData(protocol);
                } else {
                    LoggerUtil.e(LOG_GROUP, TAG, "send to serial port error");
                }
                break;
            }
            case TYPE_TRACK_AIR: {
                if (null != mTrackAirService) {
                    return mTrackAirService.sendData(protocol);
                } else {
                    LoggerUtil.e(LOG_GROUP, TAG, "send to track air error");
                }
                break;
            }
            case TYPE_TRACK_AIR_PRO: {
                if (null != mTrackAirProService) {
                    return mTrackAirProService.sendData(protocol);
                } else {
                    LoggerUtil.e(LOG_GROUP, TAG, "send to track air pro error");
                }
                break;
            }
            case TYPE_QMS: {
                if (null != mQmsService) {
                    return mQmsService.sendData(protocol);
                } else {
                    LoggerUtil.e(LOG_GROUP, TAG, "send to qms error");
                }
                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Keeps the caller's listener and callback until the system reports that the serial port
     * service is bound.
     */
    private class SerialPortMsgServiceConnection implements ServiceConnection {
        private final IProtocolDistributeListener mDistributeListener;
        private final IServiceConnected mServiceConnected;

        public SerialPortMsgServiceConnection(IProtocolDistributeListener distributeListener,
            IServiceConnected serviceConnected) {
            mDistributeListener = distributeListener;
            mServiceConnected = serviceConnected;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LoggerUtil.d(LOG_GROUP, TAG, "SerialPortServiceConnected");
            // The cast requires a SerialPortMessageService.LocalBinder; any other binder throws
            // ClassCastException.
            SerialPortMessageService.LocalBinder serialPortMessageServiceBinder
                = (SerialPortMessageService.LocalBinder) service;
            mSerialPortMessageService = serialPortMessageServiceBinder.getService();
            if (null != mSerialPortMessageService) {
                // The listener is installed before the callback runs, so the service already has
                // it when caller code reacts to the connection. Only this connection accepts a
                // null callback.
                mSerialPortMessageService.setProtocolDistributeListener(mDistributeListener);

                if (null != mServiceConnected) {
                    mServiceConnected.onServiceConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtil.e(LOG_GROUP, TAG, "SerialPortServiceDisconnected");
            // Clearing the field makes isSerialPortInit false and makes sendProtocol fail for this
            // type. If the system reconnects this connection, onServiceConnected runs again and
            // restores the field.
            mSerialPortMessageService = null;
        }
    }

    private class TrackAirServiceConnection implements ServiceConnection {
        private final IProtocolDistributeListener mDistributeListener;
        private final IServiceConnected mServiceConnected;

        public TrackAirServiceConnection(IProtocolDistributeListener distributeListener,
            IServiceConnected serviceConnected) {
            mDistributeListener = distributeListener;
            mServiceConnected = serviceConnected;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LoggerUtil.d(LOG_GROUP, TAG, "TrackAirServiceConnected");
            // The cast requires TrackAirService.LocalBinder; otherwise it throws
            // ClassCastException.
            TrackAirService.LocalBinder trackAirMessageServiceBinder
                = (TrackAirService.LocalBinder) service;
            mTrackAirService = trackAirMessageServiceBinder.getService();
            if (null != mTrackAirService) {
                mTrackAirService.setProtocolDistributeListener(mDistributeListener);
                mServiceConnected.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtil.e(LOG_GROUP, TAG, "TrackAirServiceDisconnected");
            mTrackAirService = null;
        }
    }

    private class TrackAirProServiceConnection implements ServiceConnection {
        private final IProtocolDistributeListener mDistributeListener;
        private final IServiceConnected mServiceConnected;

        public TrackAirProServiceConnection(IProtocolDistributeListener distributeListener,
            IServiceConnected serviceConnected) {
            mDistributeListener = distributeListener;
            mServiceConnected = serviceConnected;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LoggerUtil.d(LOG_GROUP, TAG, "TrackAirProServiceConnected");
            // The cast requires TrackAirProService.LocalBinder.
            TrackAirProService.LocalBinder trackAirProMessageServiceBinder
                = (TrackAirProService.LocalBinder) service;
            mTrackAirProService = trackAirProMessageServiceBinder.getService();
            if (null != mTrackAirProService) {
                mTrackAirProService.setProtocolDistributeListener(mDistributeListener);
                mServiceConnected.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtil.e(LOG_GROUP, TAG, "TrackAirProServiceDisconnected");
            mTrackAirProService = null;
        }
    }

    private class QmsServiceConnection implements ServiceConnection {
        private final IProtocolDistributeListener mDistributeListener;
        private final IServiceConnected mServiceConnected;

        public QmsServiceConnection(IProtocolDistributeListener distributeListener,
            IServiceConnected serviceConnected) {
            mDistributeListener = distributeListener;
            mServiceConnected = serviceConnected;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LoggerUtil.d(LOG_GROUP, TAG, "QmsServiceConnected");
            // The cast requires QmsService.LocalBinder.
            QmsService.LocalBinder qmsMessageServiceBinder
                = (QmsService.LocalBinder) service;
            mQmsService = qmsMessageServiceBinder.getService();
            if (null != mQmsService) {
                mQmsService.setProtocolDistributeListener(mDistributeListener);
                mServiceConnected.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtil.e(LOG_GROUP, TAG, "QmsServiceDisconnected");
            mQmsService = null;
        }
    }
}
