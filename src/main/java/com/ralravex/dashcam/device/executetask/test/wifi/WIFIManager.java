package com.ralravex.dashcam.device.executetask.test.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;
import com.ralravex.dashcam.device.systemapi.ApUtil;

/**
 * Factory Wi-Fi AP test: start() opens the hotspot with the device's AP configuration, stop()
 * closes it.
 */
public class WIFIManager {
    private static final String TAG = "WIFIManager";

    private final Context mContext;
    private final WifiHotCtl mWifiHotCtl;

    public WIFIManager(Context context) {
        mContext = context.getApplicationContext();
        mWifiHotCtl = new WifiHotCtl(mContext);
    }

    public void start() {
        WifiConfiguration config = ApUtil.getWifiApConfiguration(mContext);
        String ssid = config == null ? null : config.SSID;
        String pwd = config == null ? null : config.preSharedKey;
        LoggerUtil.i("08", TAG, "start ap, ssid=" + ssid);
        mWifiHotCtl.openHost(ssid, pwd);
    }

    public void stop() {
        LoggerUtil.i("08", TAG, "stop ap");
        mWifiHotCtl.closeHost();
    }
}
