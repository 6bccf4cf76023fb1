/*
 * Unlocks the SIM PIN automatically when the card asks for one, keeps per-card records of failed
 * PINs and remaining attempts in DefMMKV, and triggers DSA reports as the SIM state changes. init
 * starts SimStateManager and ApnManager, then registers the listeners after a 4 s timer. The
 * SIM-state listener calls autoUnlockPin, which waits 3 s and then goes through the private
 * unlockPin overloads. These save a failure flag keyed by ICCID and PIN, plus the attempt count,
 * and on the automatic path they refuse to retry a known-bad combination or to spend the last
 * attempt. clearAllFlag wipes those records, and the ICCID stored at each READY lets a changed
 * card be told apart from the same card coming back.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.utils.ApnManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.KeyguardUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.Sim;
import com.ralravex.dashcam.device.systemapi.Telephony;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * 功能1：sim 卡装上后进行解锁
 * 功能2：设置了上报 sim 卡 pin 状态 up
 * 功能3：sim 卡变化后跟随 dsa pin
 * 功能4：自动解锁的情况下，避免输入错误密码过多
 *            1.解锁失败后，记录此错误 Pin、Iccid
 */
public final class PinManager {
    private static final String TAG = "PinManager";

    /**
     * Compared against result[0] returned by Sim.unlockPin; any other value counts as a failed
     * unlock.
     */
    public static final int PIN_RESULT_SUCCESS = 0;
    public static final int PIN_PASSWORD_INCORRECT = 1;

    /**
     * DefMMKV key holding the ICCID seen at the last SIM_STATE_READY, used to decide between
     * onSimChanged and onSimReady.
     */
    private static final String KEY_LAST_SIM_ICCID = "KEY_LAST_SIM_ICCID";

    public static void init() {
        SimStateManager.getInstance().init();
        ApnManager.INSTANCE.init();
        // Listener registration is deferred by a 4 s timer and observed on the main thread, so
        // init itself returns at once.
        RxUtil.timer(4, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> initListener());
    }

