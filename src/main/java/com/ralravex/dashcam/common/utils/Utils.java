/*
 * Static helpers around a shared Application reference, set through init or recovered by
 * reflection in getApp, both handing it on to UtilsBridge. Alongside it sit URL prefix checks,
 * stack trace formatting and two spherical distance formulas. It also defines small callback
 * interfaces and a Task adapter that passes a SimpleTask result to a Consumer. The diagnostic
 * methods log main thread state, memory and CPU figures, running shell commands on background
 * threads and returning heap figures at once.
 */
package com.ralravex.dashcam.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

public final class Utils {

    /**
     * Shared by init and getApp; UtilsBridge is initialised again whenever this reference changes
     * to a different Application.
     */
    private static Application sApp;

    private Utils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Init utils.
     * <p>Init it in the class of Application.</p>
     *
     * @param app application
     */
    public static void init(final Application app) {
        // A null app is only logged, so any earlier reference is kept; passing the same app again
        // returns without initialising UtilsBridge again.
        if (app == null) {
            Log.e("Utils", "app is null.");
            return;
        }
        if (sApp == null) {
            sApp = app;
            UtilsBridge.init(app);
            return;
        }
        if (sApp.equals(app)) {
            return;
        }
        sApp = app;
        UtilsBridge.init(app);
    }

    /**
     * Return the context of Application object.
     *
     * @return the context of Application object
     */
    public static Application getApp() {
        if (sApp != null) return sApp;
        Application app = UtilsBridge.getApplicationByReflect();
        // If reflection yields null, init only logs and sApp stays null, which the next line turns
        // into an exception.
        init(app);
        if (sApp == null) throw new NullPointerException("reflect failed.");
        Log.i("Utils", UtilsBridge.getCurrentProcessName() + " reflect app success.");
        return sApp;
    }

    public  static  boolean isHttpUrl(String url){
        if(url == null) {
            return false;
        }

        return url.startsWith("http");
    }

    public  static  boolean isFtpUrl(String url){
        if(url == null) {
            return false;
        }

        return url.startsWith("ftp");
    }

    public static String getStackTrace() {
        // The new Throwable records the current call stack; index 0 is this method itself.
        final Throwable ex = new Throwable();
        final StackTraceElement[] stackElements = ex.getStackTrace();
        return getStackTrace(Thread.currentThread(), stackElements);
    }

    public static String getStackTrace(Thread crashedThread, StackTraceElement[] stackElements) {
        // An empty array gives the thread name and a fixed marker instead of a list.
        if (stackElements.length == 0) {
            return crashedThread.getName() + "  getStackTrace";
        }

        StringBuilder stackTraceBuilder = new StringBuilder(crashedThread.getName() + "\n");

        // Walks from the last element (the outermost caller) to index 0, so the text reads from
        // the thread's entry point down to the capture point, one "Class:method" line per frame,
        // without line numbers.
        for (int i = stackElements.length - 1; i >= 0; --i) {
            final StackTraceElement stackElement = stackElements[i];
            //最上面开始(即main方法开始)，类名，方法名
            stackTraceBuilder.append(stackElement.getClassName()).append(":")
                    .append(stackElement.getMethodName()).append("\n");
        }

        return stackTraceBuilder.toString();
    }

    /* 地球半径km */
    private static final double EARTH_RADIUS = 6378.137;

    /**
     * @description 距离计算
     */
    @Deprecated
    private static float calculateLineDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLng1 = lng1 * (Math.PI / 180d);
        double radLat1 = lat1 * (Math.PI / 180d);
        double radLng2 = lng2 * (Math.PI / 180d);
        double radLat2 = lat2 * (Math.PI / 180d);

