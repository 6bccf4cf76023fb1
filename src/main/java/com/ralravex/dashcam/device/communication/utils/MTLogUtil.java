/*
 * Sends log text over the serial-port protocol sender. LoggerUtil's serial listener filters each
 * message by per-priority on/off flags and queues it as bytes, and one background thread drains
 * that queue. Two shared concurrent maps hold the state: priority names to flags, where a missing
 * entry means off, and method paths to flags, where a missing entry means on. Both maps are
 * restored from MMKV JSON when the class loads, and changed and optionally saved by
 * operatorLogCmd. init must run once, after the serial port is ready, and notifySendingCommand
 * pauses and resumes the writer thread around command traffic.
 */
package com.ralravex.dashcam.device.communication.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerControl;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SlowLogControl;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @ClassName MTLogUtil
 * @Description 修改log输出的日志等级
 **/
public final class MTLogUtil {
    private static final String TAG = "MTLogUtil";
    /**
     * MMKV keys under which the function map and the priority map are stored as JSON.
     */
    public static final String KEY_ANDROID_MT_LOG_FUNCTION = "KEY_ANDROID_MT_LOG_FUNCTION";
    public static final String KEY_ANDROID_MT_LOG_PRIORITY = "KEY_ANDROID_MT_LOG_PRIORITY";
    public static final String ALL = "all";
    /**
     * Tokens matched against args[1] in operatorLogCmd; "-r" selects error and "-e" selects
     * Log.ASSERT, which is stored as "emergency".
     */
    private static final String DEBUG = "-d";
    private static final String INFO = "-i";
    private static final String WARN = "-w";
    private static final String ERROR = "-r";
    private static final String EMERGENCY = "-e";

    /**
     * Holds at most 20000 pending lines, with fair ordering; log() uses offer, so when the queue
     * is full a line is dropped instead of blocking the caller.
     */
    private static final BlockingQueue<byte[]> mWriteLogBlockQueue = new ArrayBlockingQueue<>(20000, true);
    /**
     * Volatile so the writer thread sees changes when it checks the flag outside the lock.
     */
    private static volatile boolean sIsSendingCommand;
    /**
     * Monitor shared by notifySendingCommand and the writer thread for wait/notifyAll.
     */
    private static final Object LOCK = new Object();
    /**
     * Assigned once by init; a non-null value makes a second init throw.
     */
    private static Thread mWritingLogThread;
    // 日志优先级
    private static final ConcurrentHashMap<String, Boolean> LOG_PRIORITY_MAP = new ConcurrentHashMap<>();
    // 日志输出方法
    private static final ConcurrentHashMap<String, Boolean> LOG_FUNCTION_MAP = new ConcurrentHashMap<>();

    private MTLogUtil() {

    }

    static {
        // Restores both maps from storage; if anything throws, such as malformed JSON or a failed
        // cast, both keys are deleted so the same data is not read again on the next start.
        try {
            String storedJson = DefMMKV.instance().get(KEY_ANDROID_MT_LOG_PRIORITY, null);
            if (!TextUtils.isEmpty(storedJson)) {
                LOG_PRIORITY_MAP.putAll((ConcurrentHashMap<String, Boolean>) GsonUtils.fromJson(storedJson,
                        new TypeToken<ConcurrentHashMap<String, Boolean>>() {
                }.getType()));
            }
            storedJson = DefMMKV.instance().get(KEY_ANDROID_MT_LOG_FUNCTION, null);
            if (!TextUtils.isEmpty(storedJson)) {
                LOG_FUNCTION_MAP.putAll((ConcurrentHashMap<String, Boolean>) GsonUtils.fromJson(storedJson,
                        new TypeToken<ConcurrentHashMap<String, Boolean>>() {
                }.getType()));
            }
        } catch (Throwable e) {
            DefMMKV.instance().remove(KEY_ANDROID_MT_LOG_PRIORITY);
            DefMMKV.instance().remove(KEY_ANDROID_MT_LOG_FUNCTION);
        }
    }

