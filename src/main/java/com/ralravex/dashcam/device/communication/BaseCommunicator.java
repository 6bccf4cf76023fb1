/*
 * Stream-based ICommunicator: writes are queued and sent by a dedicated thread, while reads block
 * on the input stream in the caller's thread. An optional listener sees every chunk read and every
 * array just before it is written. initBaseCommunicator must run first to supply the streams and
 * start the writer, and release closes both and stops it.
 */
package com.ralravex.dashcam.device.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class BaseCommunicator implements ICommunicator {

    private InputStream mInputStream;
    private OutputStream mOutputStream;
    //透传写数据队列
    public final BlockingQueue<byte[]> mWriteBlock = new ArrayBlockingQueue<>(10, true);

    //读写数据监听
    private volatile OnReadWriteListener mReadWriteListener;
    /**
     * Starts true and is cleared only by release.
     */
    private volatile boolean mRunningFlag = true;
    private volatile Thread mWritingThread;

    public void setReadWriteConsumer(OnReadWriteListener consumer) {
        mReadWriteListener = consumer;
    }

    public void initBaseCommunicator(InputStream inputStream, OutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        //启动写线程
        mWritingThread = new Thread(mWritingRunnable);
        mWritingThread.start();
    }

    @Override
    public void release() {
        if (null != mInputStream) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }

        if (null != mOutputStream) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
        // Set after the streams close; the interrupt then wakes the writer from take so it sees
        // the flag and stops.
        mRunningFlag = false;
        if (null != mWritingThread) {
            mWritingThread.interrupt();
        }
    }

    @Override
    public void writeData(final byte[] bytes) {
        try {
            // Blocks the caller while ten arrays are waiting; if interrupted, the array is not
            // queued.
            mWriteBlock.put(bytes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized int readData(byte[] buffer, int offset, int count) throws IOException {
        // Returns 0 without reading when no stream is set; otherwise returns the stream's count,
        // which is -1 at end of stream and is passed to onRead unchanged.
        int readByte = 0;
        if (null != mInputStream) {
            //阻塞读
            readByte = mInputStream.read(buffer, offset, count);
            if (null != mReadWriteListener) {
                mReadWriteListener.onRead(buffer, readByte);
            }
        }
        return readByte;
    }

    private final Runnable mWritingRunnable = new Runnable() {
        @Override
        public void run() {
            while (mRunningFlag) {
                try {
                    byte[] data = mWriteBlock.take();
                    // Without an output stream, the taken array is dropped and not reported to the
                    // listener.
                    if (null != mOutputStream) {
                        if (null != mReadWriteListener) {
                            mReadWriteListener.onWrite(data);
                        }
                        mOutputStream.write(data, 0, data.length);
                    }
                } catch (Exception e) {
                    // Errors are printed and the loop goes on, so one failed write does not stop
                    // later ones.
                    e.printStackTrace();
                }
            }
        }
    };

    public interface OnReadWriteListener {
        void onWrite(final byte[] bytes);
        void onRead(final byte[] bytes, final int len);
    }
}