        // Each point becomes a unit vector; the chord between them equals 2·sin(θ/2), so
        // asin(chord/2) gives half the central angle θ, and multiplying by the diameter gives the
        // arc length in metres.
        double x1 = Math.cos(radLat1) * Math.cos(radLng1);
        double y1 = Math.cos(radLat1) * Math.sin(radLng1);
        double z1 = Math.sin(radLat1);
        double x2 = Math.cos(radLat2) * Math.cos(radLng2);
        double y2 = Math.cos(radLat2) * Math.sin(radLng2);
        double z2 = Math.sin(radLat2);
        // 12742001.5798544 为地球直径(米)
        return (float) (Math.asin(Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2)) / 2) * 12742001.5798544);
    }

    /**
     * Haversine formula with longitude before latitude; from (0,0) to lng 1, lat 0, b = 0.0174533
     * rad, s = 0.0174533, and multiplying by 6378137 m gives about 111319 m.
     */
    public static double gpsCalcDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = angleToRad(lat1);
        double radLat2 = angleToRad(lat2);
        double a = angleToRad(lat1 - lat2);
        double b = angleToRad(lng1 - lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS * 1000;
        return s;
    }

    private static double angleToRad(double angle) {
        return angle * Math.PI / 180.0d;
    }

    public interface Func1<Ret, Par> {
        Ret call(Par par);
    }

    public interface Consumer<T> {
        void accept(T t);
    }

    public interface Supplier<T> {
        T get();
    }


    /**
     * Only onSuccess is overridden: a result goes to the consumer, and with a null consumer it is
     * dropped.
     */
    public abstract static class Task<Result> extends ThreadUtils.SimpleTask<Result> {
        private Consumer<Result> mConsumer;

        public Task(Consumer<Result> consumer) {
            mConsumer = consumer;
        }

        @Override
        public void onSuccess(Result result) {
            if (mConsumer != null) {
                mConsumer.accept(result);
            }
        }
    }



    /**
     * Interface definition for a callback to be invoked when app's state changed.
     */
    public interface OnAppStatusChangedListener {
        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }

    public static void printMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();

        // Full thread details are logged only when the main thread is not RUNNABLE; otherwise only
        // the word "runnable" is logged.
        if (mainThread.getState() != Thread.State.RUNNABLE) {
            LoggerUtil.e("06", "MainThread", "state=" + mainThread.getState()
                    + ", name=" + mainThread.getName()
                    + ", interrupted=" + mainThread.isInterrupted()
                    + ", alive=" + mainThread.isAlive()
                    + ", priority=" + mainThread.getPriority()
                    + ", daemon=" + mainThread.isDaemon());
        } else {
            LoggerUtil.e("06", "MainThread", "runnable");
        }
    }

    public static String getMemInfo() {
        return getMemInfo(Process.myPid());
    }

    /**
     * Both dumps run on threads of their own and log later, so the returned string holds only the
     * Runtime heap figures and not the dumpsys or top output.
     */
    public static String getMemInfo(int pid) {
        printMemInfoByDump(pid);
        printCpuInfo();
        return getRuntimeMemory();
    }

    public static String getRuntimeMemory() {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        long usedMemory = total - free;

        // Integer division truncates, so 1572864 bytes is reported as 1M.
        int divisor = 1024 * 1024; // 1M=1048576

        StringBuilder info = new StringBuilder("MemoryInfo: ");
        info.append("max=").append(maxMemory / divisor).append("M, ");
        info.append("total=").append(total / divisor).append("M, ");
        info.append("free=").append(free / divisor).append("M, ");
        info.append("used=").append(usedMemory / divisor).append("M, ");
        // Remaining is the headroom the heap can still grow into: max minus used, not the free
        // part of the current total.
        info.append("remaining=").append((rt.maxMemory() - usedMemory) / divisor).append("M");

        return info.toString();
    }

    private static void printCpuInfo() {
        // A separate thread keeps the shell call and its logging off the caller's thread.
        new Thread(() -> LoggerUtil.d("06", "CpuInfo", getCpuInfo())).start();
    }

    public static String getCpuInfo() {
        return ShellUtils.execCmd("top -m 10 -n 1 -d 3", false).toString();
    }

    private static void printMemInfoByDump() {
        printMemInfoByDump(Process.myPid());
    }

    private static void printMemInfoByDump(int pid) {
        new Thread(() -> {
            LoggerUtil.d("06", "AllMemInfo", getAllMemInfo());
            LoggerUtil.d("06", "MyMemInfo", getMemInfoByDump(pid));
        }).start();
    }

    public static String getMemInfoByDump(int pid) {
        // The pid narrows dumpsys meminfo to that process, while getAllMemInfo below covers all
        // processes.
        return ShellUtils.execCmd("dumpsys meminfo " + pid, false).toString();
    }

    public static String getAllMemInfo() {
        return ShellUtils.execCmd("dumpsys meminfo", false).toString();
    }

    public static String getMediaCameraInfo() {
        return ShellUtils.execCmd("dumpsys media.camera", false).toString();
    }
}
