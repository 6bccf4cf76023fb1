package com.ralravex.dashcam.device.executetask.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RecoveryStatusManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageAPN;
import com.ralravex.dashcam.device.executetask.utils.trackair.SimStateManager;
import com.ralravex.dashcam.device.systemapi.ApnData;
import com.ralravex.dashcam.device.systemapi.ApnEditor;
import com.ralravex.dashcam.device.systemapi.ApnSettings;
import com.galrenex.modemtool.ModemTool;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Applies the BSI-configured APN for the current SIM and then resets the modem. Per-SIM keys carry
 * the ICCID as a suffix. The stored last ICCID decides whether a SIM-ready event must apply the
 * APN again.
 */
public class ApnManager {
    private static final String TAG = "ApnManager";

    public static final ApnManager INSTANCE = new ApnManager();

    /**
     * last SIM ICCID the apn was applied for
     */
    private static final String KEY_RALRAVEX_SIM_LAST_SIM_ICCID = "KEY_RALRAVEX_SIM_LAST_SIM_ICCID";
    /**
     * system apn select
     */
    private static final String KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID = "KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID";
    /**
     * user custom apn
     */
    private static final String KEY_RALRAVEX_USER_CUSTOM_APN_ID = "KEY_RALRAVEX_USER_CUSTOM_APN_ID";

    private volatile Disposable mRetryTimer;

    /**
     * Set before a modem reset is sent and cleared by onReady after the SIM is still ready 10
     * s later, or by rebootModem and rebootRadio when the reset could not be sent. While it is
     * set, rebootModem and rebootRadio return false without sending.
     */
    private volatile boolean isRebootingModem = false;


