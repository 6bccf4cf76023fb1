/*
 * Routes category-tagged log calls to logcat, to an optional serial-port listener and, through one
 * background HandlerThread, to daily log files on external storage. Each level method funnels into
 * log, which prints to logcat when LoggerControl enables logging for the category, then queues a
 * file write when save-all is on or the category passes the valid-log filter; f always queues a
 * file write. A queued write carries the text plus the epoch millis split across arg1 and arg2.
 * WriteLogHandler rebuilds that time, rolls to a new file when the day changes or the file
 * vanishes, and prefixes each line with the time. Separate helpers choose the storage root, record
 * internal errors to a side file, and run shell commands that dump kernel and logcat buffers.
 */
package com.ralravex.dashcam.common.utils;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Log Utility class
 */

public final class LoggerUtil {
    private static final String TAG = "[CV200]";
    /**
     * Created lazily by writeToFile with double-checked locking; volatile so other threads see the
     * fully built handler after the null check.
     */
    private static volatile WriteLogHandler mHandler;
    private static final LoggerControl CONTROL;
    /**
     * Maps a process name to a file name prefix; with an entry, that process logs straight into
     * the log folder as prefix_date.log instead of a per-process subfolder.
     */
    private static final ArrayMap<String, String> LogFileNamePrefix = new ArrayMap<>();
    /**
     * Copied to a local in onWriteToSerialPort so a concurrent change cannot null it between the
     * check and the call.
     */
    private static SerialPortLogListener logListener;
    /**
     * Holds the last dump thread so the next saveAllSystemLog call can interrupt it first.
     */
    private static Thread saveAllSystemLogThread;

    static {
        CONTROL = LoggerControl.getInstance();
    }

    private LoggerUtil() {
    }

