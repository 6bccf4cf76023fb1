package com.ralravex.dashcam.device.communication;

/**
 * A fixed-size ring of bytes between one writer and one reader thread. A write waits while the
 * ring is full and a read waits while it is empty, so no byte is lost or read twice.
 */
public class CircleBuff {
    private final byte[] mBuff;
    private int mReadIndex = 0;
    private int mSize = 0;

    public CircleBuff(int capacity) {
        mBuff = new byte[capacity];
    }

    public synchronized void writeDataWithBlock(byte data) {
        while (mSize == mBuff.length) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The byte is dropped; the writer's own loop decides what comes next.
                Thread.currentThread().interrupt();
                return;
            }
        }
        mBuff[(mReadIndex + mSize) % mBuff.length] = data;
        mSize++;
        notifyAll();
    }

    public void writeDataWithBlock(byte[] data, int offset, int len) {
        for (int i = 0; i < len && !Thread.currentThread().isInterrupted(); i++) {
            writeDataWithBlock(data[offset + i]);
        }
    }

    /**
     * Waits for the next byte. An interrupt while waiting ends the wait: 0 is returned and the
     * thread stays interrupted, so the reading loop can end.
     */
    public synchronized byte readDataWithBlock() {
        while (mSize == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        byte data = mBuff[mReadIndex];
        mReadIndex = (mReadIndex + 1) % mBuff.length;
        mSize--;
        notifyAll();
        return data;
    }

    /**
     * Drops what is buffered and wakes a waiting writer.
     */
    public synchronized void clear() {
        mReadIndex = 0;
        mSize = 0;
        notifyAll();
    }
}
