/*
 * Drives mobile network registration by sending numbered input broadcasts to an external
 * network-settings package and reacting to the numeric outputs it reports back through the
 * NetTofReceiver listener. selectNetwork reads the TOF mode and PLMN lists from protocol config.
 * It then starts either automatic registration (input 10) or a manual search (input 12). A search
 * result (output 102) is filtered against the white or black list, and the chosen operator is sent
 * with input 11. Completion outputs persist "done" flags in DefMMKV and close the session with
 * input 13. EventBus config changes, SIM changes and network loss call reInit, and a two-minute
 * alarm repeats it while there is no network or the last numeric is the unknown placeholder.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBSI;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageNTS;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_NET;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_TOF;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.NetTofReceiver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetTofManager implements NetTofReceiver.NetTofNotify.Listener {
    private static final String TAG = "NetTofManager";

    /**
     * Single shared instance; init must run once to register the listeners, because registering
     * the same subscriber with EventBus a second time is rejected.
     */
    public static final NetTofManager INSTANCE = new NetTofManager();
    public static final String NETWORK_SETTING_PACKAGE = "com.qualcomm.qti.networksetting";
    public static final String NETWORK_SETTING_MAIN = NETWORK_SETTING_PACKAGE + ".MobileNetworkSettings";
    public static final String BROADCAST_NAME = NetTofReceiver.class.getCanonicalName();
    /**
     * Passed to the settings package together with the receiver class so it knows where to
     * broadcast its outputs back to this app.
     */
    public static final String BROADCAST_ACTION = "com.ralravex.cv200.action.network.query";
    private static final String KEY_IS_AUTO_REGISTRATION_DONE = "KEY_IS_AUTO_REGISTRATION_DONE";
    private static final String KEY_IS_MANUAL_REGISTRATION_DONE = "KEY_IS_MANUAL_REGISTRATION_DONE";
    private static final String KEY_LAST_MANUAL_REGISTRATION_OPERATOR_INFO = "KEY_LAST_MANUAL_REGISTRATION_OPERATOR_INFO";
    /**
     * Placeholder numeric sent when no usable operator is found; checkNetwork treats a last
     * numeric starting with it as still unregistered.
     */
    private static final String UNKNOWN_NUMERIC = "00000";


    /**
     * A fixed request code lets checkNetwork cancel the previous alarm, so at most one check is
     * pending.
     */
    private static final int CHECK_NETWORK_REQUEST_CODE = AlarmManagerControl.RequestCode.get("NetTofManager");

    /**
     * Only set by manualNetworkRegister; automatic registration leaves the previous value, and
     * before any manual search it is 0, which matches no Mode constant.
     */
    @Mode
    //0: AUTO Register
    //1: ONLY
    //2: FIRST
    //3: Except
    //4：EXCEPT_THEN_FIRST
    private volatile byte mMode;
    /**
     * PLMNs of the current manual search: the white list for ONLY, FIRST and EXCEPT_THEN_FIRST,
     * the black list for EXCEPT; entries are matched as prefixes after replaceF.
     */
    private final List<String> mPlmnList = new ArrayList<>();
    /**
     * Black list used only by EXCEPT_THEN_FIRST; it is set in selectNetwork just before the search
     * starts.
     */
    private volatile List<String> mBlackPlmnListForMode4;
    /**
     * Numeric of the last operator sent with input 11; read by the alarm in checkNetwork and
     * removed from the candidates when registration is refused (output 152).
     */
    private volatile String mLastNumeric;
    /**
     * True between the settings side's onStarted and onCompleted callbacks; decides whether
     * startIntent must launch the activity and whether finish sends input 13.
     */
    private volatile boolean mIsStarted = false;
    @Nullable
    private volatile Intent mLastIntent;

    private final IProtocolConfig.NET net;
    private final IProtocolConfig.TOF tof;

    /**
     * Both protocol configs are fetched once here and read on every selection, so later config
     * changes take effect through reInit rather than by refetching.
     */
    private NetTofManager() {
        net = ProtocolControl.get(IProtocolConfig.NET.class);
        tof = ProtocolControl.get(IProtocolConfig.TOF.class);
    }

    /**
     * Logs the persisted operator JSON, subscribes to all event sources, then makes the first
     * registration attempt.
     */
    public void init() {
        String savedStr = DefMMKV.instance().get(KEY_LAST_MANUAL_REGISTRATION_OPERATOR_INFO);
        LoggerUtil.i("0F07", TAG, "last manual operator info=" + savedStr);
        initListener();
        selectNetwork();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            Mode.ONLY,
            Mode.FIRST,
            Mode.EXCEPT,
            Mode.EXCEPT_THEN_FIRST
    })
    public @interface Mode {
        byte ONLY = 1;
        byte FIRST = 2;
        byte EXCEPT = 3;
        byte EXCEPT_THEN_FIRST = 4;
    }

    /**
     * Registers three sources: settings-side outputs through NetTofNotify, configuration events
     * through EventBus, and the system network status.
     */
    private void initListener() {
        NetTofReceiver.NetTofNotify.INSTANCE.addListener(this);

        EventBus.getDefault().register(this);

        // Only a disconnect triggers a delayed recheck; a reconnect needs no action.
        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {

            }

            @Override
            public void onDisconnected() {
                LoggerUtil.i("0F07", TAG, "Network disconnected");
                checkNetwork();
            }
        });
    }

    /**
     * Runs only with a ready SIM. When manual registration is off, or the TOF mode string is "0",
     * it registers automatically. Modes "1" to "3" also fall back to automatic when their list is
     * empty; for example, mode "1" with an empty white list calls autoRegisterNetwork. Mode "4"
     * has no empty-list fallback, and any other mode string does nothing.
     */
    private void selectNetwork() {
        if (DeviceInformation.getInstance(Utils.getApp()).getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (net.isManualNetworkRegister()) {
                String modeStr = tof.getModeStr();
                LoggerUtil.i("0F07", TAG, "manual register, TOF mode=" + modeStr);
                if ("0".equals(modeStr)) {
                    autoRegisterNetwork();
                } else if ("1".equals(modeStr)) {
                    List<String> plmnList = tof.getPLMNWhiteList();
                    if (CollectionUtils.isEmpty(plmnList)) {
                        autoRegisterNetwork();
                    } else {
                        manualNetworkRegister(plmnList, Mode.ONLY);
                    }
                } else if ("2".equals(modeStr)) {
                    List<String> plmnList = tof.getPLMNWhiteList();
                    if (CollectionUtils.isEmpty(plmnList)) {
                        autoRegisterNetwork();
                    } else {
                        manualNetworkRegister(plmnList, Mode.FIRST);
                    }
                } else if ("3".equals(modeStr)) {
                    List<String> plmnList = tof.getPLMNBlackList();
                    if (CollectionUtils.isEmpty(plmnList)) {
                        autoRegisterNetwork();
                    } else {
                        manualNetworkRegister(plmnList, Mode.EXCEPT);
                    }
                } else if ("4".equals(modeStr)) {
                    // Mode 4 searches with the white list as the preferred set and keeps the black
                    // list aside for filtering when no white-listed network is found.
                    List<String> whitePlmnList = tof.getPLMNWhiteList();
                    List<String> blackPlmnList = tof.getPLMNBlackList();
                    List<String> plmnList = new ArrayList<>(whitePlmnList);
                    mBlackPlmnListForMode4 = blackPlmnList;
                    manualNetworkRegister(plmnList, Mode.EXCEPT_THEN_FIRST);
                }
            } else {
                autoRegisterNetwork();
            }
        } else {
            // Without a ready SIM nothing is registered; the alarm retries later through reInit.
            LoggerUtil.i("0F07", TAG, "SIM not ready");
            checkNetwork();
        }
    }

    /**
     * Runs on an EventBus background thread; a change in any of TOF parameters 1 to 3 restarts
     * selection from scratch.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_TOF eventData) {
        //0: AUTO Register
        //1: ONLY
        //2: FIRST
        //3: Except
        if (eventData.isParamsChanged(1, 2, 3)) {
            LoggerUtil.i("0F07", TAG, "init by TOF");
            reInit();
        }
    }

    /**
     * A change in NET parameter 2 or 6 restarts selection.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_NET eventData) {
        //0：Automatic network reselection
        //1：Selection network manually of network selection flag in list plmn,
        if (eventData.isParamsChanged(2, 6)) {
            LoggerUtil.i("0F07", TAG, "init by NET");
            reInit();
        }
    }

    /**
     * A change in any listed NTS parameter restarts selection.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageNTS eventData) {
//        4: Selected Network Mode
//        5: CAT1/CAT4 Priority
//        8: Auto Reselection Wait Time
//        9: White List
//        10：Black List
        if (eventData.isParamsChanged(1, 4, 5, 6, 8, 9, 10)) {
            LoggerUtil.i("0F07", TAG, "init by NTS");
            reInit();
        }
    }

    /**
     * A change in BSI parameter 9 restarts selection.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageBSI.At eventData) {
//        9: Arfcn
        if (eventData.isParamsChanged(9)) {
            LoggerUtil.i("0F07", TAG, "init by BSI");
            reInit();
        }
    }

    /**
     * A new SIM clears both done flags through reInit, so registration runs again instead of
     * reporting "already".
     */
    public void onSimChanged() {
        LoggerUtil.i("0F07", TAG, "SIM changed");
        reInit();
    }

    /**
     * Unlike onSimChanged, the flags are kept, so a previously completed registration only
     * re-enables data or finishes.
     */
    public void onSimReady() {
        LoggerUtil.i("0F07", TAG, "SIM ready");
        selectNetwork();
    }

    /**
     * Clearing both flags first makes the following selectNetwork perform a real registration
     * rather than take the "already registered" path.
     */
    private void reInit() {
        if (DeviceInformation.getInstance(Utils.getApp()).getSimState() == TelephonyManager.SIM_STATE_READY) {
            DefMMKV.instance().save(KEY_IS_MANUAL_REGISTRATION_DONE, false);
            DefMMKV.instance().save(KEY_IS_AUTO_REGISTRATION_DONE, false);
            selectNetwork();
        } else {
            LoggerUtil.i("0F07", TAG, "SIM not ready");
            checkNetwork();
        }
    }

    /**
     * Clears the manual flag and enables mobile data. The auto flag defaults to true when never
     * stored, so a fresh install only closes the session; input 10 is sent only after a reset has
     * stored false.
     */
    private void autoRegisterNetwork() {
        LoggerUtil.i("0F07", TAG, "auto register");
        DefMMKV.instance().save(KEY_IS_MANUAL_REGISTRATION_DONE, false);
        SystemInfoUtils.setMobileDataEnabled(Utils.getApp(), true);
        boolean isAutoRegistrationDone = DefMMKV.instance().get(KEY_IS_AUTO_REGISTRATION_DONE, true);
        if (isAutoRegistrationDone) {
            LoggerUtil.i("0F07", TAG, "Already register");
            finish();
        } else {
            startIntent(10);
        }
    }

    /**
     * Clears the auto flag. If a manual registration is already recorded, it re-enables data and
     * schedules a check. Otherwise, data stays disabled during the search, the list and mode are
     * stored for output 102, and input 12 starts the search.
     */
    private void manualNetworkRegister(final List<String> plmnList, @Mode final byte mode) {
        DefMMKV.instance().save(KEY_IS_AUTO_REGISTRATION_DONE, false);
        if (isManualRegisteredNetwork()) {
            SystemInfoUtils.setMobileDataEnabled(Utils.getApp(), true);
            LoggerUtil.i("0F07", TAG, "already register");
            checkNetwork();
        } else {
            SystemInfoUtils.setMobileDataEnabled(Utils.getApp(), false);
            LoggerUtil.i("0F07", TAG, "start search " + plmnList + ", mode=" + mode);
            mPlmnList.clear();
            mPlmnList.addAll(plmnList);
            mMode = mode;
            startIntent(12);
        }
    }

    /**
     * Cancels any pending check, then fires once 2 * 60 * 1000 = 120000 ms later. It calls reInit
     * only when there is no network or the last numeric starts with the placeholder; otherwise no
     * further alarm is set.
     */
    private void checkNetwork() {
        AlarmManagerControl.cancel(CHECK_NETWORK_REQUEST_CODE);
        AlarmManagerControl.setExact("NetTofManager", CHECK_NETWORK_REQUEST_CODE,
                System.currentTimeMillis() + 2 * 60 * 1000,
                callbackArg -> {
                    NetworkUtils.NetworkType type = NetworkUtils.getNetworkType();
                    if (type == NetworkUtils.NetworkType.NETWORK_NO
                            || (mLastNumeric != null && mLastNumeric.startsWith(UNKNOWN_NUMERIC))) {
                        LoggerUtil.i("0F07", TAG, "init by CheckNetwork, network type=" + type + ", last numeric=" + mLastNumeric);
                        reInit();
                    }
                });
    }

    private boolean isManualRegisteredNetwork() {
        return DefMMKV.instance().get(KEY_IS_MANUAL_REGISTRATION_DONE, false);
    }

    private void startIntent(int input) {
        startIntent(input, null);
    }

    /**
     * The broadcast is always sent first. If no session has started, the intent is also kept and
     * the settings activity is launched with input 0; its output 59 resends the kept intent. For
     * input 11, the operator numeric and JSON added to the intent are recorded.
     */
    private void startIntent(int input, @Nullable Intent intent) {
        if (intent == null) {
            intent = getBroadcastIntent();
        }
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_INPUT", input);
        Utils.getApp().sendBroadcast(intent);

        if (mIsStarted) {
            LoggerUtil.i("0F07", TAG, "started");
            mLastIntent = null;
        } else {
            // keep the intent so it can be re-sent once the settings activity reports it has started
            mLastIntent = intent;

            Intent startIntent = getStartIntent();
            startIntent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_INPUT", 0);
            Utils.getApp().startActivity(startIntent);
            LoggerUtil.i("0F07", TAG, "start activity");
        }

        if (input == 11) {
            Pair<String, String> pair = NetTofReceiver.NetTofNotify.INSTANCE.getOperatorInfoJson(intent);
            // When the intent carries no operator info, mLastNumeric and the persisted JSON keep
            // their previous values.
            if (pair == null) {
                return;
            }
            mLastNumeric = pair.first;
            DefMMKV.instance().save(KEY_LAST_MANUAL_REGISTRATION_OPERATOR_INFO, pair.second);
            LoggerUtil.i("0F07", TAG, "set manual operator info=" + pair.second);
        }
    }

    /**
     * Builds a new explicit broadcast for the settings package on each call; the extras tell it
     * which receiver class and action to answer on.
     */
    private static Intent getBroadcastIntent() {
        Intent intent = new Intent("android.ralravex.intent.action.ACTION_INPUT");
        intent.setPackage(NETWORK_SETTING_PACKAGE);
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_PACKAGE_NAME", AppUtils.getAppPackageName());
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_RECEIVER_CLASS", BROADCAST_NAME);
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_RECEIVER_ACTION", BROADCAST_ACTION);
        return intent;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than from an activity.
     */
    private Intent getStartIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setComponent(new ComponentName(NetTofManager.NETWORK_SETTING_PACKAGE, NetTofManager.NETWORK_SETTING_MAIN));
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_PACKAGE_NAME", AppUtils.getAppPackageName());
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_RECEIVER_CLASS", BROADCAST_NAME);
        intent.putExtra("android.ralravex.intent.extra.NETWORK_QUERY_RECEIVER_ACTION", BROADCAST_ACTION);
        return intent;
    }

    @Override
    public void onStarted() {
        mIsStarted = true;
    }

    @Override
    public void onCompleted() {
        mIsStarted = false;
    }

    /**
     * Used only for logging; unknown codes are logged as their number.
     */
    private String getOutputDes(int output) {
        switch (output) {
            case 59:
                return "start_completed";

            case 100:
                return "start_search";
            case 101:
                return "stop_search";
            case 102:
                return "search_result";
            case 103:
                return "search_error";

            case 105:
                return "auto_registration_done";
            case 106:
                return "auto_already";
            case 107:
                return "auto_not_allowed";
            case 108:
                return "auto_connect_later";

            case 150:
                return "manual_registration_done";
            case 151:
                return "manual_already";
            case 152:
                return "manual_not_allowed";
            case 153:
                return "manual_connect_later";

            case 99:
                return "finish";

            default:
                return String.valueOf(output);
        }
    }

    /**
     * Handles one settings-side output. 59 resends the held intent. 102 picks an operator for the
     * current mode. 101, 103, 107 and 108 close the session and schedule a recheck. 105 and 106
     * record auto success, 150 and 151 record manual success, and 152 and 153 handle a refused
     * manual registration.
     */
    @Override
    public void onOutput(int output) {
        LoggerUtil.i("0F07", TAG, "onOutput " + getOutputDes(output));
        if (output == 59) {
            if (mLastIntent != null) {
                Utils.getApp().sendBroadcast(mLastIntent);
                mLastIntent = null;
            }
        } else if (output == 102) {
            // EXCEPT drops every found PLMN that starts with a black-list entry with F removed;
            // for example, the entry "1234F" drops "12345". An empty remainder registers the
            // unknown placeholder; otherwise the settings side chooses any acceptable operator
            // from the remainder.
            if (mMode == Mode.EXCEPT) {
                List<String> list = NetTofReceiver.NetTofNotify.INSTANCE.getAllPlmn();
                // remove same item in list with checkList
                Iterator<String> iterator = list.iterator();
                while (iterator.hasNext()) {
                    String plmn = iterator.next();
                    for (String checkPlmn : mPlmnList) {
                        if (plmn.startsWith(replaceF(checkPlmn))) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if (CollectionUtils.isEmpty(list)) {
                    LoggerUtil.i("0F07", TAG, "mode=except, result is empty");
                    manualUnknown();
                } else {
                    Intent intent = getBroadcastIntent();
                    boolean isSuccessOfCheckList = NetTofReceiver.NetTofNotify.INSTANCE.addAnyBestOperatorInfo(intent, list);
                    if (isSuccessOfCheckList) {
                        startIntent(11, intent);
                    } else {
                        LoggerUtil.i("0F07", TAG, "mode=except, manual error");
                        manualUnknown(list);
                    }
                }

            } else if (mMode == Mode.EXCEPT_THEN_FIRST) {
                // EXCEPT_THEN_FIRST first tries the white list through only(), which sends input
                // 11 itself on a match. Without a match, black-listed PLMNs are removed and the
                // best remaining operator is chosen; an empty remainder is left to
                // addBestOperatorInfo to reject.
                List<String> list = NetTofReceiver.NetTofNotify.INSTANCE.getAllPlmn();

                boolean isOnlyInCheckList = only(list);
                if (!isOnlyInCheckList) {
                    if (mBlackPlmnListForMode4 != null) {
                        // remove same item in list with checkList
                        Iterator<String> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            String plmn = iterator.next();
                            for (String checkPlmn : mBlackPlmnListForMode4) {
                                if (plmn.startsWith(replaceF(checkPlmn))) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }

                    Intent intent = getBroadcastIntent();
                    boolean isSuccess = NetTofReceiver.NetTofNotify.INSTANCE.addBestOperatorInfo(intent, list);
                    if (isSuccess) {
                        startIntent(11, intent);
                    } else {
                        LoggerUtil.i("0F07", TAG, "mode=except then first, manual error");
                        manualUnknown();
                    }
                }
            } else {
                // The other modes look only at available PLMNs. An empty result registers the
                // placeholder unless a manual registration is recorded. ONLY registers the
                // placeholder with the white list when no white-listed network is found, and FIRST
                // falls back to the best available operator. With mode 0, a non-empty result does
                // nothing.
                List<String> list = NetTofReceiver.NetTofNotify.INSTANCE.getAvailablePlmn();
                if (CollectionUtils.isEmpty(list)) {
                    LoggerUtil.i("0F07", TAG, "search result is empty");
                    if (!isManualRegisteredNetwork()) {
                        manualUnknown();
                    }
                } else if (mMode == Mode.ONLY) {
                    boolean isOnlyInCheckList = only(list);
                    if (!isOnlyInCheckList) {
                        LoggerUtil.i("0F07", TAG, "mode=only, manual error");
                        manualUnknown(mPlmnList);
                    }
                } else if (mMode == Mode.FIRST) {
                    boolean isOnlyInCheckList = only(list);
                    if (!isOnlyInCheckList) {
                        Intent intent = getBroadcastIntent();
                        boolean isSuccess = NetTofReceiver.NetTofNotify.INSTANCE.addBestOperatorInfo(intent, list);
                        if (isSuccess) {
                            startIntent(11, intent);
                        } else {
                            LoggerUtil.i("0F07", TAG, "mode=first, manual error");
                            manualUnknown(mPlmnList);
                        }
                    }
                }
            }

        } else if (output == 101) {
            finish();
            checkNetwork();
        } else if (output == 103) {
            finish();
            checkNetwork();
        } else if (output == 106 || output == 105) {
            SystemInfoUtils.setMobileDataEnabled(Utils.getApp(), true);
            DefMMKV.instance().save(KEY_IS_AUTO_REGISTRATION_DONE, true);
            finish();
        } else if (output == 108 || output == 107) {
            finish();
            checkNetwork();
        } else if (output == 150 || output == 151) {
            DefMMKV.instance().save(KEY_IS_MANUAL_REGISTRATION_DONE, true);
            SystemInfoUtils.setMobileDataEnabled(Utils.getApp(), true);
            finish();
        } else if (output == 152 || output == 153) {
            DefMMKV.instance().save(KEY_IS_MANUAL_REGISTRATION_DONE, false);
            if (mMode == Mode.ONLY) {
                finish();
                checkNetwork();
            } else {
                LoggerUtil.i("0F07", TAG, "register failed, try again");
                if (output == 152) {
                    NetTofReceiver.NetTofNotify.INSTANCE.removeInvalidPlmn(mLastNumeric);
                }
                List<String> plmnList = NetTofReceiver.NetTofNotify.INSTANCE.getAllPlmn();
                if (plmnList.isEmpty()) {
                    selectNetwork();
                } else {
                    onOutput(102);
                }
            }
        }
    }

    /**
     * Sends the unknown-operator info for the given PLMNs and the configured RAT. A check is
     * scheduled whether or not the info could be added, so a failed attempt still retries.
     */
    private void manualUnknown(List<String> plmnList) {
        Intent intent = getBroadcastIntent();
        boolean isSuccess = NetTofReceiver.NetTofNotify.INSTANCE.addUnknownOperatorInfo(intent, plmnList, net.getRat());
        if (isSuccess) {
            startIntent(11, intent);
        }
        checkNetwork();
    }

    /**
     * Uses the placeholder numeric as the only entry.
     */
    private void manualUnknown() {
        manualUnknown(Collections.singletonList(UNKNOWN_NUMERIC));
    }

    /**
     * Input 13 is sent only while a session is open, so it never launches the settings activity.
     */
    private void finish() {
        if (mIsStarted) {
            startIntent(13);
        }
    }

    /**
     * Scans the found list in order and takes the first PLMN that starts with any white-list entry
     * with F removed, so the order of the found list decides between several matches. It sends
     * input 11 for that PLMN and returns true only when its operator info could be added.
     */
    private boolean only(List<String> list) {
        String targetPlmn = null;
        outer:
        for (String plmn : list) {
            for (String checkPlmn : mPlmnList) {
                if (plmn.startsWith(replaceF(checkPlmn))) {
                    targetPlmn = plmn;
                    break outer;
                }
            }
        }

        if (targetPlmn == null) {
            LoggerUtil.i("0F07", TAG, "can't find target plmn, list=" + list + ", target=" + mPlmnList);
            return false;
        } else {
            Intent intent = getBroadcastIntent();
            boolean isSuccess = NetTofReceiver.NetTofNotify.INSTANCE.addBestOperatorInfo(intent, targetPlmn);
            if (isSuccess) {
                startIntent(11, intent);
                return true;
            } else {
                LoggerUtil.i("0F07", TAG, "can't find best target plmn, list=" + list + ", target=" + mPlmnList);
                return false;
            }
        }
    }

    /**
     * Removes every "F", not only trailing ones; for example, "1234F" becomes "1234", which is
     * then used as a prefix.
     */
    private String replaceF(String str) {
        return str.replace("F", "");
    }
}
