/*
 * Runs the periodic heartbeat to the MCU. execute restarts an interval stream on a new thread that
 * ticks after 1 s and then every 2 s. Each tick gathers upgrade, recording, SIM, network and GNSS
 * state into fields and counts MCU heartbeat timeouts, and then sendHBD sends those fields and
 * logs them when they change. Three timeouts in a row outside an update set the counter to -1 and
 * start an MCU connectivity self-test; checkTimeout later resets the counter and runs a full
 * self-test. If no tick result arrives within 10 s, false is emitted, which sends a heartbeat with
 * the old fields and restarts the stream.
 */
package com.ralravex.dashcam.device.executetask.mcu.task;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.mcu.message.MessageHBD;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeApk;
import com.ralravex.dashcam.device.executetask.mcu.upgrade.UpgradeMCU;
import com.ralravex.dashcam.device.executetask.task.UpgradeAndroid;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespOSI;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定时向MCU发送心跳【MessageHBD】
 */
public class HBDTask extends BaseTask {
    private final static String TAG = "HBDTask";

    /**
     * Last logged line: null after stop and "" after a tick timeout, so the next send is always
     * logged.
     */
    private String lastHbdStr;
    private int upgrade = 0;
    /**
     * Written on the ticking thread and read by sendHBD, which other callers such as MessageUPS
     * also invoke.
     */
    private int videoState = 0, sim = 0, sdCard = 0, gpsStatus = 0;//内部使用
    private String state = "";//内部使用
    private volatile Disposable mDisposable;

    /**
     * While it is -1, further timeouts are not counted until checkTimeout or stop resets it.
     */
    private final AtomicInteger mcuHbdFailedTime = new AtomicInteger(0);// MCU心跳连续超时次数，-1 表示已触发MCU连接自检

    private HBDTask() {}

    public static HBDTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    /**
     * Acts only after the connectivity self-test has been triggered: it resets the counter to 0
     * and runs the full self-test on an io thread.
     */
    public void checkTimeout() {
        if (mcuHbdFailedTime.get() == -1) {
            mcuHbdFailedTime.set(0);
            RxUtil.runOnIo(o -> SelfTestManager.startSelfTest());
        }
    }

    @Override
    protected void execute() {
        // Stopping first means repeated execute calls never leave two interval streams running; it
        // also resets the counter and lastHbdStr.
        this.stop();

        LoggerUtil.e("0902", TAG, "start heartbeat!");

        // Ticks come at 1 s, 3 s, 5 s and so on after start.
        this.mDisposable = Observable.interval(1, 2, TimeUnit.SECONDS, Schedulers.newThread())
                .subscribeOn(Schedulers.newThread()).map(l -> {
                    try {
                        // 1 if any of the three upgraders reports that it is upgrading, else 0.
                        this.upgrade = (UpgradeAndroid.getInstance(Utils.getApp()).isUpgrading() || UpgradeApk.getInstance().isUpgrading() || UpgradeMCU.getInstance().isUpgrading()) ? 1 : 0;
                        this.videoState = VariableSharing.getRecStatus();
                        this.sim = RespOSI.getSimState();
                        this.sdCard = 100;// 100%
                        this.state = RespOSI.getNetState();
                        this.gpsStatus = GNSSManager.getGpsStatus();
                        // Status -1 or 2 maps to 0. Any other status maps to 1 while location is
                        // lost, else 2; for example, status 1 with location lost sends 1.
                        switch (gpsStatus) {
                            case -1:
                            case 2:
                                gpsStatus = 0;
                                break;
                            default:
                                // 定位丢失时为1，否则为2
                                if (LocationFailedManager.getInstance().isLoss()) {
                                    gpsStatus = 1;
                                } else {
                                    gpsStatus = 2;
                                }
                                break;
                        }
                        if (MessageHBD.At.isTimeout()) {// MCU心跳响应超时
                            // During an update, timeouts are neither counted nor reset.
                            if (UpdateManager.isUpdating()) return true;
                            // Consecutive timeouts move the counter 0→1→2→3; at 3 it is set to -1
                            // and the self-test starts. The -1 check then stops any further
                            // increments.
                            if (mcuHbdFailedTime.get() != -1 && mcuHbdFailedTime.incrementAndGet() >= 3) {
                                mcuHbdFailedTime.set(-1);
                                RxUtil.runOnIo(o -> SelfTestManager.startSelfTest(SelfTestManager.getMcuConnectivity()));
                            }
                        } else {
                            // Any tick without a timeout ends the streak.
                            mcuHbdFailedTime.set(0);
                        }
                        return true;
                    } catch (Throwable e) {
                        LoggerUtil.e("0902", TAG, Log.getStackTraceString(e));
                        return true;
                    }
                })
                .timeout(10, TimeUnit.SECONDS, Observable.just(false))
                .subscribe(b -> {
                    if (b) {
                        /* 发送HBD数据包 */
                        sendHBD();
                    } else {
                        LoggerUtil.e("0902", TAG, "HBD - TimeOut result = false");
                        this.lastHbdStr = "";
                        sendHBD();
                        // execute calls stop, which disposes this subscription, and then starts a
                        // fresh interval stream.
                        this.execute();
                    }
                }, e -> LoggerUtil.e("0902", TAG, "error=" + LoggerUtil.getStackTraceString(e)));
    }

