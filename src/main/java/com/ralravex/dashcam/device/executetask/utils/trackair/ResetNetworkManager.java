/*
 * Watches network state, ignition and socket connect or send results, and reboots the cellular
 * radio when connectivity stays lost too long. resetNetwork arms an exact alarm. If the network is
 * still missing when the alarm fires, its callback sends a DOG report, reboots the radio, polls
 * cell info, counts the attempt and re-arms. Two Checker instances track connect failures and send
 * failures on their own and reboot the radio once errors outlast their interval. Every delay comes
 * from getNoNetworkInterval, which grows with a retry count and depends on motion and ignition.
 * init registers the listeners and arms the first alarm.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.os.SystemClock;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.entity.CellEntity;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.ApnManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ResetNetworkManager {

    public static final ResetNetworkManager INSTANCE = new ResetNetworkManager();

    private static final boolean DEBUG = false;
    private static final String TAG = "ResetNetwork";

    /**
     * Base interval of 30 minutes in milliseconds.
     */
    private static final int TIMEOUT = 1800000;
    /**
     * Identifies this manager's alarm for setExact, cancel and isRunning.
     */
    private static final int REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);
    private Disposable disposable;

    private final Checker connectorChecker = new Checker("connector");
    private final Checker senderChecker = new Checker("sender");
    /**
     * Radio reboots made by the alarm since the last connect or ignition-on; it lengthens the next
     * alarm delay.
     */
    private int noNetworkTimes = 0;

    private ResetNetworkManager() {
    }

    public void init() {
        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
                LoggerUtil.d("06", TAG, "network disconnected");
                resetNetwork();
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                LoggerUtil.d("06", TAG, "network connected");
                // Connectivity is back, so the count is cleared and the pending alarm is dropped.
                noNetworkTimes = 0;
                AlarmManagerControl.cancel(REQUEST_CODE);
            }
        });
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                LoggerUtil.d("06", TAG, "ign on, reset timer");
                // Ignition-on starts fresh: both checkers and the count are reset and the alarm is
                // re-armed at the base interval.
                connectorChecker.reset();
                senderChecker.reset();
                noNetworkTimes = 0;
                resetNetwork();
            }

            @Override
            public void onIgnitionOff() {
            }
        });
        resetNetwork();
    }

    public void onConnected(boolean isUdp) {
        // UDP results are ignored; only TCP connects clear the connector checker.
        if (!isUdp) {
            connectorChecker.onNormal();
        }
    }

    public void onConnectFailed(boolean isUdp) {
        if (isUdp) {
            return;
        }

        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        DeviceInformation instance = DeviceInformation.getInstance(Utils.getApp());
        CellEntity registerCell = instance.getRegisterCell();
        // Wi-Fi with a registered cell is not counted, since the radio is not what failed.
        if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI && registerCell != null) {
            LoggerUtil.e("06", TAG, "network=" + networkType + ",cell=" + registerCell);
            return;
        }
        if (ApnManager.INSTANCE.isRebootingModem()) {
            LoggerUtil.e("06", TAG, "rebooting.");
            return;
        }
        if (!instance.checkSimReady()) {
            LoggerUtil.e("06", TAG, "sim not ready.");
            return;
        }

        // Only failures that pass every filter above start or advance the connector timer.
        connectorChecker.onError();
    }

    public void onSendSuccess() {
        senderChecker.onNormal();
    }

    public void onSendFailed() {
        senderChecker.onError();
    }

    public void onDisconnected() {
        LoggerUtil.d("06", TAG, "onDisconnected");
        Utils.getApp();
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        // With a live network a server disconnect just cancels the alarm; with none, the alarm is
        // armed only if not already running, so a countdown in progress is not restarted.
        if (networkType != NetworkUtils.NetworkType.NETWORK_NO
                && networkType != NetworkUtils.NetworkType.NETWORK_UNKNOWN) {
            AlarmManagerControl.cancel(REQUEST_CODE);
        } else if (!AlarmManagerControl.isRunning(REQUEST_CODE)) {
            LoggerUtil.d("06", TAG, "server disconnected");
            resetNetwork();
        }
    }

    /**
     * Synchronized because network callbacks, the ignition listener and the alarm callback all
     * call it and all touch noNetworkTimes.
     */
    synchronized public void resetNetwork() {
        RxUtil.runOnIo(o -> {
            printNetInfo();
        });

        LoggerUtil.i("06", TAG, "noNetworkTimes=" + noNetworkTimes);
        // Example: ignition on, motion status not "22", noNetworkTimes 2 gives 1800000 + 2 ×
        // 600000 = 3000000 ms.
        Pair<Integer, Boolean> timeAndReset = getNoNetworkInterval(TIMEOUT, noNetworkTimes);
        Integer timeout = timeAndReset.first;
        if (timeAndReset.second) {
            noNetworkTimes = 0;
        }

        AlarmManagerControl.setExact(TAG, REQUEST_CODE, System.currentTimeMillis() + timeout,
                requestCode -> {
                    Utils.getApp();
                    NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
                    // Acts only if there is still no network; otherwise nothing re-arms and the
                    // chain ends until resetNetwork is called again.
                    if (networkType == NetworkUtils.NetworkType.NETWORK_NO
                            || networkType == NetworkUtils.NetworkType.NETWORK_UNKNOWN) {
                        printNetInfo();
                        LoggerUtil.e("06", TAG, "network=" + networkType + ", timeout, reboot radio, reboot times=" + (noNetworkTimes + 1));
                        // DOG type 4 when no cell is registered, 5 when one is.
                        byte dog = DeviceInformation.getInstance(Utils.getApp()).getRegisterCell() == null ? (byte) 4 : (byte) 5;
                        sendDog(dog);
                        ApnManager.INSTANCE.rebootRadio();
                        tryGetCellInfo();
                        // Incremented before re-arming so the next delay is computed with the
                        // higher count.
                        noNetworkTimes++;
                        resetNetwork();
                    }
                });
    }

    private void tryGetCellInfo() {
        // Disposes any earlier timer so only one polling chain runs; each tick waits 30 s, logs
        // net info and repeats while the cell list is empty.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        disposable = RxUtil.timer(30, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    List<CellEntity> list = printNetInfo();
                    if (list.isEmpty()) {
                        tryGetCellInfo();
                    }
                });
    }

    /**
     * Logs CSQ RSSI, bit error rate and all cells, and returns the cell list so tryGetCellInfo can
     * tell whether to retry.
     */
    private static List<CellEntity> printNetInfo() {
        int csqRSSI = PhoneStateManager.getCsqRSSI();
        DeviceInformation instance = DeviceInformation.getInstance(Utils.getApp());
        int ber = instance.getBer();
        List<CellEntity> allCellInfo = instance.getAllCellInfo();
        LoggerUtil.w("06", TAG,
                "net info=" +
                        "csqRSSI=" + csqRSSI +
                        ", ber=" + ber +
                        ", allCellInfo=" + allCellInfo
        );

        return allCellInfo;
    }

    /**
     * Tracks one stream of results: the first error opens an error period, and an error after the
     * period exceeds rebootRadioInterval reboots the radio if the filters pass.
     */
    public static class Checker {
        private final String name;
        /**
         * Starts true so the first onNormal logs the change to normal.
         */
        private boolean isLastError = true;
        private long errorTime;

        private int rebootRadioTimes = 0;
        /**
         * Milliseconds of continuous error allowed before a reboot; recomputed on reset and after
         * each reboot.
         */
        private int rebootRadioInterval = TIMEOUT;

        public Checker(String name) {
            this.name = name;
        }

        public void reset() {
            rebootRadioTimes = 0;
            setNextInterval();
        }

        public void onNormal() {
            if (isLastError) {
                LoggerUtil.d("06", TAG, name + " normal");
                isLastError = false;
            }
            errorTime = 0;
            reset();
        }

        public void onError() {
            isLastError = true;
            // An errorTime of 0 means no open error period; elapsedRealtime keeps the timing
            // unaffected by wall-clock changes.
            if (errorTime <= 0) {
                LoggerUtil.d("06", TAG, name + " error");
                errorTime = SystemClock.elapsedRealtime();
            }
            // Example: interval 1800000 and errors for 600000 ms so far, so it logs the remainder
            // and returns.
            if (SystemClock.elapsedRealtime() - errorTime < rebootRadioInterval) {
                LoggerUtil.e("06", TAG, name + " remainder=" + (SystemClock.elapsedRealtime() - errorTime));
                return;
            }
            // Cleared before the filters, so an error blocked by them still begins a new full
            // period on the next error.
            errorTime = 0;
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
            DeviceInformation instance = DeviceInformation.getInstance(Utils.getApp());
            CellEntity registerCell = instance.getRegisterCell();
            if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI && registerCell != null) {
                LoggerUtil.e("06", TAG, "network=" + networkType + ", cell=" + registerCell);
                return;
            }
            if (ApnManager.INSTANCE.isRebootingModem()) {
                LoggerUtil.e("06", TAG, "rebooting");
                return;
            }
            if (!instance.checkSimReady()) {
                LoggerUtil.e("06", TAG, "sim not ready");
                return;
            }
            // Incremented and then recomputed, so the next reboot waits longer; with ignition on,
            // a count of 1 gives 2400000 ms.
            rebootRadioTimes++;
            setNextInterval();
            LoggerUtil.e("06", TAG, "network=" + networkType + ", timeout, reboot radio by " + name + ", next interval=" + rebootRadioInterval + ", reboot times=" + rebootRadioTimes);
            sendDog((byte) 6);

            ApnManager.INSTANCE.rebootRadio();
        }

        private void setNextInterval() {
            Pair<Integer, Boolean> timeAndReset = getNoNetworkInterval(TIMEOUT, rebootRadioTimes);
            rebootRadioInterval = timeAndReset.first;
            if (timeAndReset.second) {
                rebootRadioTimes = 0;
            }
        }

    }

    /**
     * Returns the delay in milliseconds and whether the caller should zero its counter; step is
     * what each counted time adds.
     */
    public static Pair<Integer, Boolean> getNoNetworkInterval(int base, int times) {
        int timeout = base;
        // added once per counted time
        int step = 600000;
        boolean resetTimes = false;
        String status = MotionStateManager.getInstance().getMotionStatus();
        // Motion status "22" ignores the count; the base is cut by 600000 when GNSS no-fix time is
        // at most 60 s, e.g. 1800000 becomes 1200000.
        if ("22".equals(status)) {
            long noFixTime = GNSSLossManager.getInstance().getNoFixTime();
            if (noFixTime <= 60 * 1000) {
                timeout -= 600000;
            }
            times = 0;
        } else if (!IgnitionManager.getInstance().isIgnitionOn()) {
            step = TIMEOUT;
            if (times > 20) {
                times = 20;
            }
        } else {
            // Ignition on: a count above 6 wraps to 0 and sets the reset flag, so delays cycle
            // from 1800000 up to 5400000; a negative count counts as 0.
            final int MAX_TIMES = 6;
            if (times >= 0) {
                if (times > MAX_TIMES) {
                    times = 0;
                    resetTimes = true;
                }
            } else {
                times = 0;
            }
        }
        timeout += times * step;
        return new Pair<Integer, Boolean>(timeout, resetTimes);
    }

    /**
     * Reports only when the DOG protocol config asks for a report before reboot.
     */
    private static void sendDog(byte type) {
        IProtocolConfig.DOG dog = ProtocolControl.get(IProtocolConfig.DOG.class);
        if (dog.isReportBeforeReboot()) {
            LoggerUtil.d("06", TAG, "send DOG by " + type);
            ProtocolControl.INSTANCE.REPORT.sendDOG(type);
        }
    }
}
