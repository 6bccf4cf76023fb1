/*
 * Runs the MCU, GNSS and G-sensor self tests together and folds their failure bits into one
 * connectivity word with the caller's network bits. Static checks such as airplane mode, IMEI,
 * SIM, storage, Bluetooth and camera are then added. The word is appended to a timestamped byte
 * list and sent as a _120 report when uploading is requested and is either forced or the word
 * differs from the last persisted one. The last word and the last byte list are kept in DefMMKV,
 * and the byte list is reloaded at class load.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.selftest;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.util.Consumer;

import com.google.gson.reflect.TypeToken;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.SDCardUtils;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_120;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_E0;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.systemapi.CameraUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 自检结果通过 _120 上报
 * 需要判断上报的自检结果和之前上报的是不是一致
 */
public class SelfTestManager {
    private static final String TAG = "SelfTestManager";
    private static final String KEY_SELF_TEST_LAST_STATUS = "KEY_SELF_TEST_LAST_STATUS";
    private static final String KEY_SELF_TEST_LAST_CONNECTIVITY = "KEY_SELF_TEST_LAST_CONNECTIVITY";
    /**
     * Bytes of the last computed report, restored from JSON at class load and replaced after every
     * completed run whether or not it was sent; volatile because whichever thread completes a run
     * writes it.
     */
    private static volatile List<Byte> lastData120List;
    private static final int GNSS_BIT_INDEX = 4;

    static {
        String lastStatus = DefMMKV.instance().get(KEY_SELF_TEST_LAST_STATUS);
        if (lastStatus != null) lastData120List = GsonUtils.fromJson(lastStatus, new TypeToken<List<Byte>>() {
        }.getType());
    }

    public static List<Byte> getLastData120List() {
        return lastData120List;
    }

    /**
     * Reads the persisted connectivity word and tests the GNSS bit at index 4, so the answer
     * reflects the last completed run, not a live check.
     */
    public static boolean isGNSSSelfTestFailed() {
        int i = DefMMKV.instance().getInt(KEY_SELF_TEST_LAST_CONNECTIVITY, 0);
        return ByteUtils.isBitEnable(i, GNSS_BIT_INDEX);
    }

    public static void startSelfTest() {
        startSelfTest(0, true);
    }

    public static void startSelfTest(boolean needUpload) {
        startSelfTest(needUpload, false);
    }

    public static void startSelfTest(boolean needUpload, boolean forceSend) {
        startSelfTest(0, needUpload, forceSend);
    }

    public static void startSelfTest(int networkConnectivity) {
        startSelfTest(networkConnectivity, true);
    }

    /**
     * 启动自检
     *
     * @param networkConnectivity 包含网络的自检结果
     */
    public static void startSelfTest(int networkConnectivity, boolean needUpload) {
        startSelfTest(networkConnectivity, needUpload, false);
    }

    /**
     * A call from the main thread is moved to the IO scheduler; any other call runs on the
     * caller's thread.
     */
    public static void startSelfTest(int networkConnectivity, boolean needUpload, boolean forceSend) {
        if (ThreadUtils.isMainThread()) {
            RxUtil.runOnIo(o -> asyncStartSelfTest(networkConnectivity, needUpload, forceSend));
        } else {
            asyncStartSelfTest(networkConnectivity, needUpload, forceSend);
        }
    }

    private static void asyncStartSelfTest(int networkConnectivity, boolean needUpload) {
        asyncStartSelfTest(networkConnectivity, needUpload, false);
    }

    private static void asyncStartSelfTest(int networkConnectivity, boolean needUpload, boolean forceUpload) {
        if (!ProtocolControl.INSTANCE.CONFIG.isNeedSelfTest()) return;

        LoggerUtil.i("06", TAG, "start SelfTest " + Utils.getStackTrace());
        // 刷新 SD 卡存在状态
        TFCardStateManager.getInstance().getTFCardState();

        // int[] keys hash by identity, so the three arrays are distinct keys and the map holds
        // three tests. Each array is also the failure bit list that its test reports on timeout.
        ArrayMap<int[], BaseSelfTest> arr = new ArrayMap<>();
        AtomicInteger atomicInteger = new AtomicInteger();
        arr.put(getMcuConnectivityArr(), new MCUSelfTest());
        arr.put(new int[]{GNSS_BIT_INDEX}, new GNSSSelfTest());
        arr.put(new int[]{5}, new GSensorSelfTest());

        int[] connectivityResult = new int[]{networkConnectivity};

        Consumer<int[]> consumer = failedBitIndexes -> {
            // Results arrive from timer and handler threads, so the bit merge and the completion
            // count run under the class lock.
            synchronized (SelfTestManager.class) {
                // 失败项的 bit 位置
                if (failedBitIndexes != null) {
                    for (int bitIndex : failedBitIndexes) {
                        int bit = 1 << bitIndex;
                        connectivityResult[0] = connectivityResult[0] | bit;
                    }
                }

                // 所有自检都结束
                if (atomicInteger.incrementAndGet() == arr.size()) {
                    sendSelfTestReport(connectivityResult[0], needUpload, forceUpload);
                }
            }
        };

        for (int i = 0; i < arr.size(); i++) {
            int[] key = arr.keyAt(i);
            BaseSelfTest value = arr.valueAt(i);
            value.selfTest(consumer, key);
        }
    }