    /**
     * Looks up the priority's name, e.g. Log.WARN reads "warn"; a missing entry counts as
     * disabled, so nothing passes until a command turns the level on.
     */
    public static boolean isLogPriorityEnable(int priority) {
        Boolean b = LOG_PRIORITY_MAP.get(getPriority(priority));
        return b != null ? b : false;
    }

    /**
     * Opposite default from priorities: a path with no entry is enabled, and only an explicit
     * false disables it.
     */
    public static boolean isLogFunctionEnable(String methodPath) {
        Boolean b = LOG_FUNCTION_MAP.get(methodPath);
        return b != null ? b : true;
    }

    /**
     * 初始化日志等级
     *
     * @param args    命令
     * @param opt     是否开启
     * @param isApply 是否保存
     * @return 参数不足时返回false
     */
    public static boolean operatorLogCmd(String[] args, boolean opt, boolean isApply) {
        // args[1] is always read, so shorter input is rejected with false.
        if (args.length < 2) {
            return false;
        }
        // Example: {"log","-w","Foo"} with opt=false sets "warn" to false, then saveCommands
        // starts at index 2 and stores Foo=false.
        String priority = args[1];
        if (DEBUG.equals(priority)) {
            LOG_PRIORITY_MAP.put(getPriority(Log.DEBUG), opt);
        } else if (INFO.equals(priority)) {
            LOG_PRIORITY_MAP.put(getPriority(Log.INFO), opt);
        } else if (WARN.equals(priority)) {
            LOG_PRIORITY_MAP.put(getPriority(Log.WARN), opt);
        } else if (ERROR.equals(priority)) {
            LOG_PRIORITY_MAP.put(getPriority(Log.ERROR), opt);
        } else if (EMERGENCY.equals(priority)) {
            LOG_PRIORITY_MAP.put(getPriority(Log.ASSERT), opt);
        } else {
            // args[1] is not a priority token, so it and every later argument are treated as
            // method paths.
            saveCommands(args, opt, false, isApply);
            return true;
        }
        saveCommands(args, opt, true, isApply);
        return true;
    }

    /**
     * @param args       命令
     * @param opt        是否开启
     * @param isPriority 属于优先级命令
     * @param isApply    是否保存
     */
    private static void saveCommands(String[] args, boolean opt, boolean isPriority, boolean isApply) {
        // 优先级命令：从第二个参数开始，否则从第一个开始
        int index = isPriority ? 2 : 1;
        // 第一种命令检测，是否包含all字段
        for (int i = 0, len = args.length; i < len; i++) {
            // An "all" token anywhere clears the function map. For a non-priority command it also
            // sets every level from 2 (VERBOSE) to Log.ASSERT; level 2 maps to "debug" through
            // getPriority's default, so "debug" is written twice.
            if (ALL.equals(args[i])) {
                LOG_FUNCTION_MAP.clear();
                if (!isPriority) {
                    for (int level = 2; level <= Log.ASSERT; level++) {
                        LOG_PRIORITY_MAP.put(getPriority(level), opt);
                    }
                }
                break;
            }
        }
        // Enabling removes entries so they fall back to the enabled default; disabling stores an
        // explicit false.
        if (opt) {
            for (; index < args.length; index++) {
                LOG_FUNCTION_MAP.remove(args[index]);
            }
        } else {
            for (; index < args.length; index++) {
                LOG_FUNCTION_MAP.put(args[index], false);
            }
        }
        // Without isApply the stored keys are deleted, so the change lives only in memory and the
        // next start loads nothing.
        if (isApply) {
            DefMMKV.instance().save(KEY_ANDROID_MT_LOG_FUNCTION, GsonUtils.toJson(LOG_FUNCTION_MAP));
            DefMMKV.instance().save(KEY_ANDROID_MT_LOG_PRIORITY, GsonUtils.toJson(LOG_PRIORITY_MAP));
        } else {
            DefMMKV.instance().remove(KEY_ANDROID_MT_LOG_FUNCTION);
            DefMMKV.instance().remove(KEY_ANDROID_MT_LOG_PRIORITY);
        }
        if (opt) {
            // 重新开启日志
            LoggerControl.getInstance().setLog(true);
        }
    }

