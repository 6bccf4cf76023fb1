/*
 * Tracks how long the receiver has gone without a location fix, as a singleton that listens to
 * GNSSManager after init. mFixTime marks the start of the current no-fix span, and each location
 * resets it. Each satellite-status change pushes the span to listeners and can restart a failed
 * GNSS self test once. Time lost while the receiver is stopped is summed in mNoFixAllTime and
 * folded back into mFixTime on restart.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;

/***
 * 管理接收机信号丢失的类
 * 此类把是否锁定和接收机信号丢失分离
 * 此类只管接收机信号丢失的时间
 */
public final class GNSSLossManager extends BaseStateManager<GNSSLossManager.Listener>
        implements GNSSManager.LocationChangeListener {
    private static final String TAG = "GNSSLossManager";
    private static final GNSSLossManager INSTANCE = new GNSSLossManager();

    /**
     * Elapsed-realtime start of the current no-fix span; it stays -1 until the first satellite
     * status, and getNoFixTime then returns 0.
     */
    private long mFixTime = -1;
    private long mFixTimeForLog = -1;
    /**
     * Elapsed-realtime moment of the last start or location; while it is -1, onStopped does not
     * accumulate.
     */
    private long mNoFixTime = -1;
    /**
     * No-fix milliseconds summed over stopped periods; a location, or a stop without loss, zeroes
     * it.
     */
    private long mNoFixAllTime = 0;
    //是否需要重试GNSS自检
    private volatile boolean mRetryGNSSSelfTest;
    /**
     * One consumer is reused for every notification, and its fix value is set just before forEach.
     */
    private final OnFixFailedTimeConsumer mOnFixFailedTimeConsumer = new OnFixFailedTimeConsumer();

    /***
     * 单例模式私有构造函数
     */
    private GNSSLossManager() {
    }

    public static GNSSLossManager getInstance() {
        return INSTANCE;
    }

    /***
     * 开启接收机信号丢失监控
     */
    public void init() {
        GNSSManager.addListener(this);
    }

    /***
     * 设置自检失败时是否在卫星状态变化时重启自检
     */
    public void setRetryGNSSSelfTest(boolean retryGNSSSelfTest) {
        mRetryGNSSSelfTest = retryGNSSSelfTest;
    }

    @Override
    public void onSatelliteStatusChanged() {
        //第一次收到卫星状态，记录当前时间
        if (mFixTime == -1) {
            mFixTime = SystemClock.elapsedRealtime();
        }
        final long fixTime = SystemClock.elapsedRealtime() - mFixTime;
        final long seconds = fixTime / 1000;
        // Logs only when the second count differs from the last logged one by more than 3:
        // starting from -1, the first line appears at 3 s, the next at 7 s, then 11 s.
        if (Math.abs(seconds - mFixTimeForLog) > 3) {
            LoggerUtil.i("0601", TAG, "changed: NO FIX=" + seconds + "s");
            mFixTimeForLog = seconds;
        }
        mOnFixFailedTimeConsumer.setFix(fixTime);
        forEach(mOnFixFailedTimeConsumer);
        //当处于重试GNSS状态，并且GNSS仍旧失败，就重启接收机自检
        if (mRetryGNSSSelfTest && SelfTestManager.isGNSSSelfTestFailed()) {
            // The flag is cleared before the restart, so one request triggers at most one restart
            // until setRetryGNSSSelfTest(true) is called again.
            mRetryGNSSSelfTest = false;
            LoggerUtil.i("0601", TAG, "restart self test");
            SelfTestManager.startSelfTest();

        }
    }

    @Override
    public void onLocation(GNSSLocation location) {
        //收到位置，重新开始计时
        mFixTime = SystemClock.elapsedRealtime();
        //收到位置时，把卫星信号丢失时间置为0
        mNoFixTime = SystemClock.elapsedRealtime();
        mNoFixAllTime = 0;
        //处理和satelliteChanged状态一样的逻辑
        onSatelliteStatusChanged();
    }

    /***
     * 接收机启动时，把已累计的无FIX时间计入计时起点
     */
    @Override
    public void onStarted() {
        LoggerUtil.i("0601", TAG, "started: NO FIX=" + mNoFixAllTime / 1000 + "s");
        // Back-dating mFixTime by the accumulated total keeps the span running: with 10 s
        // accumulated, a status change 2 s after start reports 12 s.
        mFixTime = SystemClock.elapsedRealtime() - mNoFixAllTime;
        mNoFixTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onStopped() {
        //卫星定位丢失（3秒）以后才累计丢失时间，否则清零
        if (mNoFixTime != -1 && LocationFailedManager.getInstance().isLoss()) {
            // Adds the time since the last start or location; for example, started at 100 s and
            // stopped at 130 s adds 30000 ms.
            final long lastPassTime = SystemClock.elapsedRealtime() - mNoFixTime;
            mNoFixAllTime += lastPassTime;
        } else {
            mNoFixAllTime = 0;
        }
        LoggerUtil.i("0601", TAG, "stopped: NO FIX=" + mNoFixAllTime / 1000 + "s");
    }

    /***
     * 返回接收机无效未锁定时间
     */
    public long getNoFixTime() {
        //尚未收到过卫星状态
        if (mFixTime == -1) {
            return 0;
        } else {
            //接收机处于停止状态（GPS_EVENT_STOPPED）时，返回累计的丢失时间
            if (GNSSManager.getGpsStatus() == 2) {
                return mNoFixAllTime;
            } else {
                return SystemClock.elapsedRealtime() - mFixTime;
            }
        }
    }

    @Override
    protected void onAddListener(Listener callback) {

    }

    public interface Listener {
        /***
         * 丢失无锁时间
         *
         * @param millis 毫秒
         */
        void onFixFailedTime(long millis);
    }

    private static class OnFixFailedTimeConsumer implements Consumer<Listener> {
        private long fix;

        public void setFix(long fix) {
            this.fix = fix;
        }

        @Override
        public void accept(Listener listener) {
            listener.onFixFailedTime(fix);
        }
    }

}
