/*
 * Answers the AIF query with 17 network fields: APN and backup APN settings, ICCID, signal
 * strength and BER, cell ID, local IP, two DNS addresses, three empty slots and a network state
 * code. Each value is read from MessageBSI.At, DeviceInformation, PhoneStateManager or
 * NetworkUtils at the moment of encoding.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBSI;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;

//*GTAIF:apn,apnUser,apnPwd,backupApn,backupApnUser,backupApnPwd,iccid,csq,ber,cellId,localIp,dns1,dns2,,,,state
public class RespQueryAIF extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        int i = 0;
        String[] params = new String[17];
        params[i++] = MessageBSI.At.getAPN();
        params[i++] = MessageBSI.At.getAPNUserName();
        params[i++] = MessageBSI.At.getAPNPassword();
        params[i++] = MessageBSI.At.getBackupAPN();
        params[i++] = MessageBSI.At.getBackupAPNUserName();
        params[i++] = MessageBSI.At.getBackupAPNPassword();
        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        params[i++] = deviceInformation.getIcCid();
        params[i++] = String.valueOf(PhoneStateManager.getCsqRSSI());
        params[i++] = String.valueOf(deviceInformation.getBer());
        params[i++] = CellInfoNetworkDataManager.getCellIdStr(deviceInformation.getCellId());
        params[i++] = NetworkUtils.getIPAddress(true);
        // The DNS servers go into slots 11 and 12 only when they exist; a null or short array
        // leaves the missing slots null.
        String[] dns = deviceInformation.getDNS(Utils.getApp());
        if(dns != null) {
            if(dns.length>0) {
                params[11] = dns[0];
            }
            if(dns.length>1) {
                params[12] = dns[1];
            }
        }
        // DNS slots are written by fixed index, so the counter jumps from 11 to 13 for the three
        // empty slots and the state code in slot 16.
        i = 13;
        params[i++] = null;
        params[i++] = null;
        params[i++] = null;
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        // The state codes are 3 for 4G, 2 for 3G, 1 for 2G, 0 for no network and 4 for any other
        // type.
        switch (networkType) {
            case NETWORK_4G:
                params[i++] = "3";
                break;
            case NETWORK_3G:
                params[i++] = "2";
                break;
            case NETWORK_2G:
                params[i++] = "1";
                break;
            case NETWORK_NO:
                params[i++] = "0";
                break;
            // Wi-Fi falls through to default: slot 10 is overwritten with the Wi-Fi IP address and
            // the state becomes 4. The default branch writes params[i] without incrementing, which
            // is still slot 16.
            case NETWORK_WIFI:
                params[10] = NetworkUtils.getIpAddressByWifi();
            default:
                params[i] = "4";
                break;
        }
        return params;
    }

}
