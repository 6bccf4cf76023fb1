/*
 * Background thread that cuts framed messages out of a byte stream: writeBytes appends to a shared
 * Netty buffer, and run scans it for any start/end pair from ProtocolInfo, passing each complete
 * frame to the listener. mLock guards the buffer and mDataPending. Bytes that begin no known frame
 * are dropped one at a time, while a frame whose end has not arrived stays buffered for the next
 * pass. Instances are made only through start.
 */
package com.ralravex.bluetooth.protocol;

import androidx.annotation.NonNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ReceiverThread extends Thread {
    public static final String TAG = "ReceiverThread";

    private final ProtocolInfo mProtocolInfo;
    private final ByteBuf mByteBuf = Unpooled.buffer();
    private volatile OnReceiverListener mOnReceiverListener;
    private volatile boolean mInterrupt;
    private CountDownLatch mStartLatch;
    private final Object mLock = new Object();
    private boolean mDataPending;
    /**
     * Per protocol result of the last pass: null means no start matched at the current position,
     * false a start without a delivered frame, true at least one frame delivered.
     */
    private final Boolean[] mProtocolFound;

    private ReceiverThread(ProtocolInfo protocolInfo, CountDownLatch startLatch) {
        mProtocolInfo = protocolInfo;
        mStartLatch = startLatch;
        mProtocolFound = new Boolean[protocolInfo.getProtocolStart().size()];
    }

    public static ReceiverThread start(@NonNull ProtocolInfo protocolInfo) {
        CountDownLatch startLatch = new CountDownLatch(1);
        ReceiverThread thread = new ReceiverThread(protocolInfo, startLatch);
        thread.start();

        try {
            // Returns once run has counted down inside its first locked pass; an interrupt here is
            // only printed and the thread is still returned.
            startLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return thread;
    }

    public void setOnReceiverListener(OnReceiverListener onReceiverListener) {
        mOnReceiverListener = onReceiverListener;
    }

    public void writeBytes(byte[] bytes) {
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int length) {
        synchronized (mLock) {
            // When all bytes are consumed, clear resets both indices so the buffer's space is
            // reused.
            if (mByteBuf.readableBytes() == 0)
                mByteBuf.clear();

            mByteBuf.writeBytes(bytes, offset, length);
            // Records the write in case run is parsing rather than waiting, so the notify is not
            // lost.
            mDataPending = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        mInterrupt = true;
        super.interrupt();
    }

    @Override
    public void run() {
        while (!mInterrupt) {
            synchronized (mLock) {
                try {
                    if (mStartLatch != null) {
                        mStartLatch.countDown();
                        mStartLatch = null;
                    }

                    if (mByteBuf.readableBytes() == 0)
                        mByteBuf.clear();

                    // wait releases mLock so writers can append; the pass below consumes whatever
                    // was written.
                    if (!mDataPending)
                        mLock.wait();
                    mDataPending = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<byte[]> protocolStart = mProtocolInfo.getProtocolStart();
                List<byte[]> protocolEnd = mProtocolInfo.getProtocolEnd();
                List<Integer> minProtocolLen = mProtocolInfo.getMinProtocolLen();
                int size = minProtocolLen.size();

                readable:
                while (mByteBuf.readableBytes() > 0) {
                    for (int i = 0; i < size; i++) {
                        byte[] start = protocolStart.get(i);
                        byte[] end = protocolEnd.get(i);
                        Integer minLen = minProtocolLen.get(i);
                        int readerIndex = mByteBuf.readerIndex();

                        Boolean protocolExists = null;
                        // Needs at least start plus end bytes, and repeats to deliver back-to-back
                        // frames of one protocol.
                        while (mByteBuf.readableBytes() >= minLen) {
                            int startReaderIndex = mByteBuf.readerIndex();
                            mByteBuf.markReaderIndex();

                            int len = start.length;
                            boolean match = true;
                            for (int j = 0; j < len; j++) {
                                if (mByteBuf.readByte() != start[j]) {
                                    mByteBuf.resetReaderIndex();
                                    match = false;
                                    break;
                                }
                            }

                            if (!match)
                                break;

                            // 找到开头，继续找结尾
                            if (protocolExists == null)
                                protocolExists = false;
                            Boolean find;
                            do {
                                // false means the listener returned null: the search goes on past
                                // this end and the next call hands over a longer frame from the
                                // same start, e.g. "$A\r\n" then "$A\r\nB\r\n".
                                find = findEnd(startReaderIndex, end);
                            } while (find != null && !find);

                            if (find == null)
                                break;

                            protocolExists = true;
                        }

                        mProtocolFound[i] = protocolExists;
                        if (protocolExists == null || !protocolExists) {
                            mByteBuf.readerIndex(readerIndex);
                        } else {
                            // A delivered frame restarts the scan from the first protocol on the
                            // remaining bytes.
                            continue readable;
                        }
                    }

                    byte readSkip = 0; // 统计没有找到开头的协议个数
                    for (Boolean aBoolean : mProtocolFound) {
                        if (aBoolean == null) {
                            readSkip++;
                        }
                    }

                    // Some protocol found a start but no end yet, so parsing stops until more data
                    // arrives.
                    if (readSkip != mProtocolFound.length)
                        break;

                    // 所有协议都找不到开头时，跳过一个字节
                    mByteBuf.readByte();
                }
            }
        }
    }

    /**
     * offset is the frame start, also the marked reader index. Returns null with the reader
     * rewound if no end is buffered, otherwise reads start through end and returns whether the
     * listener gave a non-null result, or true without a listener.
     */
    private Boolean findEnd(int offset, byte[] end) {
        int matchEnd = 0;
        while (mByteBuf.isReadable()) {
            if (mByteBuf.readByte() == end[matchEnd]) {
                ++matchEnd;

            } else {
                // Steps back by the matched count so the search restarts one byte after the
                // partial match began; e.g. end "\r\n" in "\r\r\n" is found at the second \r.
                mByteBuf.readerIndex(mByteBuf.readerIndex() - matchEnd);
                matchEnd = 0;
            }

            if (matchEnd == end.length)
                break;
        }

        if (matchEnd != end.length) {
            mByteBuf.resetReaderIndex();
            return null;
        }

        int readerIndex = mByteBuf.readerIndex();
        mByteBuf.resetReaderIndex();
        byte[] bytes = new byte[readerIndex - offset];
        mByteBuf.readBytes(bytes, 0, bytes.length);
        if (mOnReceiverListener != null) {
            Boolean handle = mOnReceiverListener.onReceiver(bytes);
            return handle != null;
        }

        return true;
    }

    public interface OnReceiverListener {
        Boolean onReceiver(byte[] bytes);
    }
}
