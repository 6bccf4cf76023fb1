/*
 * Turns a raw byte stream into protocol frames and back, using three worker threads that init
 * starts. The receiving side writes incoming bytes into a ring buffer. The analyse thread reads
 * them one at a time and asks IProtocol whether the bytes so far form a complete frame; complete
 * frames go to a ten-slot queue, and the distribute thread hands each one to the listener.
 * Outgoing frames pass through a second ten-slot queue to the write thread, which calls the
 * subclass's sendData. All loops run while mIsConnected is true, and disconnectCleanUp clears it
 * and interrupts them.
 */
package com.ralravex.dashcam.device.communication;

import android.util.Log;

import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.communication.protocol.IProtocol;

import io.netty.buffer.ByteBuf;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class AbstractMessageHandle {
    private static final String TAG = "AbstractMessageHandle";
    private IProtocol mProtocol;
    private final boolean mIsDebug = false;
    private Thread mDistributeThread = null;
    private Thread mAnalyseMsgThread = null;
    private Thread mWriteMsgThread = null;
    private BlockingQueue<byte[]> mReceivedProtocalBlockingQueue = null;
    private BlockingQueue<byte[]> mWriteBlockingQueue = null;

    /* 读取缓冲区 */
    private CircleBuff mCircleBuff = null;

    /**
     * Capacity passed to the ring buffer: 10 * 1024 = 10240.
     */
    private static final int BUFF_SIZE = 10 * 1024;
    /**
     * Upper bound on one frame, 4 * 1024 + 4 = 4100 bytes, which is also the size of the analyse
     * thread's scratch array.
     */
    private static final short MAX_RECV_DATA_SIZE = 1024 * 4 + 4;

    /**
     * Public so AbstractMessageService can report connection state; volatile so the worker loops
     * see the change made by disconnectCleanUp.
     */
    public volatile boolean mIsConnected = false;

    private IProtocolDistributeListener mProtocolDistributeListener = null;

    /**
     * Can be called again to restart: the queues and ring buffer are replaced, and old threads are
     * interrupted but not waited for. The flag is set first because each loop exits at once while
     * it is false. startReceiveRawMsg runs last so raw data only arrives once the buffer and
     * threads exist.
     */
    public void init(IProtocol protocol) {
        this.mProtocol = protocol;

        mIsConnected = true;

        //收到的等待处理的协议队列，长度为10
        if (null != this.mReceivedProtocalBlockingQueue) {
            this.mReceivedProtocalBlockingQueue.clear();
            this.mReceivedProtocalBlockingQueue = null;
        }

        //待发送的协议队列，长度为10
        if (null != this.mWriteBlockingQueue) {
            this.mWriteBlockingQueue.clear();
            this.mWriteBlockingQueue = null;
        }

        // Both queues hold at most ten frames and use fair ordering for blocked threads; when a
        // queue is full, put blocks the caller.
        this.mReceivedProtocalBlockingQueue = new ArrayBlockingQueue<>(10, true);
        this.mWriteBlockingQueue = new ArrayBlockingQueue<>(10, true);

        //从底层收到的协议会在此重新拼接，等待第一步分析
        if (null != mCircleBuff) {
            mCircleBuff.clear();
            mCircleBuff = null;
        }
        mCircleBuff = new CircleBuff(BUFF_SIZE);

        //从原始数据中分析协议，
        if (mAnalyseMsgThread != null) {
            mAnalyseMsgThread.interrupt();
            mAnalyseMsgThread = null;
        }
        mAnalyseMsgThread = new Thread(mAnalyseMsgRunnable);
        mAnalyseMsgThread.setName("mAnalyseMsgThread");
        mAnalyseMsgThread.start();

        //发送协议的写线程启动
        if (null != this.mWriteMsgThread) {
            mWriteMsgThread.interrupt();
            mWriteMsgThread = null;
        }
        mWriteMsgThread = new Thread(mWriteMsgRunnable);
        mWriteMsgThread.setName("mWriteMsgThread");
        mWriteMsgThread.start();

        //处理queue中的协议数据，分发
        if (null != this.mDistributeThread) {
            mDistributeThread.interrupt();
            mDistributeThread = null;
        }

        mDistributeThread = new Thread(mDistributeRunnable);
        mDistributeThread.setName("mDistributeThread");
        mDistributeThread.start();

        startReceiveRawMsg();
    }

    /** 断开时停止接收并清理消息队列 */
    public void disconnectCleanUp() {
        // Cleared before the interrupts so that threads woken from a blocking call find the loop
        // condition false and leave.
        mIsConnected = false;

        if (null != mAnalyseMsgThread) {
            mAnalyseMsgThread.interrupt();
        }
        if (null != mWriteMsgThread) {
            mWriteMsgThread.interrupt();
        }
        if (null != mDistributeThread) {
            mDistributeThread.interrupt();
        }

        stopReceiveRawMsg();
        cleanUp();

        // After this, sendDataToQueue logs an error instead of queueing until init runs again.
        if (null != this.mWriteBlockingQueue) {
            this.mWriteBlockingQueue.clear();
            this.mWriteBlockingQueue = null;
        }

        if (null != this.mReceivedProtocalBlockingQueue) {
            this.mReceivedProtocalBlockingQueue.clear();
            this.mReceivedProtocalBlockingQueue = null;
        }
    }

    /** 读线程把原始数据写入环形缓存 */
    public void writeRawMsgToCircleBuff(byte[] buff, int offset, int len) {
        if (null != mCircleBuff) {
            mCircleBuff.writeDataWithBlock(buff, offset, len);
        }
    }

    /**
     * Copies byte by byte with readByte, which advances the ByteBuf reader index; if the calling
     * thread is interrupted, the copy stops and the remaining bytes stay unread in byteBuf.
     */
    public void writeRawMsgToCircleBuff(ByteBuf byteBuf, int len) {
        if (null != mCircleBuff) {
            for (int i=0;i<len && !Thread.currentThread().isInterrupted();i++) {
                mCircleBuff.writeDataWithBlock(byteBuf.readByte());
            }
        }
    }

    /** 分析协议数据的线程 */
    private final Runnable mAnalyseMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // Holds the current candidate frame; rawDataIndex is both its length and the next
            // write position.
            byte[] CMDBuff = new byte[MAX_RECV_DATA_SIZE];
            int rawDataIndex = 0;

            label_1:
            while (mIsConnected) {
                int result = 0;
                while (result != 1 && mIsConnected) {
                    CMDBuff[rawDataIndex] = mCircleBuff.readDataWithBlock();
                    // The interrupt flag is checked only after a read returns, and it ends both
                    // loops.
                    if (Thread.currentThread().isInterrupted()) {
                        break label_1;
                    }
                    // A return of 1 is treated as a complete frame and -1 as a rejected prefix; 0
                    // means keep reading.
                    result = mProtocol.checkProtocolComplete(CMDBuff, rawDataIndex + 1);
                    rawDataIndex++;

                    // Forces a rejection once 4100 bytes have been read while the protocol still
                    // answers 0, so those 4100 bytes go to onAbandon instead of overrunning
                    // CMDBuff.
                    if (rawDataIndex >= MAX_RECV_DATA_SIZE && result == 0) {
                        result = -1;
                    }
                    if (result == -1) {
                        //将丢弃的原始数据回调
                        if (null != mProtocolDistributeListener) {
                            // The listener gets a copy sized to the discarded length because
                            // CMDBuff is reused for the next frame.
                            byte[] byteTemp = new byte[rawDataIndex];
                            System.arraycopy(CMDBuff, 0, byteTemp, 0, rawDataIndex);
                            mProtocolDistributeListener.onAbandon(byteTemp);
                        }
                        rawDataIndex = 0;
                        continue label_1;
                    }

                    try {
                        if (result == 1) {
                            if (null != AbstractMessageHandle.this.mReceivedProtocalBlockingQueue) {
                                byte[] byteToDistribute = new byte[rawDataIndex];
                                System.arraycopy(CMDBuff, 0, byteToDistribute, 0, rawDataIndex);
                                // put blocks while ten frames are waiting, which pauses reading
                                // from the ring buffer until the distribute thread catches up.
                                AbstractMessageHandle.this.mReceivedProtocalBlockingQueue.put(byteToDistribute);
                            }
                            rawDataIndex = 0;
                        }
                    } catch (Exception e) {
                        // A failure drops the partial frame and leaves only the inner loop, so
                        // analysis starts a fresh frame while still connected.
                        e.printStackTrace();
                        rawDataIndex = 0;
                        break;
                    }
                }
            }
        }
    };

    /** 开始接收原始数据 */
    public abstract void startReceiveRawMsg();

    /** 停止接收原始数据 */
    public abstract void stopReceiveRawMsg();

    public abstract void sendData(byte[] data);

    /** 将已分析好的协议分发 */
    private final Runnable mDistributeRunnable = new Runnable() {

        @Override
        public void run() {
            while (mIsConnected) {
                if (null == mReceivedProtocalBlockingQueue) {
                    continue;
                }
                try {
                    byte[] receivedData = mReceivedProtocalBlockingQueue.take();
                    if (null != mProtocolDistributeListener) {
                        // Each frame gets its own subscription on the io scheduler, so listener
                        // calls for different frames can run on different threads and are not
                        // ordered relative to each other.
                        Observable.just(receivedData).observeOn(Schedulers.io())
                                .subscribe(data -> mProtocolDistributeListener.onDistribution(data));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };

    /** 将协议以字节数组保存到消息队列 */
    public synchronized void sendDataToQueue(byte[] data) {
        // The lock serializes callers; while ten frames are waiting, put blocks with the lock
        // held, so other senders wait too, and an interrupt drops the data after printing the
        // trace.
        if (null != mWriteBlockingQueue) {
            try {
                mWriteBlockingQueue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "---sendDataToQueue--- writeBlockingQueue is null.");
        }
    }

    /** 写线程从消息队列中取出后发送 */
    private final Runnable mWriteMsgRunnable = () -> {
        // Any exception, including the interrupt from disconnectCleanUp, ends this thread until
        // init starts a new one.
        while (mIsConnected) {
            try {
                byte[] sendData = mWriteBlockingQueue.take();
                Log.d(TAG, "---writeMsgRunnable--- data = " + ByteUtils.byteToHexString(sendData, sendData.length));
                sendData(sendData);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    };

    public abstract void cleanUp();

    public void setProtocolDistributeListener(IProtocolDistributeListener l) {
        mProtocolDistributeListener = l;
    }
}
