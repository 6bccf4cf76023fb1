/*
 * Builds the 21-field OSI status reply and offers static helpers that turn SIM and connectivity
 * state into report codes. encodeParams fills each slot from device information and from the
 * power, GNSS, motion, recording, TF card and MCU managers. getSimState and getNetState are public
 * and compute their codes afresh on each call, with getNetState using getNetType for the mobile
 * generation digit.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.executetask.entity.CellEntity;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSSatellite;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import java.util.List;

public class RespOSI extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        // Slots are written by index rather than in order, and index 16 is filled last.
        String[] params = new String[21];

        // IMSI
        DeviceInformation instance = DeviceInformation.getInstance(Utils.getApp());
        params[0] = instance.getImsi();

        // ICCID
        params[1] = instance.getIcCid();

        // CSQ RSSI
        params[2] = String.valueOf(PhoneStateManager.getCsqRSSI());

        // BER
        params[3] = String.valueOf(instance.getBer());

        // External power
        params[4] = ExternalPowerManager.getInstance().isConnected() ? "1" : "0";

        // Supply voltage
        params[5] = String.valueOf(ExternalPowerManager.getInstance().getVoltageInMV());

        // Earliest record time
        params[6] = MediaFileNameUtils.getEarliestRecordTime();

        // Backup battery voltage
        params[7] = BackupBatteryManager.getInstance().getVoltageInV();

        // Backup battery charge status
        params[8] = BackupBatteryManager.getInstance().isCharging() ? "1" : "0";

        // Backup battery percentage
        params[9] = String.valueOf(BackupBatteryManager.getInstance().getPercentage());

        // GNSS state
        params[10] = String.valueOf(GNSSInfoManager.getGNSSState());

        // usableSatelliteInfo
        List<GNSSSatellite> bestSatelliteList = GNSSInfoManager.getBestSatelliteList();
        // The satellite field is the count followed by an id and a power value per satellite,
        // comma-separated with no trailing comma. Two satellites with ids 5 and 12 give
        // "2,5,<power>,12,<power>"; an empty list gives "0".
        if (CollectionUtils.isEmpty(bestSatelliteList)) {
            params[11] = String.valueOf(0);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(bestSatelliteList.size()).append(",");
            GNSSSatellite gnssSatellite;
            for (int i = 0; i < bestSatelliteList.size(); i++) {
                gnssSatellite = bestSatelliteList.get(i);
                sb.append(gnssSatellite.getId()).append(",");
                // Power is the value GNSSInfoManager derives from the signal strength, not the raw
                // strength.
                sb.append(GNSSInfoManager.getSatellitePower(gnssSatellite.getSignalStrength()));
                if (i != (bestSatelliteList.size() - 1)) {
                    sb.append(",");
                }
            }
            params[11] = sb.toString();
        }

        // HDOP
        params[12] = String.valueOf(GNSSInfoManager.getLastGNSSHDOPForQms());

        // UTC time (GPS Fix)
        params[13] = GNSSInfoManager.getLastGNSSUTCTimeForQms();

        // Motion Status
        params[14] = MotionStateManager.getInstance().getMotionStatus();

        // Rec_Status
        params[15] = NumberUtils.toHexString(VariableSharing.getRecStatus(), 4);

        // SIM Card status
        params[17] = String.valueOf(getSimState());

        // Mobile Network Type
        CellEntity registerCell = instance.getRegisterCell();
        // The registered cell's network type becomes a code: 5G, Wi-Fi and Ethernet share code 5,
        // and a missing cell or type gives "0". A type not listed in the switch leaves the slot
        // null.
        if (registerCell != null && registerCell.networkType != null) {
            switch (registerCell.networkType) {
                case NETWORK_NO:
                    params[18] = "0";
                    break;
                case NETWORK_UNKNOWN:
                    params[18] = "1";
                    break;
                case NETWORK_2G:
                    params[18] = "2";
                    break;
                case NETWORK_3G:
                    params[18] = "3";
                    break;
                case NETWORK_4G:
                    params[18] = "4";
                    break;
                case NETWORK_5G:
                case NETWORK_WIFI:
                case NETWORK_ETHERNET:
                    params[18] = "5";
                    break;
            }
        } else {
            params[18] = String.valueOf(0);
        }

        // Internet Connection Status
        params[19] = getNetState();

        // Device Driver Output Status
        params[20] = String.valueOf(McuTaskControlManager.getInstance().getOutLevel());

        // Runs after the other slots are filled and before the TF card state is read; what it does
        // comes from the inherited implementation.
        generateDateTime();

        // TF Card Status
        params[16] = String.valueOf(TFCardStateManager.getInstance().getTFCardState());

        return params;
    }

    // 1: 2G; 2: 3G; 4: 4G LTE
    private static String getNetType() {
        // Every type other than 2G, 3G and 4G returns null, which makes getNetState fall through
        // to "100" unless Wi-Fi is connected.
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();

        String netType = null;
        switch (networkType) {
            case NETWORK_2G:
                netType = "1";
                break;
            case NETWORK_3G:
                netType = "2";
                break;
            case NETWORK_4G:
                netType = "4";
                break;
            default:
                break;
        }
        return netType;
    }

    /**
     * Maps the raw SIM state to report codes: 0, 1 and 6 give 101, 2 gives 103, 3 gives 104, 5
     * gives 105, and any other value, such as 4, gives 102.
     */
    public static int getSimState() {
        int simState = DeviceInformation.getInstance(Utils.getApp()).getSimState();
        switch (simState) {
            case 0:
            case 1:
            case 6:
                return 101;
            case 2:
                return 103;
            case 3:
                return 104;
            case 5:
                return 105;
            default:
                return 102;
        }
    }

    /**
     * @return
     * 10n: connecting over mobile network type n
     * 20n: connected over mobile network type n
     * 301/302: connected over Wi-Fi (302 for the 5 GHz band)
     * <p>
     * 100: no internet connection
     */
    public static String getNetState() {
        // connectState 3 is treated as Wi-Fi and reported by band, 1 as connecting, and any other
        // non-zero value as connected over mobile. For example, state 2 on LTE gives "20" + "4" =
        // "204".
        int connectState = NetworkUtils.getConnectState();
        String netType = getNetType();
        if (connectState == 3) {
            int frequency = ApUtil.getWifiInfo(Utils.getApp()).getFrequency();
            // Frequencies from 4900 MHz up to, but not including, 5900 MHz count as 5 GHz and give
            // "302"; all others give "301".
            if (frequency >= 4900 && frequency < 5900) {
                return "302";
            }
            return "301";
        } else if (connectState != 0
                && netType != null) {
            if (connectState == 1) {
                return "10" + netType;
            }
            return "20" + netType;
        }
        return "100";
    }
}