    public static void initLogListener() {
        // INFO through ASSERT are checked against their own flag; every other level, including
        // VERBOSE and DEBUG, is checked against the debug flag.
        LoggerUtil.setSerialPortLogListener((module, level, tag, message) -> {
            switch (level) {
                case Log.INFO:
                case Log.WARN:
                case Log.ERROR:
                case Log.ASSERT:
                    if (!isLogPriorityEnable(level)) {
                        return;
                    }
                    break;
                default:
                    if (!isLogPriorityEnable(Log.DEBUG)) {
                        return;
                    }
                    break;
            }
            log(message);
        });
    }

    /**
     * Throws on a second call or when the serial port is not yet initialised, so callers must
     * order these steps.
     */
    public static void init() {
        if (null != mWritingLogThread) {
            throw new RuntimeException("不能重复初始化");
        }
        final CommunicationManager communication = CommunicationManager.getInstance(Utils.getApp());
        if (!communication.isSerialPortInit()) {
            throw new RuntimeException("应该让串口先初始化");
        }
        // The CommunicationManager is passed in as the protocol sender that receives every queued
        // line.
        mWritingLogThread = new WritingLogThread(communication);
        mWritingLogThread.setName("MTLogUtil-WritingLogThread");
        mWritingLogThread.start();
    }

    private static class WritingLogThread extends Thread {

        private final IProtocolSender iProtocolSender;

        private WritingLogThread(IProtocolSender iProtocolSender) {
            this.iProtocolSender = iProtocolSender;
        }

        @Override
        public void run() {
            // take() blocks until a line arrives. A line taken while a command is in progress is
            // held until the flag clears and then sent, so order is kept. The while loop rechecks
            // the flag after each wake-up, and any exception, including an interrupt, is logged
            // without ending the loop.
            for (; ; ) {
                try {
                    byte[] log = mWriteLogBlockQueue.take();
                    if (MTLogUtil.isSendingCommand()) {
                        synchronized (LOCK) {
                            Log.e(TAG, "Stop log sending");
                            while (MTLogUtil.isSendingCommand()) {
                                LOCK.wait();
                            }
                        }
                    }
                    iProtocolSender.sendProtocol(log, 0);
                } catch (Exception e) {
                    Log.e(TAG, "---mWritingLogRunnable--- exception !!!");
                    e.printStackTrace();
                }
            }
        }
    }

    public static void log(String log) {
        // Appends CRLF and encodes with the platform default charset.
        boolean successful = mWriteLogBlockQueue.offer((log + "\r\n").getBytes());
        // The failure warning is issued only when SlowLogControl.isLog allows it, keyed by the
        // writer thread's hash code.
        if (!successful && SlowLogControl.isLog(mWritingLogThread.hashCode())) {
            LoggerUtil.w("06", TAG, "write log to serial failed");
        }
    }

    /**
     * The flag is set under LOCK and every waiter is woken, so after a false value the writer
     * resumes sending.
     */
    public static void notifySendingCommand(boolean isSending) {
        synchronized (LOCK) {
            Log.e(TAG, "notifySendingCommand: is sending cmd=" + isSending);
            sIsSendingCommand = isSending;
            LOCK.notifyAll();
        }
    }

    public static boolean isSendingCommand() {
        return sIsSendingCommand;
    }

    /**
     * Turns Log constants into map keys; any value not listed, such as VERBOSE, becomes "debug".
     */
    public static String getPriority(int priority) {
        switch (priority) {
            case Log.ASSERT:
                return "emergency";
            case Log.ERROR:
                return "error";
            case Log.WARN:
                return "warn";
            case Log.INFO:
                return "info";
            case Log.DEBUG:
            default:
                return "debug";
        }
    }
}
