/*
 * Reports the Wi-Fi working state, in access-point or station mode, as a flat list of fields, and
 * decides whether the report may be sent at all. encodeParams reads the current mode from
 * MessageWFS and appends fields whose count depends on the mode and on connected AP clients, then
 * GNSS and cell data. send first arms a shared two-second timer for disable states, which may
 * later emit a separate OFF report. It then drops reports whose state belongs to the other mode
 * before delegating to the base send.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.net.wifi.WifiInfo;

import androidx.collection.SimpleArrayMap;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWFS;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.WFSManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RespEventWFS extends BaseRespMessage {
    private final static String TAG = "RespEventWFS";

    /**
     * Static, so it is shared by every instance: a newer disable report cancels the pending OFF
     * check of an older one.
     */
    private static Disposable offDisposable;

    /**
     * Station states occupy 1 to 7 and access-point states 11 to 13; send relies on these ranges
     * to filter reports by mode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WFSWorkingState {
        int OFF = 0;
        int STA_OPENED_SEARCHING = 1;
        int STA_DISABLED = 2;
        int STA_FAILED = 3;
        int STA_CONNECTED = 4;
        int STA_DISCONNECTED = 5;
        int STA_SEARCHING_FAILED = 6;
        int STA_AUTH_FAILED = 7;
        int AP_OPENED_BROADCASTING = 11;
        int AP_DISABLED = 12;
        int AP_FAILED = 13;
    }

    public int workingState;

    @Override
    public String[] encodeParams() {
        List<String> params = new ArrayList<>();

        String mode = MessageWFS.At.getModeStr();
        params.add(mode);

        params.add(String.valueOf(workingState));


        SimpleArrayMap<String, String> apClientMacIpMap = null;

        // Wi-Fi AP
        if ("1".equals(mode)) {
            params.add(MessageWFS.At.getSSID());
            params.add(MessageWFS.At.getAPBandMode());
            params.add("192.168.43.1");
            params.add(ApUtil.getFactoryMacAddresses(Utils.getApp()));
            apClientMacIpMap = WFSManager.INSTANCE.getApClientMacIpMap();
        } else if ("2".equals(mode)) {
            // Wi-Fi STA
            params.add(MessageWFS.At.getSTA_SSID());
            WifiInfo wifiInfo = ApUtil.getWifiInfo(Utils.getApp());
            if (wifiInfo != null) {
                int frequency = wifiInfo.getFrequency();
                String frequencyBand = "";
                // Band code from the frequency in MHz: 2437 gives "1", 5180 gives "2", and a value
                // outside both ranges, such as 5900, gives an empty string.
                if (frequency >= 2400 && frequency < 2500) {
                    frequencyBand = "1";
                } else if (frequency >= 4900 && frequency < 5900) {
                    frequencyBand = "2";
                }
                params.add(frequencyBand);
                params.add(NetworkUtils.getIPAddress(true));
                params.add(LeUtils.removeColon(wifiInfo.getMacAddress().toUpperCase()));
            } else {
                // Keeps four mode-specific fields (SSID plus three blanks) when no Wi-Fi info is
                // available, so later fields keep their positions.
                params.add("");
                params.add("");
                params.add("");
            }
        } else {
            params.add("");
            params.add("");
            params.add("");
            params.add("");
        }

        params.add("");
        params.add("");
        params.add("");

        // Client count, then six fields per client, of which only the IP and the colon-free
        // uppercase MAC are filled. The map is read only in access-point mode, so other modes
        // report "0".
        if (apClientMacIpMap != null) {
            params.add(String.valueOf(apClientMacIpMap.size()));
            for (int i = 0; i < apClientMacIpMap.size(); i++) {
                params.add("");
                params.add(apClientMacIpMap.valueAt(i));
                params.add(LeUtils.removeColon(apClientMacIpMap.keyAt(i).toUpperCase()));
                params.add("");
                params.add("");
                params.add("");
            }
        } else {
            params.add("0");
        }

        // Eleven slots, with GNSS fields from index 0 and cell fields from index 7; unfilled slots
        // become empty strings. Station mode with no clients totals 2+4+3+1+11+2 = 23 fields.
        String[] gnssInfo = new String[11];
        GNSSInfoManager.fillGNSSInfo(cmd, gnssInfo, 0);
        CellInfoNetworkDataManager.fillCellInfo(cmd, gnssInfo, 7);
        for (String info : gnssInfo) {
            params.add(info != null ? info : "");
        }

        // time interval
        params.add("");
        // mileage
        params.add("");

        String[] paramsArray = new String[params.size()];
        return params.toArray(paramsArray);
    }

    @Override
    public boolean send() {
        // A disable state restarts the two-second timer. If Wi-Fi is still off when it fires, a
        // separate OFF report is sent, so repeated disables within two seconds lead to one OFF
        // check.
        if (workingState == WFSWorkingState.STA_DISABLED
                || workingState == WFSWorkingState.AP_DISABLED) {
            if (offDisposable != null) {
                offDisposable.dispose();
                offDisposable = null;
            }
            offDisposable = RxUtil.timer(2, TimeUnit.SECONDS)
                    .subscribe(aLong -> {
                        if (WFSManager.isOff()) {
                            ProtocolControl.INSTANCE.REPORT.sendWFS(WFSWorkingState.OFF);
                        }
                    });
        }

        String mode = MessageWFS.At.getModeStr();
        // The timer above is armed even when this report is then suppressed. Station states are
        // dropped in access-point mode and access-point states in station mode, with a warning and
        // false returned; OFF passes in both.
        if ("1".equals(mode)
                && (workingState >= WFSWorkingState.STA_OPENED_SEARCHING
                && workingState <= WFSWorkingState.STA_AUTH_FAILED)) {
            LoggerUtil.w("060D", TAG, "don't send WFS," + "mode=" + mode + ",state=" + workingState);
            return false;
        }

        if ("2".equals(mode)
                && (workingState >= WFSWorkingState.AP_OPENED_BROADCASTING
                && workingState <= WFSWorkingState.AP_FAILED)) {
            LoggerUtil.w("060D", TAG, "don't send WFS," + "mode=" + mode + ",state=" + workingState);
            return false;
        }

        return super.send();
    }
}