    /**
     * Written at the top of every file opened by createWriter, so each new or reopened file
     * records app version, build and process identity.
     */
    private static String getDeviceInfo() {
        return "\r\n\r\nappVerName:" + AppUtils.getAppVersionName() +
                "\r\nappVerCode:" + AppUtils.getAppVersionCode() +
                "\r\nreleaseTime:20240919 21:13:37" +
                "\r\nbuildType:release" +
                "\r\nOsVer:" + Build.VERSION.RELEASE +
                "\r\nPlatform Version:" + Build.DISPLAY +
                "\r\nvendor:" + Build.MANUFACTURER +
                "\r\nuid:" + android.os.Process.myUid() +
                "\r\npid:" + android.os.Process.myPid() +
                "\r\nmodel:" + Build.MODEL +
                "\r\n\r\n\r\n";
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static void i(String LogCategory, String TAG, String msg) {
        log(LogCategory, Log.INFO, TAG, msg);
    }

    public static void v(String LogCategory, String TAG, String msg) {
        log(LogCategory, Log.VERBOSE, TAG, msg);
    }

    public static void d(String LogCategory, String TAG, String msg) {
        log(LogCategory, Log.DEBUG, TAG, msg);
    }

    /**
     * Error logs go to the serial-port listener by default; the four-argument form lets callers
     * turn that off.
     */
    public static void e(String LogCategory, String TAG, String msg) {
        e(LogCategory, TAG, msg, true);
    }

    public static void e(String LogCategory, String TAG, String msg, boolean writeToSerialPort) {
        log(LogCategory, Log.ERROR, TAG, msg, writeToSerialPort);
    }

    public static void w(String LogCategory, String TAG, String msg) {
        log(LogCategory, Log.WARN, TAG, msg);
    }

    public static void wtf(String LogCategory, String TAG, String msg) {
        log(LogCategory, Log.ASSERT, TAG, msg);
    }

    /**
     * Skips the LoggerControl save filters, so the line is always queued for the file; logcat
     * output at INFO still depends on isLog and isLogValid.
     */
    public static void f(String LogCategory, String TAG, String msg) {
        writeToFile(LogCategory, TAG, msg);
        logcat(LogCategory, Log.INFO, TAG, msg, true);
    }

    public static void f(String LogCategory, String TAG, String msg, byte[] data) {
        // The bytes are appended as text decoded with the platform default charset.
        f(LogCategory, TAG, msg + new String(data));
    }

    private static void log(String LogCategory, int priority, String TAG, String msg) {
        log(LogCategory, priority, TAG, msg, true);
    }

    private static void log(String LogCategory, int priority, String TAG, String msg, boolean writeToSerialPort) {
        logcat(LogCategory, priority, TAG, msg, writeToSerialPort);
        // File saving is separate from logcat output: with save-all on, a category filtered out of
        // logcat is still written to the file.
        if (CONTROL.isSaveAllLog() || (CONTROL.isSaveValidLog() && CONTROL.isLogValid(LogCategory))) {
            writeToFile(LogCategory, TAG, msg);
        }
    }

    private static void logcat(String LogCategory, int priority, String TAG, String msg, boolean writeToSerialPort) {
        if (CONTROL.isLog()) {
            // An invalid category suppresses both logcat and serial output, whatever the priority.
            if (!CONTROL.isLogValid(LogCategory)) return;
            if (TextUtils.isEmpty(LogCategory)) {
                LogCategory = "";
            }
            if (TextUtils.isEmpty(TAG)) TAG = "";
            if (TextUtils.isEmpty(msg)) msg = "";
            // For example category "02", tag "Cam" and message "ok" give "[02  ]Cam:ok".
            String contents = "[" + getIdTagMsgConcat(LogCategory, TAG, msg);
            if (writeToSerialPort) {
                // The listener gets the shared class tag, not the caller's tag, which is already
                // inside contents.
                onWriteToSerialPort(LogCategory, priority, LoggerUtil.TAG, contents);
            }
            switch (priority) {
                case Log.VERBOSE:
                    Log.v(LoggerUtil.TAG, contents); break;
                case Log.DEBUG:
                    Log.d(LoggerUtil.TAG, contents); break;
                case Log.INFO:
                    Log.i(LoggerUtil.TAG, contents); break;
                case Log.WARN:
                    Log.w(LoggerUtil.TAG, contents); break;
                case Log.ERROR:
                    Log.e(LoggerUtil.TAG, contents); break;
                case Log.ASSERT:
                    Log.wtf(LoggerUtil.TAG, contents); break;
                default:
                    // Only the six android.util.Log priorities are accepted; any other value
                    // throws after the serial listener has been called.
                    throw new RuntimeException("Log priority=" + priority + " is not support.");
            }
        }
    }

    private static String getIdTagMsgConcat(String LogCategory, String TAG, String msg) {
        // Two-character categories are padded to four, e.g. "02" becomes "02  ". A null category
        // is treated as an empty string.
        if (LogCategory == null) LogCategory = "";
        if (LogCategory.length() == 2) {
            LogCategory += "  ";
        }
        // 02]tag:msg
        return LogCategory + "]" + TAG + ":" + msg;
    }

    private static void writeToFile(String LogCategory, String TAG, String msg) {
        // The first caller starts the "log" HandlerThread, and all later writes go to its single
        // Looper, so file lines keep the order in which they were sent.
        if (mHandler == null) {
            synchronized (LoggerUtil.class) {
                if (mHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("log");
                    handlerThread.start();
                    mHandler = new WriteLogHandler(handlerThread.getLooper());
                }
            }
        }
        // The time is taken on the calling thread so the file shows when the call happened, not
        // when the handler ran.
        long time = System.currentTimeMillis();
        String str = "[" + getIdTagMsgConcat(LogCategory, TAG, msg);
        Message message = Message.obtain();
        message.obj = str;
        // A long does not fit in one int argument, so the upper and lower 32 bits travel in arg1
        // and arg2; handleMessage rejoins them with unsigned conversion so the low half's sign bit
        // does not spill into the high half.
        message.arg1 = (int) (time >>> 32);
        message.arg2 = (int) time;
        mHandler.sendMessage(message);
    }

    /**
     * Reports the writer thread's state for diagnostics; before the first file write it returns
     * "handler is null".
     */
    public static String getThreadInfo() {
        if (mHandler == null) {
            return "handler is null";
        }
        Thread thread = mHandler.getLooper().getThread();
        if (thread == null) {
            return "thread is null";
        }
        return "thread isAlive=" + thread.isAlive() + ", state=" + thread.getState();
    }

    /**
     * Runs only on the log HandlerThread, so its writer and date fields are used by that single
     * thread.
     */
    private static class WriteLogHandler extends Handler {
        private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
        private BufferedWriter mWriter;
        /**
         * yyyyMMdd date of the file currently open; null until the first message.
         */
        private String mCurDateTime;
        private File file;
        /**
         * Elapsed realtime taken when the previous file was closed, written once into the next
         * file's header so the two files can be lined up; zero means nothing is pending.
         */
        private long mSystemClock;
        /**
         * Local midnight of the day the current file was opened, in epoch millis; it starts at
         * zero, so the first message always runs the date check.
         */
        private long mTodaySystemTimeMillis;

        public WriteLogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            {
                // The date is only reformatted when more than a day has passed since that midnight
                // or the clock went backwards; e.g. a message at 23:00 gives a diff of about
                // 82,800,000 and skips the check, while any message after the next midnight
                // exceeds 86,400,000.
                long diff = System.currentTimeMillis() - mTodaySystemTimeMillis;
                if (diff < 0 || diff > 86400000) {//One day ms
                    String curDateTime = DATE_FORMAT.format(new Date());
                    // A new file is opened when the date changed or the current file was deleted
                    // from disk while open.
                    if (!curDateTime.equals(mCurDateTime) || (file != null && !file.exists())) {
                        mCurDateTime = curDateTime;
                        createWriter(curDateTime, null);
                        // Update today's time is 00:00:00.000 millis
                        Calendar today = Calendar.getInstance();
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);
                        mTodaySystemTimeMillis = today.getTimeInMillis();
                    }
                }
            }
            // Retries opening the file when no writer exists yet, such as after a failed first
            // createWriter; if that also fails, the write below throws and the catch tries again.
            if (mWriter == null) {
                createWriter(mCurDateTime, null);
            }
            String contents = (String) msg.obj;
            // Rebuilds the sender's timestamp from the two halves packed in writeToFile.
            long time = Integer.toUnsignedLong(msg.arg1) << 32 | Integer.toUnsignedLong(msg.arg2);
            contents = TIME_FORMAT.format(new Date(time)) + contents;
            try {
                mWriter.write(contents);
                mWriter.newLine();
                mWriter.flush();
            } catch (Throwable e) {
                e.printStackTrace();
                // The file is reopened and the failed line plus its stack trace go into the new
                // file after the header, so the line is not dropped.
                createWriter(mCurDateTime, contents + "\n" + getStackTraceString(e));
            }
        }

