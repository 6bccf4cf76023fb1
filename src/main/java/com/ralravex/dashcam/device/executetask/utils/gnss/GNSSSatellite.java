/*
 * Holds one satellite's system type, ID, signal strength, elevation and azimuth as raw strings,
 * with getId and getSignalStrength giving numeric views of the ID and strength.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;

/***
 * 表示卫星的类
 */
public class GNSSSatellite {
    /***
     * 卫星所属系统的类型
     */
    private String gnssId;

    /***
     * 卫星ID
     */
    private String svId;

    /***
     * 卫星信号强度
     */
    private String svSignalStrength;

    /***
     * 卫星仰角
     */
    private String elevation;

    /***
     * 卫星方位角，当前卫星和正北方向的夹角
     */
    private String azimuth;

    public String getGnssId() {
        return gnssId;
    }

    public void setGnssId(String gnssId) {
        this.gnssId = gnssId;
    }

    public String getSvId() {
        return svId;
    }

    public int getId() {
        // Parses as a double and then truncates toward zero, so "12" and "12.7" both give 12.
        return (int) NumberUtils.parseDouble(svId);
    }

    public void setSvId(String svId) {
        this.svId = svId;
    }

    public String getSvSignalStrength() {
        return svSignalStrength;
    }

    public double getSignalStrength() {
        // A null or empty strength yields 0 instead of reaching the parser, so a satellite that
        // reports no signal still gives a number that can be summed or compared.
        return TextUtils.isEmpty(svSignalStrength) ? 0 : NumberUtils.parseDouble(svSignalStrength);
    }

    public void setSvSignalStrength(String svSignalStrength) {
        this.svSignalStrength = svSignalStrength;
    }

    public String getElevation() {
        return elevation;
    }

    public void setElevation(String elevation) {
        this.elevation = elevation;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    @Override
    public String toString() {
        return "GNSSSatellite{" +
                "gnssId='" + gnssId + '\'' +
                ", svId='" + svId + '\'' +
                ", svSignalStrength='" + svSignalStrength + '\'' +
                ", elevation='" + elevation + '\'' +
                ", azimuth='" + azimuth + '\'' +
                '}';
    }
}
