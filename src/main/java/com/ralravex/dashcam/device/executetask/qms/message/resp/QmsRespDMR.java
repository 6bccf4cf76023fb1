/*
 * Builds the parameter list of a DMR response from live device state. Each group of fields is
 * included only when its report flag in the current QmsDMS.At settings is set. encodeParams adds
 * groups in a fixed order: versions, main power, backup battery, ignition, modem, RAT, GNSS, SIM,
 * TF card and recorder. A disabled group adds nothing, so the position of every later field
 * depends on which earlier groups are on. getFixedStartParams builds the leading fields from the
 * base class's fixed params and inserts the DMS report mask hex string among them.
 */
package com.ralravex.dashcam.device.executetask.qms.message.resp;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.mcu.message.received.MessageABT;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.BaseRespMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespOSI;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSSatellite;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class QmsRespDMR extends BaseRespMessage {
    @Override
    public String[] encodeParams() {
        // The order of the adds below is the order of the fields on the wire.
        List paramList = new ArrayList();
        if (QmsDMS.At.isReportHardwareVersion()) {
            String hardwareVersion = VersionInfoManager.Hardware.getHardwareVersion();
            paramList.add(hardwareVersion);
        }
        if (QmsDMS.At.isReportTrackProtocolVersion()) {
            paramList.add(VersionInfoManager.Protocol.getTrackAirProtocolVer());
        }
        if (QmsDMS.At.isReportFirmwareVersion()) {
            String firmwareVer = VersionInfoManager.Firmware.getFirmwareVersionForQms();
            paramList.add(firmwareVer);
        }
        if (QmsDMS.At.isReportLastFirmwareVersion()) {
            String oldFirmwareVer = VersionInfoManager.Firmware.getLastFirmwareVersionForQms();
            paramList.add(oldFirmwareVer);
        }
        if (QmsDMS.At.isReportFirmwareUpdateTime()) {
            String firmwareTime = VersionInfoManager.Firmware.getFirmwareUpdateTimeForQms();
            paramList.add(firmwareTime);
        }
        // The platform flag adds three fields: the platform version, the last system version from
        // UpdateManager and the system update time.
        if (QmsDMS.At.isReportPlatformVersion()) {
            paramList.add(VersionInfoManager.Other.getPlatformVersion());
            String sysInfo = UpdateManager.getLastSystemVersion();
            paramList.add(sysInfo);
            String sysUpdateTime = VersionInfoManager.Other.getSystemUpdateTimeForQms();
            paramList.add(sysUpdateTime);
        }
        // The MCU flag also adds three fields: the current MCU version, the previous one from
        // MessageABT and the MCU update time.
        if (QmsDMS.At.isReportMcuVersionInfo()) {
            String mcuVersion = VersionInfoManager.Other.getMcuVersion();
            paramList.add(mcuVersion);
            String oldMcuVersion = MessageABT.At.getLastMCUVersion();
            paramList.add(oldMcuVersion);
            String mcuUpdateTime = VersionInfoManager.Other.getMcuUpdateTimeForQms();
            paramList.add(mcuUpdateTime);
        }
        if (QmsDMS.At.isReportConfigurationVersion()) {
            String cfgVersion = VersionInfoManager.Configuration.getQmsCfgVer();
            paramList.add(cfgVersion);
        }
        if (QmsDMS.At.isReportLastConfigurationVersion()) {
            String lastCfgVersion = VersionInfoManager.Configuration.getQmsLastCfgVer();
            paramList.add(lastCfgVersion);
        }
        if (QmsDMS.At.isReportConfigurationUpdateTime()) {
            String cfgVersionTime = VersionInfoManager.Configuration.getQmsCfgUpdateTime();
            paramList.add(cfgVersionTime);
        }
        if (QmsDMS.At.isReportMainPowerInformation()) {
            // Boolean states in this method are sent as the strings "1" and "0".
            String mainPowerConnected = ExternalPowerManager.getInstance().isConnected() ? "1" : "0";
            paramList.add(mainPowerConnected);

            String mainPowerVoltage = ExternalPowerManager.getInstance().getVoltageInV();
            paramList.add(mainPowerVoltage);
        }
        if (QmsDMS.At.isReportBackupBatteryInformation()) {
            String connected;

            if (BackupBatteryManager.getInstance().isConnected()) {
                connected = "1";
            } else {
                // Even when isConnected() is false, a getVoltageInMV() reading above 3000 still
                // reports "1".
                if (BackupBatteryManager.getInstance().getVoltageInMV() > 3000) {
                    connected = "1";
                } else {
                    connected = "0";
                }
            }
            paramList.add(connected);

            // The backup battery group adds four fields in this order: the connected flag, the
            // voltage in volts, the value of getPercentage() and the charging flag.
            String backupBatteryVoltage = BackupBatteryManager.getInstance().getVoltageInV();
            paramList.add(backupBatteryVoltage);

            String batteryTemperature = String.valueOf(BackupBatteryManager.getInstance().getPercentage());
            paramList.add(batteryTemperature);

            String batteryIsCharging = BackupBatteryManager.getInstance().isCharging() ? "1" : "0";
            paramList.add(batteryIsCharging);
        }
        if (QmsDMS.At.isReportIgnState()) {
            String igState = IgnitionManager.getInstance().isIgnitionOn() ? "1" : "0";
            paramList.add(igState);
        }
        if (QmsDMS.At.isReportModemStatus()) {

            // The modem group adds four numeric fields: connected state, data network state, CSQ
            // RSSI and the bit error rate from DeviceInformation.
            int connectedState = SystemInfoUtils.connectedState(Utils.getApp());
            paramList.add(String.valueOf(connectedState));

            int networkDataState = CellInfoNetworkDataManager.getDataNetworkState();
            paramList.add(String.valueOf(networkDataState));

            DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
            paramList.add(String.valueOf(PhoneStateManager.getCsqRSSI()));
            paramList.add(String.valueOf(deviceInformation.getBer()));
        }
        if (QmsDMS.At.isReportRATStateInformation()) {

            // Net state values strictly between 200 and 300 are lowered by 100, so 250 is sent as
            // 150, while 200 and 300 are sent unchanged.
            int type = NumberUtils.parseInt(RespOSI.getNetState(), 10, 100);
            if (type > 200 && type < 300) {
                type -= 100;
            }
            paramList.add(String.valueOf(type));
        }
        if (QmsDMS.At.isReportGNSSStatus()) {

            paramList.add(String.valueOf(GNSSInfoManager.getGNSSState()));

            List<GNSSSatellite> bestSatelliteList = GNSSInfoManager.getBestSatelliteList();
            // With no best satellites, the count is "0" and the satellite list field is left out,
            // so the GNSS group has four fields instead of five.
            if (CollectionUtils.isEmpty(bestSatelliteList)) {
                paramList.add(String.valueOf(0));

            } else {
                paramList.add(String.valueOf(bestSatelliteList.size()));

                // All satellites go into one field as flat id,power pairs joined by commas, with
                // no trailing comma; two satellites give "id1,p1,id2,p2".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bestSatelliteList.size(); i++) {
                    GNSSSatellite satellite = bestSatelliteList.get(i);
                    sb.append(satellite.getId());
                    sb.append(",");

                    double signalStrength = satellite.getSignalStrength();
                    //将snr值转换为power
                    sb.append(GNSSInfoManager.getSatellitePower(signalStrength));

                    if (i != bestSatelliteList.size() - 1) {
                        sb.append(",");
                    }
                }
                paramList.add(sb.toString());
            }
            // HDOP and UTC time are added whether or not the satellite list was empty.
            paramList.add(String.valueOf(GNSSInfoManager.getLastGNSSHDOPForQms()));
            paramList.add(GNSSInfoManager.getLastGNSSUTCTimeForQms());
        }
        if (QmsDMS.At.isReportSIMInformation()) {

            DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());

            int simState = RespOSI.getSimState();
            // When RespOSI reports SIM state 102, the status field is "4"; for any other state it
            // is CellInfoNetworkDataManager's SIM status. IMSI and ICCID follow in both cases.
            if (simState == 102) {
                paramList.add("4");
            } else {
                int simStatus = CellInfoNetworkDataManager.getSimStatus();
                paramList.add(String.valueOf(simStatus));
            }

            paramList.add(deviceInformation.getImsi());

            paramList.add(deviceInformation.getIcCid());
        }
        if (QmsDMS.At.isReportTfCardState()) {
            paramList.add(String.valueOf(TFCardStateManager.getInstance().getTFCardState()));
        }
        if (QmsDMS.At.isReportRecorderState()) {
            int recStatus = VariableSharing.getRecStatus();
            // An interior camera state of 403 sets bit 0x1000 before formatting, so a status of
            // 0x5 is formatted as 0x1005.
            if (VariableSharing.getLastInteriorCameraState() == 403) {
                recStatus |= 0x1000;
            }
            paramList.add(NumberUtils.toHexString(recStatus, 4));
        }
        if (QmsDMS.At.isReportBluetoothInformation()) {

        }
        // Passing a zero-length array makes toArray allocate a String[] of the right size.
        return (String[]) paramList.toArray(new String[0]);
    }

    @Override
    public String[] getFixedStartParams() {
        // Base slots 0 and 1 are copied as they are, and the report mask goes into index 2. Base
        // slot 2 moves to index 3 only when device name reporting is on; otherwise it is dropped.
        // The base array needs at least two entries, or three when the flag is set.
        boolean deviceNameFlag = QmsDMS.At.isReportDeviceName();
        String[] dmrStartParams = new String[deviceNameFlag ? 4 : 3];
        String[] baseStartParams = super.getFixedStartParams();
        dmrStartParams[0] = baseStartParams[0];
        dmrStartParams[1] = baseStartParams[1];
        dmrStartParams[2] = QmsDMS.At.getReportMaskHexStr();
        if (deviceNameFlag) {
            dmrStartParams[3] = baseStartParams[2];
        }
        return dmrStartParams;
    }

    /**
     * Names SIM status codes 0 to 3 with source-only retention; the "4" written by encodeParams is
     * not one of them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SIMStatus {

        byte READY = 0;
        byte NOT_INSERTED = 1;
        byte PIN_LOCKED = 2;
        byte PUK_LOCKED = 3;
    }
}
