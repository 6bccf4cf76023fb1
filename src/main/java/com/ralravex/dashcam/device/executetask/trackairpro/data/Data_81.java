/*
 * Encodes a compact location record of status byte, longitude, latitude, fix time and two-byte
 * speed. The one-argument addMiniLocation uses GNSSManager's last fix; the two-argument form takes
 * any fix, is also called by Data_144, and returns the fix it encoded.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import java.util.List;

/**
 * 极简位置上报
 */
public class Data_81 extends BaseData {

    @Override
    protected void addContent(List<Byte> bytes) {
        addMiniLocation(bytes);
    }

    public static GNSSLocation addMiniLocation(List<Byte> bytes) {
        GNSSLocation lastLocation = GNSSManager.getLastLocation();
        return addMiniLocation(bytes, lastLocation);
    }

    public static GNSSLocation addMiniLocation(List<Byte> bytes, GNSSLocation lastLocation) {
        // GPS status -1 or 2 means no fix, leaving the fix bits at 0 while ignition rules apply.
        int gpsStatus = GNSSManager.getGpsStatus();
        boolean notAvailable = (gpsStatus == -1
                || gpsStatus == 2);

        //定位所用卫星数
        byte satelliteNumber;
        double signalStrength = (lastLocation == null ? -1 : lastLocation.getSignalStrength());
        // Signal strength sets the upper four bits: 40 or more gives 1, from 33 gives 2, from 28
        // gives 3, from 0 gives 4, and a negative value or null location gives 0.
        if (signalStrength >= 40) {
            satelliteNumber = (byte) (1 << 4);
        } else if (signalStrength >= 33) {
            satelliteNumber = (byte) (2 << 4);
        } else if (signalStrength >= 28) {
            satelliteNumber = (byte) (3 << 4);
        } else if (signalStrength >= 0) {
            satelliteNumber = (byte) (4 << 4);
        } else {
            satelliteNumber = 0;
        }

        // GNSSStatus
        byte status = 0;
        // With ignition off and fix-when-ign-off set, the fix bits are 0b1000; otherwise they are
        // 0b0100 for accuracy 0 or less and 0b1000 for positive accuracy.
        if (IgnitionManager.getInstance().isIgnitionOn() || !GNSSManager.isFixWhenIgnOffForFRI()) {
            if (notAvailable) {
                status |= 0b0000;
            } else if (GNSSManager.getGnssAccuracy(lastLocation) <= 0) {
                status |= 0b0100;
            } else {
                status |= 0b1000;
            }
        } else {
            status |= 0b1000;
        }
        status |= satelliteNumber;

        //GNSS定位模式
        int navMode = lastLocation == null ? 1 : lastLocation.getNavMode();
        switch (navMode) {
            case 2:
                status |= 0;
                break;
            case 3:
                status |= 1;
                break;
            default:
                status |= 3;
                break;
        }

        bytes.add(status);

        // Without a location, 14 reserved bytes take the place of coordinates, time and speed.
        if (lastLocation == null) {
            BaseBinMessage.addReserved(bytes, 4);
            BaseBinMessage.addReserved(bytes, 4);
            BaseBinMessage.addReserved(bytes, 4);
            BaseBinMessage.addReserved(bytes, 2);
        } else {

            double longitude = lastLocation.getLongitude();
            double latitude = lastLocation.getLatitude();
            // Degrees are scaled by one million and truncated toward zero, e.g. 121.4737015
            // becomes 121473701; negative values go out in two's complement.
            int longitudeE6 = (int) (longitude * 1000000);
            for (int i = 3; i >= 0; i--) {
                bytes.add(NumberUtils.getByte(longitudeE6, i));
            }
            int latitudeE6 = (int) (latitude * 1000000);
            for (int i = 3; i >= 0; i--) {
                bytes.add(NumberUtils.getByte(latitudeE6, i));
            }
            BaseBinMessage.addTime(lastLocation.getTime(), bytes);
            addSpeed(bytes, lastLocation);
        }
        return lastLocation;
    }

    public static void addSpeed(List<Byte> bytes, GNSSLocation lastLocation) {

        // Speed is sent only for motion status "12" or "22", as the m_sToKm_h result times ten
        // truncated, e.g. 36.47 gives 364; any other status sends 0.
        String lastMotionStatus = MotionStateManager.getInstance().getMotionStatus();
        int speed;
        switch (lastMotionStatus) {
            case "12":
            case "22":
                speed = (int) (GNSSManager.m_sToKm_h(lastLocation.getSpeed()) * 10.0);
                break;
            default:
                speed = 0;
                break;
        }
        bytes.add(NumberUtils.getHigh(speed));
        bytes.add(NumberUtils.getLow(speed));
    }
}