    /**
     * 自检上报
     */
    private static void sendSelfTestReport(int connectivityStatus, boolean needUpload, boolean forceUpload) {
        Triple<Boolean, List<Byte>, Integer> data = getData(connectivityStatus);
        int i = data.third;
        int currConnectivity = i;
        int lastConnectivity = DefMMKV.instance().getInt(KEY_SELF_TEST_LAST_CONNECTIVITY, 0);
        // The new word is saved before the send decision, so the next run compares against this
        // one even when nothing is uploaded; for example, last 16, current 16 and forceUpload
        // false means no report.
        DefMMKV.instance().saveInt(KEY_SELF_TEST_LAST_CONNECTIVITY, currConnectivity);
        LoggerUtil.i("06", TAG, "SelfTest current status=" + currConnectivity + ", last status=" + lastConnectivity);

        if (needUpload && (forceUpload || currConnectivity != lastConnectivity)) {
            // The flag argument is 0 when the whole word is zero and 1 otherwise.
            TrackAirProFactory.getReport(RecordCfg_E0.class,
                            data.first ? 0 : 1,
                            Data_120.class,
                            data.second)
                    .send();
        }

        lastData120List = data.second;
        String json = GsonUtils.toJson(data.second);
        DefMMKV.instance().save(KEY_SELF_TEST_LAST_STATUS, json);
    }

    private static Triple<Boolean, List<Byte>, Integer> getData(int networkConnectivity) {
        List<Byte> list = BaseBinMessage.addCurrSystemTime();

        int connectivity = networkConnectivity;

        Application app = Utils.getApp();
        DeviceInformation instance = DeviceInformation.getInstance(app);

        // Bit layout added here: 1 airplane mode, 2 empty IMEI, 3 SIM not ready, 6 SD card not
        // enabled, 7 and 8 no Bluetooth adapter, 15 TF card not mounted, 17 camera check failed.
        // Bits already set by the self tests and the caller are kept.
        if (SystemInfoUtils.isAirModeOn(app)) connectivity |= (1 << 1);

        if (TextUtils.isEmpty(instance.getImei())) {
            connectivity |= getImeiConnectivity();
        }
        if (instance.getSimState() != TelephonyManager.SIM_STATE_READY) {
            connectivity |= getSimCardConnectivity();
        }

        if (!SDCardUtils.isSDCardEnableByEnvironment()) {
            connectivity |= (1 << 6);
        }
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            connectivity |= (1 << 7);
            connectivity |= (1 << 8);
        }
        if (!TFCardStateManager.getInstance().isMounted()) {
            connectivity |= getTfCardConnectivity();
        }

        if (!CameraUtil.checkPR2000InteriorCamera()) {
            connectivity |= getCameraConnectivity();
        }

        // 高字节在前
        list.add(NumberUtils.getByte(connectivity, 3));
        list.add(NumberUtils.getByte(connectivity, 2));
        list.add(NumberUtils.getByte(connectivity, 1));
        list.add(NumberUtils.getByte(connectivity, 0));

        // The Triple holds whether the word is zero, the byte list and the word; for example,
        // 0x00020010 (camera and GNSS failed) gives false and trailing bytes 00 02 00 10.
        return new Triple<>(connectivity == 0, list, connectivity);
    }

    /**
     * MCU 自检失败时置位的 bit
     */
    private static int[] getMcuConnectivityArr() {
        return new int[]{0, 9, 10, 11};
    }

    /**
     * ORs 1 shifted by each MCU index: 1 + 512 + 1024 + 2048 = 3585.
     */
    public static int getMcuConnectivity(){
        int r = 0;
        int[] mcuConnectivityArr = getMcuConnectivityArr();
        for (int i : mcuConnectivityArr) {
            int bit = 1 << i;
            r |= bit;
        }
        return r;
    }

    public static int getCameraConnectivity() {
        return 1 << 17;
    }


    public static int getImeiConnectivity() {
        return 1 << 2;
    }

    public static int getSimCardConnectivity() {
        return 1 << 3;
    }

    public static int getTfCardConnectivity() {
        return (1 << 15);
    }
}
