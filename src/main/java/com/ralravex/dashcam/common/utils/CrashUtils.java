/*
 * Installs a process-wide uncaught exception handler that writes each crash to a timestamped text
 * file and then passes the throwable on. Every init overload ends in init(String,
 * OnCrashListener), which builds the handler around the given directory and listener and registers
 * it as the thread default. At crash time the handler checks the public flag sIsForSleepExit,
 * gathers device, app and memory details through helper classes, writes them, notifies the
 * optional listener, and finally calls the default handler that existed when this class was
 * loaded.
 */
package com.ralravex.dashcam.common.utils;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 *
 * 崩溃收集工具类
 *
 */

public final class CrashUtils {

    /**
     * When set to true before a crash, the handler returns at once: nothing is logged or written,
     * the listener is not called, and the saved default handler never sees the throwable.
     */
    public static boolean sIsForSleepExit = false;


    /**
     * Throwing here blocks instantiation even through reflection; the class only offers static
     * methods.
     */
    private CrashUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    private static final String FILE_SEP = System.getProperty("file.separator");

    /**
     * Captured once when the class is initialized, so calling init more than once still chains to
     * the handler that was installed before this class loaded, not to an earlier handler created
     * here.
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    /**
     *
     * 初始化
     */
    public static void init() {
        init("");
    }

    /**
     *
     * 初始化
     * @param crashDir 崩溃日志文件存放目录
     */

    public static void init(File crashDir) {
        init(crashDir.getAbsolutePath(), null);
    }

    /**
     *
     * 初始化
     * @param crashDirPath 崩溃日志文件存放目录
     */

    public static void init(String crashDirPath) {
        init(crashDirPath, null);
    }

    /**
     *
     * 初始化
     * @param onCrashListener 崩溃监听器
     */

    public static void init(OnCrashListener onCrashListener) {
        init("", onCrashListener);
    }

    /**
     *
     * 初始化
     * @param crashDir 崩溃日志文件存放目录
     * @param onCrashListener 崩溃监听器
     */
    public static void init(File crashDir, OnCrashListener onCrashListener) {
        init(crashDir.getAbsolutePath(), onCrashListener);
    }

    /**
     *
     * 初始化
     * @param crashDirPath 崩溃日志文件存放目录
     * @param onCrashListener 崩溃监听器
     */
    public static void init(String crashDirPath, OnCrashListener onCrashListener) {
        Log.e("exception_handler", "set exception handler path " + crashDirPath);
        Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler(crashDirPath, onCrashListener));
    }

    /**
     * A path such as "logs" becomes "logs/", while an empty or null path is kept as it is, so the
     * file name then starts directly with the timestamp, or with "null" for a null path.
     */
    private static Thread.UncaughtExceptionHandler getUncaughtExceptionHandler(final String crashDirPath, final OnCrashListener onCrashListener) {
        // 目录路径需以分隔符结尾，日志文件才会写入该目录
        final String dirPath = (crashDirPath == null || crashDirPath.isEmpty() || crashDirPath.endsWith(FILE_SEP))
                ? crashDirPath : crashDirPath + FILE_SEP;
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if(sIsForSleepExit){
                    return;
                }

                // Timeouts are only logged and are not forwarded to the saved handler, so they
                // never reach the default crash handling.
                if(throwable instanceof TimeoutException){
                    LoggerUtil.e("06", "CrashUtils", "TimeoutException = " + throwable);
                    return;
                }

                String memInfo = Utils.getRuntimeMemory();
                Log.e("CrashUtils", "uncaughtException " + throwable);
                String now = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.getDefault())
                        .format(new Date(System.currentTimeMillis()));

                String logHead = "************* Log Head ****************" +
                        "\nTime Of Crash      : " + now +
                        "\nDevice Manufacturer: " + Build.MANUFACTURER +
                        "\nDevice Model       : " + Build.MODEL +
                        "\nAndroid Version    : " + Build.VERSION.RELEASE +
                        "\nAndroid SDK        : " + Build.VERSION.SDK_INT +
                        "\nPlatform Version   : " + Build.DISPLAY +
                        "\nApp VersionName    : " + AppUtils.getAppVersionName() +
                        "\nApp VersionCode    : " + AppUtils.getAppVersionCode() +
                        "\nProcess            : " + ProcessUtils.getCurrentProcessName() +
                        "\n************* Log Head ****************" +
                        "\n\n";
                String crashInfo = logHead + UtilsBridge.getFullStackTrace(throwable) + "\n" + memInfo;

                // With dirPath "logs/" the file is named like "logs/yyyyMMdd_HHmmss.SSS.txt" from
                // the crash time, matching the Time Of Crash line in the header.
                String crashPath = dirPath + now + ".txt";
                UtilsBridge.writeFileFromString(crashPath, crashInfo, true);
                LoggerUtil.e("06", "CrashUtils", "uncaughtException " + crashPath + "\n" + crashInfo);

                // The memory dump is collected only after the trace has been written, and the
                // listener below receives crashInfo without this dump.
                String memTopInfo = Utils.getMemInfoByDump(android.os.Process.myPid());

                UtilsBridge.writeFileFromString(crashPath, "\n\n" + memTopInfo, true);
                LoggerUtil.e("06", "CrashUtils", "mem info=" + memTopInfo);

                if (onCrashListener != null) onCrashListener.onCrash(crashInfo, throwable);
                if (DEFAULT_UNCAUGHT_EXCEPTION_HANDLER != null) {
                    DEFAULT_UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(thread, throwable);
                }
            }
        };
    }

    public interface OnCrashListener {
        /**
         *
         * @param crashInfo  崩溃日志信息
         * @param e  异常
         */
        void onCrash(String crashInfo, Throwable e);
    }


}
