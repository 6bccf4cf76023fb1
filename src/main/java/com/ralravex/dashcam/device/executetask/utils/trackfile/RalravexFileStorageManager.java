/*
 * Base for binary log files on the TF card: subclasses supply the root and relative path and the
 * header fields, and write queues byte arrays to one background HandlerThread that appends them.
 * Mounting the card calls init, which tears down any previous thread and starts a fresh one;
 * unmounting calls release, which closes the open file and drops queued data. For each message the
 * handler rebuilds the path, opens a new stream when it differs from the last one, writes a fixed
 * header only when the file did not exist, then appends the payload.
 */
package com.ralravex.dashcam.device.executetask.utils.trackfile;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.executetask.utils.base.IBaseManagerLog;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class RalravexFileStorageManager implements IBaseManagerLog {

    private static final int MESSAGE_WHAT = 1;
    private WriteHandler mHandler;

    public RalravexFileStorageManager() {

        // Registered from each subclass constructor, so every instance follows card mount and
        // unmount on its own.
        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {

            @Override
            public void onMounted() {
                RalravexFileStorageManager.this.init();
            }

            @Override
            public void onUnmounted() {
                RalravexFileStorageManager.this.release();
            }
        }, false);
    }

    /**
     * Synchronized with release so two inits cannot leave two live threads; each call replaces any
     * previous handler.
     */
    public synchronized void init() {

        release();

        LoggerUtil.i(getLogId(), getTag(), "init");

        HandlerThread handlerThread = new HandlerThread("writeFileThread[" + getTag() + "]");
        handlerThread.start();

        // The handler reads getRootPath once, so a changed root applies only from the next init.
        mHandler = new WriteHandler(handlerThread.getLooper());
    }

    /**
     * Nulls the field first so write drops new data at once, then closes the stream, discards
     * unhandled messages and lets the looper quit after any message it is handling; forceClose
     * runs here on the calling thread, not the writer thread.
     */
    protected synchronized void release() {

        WriteHandler waitClosed = this.mHandler;
        this.mHandler = null;

        if (waitClosed != null) {

            LoggerUtil.i(getLogId(), getTag(), "release");

            waitClosed.forceClose();
            waitClosed.removeMessages(MESSAGE_WHAT);

            waitClosed.getLooper().quitSafely();
        }
    }

    @Override
    public final String getLogId() {
        return "060A";
    }

    public abstract String getRootPath();

    public abstract String getFileRelativePath();

    public abstract byte[] getFileType();

    public abstract byte getFVer();

    public byte[] getSVer() {
        return VersionInfoManager.Firmware.getFirmwareVersion();
    }

    public abstract byte[] getTime();

    /**
     * Formats the time as a 14-digit yyyyMMddHHmmss string and returns seven bytes: the year as
     * NumberUtils.getHigh then getLow, then month, day, hour, minute and second one byte each.
     */
    protected byte[] parseTime(long timeMills) {

        String timeStr = DateTimeUtil.getYyyyMMddHHmmss(timeMills);

        short yyyy = NumberUtils.parseShort(timeStr.substring(0, 4));
        byte MM = Byte.parseByte(timeStr.substring(4, 6));
        byte dd = Byte.parseByte(timeStr.substring(6, 8));
        byte HH = Byte.parseByte(timeStr.substring(8, 10));
        byte mm = Byte.parseByte(timeStr.substring(10, 12));
        byte ss = Byte.parseByte(timeStr.substring(12, 14));

        return new byte[]{NumberUtils.getHigh(yyyy), NumberUtils.getLow(yyyy), MM, dd, HH, mm, ss};
    }

    public abstract byte getEventType();

    /**
     * Reads the handler once into a local so a concurrent release cannot null it between check and
     * send; with no handler the data is dropped. The array is queued by reference, not copied
     * here.
     */
    public void write(byte[] data) {

        WriteHandler handler = mHandler;
        if (handler != null) {

            Message message = Message.obtain();
            message.obj = data;
            message.what = MESSAGE_WHAT;

            handler.sendMessage(message);
        }
    }

    private class WriteHandler extends Handler {

        /**
         * 文件保存的根路径
         */
        private final String rootPath;
        /**
         * volatile because release calls forceClose from another thread while handleMessage uses
         * the stream on the writer thread.
         */
        private volatile FileOutputStream mOutputStream;
        /**
         * Path of the open stream, set only once its header is written; null until the first
         * successful open.
         */
        private String mAbsolutePath;

        public WriteHandler(Looper looper) {

            super(looper);

            rootPath = getRootPath();
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages arriving while the card is unmounted are dropped.
            if (TFCardStateManager.getInstance().isMounted()) {

                // ================================== 获取文件名 ==================================
                String fileRelativePath = getFileRelativePath();

                // ================================== 创建文件流 ==================================
                String absolutePath = rootPath + fileRelativePath;
                boolean isNewFile = false;

                try {

                    // The path is rebuilt per message, so a change in getFileRelativePath switches
                    // files, and a file already on disk at the new path is appended to without a
                    // second header.
                    if (!absolutePath.equals(mAbsolutePath)) {

                        // 相同的地址表示相同的文件, 可追加
                        // 不相同的地址表示新的文件
                        File file = new File(absolutePath);

                        isNewFile = !file.exists();

                        File parentFile = file.getParentFile();
                        parentFile.mkdirs();

                        // Closes the previous file before opening the next, so at most one stream
                        // is open.
                        forceClose();

                        mOutputStream = new FileOutputStream(file, true);

                        // ================================== 写入文件流 ==================================
                        if (isNewFile) { // 如果文件是新的,则先传入头部的文件信息

                            LoggerUtil.i(getLogId(), getTag(), "new file");

                            // 2byte的文件类型
                            mOutputStream.write(getFileType());
                            // 1byte的文件版本编号
                            mOutputStream.write(getFVer());
                            // 软件版本编号
                            mOutputStream.write(getSVer());
                            // 7byte的时间
                            mOutputStream.write(getTime());
                            // 1byte的轨迹类型
                            mOutputStream.write(getEventType());
                            // 18byte的保留
                            for (int i = 0; i < 18; i++) mOutputStream.write(0X00);

                            mOutputStream.flush();
                        }

                        // Kept only once the file is open with its header, so a failure above is
                        // tried again with the next message.
                        mAbsolutePath = absolutePath;
                    }

                    // Payloads follow the header of a new file and are flushed one message at a
                    // time.
                    mOutputStream.write((byte[]) msg.obj);
                    mOutputStream.flush();

                } catch (Exception e) {

                    e.printStackTrace();
                    // A file this message created but could not give its whole header is deleted,
                    // so the next message starts it again with its header.
                    if (isNewFile && !absolutePath.equals(mAbsolutePath)) {
                        forceClose();
                        new File(absolutePath).delete();
                    }
                }
            }
        }

        /**
         * Flushes and closes; the field is cleared only when close succeeds, and IO errors are
         * printed and swallowed.
         */
        private void forceClose() {

            if (mOutputStream != null) {
                try {
                    mOutputStream.flush();
                    mOutputStream.close();
                    mOutputStream = null;

                    LoggerUtil.i(getLogId(), getTag(), "close success");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
