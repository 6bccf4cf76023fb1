/*
 * Builds the GNSS watermark line from the last known location: longitude and latitude, speed with
 * a unit label, and bearing, each part included only when its OSD toggle is on. refreshParameter
 * caches the toggles, the speed conversion choice and the unit label. The base class calls
 * updateContent at most once per second. Speed reads 0.0 while ignition is off.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

public class GnssTextWatermarkContent extends AbstractUpdateTextWatermarkContentByInterval {
    private static final String TAG = "GnssTextWatermarkContent";

    private boolean mIsShowGpsCoordinate = false;
    private boolean mIsShowGpsAzimuth = false;
    private boolean mIsShowGpsSpeed = false;

    /**
     * Chooses only the conversion: true converts m/s to km/h, false to miles per hour; the label
     * in mShowGpsSpeedUnit is set independently.
     */
    private boolean mIsCalculateGpsSpeedByKPH = false;
    private String mShowGpsSpeedUnit;

    private final StringBuffer mGnssWaterMarkStrBuf = new StringBuffer();

    public GnssTextWatermarkContent() {
        refreshParameter();
    }

    @Override
    public void refreshParameter() {
        mIsShowGpsCoordinate = ProtocolControl.get(IProtocolConfig.OSD.class).isShowGPSCoordinate();
        mIsShowGpsAzimuth = ProtocolControl.get(IProtocolConfig.OSD.class).isShowGPSAzimuth();
        mIsShowGpsSpeed = ProtocolControl.get(IProtocolConfig.OSD.class).isShowGPSSpeed();

        mIsCalculateGpsSpeedByKPH = ProtocolControl.get(IProtocolConfig.OSD.class).isGPSSpeedMeasurementKPH();

        int showGpsSpeedUnit = ProtocolControl.get(IProtocolConfig.OSD.class).getGPSSpeedMeasurementUnit();
        // Each label carries trailing spaces that separate the speed from the bearing that may
        // follow; 1 gives mph, 2 km/h, and any other value kph.
        switch (showGpsSpeedUnit) {
            case 1:
                mShowGpsSpeedUnit = " mph    ";
                break;
            case 2:
                mShowGpsSpeedUnit = " km/h   ";
                break;
            default:
                mShowGpsSpeedUnit = " kph    ";
        }
    }

    @Override
    public boolean isShow() {
        return mIsShowGpsCoordinate || mIsShowGpsAzimuth || mIsShowGpsSpeed;
    }

    /**
     * Speed unit label by measurement unit:
     * 2 -- KM/H, 1 -- MPH, other -- KPH
     * <p>
     * The speed is converted from m/s to km/h or to miles/hour, depending on isGPSSpeedMeasurementKPH.
     */
    private void updateGnssWaterMark() {
        // Cleared first so a missing fix or disabled display yields empty text rather than stale
        // text.
        mGnssWaterMarkStrBuf.setLength(0);

        GNSSLocation location = GNSSManager.getLastLocation();

        // No location yet leaves the line empty.
        if (location == null) {
            return;
        }

        // Same condition as isShow, so nothing is formatted when every part is hidden.
        if (!mIsShowGpsCoordinate && !mIsShowGpsAzimuth && !mIsShowGpsSpeed) {
            return;
        }

        String longitude = NumberUtils.doubleToStr_6(location.getLongitude());
        String latitude = NumberUtils.doubleToStr_6(location.getLatitude());

        //ACCESS_OFF时速度显示为0.0
        String speed = IgnitionManager.getInstance().isIgnitionOn() ?
                NumberUtils.doubleToStr_1(mIsCalculateGpsSpeedByKPH ?
                        GNSSManager.m_sToKm_h(location.getSpeed()) :
                        GNSSManager.m_sToMph(location.getSpeed())) :
                "0.0";
        // String.valueOf prints the bearing in Java's default decimal form, not a fixed number of
        // decimals.
        String bearing = String.valueOf(location.getBearing());

        // Output order is coordinates, speed, then bearing, separated by four spaces or by the
        // unit label's padding.
        if (mIsShowGpsCoordinate) {
            mGnssWaterMarkStrBuf
                    .append(longitude)
                    .append("    ")
                    .append(latitude)
                    .append("    ");
        }
        if (mIsShowGpsSpeed) {
            mGnssWaterMarkStrBuf.append(speed)
                    .append(mShowGpsSpeedUnit);
        }
        if (mIsShowGpsAzimuth) {
            mGnssWaterMarkStrBuf.append(bearing);
        }
    }

    @Override
    public String updateContent() {
        // Rebuilds from the latest location before returning, so the cached text in the base class
        // refreshes once per interval.
        updateGnssWaterMark();
        return mGnssWaterMarkStrBuf.toString();
    }

    @Override
    public long getInterval() {
        // 每秒更新一次速度
        return 1000;
    }
}