    public synchronized void sendHBD() {
        try {
            String direction = NumberUtils.toHexString(videoState, 4);
            McuMessageFactory.getHBDMessage().send(
                    upgrade,/* 0:没有升级 1:正在升级 */
                    direction,/*01：表示前方相机正在录像,10b：表示后方相机正在录像,11b：表示两路相机都在录像*/
                    sim,/* 0X:SIM card ready
                        1X:Indicate the state of SIM card is not ready
                        2X:Indicate the state of SIM not exist
                        3X:Indicate the state of PIN-code is required
                        4X:Indicate the state of space is full
                        5X:没有sim卡但是测试成功
                        6X:BPI系统升级,模块无sim卡状态*/
                    sdCard,/*
                                           0x:SD card space is ok
                                           1x:SD card space is full
                                           2x:SD card is not exist
                                           3x:Indicates the SD card error*/
                    state,/*
                                        Indicate the state of network register:
                                        0：Not registered, ME is not currently searching a new operator to register to
                                        1：Register, home network
                                        2：Not registered, but ME is currently searching a new operator to register to
                                        3：Registration denied
                                        4：Unknown
                                        5：Registered, roaming*/
                    gpsStatus);/*
                                        0：good
                                        1：External antennas failure
                                        2：internal antenna failure*/
            String hbdStr = String.format(Locale.getDefault(), "%d,%s,%d,%d,%s,%d", upgrade, direction, sim, sdCard, state, gpsStatus);
            // Logs only when a value changes, so a steady heartbeat is logged once rather than
            // every 2 s.
            if (!Objects.equals(hbdStr, lastHbdStr)) {
                LoggerUtil.f("0902", TAG, hbdStr);
            }
            this.lastHbdStr = hbdStr;
        } catch (Exception e) {
            LoggerUtil.e("0902", TAG, Log.getStackTraceString(e));
        }
    }

    public boolean isStop() {
        // True before the first execute and after stop.
        return this.mDisposable == null;
    }

    @Override
    public void stop() {
        LoggerUtil.e("0902", TAG, "stop heartbeat!");

        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        this.lastHbdStr = null;
        // Resetting here discards a pending -1, so the next start counts a fresh streak and
        // checkTimeout does nothing.
        mcuHbdFailedTime.set(0);
    }

    @Override
    protected void refreshParameter() {
        //Intentionally empty
    }

    @Override
    protected void triggerResp(Object... params) {
        //Intentionally empty
    }

    private static class SingleInstanceHolder {
        private static final HBDTask instance = new HBDTask();
    }
}
