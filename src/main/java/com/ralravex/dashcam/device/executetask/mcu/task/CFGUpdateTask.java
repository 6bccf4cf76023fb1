/*
 * Holds the backup-battery settings and the charge-permission state, and sends the CFG message to
 * the MCU whenever either may change. Settings are cached by refreshParameter at construction and
 * on every CFG event. ODP and EPS events, ignition changes and the end of the charge countdown all
 * call execute, which sends the message on an io thread. With supply enabled and charge mode "1",
 * ignition on starts a 180 s timer before charging is allowed; ignition off cancels the timer and
 * clears the flag. batteryCharge() combines charge mode, ignition state and that flag into "1" or
 * "0".
 */
package com.ralravex.dashcam.device.executetask.mcu.task;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageODP;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_EPS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * CFG 状态更新
 */
public class CFGUpdateTask extends BaseTask implements IgnitionManager.IgnitionListener {
    private final Logger logger = LoggerFactory.getLogger("09", "CFGUpdateTask");

    private Disposable mDisposable;
    /**
     * Cached by refreshParameter; only mChargeMode is read elsewhere, since batterSupplyMode()
     * reads the supply setting live.
     */
    private volatile String mCanBatterSupply, mChargeMode;
    private Disposable chargeCountdownDispose;
    /**
     * 3 * 60 = 180, used as seconds by the timer.
     */
    private static final int CHARGE_COUNTDOWN = 3 * 60;// 开电3分钟后才允许备用电池充电
    /**
     * Cleared by every disposeChargeCountdown call, and set at once when no countdown is needed.
     */
    private volatile boolean isTimeToChargeOnIgnOn = false;// 定时任务的变量设置true代表可以充电，默认false，不能充电；

    /**
     * Settings are loaded before registering as a listener, so ignition callbacks see the cached
     * charge mode.
     */
    private CFGUpdateTask() {
        this.refreshParameter();
        IgnitionManager.getInstance().addListener(this);
    }

