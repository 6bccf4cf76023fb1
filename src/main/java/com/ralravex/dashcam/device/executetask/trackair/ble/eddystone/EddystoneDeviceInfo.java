/*
 * Holds one Eddystone beacon's state, mostly as strings plus an int signal strength, with a getter
 * and setter for each field. Most setters store their argument as given. The two error setters
 * instead read a Beacon and copy its UID or TLM status errors only when that frame was seen and
 * its error text is non-empty, storing an empty string otherwise. The class plugs into
 * BaseDeviceInfo through getTag and cloneTo, and toString joins every field with the inherited
 * TAG.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

import com.ralravex.dashcam.device.executetask.trackair.ble.BaseDeviceInfo;

public class EddystoneDeviceInfo extends BaseDeviceInfo<EddystoneDeviceInfo> {


    private String deviceAddress;
    /**
     * RSSI (Received Signal Strength Indication)
     */
    private int rssi;
    /**
     * Distance is kept as text, not a number, so callers format it before setting it.
     */
    private String distance;

    /*UID*/
    private String uidErrors;
    private String uidNamespace;
    private String uidInstance;
    private String uidTxPower;

    /*TLM*/
    private String tlmErrors;
    private String tlmVersion;
    private String tlmVoltage;
    private String tlmTemperature;
    private String tlmAdvCnt;
    private String tlmSecCnt;

    private String urlStatus;

    private String frameStatus;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getUidErrors() {
        return uidErrors;
    }

    /**
     * Takes the whole Beacon rather than a string. The UID status is read only when hasUidFrame is
     * true, because the && stops early, so uidStatus may be null when the frame is absent. After a
     * normal return the field is either real error text or "", never null, so readers can test
     * isEmpty() directly.
     */
    public void setUidErrors(Beacon beacon) {
        if (beacon.hasUidFrame && !beacon.uidStatus.getErrors().isEmpty()) {
            this.uidErrors = beacon.uidStatus.getErrors();
        } else {
            this.uidErrors = "";
        }
    }

    public String getUidNamespace() {
        return uidNamespace;
    }

    public void setUidNamespace(String uidNamespace) {
        this.uidNamespace = uidNamespace;
    }

    public String getUidInstance() {
        return uidInstance;
    }

    public void setUidInstance(String uidInstance) {
        this.uidInstance = uidInstance;
    }

    public String getUidTxPower() {
        return uidTxPower;
    }

    public void setUidTxPower(String uidTxPower) {
        this.uidTxPower = uidTxPower;
    }

    public String getTlmErrors() {
        return tlmErrors;
    }

    /**
     * Same rule as setUidErrors, for the TLM frame: tlmStatus is read only when hasTlmFrame is
     * true, and the field becomes "" when there is no frame or no error text.
     */
    public void setTlmErrors(Beacon beacon) {
        if (beacon.hasTlmFrame && !beacon.tlmStatus.getErrors().isEmpty()) {
            this.tlmErrors = beacon.tlmStatus.getErrors();
        } else {
            this.tlmErrors = "";
        }
    }

    public String getTlmVersion() {
        return tlmVersion;
    }

    public void setTlmVersion(String tlmVersion) {
        this.tlmVersion = tlmVersion;
    }

    public String getTlmVoltage() {
        return tlmVoltage;
    }

    public void setTlmVoltage(String tlmVoltage) {
        this.tlmVoltage = tlmVoltage;
    }

    public String getTlmTemperature() {
        return tlmTemperature;
    }

    public void setTlmTemperature(String tlmTemperature) {
        this.tlmTemperature = tlmTemperature;
    }

    public String getTlmAdvCnt() {
        return tlmAdvCnt;
    }

    public void setTlmAdvCnt(String tlmAdvCnt) {
        this.tlmAdvCnt = tlmAdvCnt;
    }

    public String getTlmSecCnt() {
        return tlmSecCnt;
    }

    public void setTlmSecCnt(String tlmSecCnt) {
        this.tlmSecCnt = tlmSecCnt;
    }

    public String getUrlStatus() {
        return urlStatus;
    }

    public void setUrlStatus(String urlStatus) {
        this.urlStatus = urlStatus;
    }

    public String getFrameStatus() {
        return frameStatus;
    }

    public void setFrameStatus(String frameStatus) {
        this.frameStatus = frameStatus;
    }

    /**
     * Fixed tag handed to BaseDeviceInfo; it is the same for every instance of this class.
     */
    @Override
    protected String getTag() {
        return "EddystoneDevice";
    }

    @Override
    protected void cloneTo(EddystoneDeviceInfo targetInstance) {

    }

    /**
     * Prints every field on one line, including the TAG field inherited from BaseDeviceInfo, so
     * unset string fields appear as null.
     */
    @Override
    public String toString() {
        return "EddystoneDeviceInfo{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", rssi=" + rssi +
                ", distance='" + distance + '\'' +
                ", uidErrors='" + uidErrors + '\'' +
                ", uidNamespace='" + uidNamespace + '\'' +
                ", uidInstance='" + uidInstance + '\'' +
                ", uidTxPower='" + uidTxPower + '\'' +
                ", tlmErrors='" + tlmErrors + '\'' +
                ", tlmVersion='" + tlmVersion + '\'' +
                ", tlmVoltage='" + tlmVoltage + '\'' +
                ", tlmTemperature='" + tlmTemperature + '\'' +
                ", tlmAdvCnt='" + tlmAdvCnt + '\'' +
                ", tlmSecCnt='" + tlmSecCnt + '\'' +
                ", urlStatus='" + urlStatus + '\'' +
                ", frameStatus='" + frameStatus + '\'' +
                ", TAG='" + TAG + '\'' +
                '}';
    }
}