    private ApnManager() {
        SimStateManager.getInstance().addListener(new SimStateManager.SimStateListener() {

            private Disposable disposable;

            @Override
            public void onReady() {
                if (isRebootingModem) {
                    // Only the latest onReady may clear the reboot flag, so an older confirmation
                    // timer is dropped.
                    if (this.disposable != null) {
                        this.disposable.dispose();
                        this.disposable = null;
                    }
                    // confirm the SIM is still ready after the modem reboot
                    this.disposable = RxUtil.timer(10, TimeUnit.SECONDS).subscribe(aLong -> {
                        if (SimStateManager.getInstance().isReady()) {
                            LoggerUtil.w("0610", TAG, "onReady from reboot");
                            isRebootingModem = false;
                        }
                    });
                }

                // The SIM-ready path below takes over from any pending retry, so the retry timer
                // is cancelled.
                synchronized (ApnManager.this) {
                    if (mRetryTimer != null) {
                        mRetryTimer.dispose();
                    }
                    mRetryTimer = null;
                }

                String currICCID = TelephonyAndSms.getSimIccId();
                String lastICCID = Settings.Global.getString(Utils.getApp().getContentResolver(), ApnManager.KEY_RALRAVEX_SIM_LAST_SIM_ICCID);
                LoggerUtil.i("0610", TAG, "onSimReady,lastICCID=" + lastICCID + ",currICCID=" + currICCID);
                // The APN is applied again when the SIM changed or after a recovery. Every failure
                // path clears the last ICCID, which makes the next ready event apply the APN
                // again.
                if (!Objects.equals(currICCID, lastICCID) || RecoveryStatusManager.isIsRecovered()) {
                    LoggerUtil.i("0610", TAG, "onReady,setApn,recovered=" + RecoveryStatusManager.isIsRecovered());
                    try {
                        // Blocks this callback thread for 2 s before applying. An interrupt only
                        // shortens the wait.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                    }

                    ApnManager.this.start();

                    // Marked complete once start has run, whether or not the APN was applied.
                    RecoveryStatusManager.useCompleted(RecoveryStatusManager.User.APN);
                }

                LoggerUtil.w("0610", TAG, "cgdcont=\n" + MessageAPN.cgdcont() + "\ncgpaddr=\n" + MessageAPN.cgpaddr());
            }
        }, false);

        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                RxUtil.runOnIo(o -> LoggerUtil.w("0610", TAG, "connected,cgdcont=\n" + MessageAPN.cgdcont() + "\ncgpaddr=\n" + MessageAPN.cgpaddr()));

            }

            @Override
            public void onDisconnected() {

            }
        });
    }

    /**
     * Only the keys for the current ICCID are cleared. Keys stored for other SIMs remain.
     */
    public synchronized boolean resetToDefault() {
        ContentResolver contentResolver = Utils.getApp().getContentResolver();
        // reset all keys have data
        Settings.Global.putString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID), null);
        Settings.Global.putString(contentResolver, concatWithICCID(KEY_RALRAVEX_USER_CUSTOM_APN_ID), null);
        Settings.Global.putString(contentResolver, KEY_RALRAVEX_SIM_LAST_SIM_ICCID, null);
        // restore all apn
        return ApnSettings.INSTANCE.restoreDefaultApn();
    }

    public boolean isRebootingModem() {
        return this.isRebootingModem;
    }

    public synchronized void start() {
        // check SIM card is ready?
        if (!SimStateManager.getInstance().isReady()) {
            // Clearing the last ICCID makes the next SIM-ready event run start again.
            Settings.Global.putString(Utils.getApp().getContentResolver(), KEY_RALRAVEX_SIM_LAST_SIM_ICCID, null);
            LoggerUtil.w("0610", TAG, "SIM card not ready");
            return;
        }
        // setApn and reboot modem
        boolean setApnSuccessful = setApnAndRebootModem();
        // debugger
        LoggerUtil.w("0610", TAG, "setApn=" + setApnSuccessful);
        // fail retry
        if (!setApnSuccessful) {
            Settings.Global.putString(Utils.getApp().getContentResolver(), KEY_RALRAVEX_SIM_LAST_SIM_ICCID, null);
            String targetApn = ProtocolControl.get(IProtocolConfig.BSI.class).getAPN();
            // A retry is scheduled only when a target APN is configured and is not already the
            // selected one. It repeats every 10 s until one of these holds.
            if (!TextUtils.isEmpty(targetApn) && !Objects.equals(targetApn, SystemInfoUtils.getSelectedApn())) {
                LoggerUtil.w("0610", TAG, "try again late");
                // Only one retry is kept pending.
                if (mRetryTimer != null) {
                    mRetryTimer.dispose();
                }
                mRetryTimer = RxUtil.timer(10, TimeUnit.SECONDS, aLong -> {
                    LoggerUtil.w("0610", TAG, "try again");
                    start();
                });
            }
        }
    }

    /**
     * The modem is reset only after the APN was set. The result is false if a reset is already in
     * progress.
     */
    private synchronized boolean setApnAndRebootModem() {
        boolean result = setApn();
        if (result) {
            return rebootModem();
        }
        return result;
    }

    public boolean rebootModem() {
        if (isRebootingModem) {
            return false;
        }
        // The flag is set before the command is sent, so a concurrent caller gets false.
        isRebootingModem = true;
        boolean sent = ModemTool.send("at+qcfg=\"reset\"");
        if (!sent) {
            isRebootingModem = false;
        }
        return sent;
    }

    /**
     * Enable mobile data and restart the modem
     */
    public boolean rebootRadio() {
        if (isRebootingModem) {
            return false;
        }
        isRebootingModem = true;
        SystemInfoUtils.setMobileDataEnabled(Utils.getApp(), true);
        try {
            // Mobile data is enabled, then the reset is sent 500 ms later.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
        boolean sent = ModemTool.send("at+qcfg=\"reset\"");
        if (!sent) {
            isRebootingModem = false;
        }
        return sent;
    }

    /**
     * Set APN flow
     * 1. check old user apn if exists, delete old user apn
     * 2. if no system default apn is saved, save the first checked apn
     * 3. get target apn from the BSI config
     * 3.1 check if target apn exists, just select it
     * 3.2 if target not exists, create a new one use target and select it
     * 4. no target match, use the saved system default; if none, use the first "default" type apn
     * 5. select the apn found
     * 6. nothing selected yet, select the first selectable apn
     *
     * @return true if a matching or new apn was selected
     */
    private synchronized boolean setApn() {
        ContentResolver contentResolver = Utils.getApp().getContentResolver();

        // The custom APN this class created is deleted before the list is read. A target APN
        // created on an earlier run is therefore created again rather than matched.
        String oldUserCustomKey = Settings.Global.getString(contentResolver, concatWithICCID(KEY_RALRAVEX_USER_CUSTOM_APN_ID));
        // 1. check old user apn if exists
        if (!TextUtils.isEmpty(oldUserCustomKey)) {
            // delete old user apn
            deleteApn(oldUserCustomKey);
        }

        // 2. save default before set apn
        List<ApnData> apnDataList = ApnSettings.INSTANCE.getApnDataList();
        // The first checked APN is recorded as the system default only once per SIM. Later runs
        // keep the stored id.
        String systemDefaultApnId = Settings.Global.getString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID));
        // find default
        if (!CollectionUtils.isEmpty(apnDataList) && TextUtils.isEmpty(systemDefaultApnId)) {
            for (ApnData apnData : apnDataList) {
                // save first one selected
                if (apnData.checked) {
                    LoggerUtil.i("0610", TAG, "save system default apn id=" + apnData.key);
                    Settings.Global.putString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID), apnData.key);
                    break;
                }
            }
        }

        IProtocolConfig.BSI bsiConfig = ProtocolControl.get(IProtocolConfig.BSI.class);
        // 3. get target apn from the BSI config
        final String targetApn = bsiConfig.getAPN();

        // 3. check if target apn exists, return just select
        String matchingKey = null;
        if (!TextUtils.isEmpty(targetApn) && !CollectionUtils.isEmpty(apnDataList)) {
            for (ApnData apnData : apnDataList) {
                // The APN name is compared case-insensitively against the configured target.
                if (apnData.apn != null && apnData.apn.equalsIgnoreCase(targetApn)) {
                    LoggerUtil.i("0610", TAG, "same apn=" + apnData.apn);
                    matchingKey = apnData.key;
                    break;
                }
            }
        }

        // read again
        apnDataList = ApnSettings.INSTANCE.getApnDataList();

        // 3.1 if target not exists, try to create a new one use target and save
        if (!TextUtils.isEmpty(targetApn) && matchingKey == null) {
            String targetUser = bsiConfig.getUserName();
            String targetPws = bsiConfig.getPassword();
            String targetAuth = bsiConfig.getAuthentication();
            // take the mvno values of the last apn in the list
            String mvnoMatchData = null;
            String mvnoType = null;
            if (!CollectionUtils.isEmpty(apnDataList)) {
                for (ApnData apnData : apnDataList) {
                    mvnoMatchData = apnData.mMvnoMatchData;
                    mvnoType = apnData.mMvnoType;
                }
            }

            // deselected all operators
            operatorAll(false);
            // create a new one
            return newApnAndSelected(targetApn, targetUser, targetPws, targetAuth, mvnoType, mvnoMatchData);
        } else {
            if (matchingKey == null) {
                // Reached when no target is configured or the target was found. Without a match,
                // the stored system default is used.
                matchingKey = Settings.Global.getString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID));
            }

            // 4. check if default apn exists
            if (TextUtils.isEmpty(matchingKey) && !CollectionUtils.isEmpty(apnDataList)) {
                for (ApnData apnData : apnDataList) {
                    // check type
                    if (apnData.type != null && (apnData.type.contains("default"))) {
                        LoggerUtil.i("0610", TAG, "select default apn=" + apnData.apn);
                        matchingKey = apnData.key;
                        Settings.Global.putString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID), apnData.key);
                        break;
                    }
                }
            }

            // 5. select the apn
            if (!TextUtils.isEmpty(matchingKey) && !CollectionUtils.isEmpty(apnDataList)) {
                for (ApnData apnData : apnDataList) {
                    // If the stored key no longer exists in the re-read list, nothing is selected
                    // here and the code falls through to step 6.
                    if (matchingKey.equals(apnData.key)) {
                        // deselected all operators
                        operatorAll(false);
                        selectedApn(apnData.key);
                        Settings.Global.putString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID), apnData.key);
                        return true;
                    }
                }
            }

            // 6. check select flag
            if (TextUtils.isEmpty(SystemInfoUtils.getSelectedApnKey()) && !CollectionUtils.isEmpty(apnDataList)) {
                for (ApnData apnData : apnDataList) {
                    // use first one
                    if (apnData.selectable) {
                        LoggerUtil.i("0610", TAG, "select selectable apn=" + apnData.apn);
                        // deselected all operators
                        operatorAll(false);
                        selectedApn(apnData.key);
                        Settings.Global.putString(contentResolver, concatWithICCID(KEY_RALRAVEX_SYSTEM_DEFAULT_APN_ID), apnData.key);
                        break;
                    }
                }
            }
            return false;
        }
    }

    /**
     * enable or disabled all apn
     *
     * @param enable true to enable, false to disable
     */
    private void operatorAll(boolean enable) {
        // get apn data list
        List<ApnData> apnDataList = ApnSettings.INSTANCE.getApnDataList();
        if (!CollectionUtils.isEmpty(apnDataList)) {
            for (ApnData apnData : apnDataList) {
                SystemInfoUtils.enableApn(apnData.key, enable);
            }
        }
    }

    /**
     * Delete apn use index
     *
     * @param key apn row id
     */
    private void deleteApn(String key) {
        // delete by row id
        Uri row = ContentUris.withAppendedId(Telephony.Carriers.CONTENT_URI, Integer.parseInt(key));
        int updateRow = Utils.getApp().getContentResolver().delete(row, null, null);
        LoggerUtil.e("0610", TAG, "deleteApn,rows=" + updateRow + ",id=" + key);
        // clean
        Settings.Global.putString(Utils.getApp().getContentResolver(), concatWithICCID(KEY_RALRAVEX_USER_CUSTOM_APN_ID), null);
    }

    /**
     * Save and select apn
     *
     * @return true if the new apn was saved and selected
     */
    private boolean newApnAndSelected(String apn, String user, String pws, String auth, String mvnoType, String mvnoMatchData) {
        boolean result = false;

        // create new id
        ApnEditor apnEditor = new ApnEditor(apn, user, pws, auth, mvnoType, mvnoMatchData);
        final String id = apnEditor.validateAndSaveApnData();
        // An empty id means the save failed, and nothing is selected.
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        boolean setApnSelectResult = SystemInfoUtils.setSelectedApnKey(id);

        // check if selected success
        String userCustomKey = null;
        Pair<String, String> selectedApnInfo = SystemInfoUtils.getSelectedApnInfo();
        // The selection is read back. The custom key is stored only if the selected APN name
        // equals the requested one, and that stored key is deleted on the next run.
        if (setApnSelectResult && selectedApnInfo != null && selectedApnInfo.first != null && selectedApnInfo.second != null && Objects.equals(apn, selectedApnInfo.second)) {
            userCustomKey = selectedApnInfo.first;
            Settings.Global.putString(Utils.getApp().getContentResolver(), concatWithICCID(KEY_RALRAVEX_USER_CUSTOM_APN_ID), userCustomKey);
        }


        String ICCID = TelephonyAndSms.getSimIccId();
        // The last ICCID is stored whenever selection succeeded, even if the read-back check
        // failed. In that case false is returned and start clears it again.
        if (setApnSelectResult && !TextUtils.isEmpty(ICCID)) {
            Settings.Global.putString(Utils.getApp().getContentResolver(), KEY_RALRAVEX_SIM_LAST_SIM_ICCID, ICCID);
        }

        return !TextUtils.isEmpty(userCustomKey) && setApnSelectResult;
    }

    private void selectedApn(final String key) {
        SystemInfoUtils.enableApn(key, true);
        boolean setApnSelectResult = SystemInfoUtils.setSelectedApnKey(key);

        String ICCID = TelephonyAndSms.getSimIccId();
        if (setApnSelectResult && !TextUtils.isEmpty(ICCID)) {
            Settings.Global.putString(Utils.getApp().getContentResolver(), KEY_RALRAVEX_SIM_LAST_SIM_ICCID, ICCID);
        }
    }

    public void init() {
    }

    /**
     * With ICCID 123, the key becomes KEY_RALRAVEX_USER_CUSTOM_APN_ID_123. If the ICCID cannot be
     * read, the bare key is used and shared by every SIM.
     */
    private static String concatWithICCID(final String key) {
        String ICCID = TelephonyAndSms.getSimIccId();
        if (!TextUtils.isEmpty(ICCID)) {
            return key + "_" + ICCID;
        } else {
            LoggerUtil.e("0610", TAG, "read ICCID failed");
            return key;
        }
    }
}