    @Override
    protected boolean isRegisterEventBus() {
        // Returns true only while this instance is not yet on the default EventBus, so it is not
        // registered twice.
        return !EventBus.getDefault().isRegistered(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_EPS at) {
        // An EPS event takes the same path as an ODP event; the argument is unused, so null is
        // passed.
        onODPUpdateEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onODPUpdateEvent(MessageODP.At at) {
        logger.Log_f("onODPUpdateEvent --- execute");
        this.execute();
    }

    @Subscribe(priority = 80, threadMode = ThreadMode.BACKGROUND)
    public void onCFGUpdateEvent(MessageCFG.At at) {
        logger.Log_f("onCFGUpdateEvent --- execute");
        // Refreshes first so that later batteryCharge() calls use the new charge mode.
        this.refreshParameter();
        this.execute();
    }

    @Override
    protected synchronized void execute() {
        // Each call replaces mDisposable, so stop() disposes only the latest one. The send runs on
        // an io thread, so event and ignition callers don't block on it.
        mDisposable = Observable.create(emitter -> triggerResp(emitter)).subscribeOn(Schedulers.io()).subscribe(m -> {
        });
    }

    @Override
    protected void refreshParameter() {
        mCanBatterSupply = ProtocolControl.get(IProtocolConfig.CFG.class).getBackupBatterySupply();
        mChargeMode = ProtocolControl.get(IProtocolConfig.CFG.class).getBackupBatteryChargeMode();
    }

    @Override
    public void stop() {
        if (this.mDisposable != null && !this.mDisposable.isDisposed()) {
            this.mDisposable.dispose();
        }
        disposeChargeCountdown();
    }

    @Override
    protected void triggerResp(Object... params) {
        McuMessageFactory.getCFGMessage().send();
    }

    @Override
    public void onIgnitionOn() {
        // 开电时启动充电的定时器
        chargeCountdown();
        execute();
    }

    @Override
    public void onIgnitionOff() {
        // 关电时重置，因为可能未满3分钟；这个不受电池供电影响
        logger.Log_f("dispose charge countdown!!!");
        // The flag is cleared before the send, so batteryCharge() reports "0" from here on unless
        // the mode is "0".
        disposeChargeCountdown();
        execute();
    }

    @Override
    public void onInitIgnitionStatus(boolean ignitionOn) {
        if (ignitionOn) {
            onIgnitionOn();
        } else {
            onIgnitionOff();
        }
    }

    private void chargeCountdown() {
        logger.Log_f("chargeCountdown: mChargeMode = " + mChargeMode);
        // Cancels any earlier timer and clears the flag, so a second ignition on restarts the full
        // 180 s.
        disposeChargeCountdown();
        // Supply "1" with mode "1" starts the timer; supply "0", or mode "0", sets the flag at
        // once.
        if (isBatterySupply() && BatterChargeMode.CHARGE_IN_IGN_ON.equals(mChargeMode)) {
            logger.Log_f("charge countdown 180s on ign on!!!");
            // When it fires, the flag is set and CFG is sent again.
            chargeCountdownDispose = RxUtil.timer(CHARGE_COUNTDOWN, TimeUnit.SECONDS).subscribe((aLong) -> {
                logger.Log_f("It's time to charge Backup Battery!!!");
                isTimeToChargeOnIgnOn = true;
                execute();
            });
        } else {
            isTimeToChargeOnIgnOn = true;
        }
    }

    private void disposeChargeCountdown() {
        if (chargeCountdownDispose != null && !chargeCountdownDispose.isDisposed()) {
            chargeCountdownDispose.dispose();
        }
        // Clears the flag even when no timer was running.
        isTimeToChargeOnIgnOn = false;
    }

    public synchronized boolean isTimeToChargeOnIgnOn() {
        return this.isTimeToChargeOnIgnOn;
    }

    public synchronized String batteryCharge() {
        String batteryCharge;
        // Supply is not checked here. Mode "0" gives "1" whatever the ignition state. Mode "1"
        // with ignition on gives "0" at 100 s and "1" after 180 s. With ignition off the result is
        // "0".
        if (BatterChargeMode.CHARGE_IN_NEED.equals(mChargeMode)) { // 随时允许充电
            batteryCharge = BatterCharge.PERMIT;
        } else if (IgnitionManager.getInstance().isIgnitionOn() && isTimeToChargeOnIgnOn) { // 开电模式
            batteryCharge = BatterCharge.PERMIT;
        } else {// 其他情况都不充电
            batteryCharge = BatterCharge.NOT_PERMIT;
        }
        logger.Log_f("batteryCharge=" + batteryCharge);
        return batteryCharge;
    }

    private synchronized boolean isBatteryCanCharge() {
        if (isBatterySupply()) {
            String batteryCharge = BatterCharge.NOT_PERMIT;
            boolean isNeedCharge = BatterChargeMode.CHARGE_IN_NEED.equals(mChargeMode);
            if (isNeedCharge) { // 随时允许充电
                batteryCharge = BatterCharge.PERMIT;
            } else if (IgnitionManager.getInstance().isIgnitionOn()) { // 开电模式
                batteryCharge = BatterCharge.PERMIT;
            }
            return BatterCharge.PERMIT.equals(batteryCharge);
        }
        return false;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BatterySupplyMode {
        String DISABLED = "0";//Backup Battery Supply is disabled
        String ENABLED = "1";// Backup Battery Supply is enabled
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BatterCharge {
        String NOT_PERMIT = "0";
        String PERMIT = "1";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BatterChargeMode {
        String CHARGE_IN_IGN_ON = "1";//"There is Charge when Ignition is on"
        String CHARGE_IN_NEED = "0";// "There is Charge when ODP is in need of charge "
    }

    public synchronized String batterSupplyMode() {
        // Read from the config on each call, so it reflects changes before a CFG event refreshes
        // the cache.
        String batterySupplyMode = ProtocolControl.get(IProtocolConfig.CFG.class).getBackupBatterySupply();
        logger.Log_f("batterSupplyMode=" + batterySupplyMode);
        return batterySupplyMode;
    }

    public synchronized boolean isBatterySupply() {
        // Only the exact string "1" counts as enabled; null or any other value gives false.
        return BatterySupplyMode.ENABLED.equals(this.batterSupplyMode());
    }

    public synchronized String isLedOn() {
        return ProtocolControl.get(IProtocolConfig.CFG.class).getLEDOn();
    }

    /**
     * The holder class creates the instance on the first getInstance call, and JVM class
     * initialisation makes that happen once.
     */
    public static CFGUpdateTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final CFGUpdateTask instance = new CFGUpdateTask();
    }
}