        /**
         * Closes any current writer, then opens the file in append mode and writes the device
         * header, a SystemClock mark, the build fingerprint and the optional logMsg; failures go
         * to writeError instead of propagating.
         */
        private void createWriter(String curDateTime, String logMsg) {
            closeWriter();
            try {
                File cacheDir = getRootFile();
                String cn = ProcessUtils.getCurrentProcessName();
                String prefix = LogFileNamePrefix.get(cn);
                // Without a registered prefix, dots and colons in the process name become
                // underscores to form a subfolder, e.g. "a.b:svc" logs to log/a_b_svc/<date>.log.
                if (prefix == null) {
                    cn = cn.replace(".", "_").replace(":", "_");
                    file = new File(new File(cacheDir, "log" + File.separator + cn), curDateTime + ".log");
                } else {
                    file = new File(new File(cacheDir, "log"), prefix + "_" + curDateTime + ".log");
                }
                if (!file.exists()) {
                    File parentFile = file.getParentFile();
                    if (parentFile != null && !parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                }
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                mWriter.write(getDeviceInfo());
                // Uses the close time saved by closeWriter when a file was just rolled, otherwise
                // the current elapsed time, then clears the saved value so it is written once.
                if (mSystemClock > 0) {
                    mWriter.write("SystemClock=" + mSystemClock);
                    mSystemClock = 0;
                } else {
                    mWriter.write("SystemClock=" + SystemClock.elapsedRealtime());
                }
                mWriter.newLine();
                mWriter.write(Build.FINGERPRINT);
                mWriter.newLine();
                if (logMsg != null) {
                    mWriter.write(logMsg);
                    mWriter.newLine();
                }
                mWriter.flush();
            } catch (Throwable e) {
                e.printStackTrace();
                writeError("createWriter " + getStackTraceString(e));
            }
        }

        private void closeWriter() {
            if (mWriter != null) {
                try {
                    // The close time is the old file's last entry and is kept for the next file's
                    // header.
                    mSystemClock = SystemClock.elapsedRealtime();
                    mWriter.write("SystemClock=" + mSystemClock);
                    mWriter.close();
                } catch (Throwable e) {
                    writeError("closeWriter " + getStackTraceString(e));
                    // A second close releases the stream when writing the trailer failed.
                    try {
                        mWriter.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Calls mkdirs on every call and reports through writeError each time the shared-storage
     * folder is not writable; when the fallback is skipped, the returned folder may still be
     * unwritable.
     */
    public static File getRootFile() {
        File rootDir = new File(Environment.getExternalStorageDirectory(), "ralravex");
        boolean mkdirs = rootDir.mkdirs();
        if (!rootDir.canWrite()) {
            writeError(rootDir.getAbsolutePath() + " can't write! mkdirs=" + mkdirs);
            boolean isSharedUserId = AppUtils.isSharedUserIdWithSystem(Utils.getApp().getPackageName());
            boolean isSharedUserIdWithPhone = AppUtils.isSharedUserIdWithPhone(Utils.getApp().getPackageName());
            // Fall back to the app cache dir unless running with a system or phone shared uid
            if (!isSharedUserId && !isSharedUserIdWithPhone) {
                rootDir = new File(Utils.getApp().getExternalCacheDir(), "ralravex");
                rootDir.mkdirs();
            }
        }
        return rootDir;
    }

    /**
     * Takes effect the next time createWriter opens a file, such as at a day roll or a reopen
     * after an error.
     */
    public static void setLogFileNamePrefix(String processName, String prefix) {
        LogFileNamePrefix.put(processName, prefix);
    }

    public interface SerialPortLogListener {
        void onWriteToSerialPort(String LogCategory, int priority, String TAG, String str);
    }

    public static void setSerialPortLogListener(SerialPortLogListener listener) {
        logListener = listener;
    }

    public static void onWriteToSerialPort(String LogCategory, int priority, String TAG, String str) {
        SerialPortLogListener temp = logListener;
        if (temp != null) {
            temp.onWriteToSerialPort(LogCategory, priority, TAG, str);
        }
    }

    /**
     * Writes straight to an error file under the app's external files dir without going through
     * the handler, so it works even when the handler's writer failed; the line also goes to
     * logcat.
     */
    public static void writeError(String msg) {
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String str = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + ": " + msg + "\n";
        FileIOUtils.writeFileFromString(new File(Utils.getApp().getExternalFilesDir("ralravex"), "error/" + date + ".log"), str, true);
        Log.e(TAG, str);
    }

    /**
     * Synchronized so two callers cannot both replace the thread reference; any earlier dump
     * thread is interrupted before a new one starts, and false only stops the old one.
     */
    public static synchronized void saveAllSystemLog(boolean enable) {
        if (saveAllSystemLogThread != null) {
            d("06", TAG, "stop saveAllSystemLog");
            saveAllSystemLogThread.interrupt();
        }
        if (!enable) return;
        saveAllSystemLogThread = new Thread(() -> {
            try {
                d("06", TAG, "start saveAllSystemLog");
                File logDir = new File(getRootFile(), "log/SystemLog");
                logDir.mkdirs();
                File[] files = logDir.listFiles();
                // Keeps the newest 100 files: names begin with a yyyyMMdd_HHmmss timestamp, so
                // sorting puts the oldest first; e.g. 105 files delete the first 5.
                if (files != null && files.length > 100) {
                    Arrays.sort(files, File::compareTo);
                    int sub = files.length - 100/**Keep files count*/;
                    for (int i = 0; i < sub; i++) {
                        files[i].delete();
                    }
                }
                File logFile = new File(logDir, DateTimeUtil.getYyyyMMdd_HHmmss() + ".log");
                // Changes the kernel printk setting before the dmesg dump into a separate
                // _kernel.log file.
                ShellUtils.execCmd("echo 8 > /proc/sys/kernel/printk", true);
                String saveKernelLog = "dmesg -T > " + new File(logDir, DateTimeUtil.getYyyyMMdd_HHmmss() + "_kernel.log").getAbsolutePath();
                d("06", TAG, "saveKernelLog: " + ShellUtils.execCmd(saveKernelLog, true));
                // Dumps the main, crash and kernel buffers from two hours back onward; e.g. at
                // 14:00:00.000 the -t argument ends in 12:00:00.000.
                String cmd = "logcat -v threadtime -b main -b crash -b kernel " +
                        " -t '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .format(new Date(System.currentTimeMillis() - (3_600_000/**1 hours*/ * 2))) + "'" +
                        " --file " + logFile.getAbsolutePath();
                d("06", TAG, "saveAllSystemLog: " + ShellUtils.execCmd(cmd, false));
            } catch (Throwable e) {
                e("06", TAG, "saveAllSystemLog: error=" + getStackTraceString(e));
            }
            // Runs after success or failure and stops any logcat process the dump left running.
            d("06", TAG, "saveAllSystemLog: start kill logcat");
            d("06", TAG, "saveAllSystemLog: exit=" + ShellUtils.execCmd("killall logcat", false));
        });
        saveAllSystemLogThread.start();
    }

}
