/*
 * Builds the text reply for a location request. The first line is the device name, followed by a
 * map link carrying the coordinates, then a status line with fix quality, fix time, backup battery
 * percentage, ignition state and speed. It first asks GNSSManager for a single fresh fix and falls
 * back to the last known location. With neither, the coordinates, time and speed stay empty and
 * the fix field reads 0.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrackAirLocationSms implements IProtocolConfig.LocationSms {
    @Override
    public String requestForResult(String input) {
        StringBuilder result = new StringBuilder();
        String name = ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName();
        result.append(name).append(":").append(System.lineSeparator());

        result.append("http://maps.google.com/maps?q=");

        LoggerUtil.i("01", "GoogleMapsHyperlink", "Start requesting location.");
        GNSSLocation gnssLocation = GNSSManager.requestSingleUpdate();
        LoggerUtil.i("01", "GoogleMapsHyperlink", "Requested location is completed. result=" + gnssLocation);

        // Falls back so the reply still carries a position when the fresh request returns null.
        if (gnssLocation == null) gnssLocation = GNSSManager.getLastLocation();

        String coors = "";
        String acc = "";
        String time = "";
        String speed = "";
        if (gnssLocation != null) {
            coors = String.valueOf(gnssLocation.getLatitude());
            // Truncates long values: latitude -33.86881234567 becomes -33.8688123 (11 characters),
            // and longitude keeps at most 12 characters.
            if (coors.length() > 10) coors = coors.substring(0, 11);
            acc = String.valueOf(gnssLocation.getLongitude());
            if (acc.length() > 11) acc = acc.substring(0, 12);
            coors = coors + "," + acc;

            SimpleDateFormat sdf = new SimpleDateFormat("'D'yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault());
            time = sdf.format(new Date(gnssLocation.getTime()));

            // GNSS speed goes through GNSSManager.m_sToKm_h and is then rounded to one decimal
            // before formatting.
            double km = NumberUtils.round(GNSSManager.m_sToKm_h(gnssLocation.getSpeed()), 1);
            speed = NumberUtils.doubleToStr_1(km);

            // Reuses acc: after holding the longitude, it now carries the HDOP value printed after
            // F.
            acc = String.valueOf(GNSSManager.getHdop(gnssLocation.getHdop()));
        } else {
            acc = "0";
        }
        result.append(coors).append(System.lineSeparator());

        result.append("F").append(acc).append(" ").append(time);

        result.append(" B").append(BackupBatteryManager.getInstance().getPercentage());
        result.append(" I").append(IgnitionManager.getInstance().isIgnitionOn() ? 1 : 0);

        result.append(" S").append(speed);

        return result.toString();
    }

}