    private static void initListener() {
        LoggerUtil.i("0104", TAG, "init listener");
        // A reset of type 1 drops every failure flag and attempt count, so auto-unlock may try
        // PINs that had failed before.
        MessageRTO.At.addResetListener(resetType -> {
            if (resetType == 1) {
                clearAllFlag();
            }
        });
        SimStateManager.getInstance().addListener(new SimStateManager.SimStateListener() {
            @Override
            public void onChanged(int simState) {
                LoggerUtil.i("0104", TAG, "state=" + simState);
                // NOT_READY is ignored completely: no unlock attempt, no DSA and no ready
                // handling.
                if (simState == TelephonyManager.SIM_STATE_NOT_READY) {
                    return;
                }
                // With auto-unlock on, PIN_REQUIRED sends no DSA here, because autoUnlockPin sends
                // it only if unlocking fails. Every other state sends DSA at once.
                if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
                    if (ProtocolControl.get(IProtocolConfig.PIN.class).isAutoUnlock()) {
                        autoUnlockPin();
                    } else {
                        DSAManager.getInstance().increment(); // send dsa
                    }
                } else {
                    DSAManager.getInstance().increment();
                }

                if (simState == TelephonyManager.SIM_STATE_READY) {
                    KeyguardUtils.dismiss();
                    Telephony.setDataRoamingEnabled(Utils.getApp(), true);
                    clearAllFlag();

                    String currICCID = TelephonyAndSms.getSimIccId();
                    String lastICCID = DefMMKV.instance().get(KEY_LAST_SIM_ICCID);
                    LoggerUtil.i("06", TAG, "onSimReady, lastICCID=" + lastICCID + ", currICCID=" + currICCID);
                    // Objects.equals tolerates null on either side. For example, after
                    // removeLastSimICCID the stored value is null, so a current ICCID "A" saves
                    // "A" and calls onSimChanged.
                    if (!Objects.equals(currICCID, lastICCID)) {
                        DefMMKV.instance().save(KEY_LAST_SIM_ICCID, currICCID);
                        NetTofManager.INSTANCE.onSimChanged();
                    } else {
                        NetTofManager.INSTANCE.onSimReady();
                    }
                }
            }
        });
        // 未开启自动解锁时，直接发送 dsa
        if (!ProtocolControl.get(IProtocolConfig.PIN.class).isAutoUnlock()) {
            DSAManager.getInstance().increment(); // send dsa
        }
    }

    /**
     * Forgets the stored ICCID, so the next READY is handled as a SIM change.
     */
    public static void removeLastSimICCID() {
        LoggerUtil.i("06", TAG, "remove lastICCID=" + DefMMKV.instance().get(KEY_LAST_SIM_ICCID));
        DefMMKV.instance().remove(KEY_LAST_SIM_ICCID);
    }

    /**
     * Pending 3 s unlock timer; it is only replaced inside the synchronized autoUnlockPin.
     */
    private static Disposable mDisposable;

    /**
     * Each call disposes the pending timer before starting a new one, so a burst of PIN_REQUIRED
     * events gives a single attempt 3 s after the last event.
     */
    private synchronized static void autoUnlockPin() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        mDisposable = RxUtil.timer(3, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    String iccId = TelephonyAndSms.getSimIccId();
                    LoggerUtil.i("0104", TAG, "autoUnlockPin: id=" + iccId);
                    if (!TextUtils.isEmpty(iccId)) {
                        // The SIM state is read again after the delay instead of trusting the
                        // event, since the card may have been unlocked or removed meanwhile.
                        boolean isPinRequired = DeviceInformation.getInstance(Utils.getApp()).getSimState()
                                == TelephonyManager.SIM_STATE_PIN_REQUIRED;
                        LoggerUtil.i("0104", TAG, "autoUnlockPin: isPinRequired=" + isPinRequired);
                        if (isPinRequired) {
                            // On failure, a SIM card DSA is sent with code 103 and DSA is
                            // incremented. On success, a second call that saves nothing is made
                            // only for logging; it returns true without resending the PIN once
                            // SimStateManager no longer reports PIN required.
                            if (!unlockPin(iccId, ProtocolControl.get(IProtocolConfig.PIN.class).getPin(),
                                    true)) {
                                ProtocolControl.INSTANCE.REPORT.sendSimCardDSA(103,
                                        true);
                                // send dsa, pin state
                                DSAManager.getInstance().increment();
                            } else {
                                LoggerUtil.i("0104", TAG, "autoUnlockPin: retry=" +
                                        (unlockPin(iccId,
                                                ProtocolControl.get(IProtocolConfig.PIN.class).getPin(),
                                                false)));
                            }
                        }
                    }
                });
    }

    /**
     * Scans every DefMMKV key and removes both the failure-flag and the attempt-count prefixes,
     * for every ICCID at once.
     */
    public static void clearAllFlag() {
        for (String key : DefMMKV.instance().getAll()) {
            if (key != null && (key.startsWith(KEY_UNLOCK_PIN_STATUS)
                    || key.startsWith(KEY_UNLOCK_PIN_ATTEMPTS_REMAINING))) {
                DefMMKV.instance().remove(key);
            }
        }
    }

    private static String getFlag(String iccId, String pin) {
        // Example: iccId "A1" and pin "0000" give "UNLOCK_PIN_FAILED_A1_0000", storing true after
        // a failed unlock and false after a success.
        return KEY_UNLOCK_PIN_STATUS + iccId + "_" + pin;
    }

    private static final String KEY_UNLOCK_PIN_STATUS = "UNLOCK_PIN_FAILED_";
    private static final String KEY_UNLOCK_PIN_ATTEMPTS_REMAINING = "UNLOCK_PIN_ATTEMPTS_REMAINING_";

    public static int getAttemptsRemaining(String iccId) {
        // Missing values default to 3, and a stored value of 0 or below is also reported as 3. For
        // example, stored 2 gives 2 and stored 0 gives 3.
        int atts = DefMMKV.instance().getInt(KEY_UNLOCK_PIN_ATTEMPTS_REMAINING + iccId,
                3);
        return atts <= 0 ? 3 : atts;
    }

    /**
     * 自动解锁：此 iccid 与 pin 的组合已记录为解锁失败时，不再尝试
     */
    private static boolean unlockPin(String iccId, String pin,
                                     boolean saveStatus) {
        // An empty PIN fails without touching the SIM or any stored record.
        if (TextUtils.isEmpty(pin)) {
            LoggerUtil.i("0104", TAG, "unlockPin: pin is empty");
            return false;
        }
        String key = getFlag(iccId, pin);
        boolean pinFailed = DefMMKV.instance().get(key, false);
        LoggerUtil.i("0104", TAG, "isPinFailed: " + iccId + ", " + pinFailed);
        if (pinFailed) {
            return false;
        }

        // Passes skipAttemptsRemaining=false so the attempt guard applies. The callee reads the
        // ICCID again instead of using this iccId.
        return unlockPin(pin, false, saveStatus);
    }

    /**
     * force=true bypasses the attempt guard; the result is always saved.
     */
    public static boolean unlockPin(String pin, boolean force) {
        return unlockPin(pin, force, true);
    }

    private static boolean unlockPin(String pin,
                             boolean skipAttemptsRemaining, boolean saveResultStatus) {
        String iccId = TelephonyAndSms.getSimIccId();
        // Refuses when one attempt or fewer is left. For example, stored 1 is refused, while
        // stored 0 maps to 3 in getAttemptsRemaining and goes ahead.
        if (!skipAttemptsRemaining && getAttemptsRemaining(iccId) <= 1) {
            LoggerUtil.i("0104", TAG, "unlockPin: iccid=" + iccId + ", attemptsRemaining <= 1");
            return false;
        }
        try {
            // When no PIN is required, this returns true without calling Sim.unlockPin and without
            // saving anything.
            if (!SimStateManager.getInstance().isPinRequired()) {
                LoggerUtil.i("0104", TAG, "Not need unlock.");
                return true;
            }
            int[] result = Sim.unlockPin(Utils.getApp(), pin);
            // The result must hold at least two ints, status then attempts remaining. A null or
            // shorter array counts as failure and nothing is saved.
            if (result == null || result.length < 2) {
                LoggerUtil.i("0104", TAG, "unlockPin: failed, " + Arrays.toString(result));
                return false;
            }
            boolean isSuccess = result[0] == PIN_RESULT_SUCCESS;
            int attemptsRemaining = result[1];
            LoggerUtil.i("0104", TAG, "unlockPin: result=" + isSuccess + ", attemptsRemaining=" + attemptsRemaining);
            if (!saveResultStatus) {
                return isSuccess;
            }
            String key = getFlag(iccId, pin);
            // Saves the failure flag (true when unlocking failed) and the raw attempt count
            // reported by the SIM.
            DefMMKV.instance().save(key, !isSuccess);
            DefMMKV.instance().saveInt(KEY_UNLOCK_PIN_ATTEMPTS_REMAINING + iccId, attemptsRemaining);
            return isSuccess;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forwards straight to Sim.unlockPuk; the PIN failure flags and attempt counts are left
     * untouched.
     */
    public static boolean unlockPuk(String puk, String pin) {
        boolean result = Sim.unlockPuk(Utils.getApp(), puk, pin);
        LoggerUtil.i("0104", TAG, "unlockPuk: " + result);
        return result;
    }
}
