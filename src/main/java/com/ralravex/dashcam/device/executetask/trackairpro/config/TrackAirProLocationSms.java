/*
 * Builds the text reply to a location SMS. The reply holds the request type and IMEI, a maps query
 * with coordinates, then a status line with fix state, GNSS time, backup battery percentage,
 * ignition state and speed. The fix comes from GNSSManager, the battery level from
 * BackupBatteryManager and the ignition state from IgnitionManager.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * TRACK AIR PRO:位置sms
 */
public class TrackAirProLocationSms implements IProtocolConfig.LocationSms {

    /**
     * The smsType argument is echoed as the first token of the reply, before the colon.
     */
    @Override
    public String requestForResult(String smsType) {
        StringBuilder sb = new StringBuilder();
        sb.append(smsType).append(":").append(DeviceInformation.getInstance(Utils.getApp()).getImei())
                .append("\nhttp://maps.google.com/maps?q=");
        /*
         * Request lat/lng of current position
         * a) If acquiring lat/lng succeeds, use it with F1 status.
         * b) If acquiring lat/lng fails, the last known position is used with F0 status;
         *    without one, lat/lng, time and speed stay vacant.
         * Sample:
         * <type>:<imei>
         * http://maps.google.com/maps?q=001.353721,103.933793
         * F1 D2017/07/03T01:07:39 B85% I0 S0
         */
        String status = "", gnssTime = "", speed = "", latitude = "", longitude = "";
        LoggerUtil.i("01", "GoogleMapsHyperlink", "Start requesting location.");
        GNSSLocation result = GNSSManager.requestSingleUpdate();
        LoggerUtil.i("01", "GoogleMapsHyperlink", "Requested location is completed. result=" + result);
        // A fix from the last known location still reports status 0, because only a fresh fix sets
        // status to "1".
        if (result == null) {
            status = "0";
            result = GNSSManager.getLastLocation();
        } else {
            status = "1";
        }
        if (result != null) {
            latitude = String.valueOf(result.getLatitude());
            longitude = String.valueOf(result.getLongitude());
            // This keeps at most 11 characters of latitude text, so "25.0339639123" becomes
            // "25.03396391".
            if (latitude.length() > 10) {
                latitude = latitude.substring(0, 11);
            }
            // This keeps at most 12 characters of longitude text, so "121.56441234567" becomes
            // "121.56441234".
            if (longitude.length() > 11) {
                longitude = longitude.substring(0, 12);
            }
            sb.append(latitude).append(",").append(longitude); // 地理坐标
            // Formatted with the default locale and time zone. The literal D and T give text such
            // as D2017/07/03T01:07:39.
            gnssTime = new SimpleDateFormat("'D'yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(result.getTime())); // GNSS時間
            // The GNSS speed is passed through GNSSManager.m_sToKm_h and then rounded to one
            // decimal place.
            speed = NumberUtils.doubleToStr_1(NumberUtils.round(GNSSManager.m_sToKm_h(result.getSpeed()), 1)); // 速度
        }
        // The battery and ignition fields are always written, even when there is no fix and the
        // time and speed are empty.
        sb.append("\nF").append(status).append(" ").append(gnssTime) // gnss定位狀態、gnss時間
                .append(" B").append(BackupBatteryManager.getInstance().getPercentage()).append("%") // 電池狀態
                .append(" I").append(IgnitionManager.getInstance().isIgnitionOn() ? 1 : 0) // 電源狀態
                .append(" S").append(speed); // 速度
        return sb.toString();
    }
}
