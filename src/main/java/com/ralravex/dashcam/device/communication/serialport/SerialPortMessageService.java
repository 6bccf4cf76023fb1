/*
 * Runs a message service over a byte channel. On create it picks the communicator: the UART device
 * when McuSelectorUtil.hadMcu() is true, otherwise McuSelectorUtil's app communicator. It then
 * initializes the base service with RalraVexATProtocol. startReceiveRawMsg starts a reader thread
 * that loops while isConnected(). Each chunk it reads goes either to an installed
 * OriginalDataListener, whose reply is written back with CR LF, or into the base class's circle
 * buffer. cleanUp releases and drops the communicator, after which sendData returns false.
 */
package com.ralravex.dashcam.device.communication.serialport;

import android.os.Binder;

import com.ralravex.dashcam.device.communication.AbstractMessageService;
import com.ralravex.dashcam.device.communication.BaseCommunicator;
import com.ralravex.dashcam.device.communication.ICommunicator;
import com.ralravex.dashcam.device.communication.protocol.RalraVexATProtocol;
import com.ralravex.dashcam.device.communication.utils.McuSelectorUtil;

import java.io.IOException;

/**
 * description: 消息服务
 */
public class SerialPortMessageService extends AbstractMessageService {
    private static final String TAG = "SerialPortMessageService";
    /**
     * Device path and BAUDRATE are used only when McuSelectorUtil.hadMcu() is true.
     */
    private static final String UART_PATH = "/dev/ttyHSL2";
    private static final int BAUDRATE = 115200;
    private Thread mReadDataThread = null;
    private ICommunicator mCommunicator;
    private Binder mBinder = new LocalBinder();
    /**
     * Volatile because setters on other threads and the reader thread, which clears it, both touch
     * this field.
     */
    private volatile OriginalDataListener mOriginalDataListener;

    public void setOriginalDataListener(OriginalDataListener originalDataListener) {
        mOriginalDataListener = originalDataListener;
    }

    public void setReadWriteListener(final BaseCommunicator.OnReadWriteListener onReadWriteListener) {
        // Does nothing if the communicator is not a BaseCommunicator or is still null before
        // onCreate.
        if (mCommunicator instanceof BaseCommunicator) {
            ((BaseCommunicator) mCommunicator).setReadWriteConsumer(onReadWriteListener);
        }
    }

    public class LocalBinder extends Binder {

        public SerialPortMessageService getService() {
            return SerialPortMessageService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOriginalDataListener = null;
    }

    public void initService() {
        // SerialPortCommunicator.getInstance returns null when the port cannot be opened; then the
        // reader exits at once and sendData returns false.
        mCommunicator = McuSelectorUtil.hadMcu() ? SerialPortCommunicator.getInstance(UART_PATH, BAUDRATE, 0) : McuSelectorUtil.getAppCommunicator();
        super.initService(new RalraVexATProtocol());
    }
    /**
     * 读串口数据的线程
     */
    private Runnable mReadDataRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCommunicator != null) {
                int size;
                // One array is refilled on every read, so only its first size bytes are valid, and
                // only until the next read.
                byte[] buffer = new byte[1024];
                while (isConnected() && mCommunicator != null) {
                    try {
                        size = mCommunicator.readData(buffer, 0, buffer.length);
                        if (size > 0) {
                            // Reads the volatile field once so a concurrent clear cannot turn it
                            // null between the check and the call.
                            OriginalDataListener listener = mOriginalDataListener;
                            if (listener == null) {
                                writeRawMsgToCircleBuff(buffer, 0, size);
                            } else {
                                byte[] msg = listener.onData(buffer, 0, size);
                                if (msg != null) {
                                    sendData(msg);
                                    // Each listener reply goes out as its bytes followed by a
                                    // separate CR LF write.
                                    sendData(ManageToolProtocolConstants.CR_LR_MASK.getBytes());
                                } else {
                                    // A null reply removes the listener for good, and this chunk
                                    // falls through to normal protocol handling.
                                    mOriginalDataListener = null;
                                    writeRawMsgToCircleBuff(buffer, 0, size);
                                }
                            }
                        } else {
                            // A read of zero or less waits 50 ms so the loop does not spin.
                            Thread.sleep(50);
                        }
                    } catch (InterruptedException e) {
                        // Interrupted by stop or restart: this reader ends.
                        return;
                    } catch (Exception e) {
                        // Other failures are logged, the loop pauses 50 ms and tries again, unless
                        // the pause is interrupted.
                        e.printStackTrace();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }
    };

    @Override
    public Binder getBinder() {
        return mBinder;
    }

    @Override
    public void cleanUp() {
        if (mCommunicator != null) {
            mCommunicator.release();
        }
        // Nulling the field makes the reader loop exit and sendData return false.
        mCommunicator = null;
    }

    @Override
    public void startReceiveRawMsg() {
        if (null != mReadDataThread) {
            // The old reader ends only when it next reaches one of its sleeps, which throw
            // InterruptedException once the interrupt flag is set.
            mReadDataThread.interrupt();
            mReadDataThread = null;
        }
        mReadDataThread = new Thread(mReadDataRunnable);
        mReadDataThread.setName("mReadDataRunnable");
        mReadDataThread.start();
    }

    @Override
    public void stopReceiveRawMsg() {
        if (null != mReadDataThread) {
            mReadDataThread.interrupt();
            mReadDataThread = null;
        }
    }

    /**
     * 向串口发送数据
     *
     * @param msg 发送的数据
     * @return 是否发送成功
     */
    @Override
    public boolean sendData(byte[] msg) {
        if (mCommunicator != null) {
            try {
                // Success means only that writeData threw no IOException.
                mCommunicator.writeData(msg);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 原始数据监听
     */
    public interface OriginalDataListener {
        /**
         * @param byteBuf 监听数据
         * @return 如果返回为NULL就不在处理该消息
         */
        byte[] onData(byte[] byteBuf, int off, int len);
    }
}
