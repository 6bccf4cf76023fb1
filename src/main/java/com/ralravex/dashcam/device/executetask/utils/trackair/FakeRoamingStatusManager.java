/*
 * Keeps one roaming status for the device (home, known roaming, unknown roaming or blacklisted)
 * and moves it as the mobile operator changes. init hooks network changes, and each one re-runs
 * handleOperator through RxUtil.runOnIo; changeByRMD re-runs the same check when called.
 * handleOperator sorts the operator through MessageRMD.At, runs the exit hooks for the other
 * states and then the entry hook for the new one. Each entry hook acts only on a real change: it
 * updates the shared volatile mStatus, sends an RMD response through TrackAirMessageFactory and
 * tells StatusNotify listeners. The status is saved in DefMMKV and reloaded when the class loads.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.text.TextUtils;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.PhoneUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class FakeRoamingStatusManager {

    private static final String TAG = "RoamingStatus";

    /**
     * Holds one of the RMDStatus values. It is volatile so the unsynchronized is* readers see the
     * writes, which are made inside the class-locked handleOperator and changeByRMD.
     */
    private static volatile int mStatus;

    private FakeRoamingStatusManager() {
    }

    private static final String KEY_RMD_HOME_ROAMING_BLACK_STATUS = "KEY_RMD_HOME_ROAMING_BLACK_STATUS";

    static {
        // With RMD mode 0 nothing is loaded, and mStatus keeps the int default 0, which equals
        // RMDStatus.HOME.
        if (MessageRMD.At.getMode() != 0) {
            //配置了RMD时，读取上次保存的在家、在外、黑名单状态
            mStatus = DefMMKV.instance().getInt(KEY_RMD_HOME_ROAMING_BLACK_STATUS, RMDStatus.HOME);
            LoggerUtil.w("0108", TAG, "last RMD status=" + mStatus);
        }
    }

    private static void onConnectionChanged() {
        RxUtil.runOnIo(o -> {
            // The operator lookup, and any messages it leads to, run through RxUtil.runOnIo rather
            // than directly in the network callback.
            handleOperator(PhoneUtils.getNetworkOperator());
        });
    }

    public static void init() {
        //网络状态变化时，更新当前的运营商是否为黑名单、在家、在外
        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
                // A disconnect also re-evaluates, so once the network type is no longer WiFi the
                // operator decides the status.
                onConnectionChanged();
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                onConnectionChanged();
            }
        });
        // Evaluates once now when already connected, instead of waiting for the first connectivity
        // change.
        if (NetworkUtils.isConnected()) {
            onConnectionChanged();
        }
    }

    public static boolean isUnknownRoaming() {
        return mStatus == RMDStatus.UNKNOWN_ROAMING;
    }

    public static boolean isKnownRoaming() {
        return mStatus == RMDStatus.KNOWN_ROAMING;
    }

    public static boolean isBlockingReport() {
        return mStatus == RMDStatus.BLACK;
    }

    public static boolean isHome() {
        return mStatus == RMDStatus.HOME;
    }

    public synchronized static void changeByRMD() {
        // With RMD mode 0 the status is forced to HOME and saved, whatever the operator is.
        if (MessageRMD.At.getMode() == 0) {
            enterHome();
            DefMMKV.instance().saveInt(KEY_RMD_HOME_ROAMING_BLACK_STATUS, mStatus);
        } else {
            handleOperator(PhoneUtils.getNetworkOperator());
        }
    }

    public synchronized static void handleOperator(String operatorNumber) {
        LoggerUtil.i("0108", TAG, "operator=" + operatorNumber);
        // On WiFi the device counts as home before the operator or RMD mode is looked at. This
        // path returns before the save at the end of the method.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
            LoggerUtil.i("0108", TAG, "network is WiFi");
            enterHome();
            return;
        }
        // An empty or null operator leaves the status as it is.
        if (TextUtils.isEmpty(operatorNumber)) {
            return;
        }
        if (MessageRMD.At.getMode() == 0) {
            return;
        }
        // Exit hooks run before the entry hook because they compare against the old mStatus. For
        // example, going from BLACK to a home operator, onExitBlockingReport sees BLACK, logs and
        // restarts the connection; then onHome switches to HOME, sends the response and notifies.
        // In the reverse order the exit check would see the new status and do nothing. An operator
        // that is neither home, black nor roaming falls to UNKNOWN_ROAMING.
        if (MessageRMD.At.isHomeOperator(operatorNumber)) {
            enterHome();
        } else if (MessageRMD.At.isBlackOperator(operatorNumber)) {
            onExitHome();
            onExitKnownRoaming();
            onExitUnknownRoaming();
            onBlockingReport();
        } else if (MessageRMD.At.isRoamingOperator(operatorNumber)) {
            onExitHome();
            onExitUnknownRoaming();
            onExitBlockingReport();
            onKnownRoaming();
        } else {
            onExitHome();
            onExitKnownRoaming();
            onExitBlockingReport();
            onUnknownRoaming();
        }
        // Persists the result of every branch, including when nothing changed.
        DefMMKV.instance().saveInt(KEY_RMD_HOME_ROAMING_BLACK_STATUS, mStatus);
    }

    private static void enterHome() {
        onExitKnownRoaming();
        onExitUnknownRoaming();
        onExitBlockingReport();
        onHome();
    }

    private static void onHome() {
        if (mStatus != RMDStatus.HOME) {
            LoggerUtil.w("0108", TAG, "Home");
            mStatus = RMDStatus.HOME;
            TrackAirMessageFactory.getRespRMD(RMDStatus.HOME).send();
            StatusNotify.INSTANCE.forEach(RoamingListener::onHome);
        }
    }

    private static void onKnownRoaming() {
        if (mStatus != RMDStatus.KNOWN_ROAMING) {
            LoggerUtil.w("0108", TAG, "KnownRoaming");
            mStatus = RMDStatus.KNOWN_ROAMING;
            TrackAirMessageFactory.getRespRMD(RMDStatus.KNOWN_ROAMING).send();
            StatusNotify.INSTANCE.forEach(RoamingListener::onKnownRoaming);
        }
    }

    private static void onUnknownRoaming() {
        if (mStatus != RMDStatus.UNKNOWN_ROAMING) {
            LoggerUtil.w("0108", TAG, "UnknownRoaming");
            mStatus = RMDStatus.UNKNOWN_ROAMING;
            TrackAirMessageFactory.getRespRMD(RMDStatus.UNKNOWN_ROAMING).send();
            StatusNotify.INSTANCE.forEach(RoamingListener::onUnknownRoaming);
        }
    }

    /**
     * Unlike the other entry hooks, this one saves the status itself, notifies listeners before
     * sending, and sends with sendForResult.
     */
    private static void onBlockingReport() {
        if (mStatus != RMDStatus.BLACK) {
            LoggerUtil.w("0108", TAG, "BlockingReport");
            mStatus = RMDStatus.BLACK;
            StatusNotify.INSTANCE.forEach(RoamingListener::onBlockingReport);
            DefMMKV.instance().saveInt(KEY_RMD_HOME_ROAMING_BLACK_STATUS, mStatus);
            TrackAirMessageFactory.getRespRMD(RMDStatus.BLACK).sendForResult();
            // The connection is kept when the buffer contains "SOS"; otherwise it is closed.
            // onExitBlockingReport reopens it when the status later leaves BLACK.
            if (!TrackAirBufferManager.getInstance().contains("SOS")) {
                LoggerUtil.w("0108", TAG, "disconnect from RMD");
                TrackAirConnectionManager.getInstance().disconnect();
            }
        }
    }

    private static void onExitHome() {
        if (mStatus == RMDStatus.HOME) {
            LoggerUtil.i("0108", TAG, "ExitHome");
        }
    }

    private static void onExitKnownRoaming() {
        if (mStatus == RMDStatus.KNOWN_ROAMING) {
            LoggerUtil.i("0108", TAG, "ExitKnownRoaming");
        }
    }

    private static void onExitUnknownRoaming() {
        if (mStatus == RMDStatus.UNKNOWN_ROAMING) {
            LoggerUtil.i("0108", TAG, "ExitUnknownRoaming");
        }
    }

    /**
     * Only leaving BLACK has a side effect: it restarts the connection that onBlockingReport may
     * have closed.
     */
    private static void onExitBlockingReport() {
        if (mStatus == RMDStatus.BLACK) {
            LoggerUtil.i("0108", TAG, "ExitBlockingReport");
            TrackAirConnectionManager.getInstance().startConnectInWorkerThread();
        }
    }

    /**
     * Singleton registry of RoamingListener. The onAddListener hook is left empty, so registering
     * triggers no callback from this class.
     */
    public static class StatusNotify extends BaseStateManager<RoamingListener> {
        private StatusNotify() {
        }

        public static final StatusNotify INSTANCE = new StatusNotify();

        @Override
        protected void onAddListener(RoamingListener listener) {

        }
    }

    public interface RoamingListener {
        void onHome();

        void onKnownRoaming();

        void onUnknownRoaming();

        void onBlockingReport();
    }

    /**
     * Byte codes for the four states. The same values are stored in mStatus, persisted, and passed
     * to getRespRMD.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RMDStatus {
        byte HOME = 0;
        byte KNOWN_ROAMING = 1;
        byte UNKNOWN_ROAMING = 2;
        byte BLACK = 3;
    }
}
