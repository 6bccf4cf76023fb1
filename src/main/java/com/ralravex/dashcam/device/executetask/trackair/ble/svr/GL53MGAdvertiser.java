/*
 * Runs the device as a BLE GATT server for the SVR feature and routes every advertising and
 * connection event to one lazily created SVRReportManager. Advertising is allowed only while SVR
 * is enabled and both a ghost MAC and a matched IMEI are set; otherwise the manager is stopped and
 * released. Reads return an SVRData status built from lastCmd and RTC calibration, encrypted with
 * the matched IMEI. Writes are decrypted and checked against this device's IMEI, and accepted raw
 * bytes are persisted so getLastSVRDecryptInfo can rebuild them later.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.svr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.ralravex.bluetooth.BaseAdvertiser;
import com.ralravex.bluetooth.BluetoothLeAdvertiserManager;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.ArrayUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.CalibrateTimeManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.qlpwd.QLPWD;
import com.ralravex.qlpwd.SVRDecryptInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GL53MGAdvertiser extends BaseAdvertiser {
    public static final GL53MGAdvertiser INSTANCE = new GL53MGAdvertiser();
    public static final String PRIMARY_SERVICE_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    public static final String TX_CHARACTERISTIC_UUID = "00001102-0000-1000-8000-00805f9b34fb";
    public static final String RX_CHARACTERISTIC_UUID = "00001103-0000-1000-8000-00805f9b34fb";
    /**
     * Storage keys for the last command and for the raw bytes of the last accepted write, read
     * back on construction and in getLastSVRDecryptInfo.
     */
    private static final String KEY_LAST_SVR_CMD = "KEY_LAST_SVR_CMD";
    private static final String KEY_LAST_SVR_DECRYPT_INFO = "KEY_LAST_SVR_DECRYPT_INFO";
    private static final String TAG = "SVRAdvertiser";
    private final IProtocolConfig.SVR svr = ProtocolControl.get(IProtocolConfig.SVR.class);
    /**
     * Created and dropped only inside getSvrReportManager and releaseSvrReportManager, which lock
     * on this instance; null means no manager is live.
     */
    private volatile SVRReportManager svrReportManager;
    /**
     * Restored from storage when the singleton is built, defaulting to CMD.RESERVED; the stored
     * int is narrowed back to a byte.
     */
    private volatile byte lastCmd = (byte) DefMMKV.instance().getInt(KEY_LAST_SVR_CMD, SVRData.CMD.RESERVED);
    /**
     * In-memory copy of the last accepted decrypt result; null until a write is accepted or
     * getLastSVRDecryptInfo restores it from storage.
     */
    private volatile SVRDecryptInfo lastSVRDecryptInfo;

    private GL53MGAdvertiser() {
        // Field initialisers run before the constructor body, so leAdvertiserCallback is already
        // assigned when it is registered here.
        BluetoothLeAdvertiserManager.INSTANCE.addListener(leAdvertiserCallback);
    }

    @Override
    public boolean isAdverting() {
        boolean result = svr.isEnable()
                && !TextUtils.isEmpty(svr.getGhostMACAddress())
                && !TextUtils.isEmpty(svr.getMatchConnectedIMEI());
        // getSvrReportManager creates and initialises a manager when none exists, so on this path
        // one may be created only to be stopped and released.
        if (!result) {
            getSvrReportManager().onStop();
            releaseSvrReportManager();
        }
        return result;
    }

    /**
     * Bridges BluetoothLeAdvertiserManager events to this advertiser; each handler goes through
     * getSvrReportManager, so any event can create the manager.
     */
    public final BluetoothLeAdvertiserManager.LeAdvertiserCallback leAdvertiserCallback = new BluetoothLeAdvertiserManager.LeAdvertiserCallback() {

        @Override
        public List<String> getServiceUUIDs() {
            return Collections.singletonList(PRIMARY_SERVICE_UUID);
        }

        @Override
        public void onStartSuccess() {
            getSvrReportManager().onStart();
        }

        @Override
        public void onStartFailure(int errorCode) {
            getSvrReportManager().onStop();
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int newState) {
            // States other than connected and disconnected, such as connecting, are ignored.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                getSvrReportManager().onConnected();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                getSvrReportManager().onDisconnected();
            }
        }

        @Override
        public Boolean isValid(BluetoothDevice device) {
            // Only the configured ghost device is accepted; the colon-stripped address is compared
            // with String.equals, so letter case must match the stored MAC.
            return LeUtils.removeColon(device.getAddress()).equals(svr.getGhostMACAddress());
        }

        @Override
        public byte[] onCharacteristicReadRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The request's own value is not used; the response is built fresh from lastCmd on
            // every read.
            byte[] status = getStatus();
            LoggerUtil.i("0611", TAG, "svrData=" + ByteUtils.byteToHexString(status));
            return QLPWD.encryptsvr(svr.getMatchConnectedIMEI(), status);
        }

        @Override
        public byte[] onCharacteristicWriteRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Null or empty writes are reported to the manager and get a null response without any
            // decryption attempt.
            if (ArrayUtils.isEmpty(value)) {
                getSvrReportManager().onNoData();
                return null;
            }
            int len = value.length;
            // This copy is taken before decryptsvr receives value, and it is the copy that gets
            // persisted and returned.
            byte[] data = new byte[len];
            System.arraycopy(value, 0, data, 0, len);
            SVRDecryptInfo decryptInfo = new SVRDecryptInfo();
            QLPWD.decryptsvr(value, decryptInfo);
            LoggerUtil.i("0611", TAG, "decrypt " + decryptInfo);
            String imei = DeviceInformation.getInstance(Utils.getApp()).getImei();
            String realImei = decryptInfo.getRealImei();
            if (decryptInfo.success) {
                // The device IMEI must be longer than 14 characters and its first 14 must equal
                // the decrypted IMEI; for 123456789012345 the decrypted value must be
                // 12345678901234.
                if (!TextUtils.isEmpty(realImei)
                        && imei.length() > 14
                        && imei.substring(0, 14).equals(realImei)) {
                    setLastSVRDecryptInfo(decryptInfo, data);
                    // A newly accepted write resets the pending command to RESERVED, and that
                    // reset is persisted too.
                    setLastCmd(SVRData.CMD.RESERVED);
                    getSvrReportManager().onDecryptSuccess(device);
                } else {
                    // Decryption worked but the IMEI did not match: stored info is cleared, yet
                    // the bytes are still returned as the response.
                    setLastSVRDecryptInfo(null, null);
                    getSvrReportManager().onDecryptSuccessButCheckError();
                }
                return data;
            } else {
                getSvrReportManager().onDecryptFail();
                setLastSVRDecryptInfo(null, null);
                return null;
            }
        }
    };

    /**
     * Synchronized on this, the same lock getSvrReportManager takes, so a release cannot
     * interleave with lazy creation.
     */
    private synchronized void releaseSvrReportManager() {
        if (this.svrReportManager != null) {
            this.svrReportManager.release();
            this.svrReportManager = null;
        }
    }

    /**
     * Persisting the value lets the next construction restore it; getStatus sends it on the next
     * read.
     */
    public void setLastCmd(byte lastCmd) {
        this.lastCmd = lastCmd;
        DefMMKV.instance().saveInt(KEY_LAST_SVR_CMD, lastCmd);
    }

    /**
     * Bytes are stored as signed decimals, each followed by a comma, so {5, -1} becomes "5,-1,";
     * null bytes remove the key, while the field takes whatever info is passed.
     */
    private void setLastSVRDecryptInfo(SVRDecryptInfo lastSVRDecryptInfo, byte[] bytes) {
        this.lastSVRDecryptInfo = lastSVRDecryptInfo;
        if (bytes != null) {
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                sb.append(aByte).append(",");
            }
            LoggerUtil.i("0611", TAG, "save decrypt info " + Arrays.toString(bytes));
            DefMMKV.instance().save(KEY_LAST_SVR_DECRYPT_INFO, sb.toString());
        } else {
            DefMMKV.instance().remove(KEY_LAST_SVR_DECRYPT_INFO);
        }
    }

    public SVRReportManager getSvrReportManager() {
        // Created and initialised lazily under the lock on this, so another thread waits for init.
        synchronized (GL53MGAdvertiser.this) {
            if (svrReportManager == null) {
                svrReportManager = new SVRReportManager();
                svrReportManager.init();
            }
            return svrReportManager;
        }
    }

    public String getCurrDevice() {
        // Creates the manager if none exists.
        return getSvrReportManager().getCurrDevice();
    }

    /**
     * 重置SVR的状态
     */
    public void reset() {
        // Clears saved decrypt info and the advertising data list, then makes sure a manager
        // exists before releasing it; lastCmd is left as it is.
        setLastSVRDecryptInfo(null, null);
        BluetoothLeAdvertiserManager.INSTANCE.clearLastAdvertisingDataList();
        getSvrReportManager();
        releaseSvrReportManager();
    }

    public SVRDecryptInfo getLastSVRDecryptInfo() {
        // Restores from storage only when nothing is held in memory; the rebuilt result is then
        // cached in the field.
        if (this.lastSVRDecryptInfo == null) {
            String str = DefMMKV.instance().get(KEY_LAST_SVR_DECRYPT_INFO);
            if (!TextUtils.isEmpty(str)) {
                // split drops trailing empty strings, so the stored "5,-1," yields two entries and
                // an array of length 2; an empty entry in the middle stays 0.
                String[] split = str.split(",");
                byte[] bytes = new byte[split.length];
                for (int i = 0; i < split.length; i++) {
                    String s = split[i];
                    if (!TextUtils.isEmpty(s)) {
                        bytes[i] = (byte) Integer.parseInt(s);
                    }
                }
                LoggerUtil.i("0611", TAG, "get decrypt info " + Arrays.toString(bytes));
                this.lastSVRDecryptInfo = new SVRDecryptInfo();
                // The stored raw bytes are decrypted again to rebuild the result.
                QLPWD.decryptsvr(bytes, this.lastSVRDecryptInfo);
                LoggerUtil.i("0611", TAG, "last decrypt info " + this.lastSVRDecryptInfo);
            }
        }
        return lastSVRDecryptInfo;
    }

    private byte[] getStatus() {
        // With a cmd, real-time set and a valid RTC, the mask is 0x08|0x01|0x10 = 0x19 and the
        // payload is [0x19, lastCmd]; without RTC it is [0x09, lastCmd].
        SVRData svrData = new SVRData();
        svrData.setCmd(lastCmd);
        svrData.setRealTimeData(true);
        svrData.setRtcIsValid(CalibrateTimeManager.INSTANCE.isCalibrateSuccessful());
        return svrData.getData();
    }

    @Override
    public List<BluetoothGattService> generateGattService() {
        // One primary service: TX can be read and notified, RX takes writes with or without
        // response and can also notify, and both carry read and write permissions.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(PRIMARY_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(TX_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
        ));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(RX_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
        ));
        return Collections.singletonList(service);
    }
}
