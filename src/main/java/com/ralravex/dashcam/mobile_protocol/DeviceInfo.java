/*
 * Carries a device's status as strings (versions, network details, identifiers and SD card
 * figures), plus front and back camera flags and front camera width and height. It can be passed
 * between Android components as a Parcelable. Only the fourteen string fields go into the parcel,
 * so a copy rebuilt from a Parcel has the boolean and int fields at their initial values: true for
 * isSupportCustomVideoPath, and false or 0 for the rest.
 */
package com.ralravex.dashcam.mobile_protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class DeviceInfo implements Parcelable {
    private boolean isSupportCustomVideoPath = true;
    private String application_version;
    private String ssid;
    private String password;
    private String imei;
    private String signal;
    private String s_n;
    private String local_storage;
    private String sd_card_model_no;
    private String sd_card_type;
    private String sd_card_format;
    private String sd_card_used_space;
    private String sd_card_size;
    private String cameraPreviewState;
    private boolean isFrontCamAdas;
    private int frontCamWidth;
    private int frontCamHeight;
    private boolean isBackCamDsm;
    private String device_name;

    public DeviceInfo() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Parcel data has no field
     * names, so adding, removing or reordering a field must be done the same way in both methods,
     * or every later value lands in the wrong field. device_name is assigned directly here rather
     * than through its setter, so it can come back null, which setDevice_name never allows.
     */
    protected DeviceInfo(Parcel in) {
        this.application_version = in.readString();
        this.ssid = in.readString();
        this.password = in.readString();
        this.imei = in.readString();
        this.signal = in.readString();
        this.s_n = in.readString();
        this.local_storage = in.readString();
        this.sd_card_model_no = in.readString();
        this.sd_card_type = in.readString();
        this.sd_card_format = in.readString();
        this.sd_card_used_space = in.readString();
        this.sd_card_size = in.readString();
        this.cameraPreviewState=in.readString();
        this.device_name=in.readString();
    }

    public int getFrontCamHeight() {
        return frontCamHeight;
    }

    public void setFrontCamHeight(int frontCamHeight) {
        this.frontCamHeight = frontCamHeight;
    }

    public int getFrontCamWidth() {
        return frontCamWidth;
    }

    public void setFrontCamWidth(int frontCamWidth) {
        this.frontCamWidth = frontCamWidth;
    }

    public boolean isBackCamDsm() {
        return isBackCamDsm;
    }

    public void setBackCamDsm(boolean backCamDsm) {
        isBackCamDsm = backCamDsm;
    }

    public boolean isFrontCamAdas() {
        return isFrontCamAdas;
    }

    public void setFrontCamAdas(boolean frontCamAdas) {
        isFrontCamAdas = frontCamAdas;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.application_version);
        dest.writeString(this.ssid);
        dest.writeString(this.password);
        dest.writeString(this.imei);
        dest.writeString(this.signal);
        dest.writeString(this.s_n);
        dest.writeString(this.local_storage);
        dest.writeString(this.sd_card_model_no);
        dest.writeString(this.sd_card_type);
        dest.writeString(this.sd_card_format);
        dest.writeString(this.sd_card_used_space);
        dest.writeString(this.sd_card_size);
        dest.writeString(this.cameraPreviewState);
        dest.writeString(this.device_name);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild DeviceInfo objects and arrays
     * from a Parcel; single objects go through the Parcel constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        // TextUtils.isEmpty treats both null and "" as empty, so setDevice_name("") followed by
        // getDevice_name() returns "CV200", while a name made of a single space is kept as given.
        if(TextUtils.isEmpty(device_name)){
            this.device_name="CV200";
        }else {
            this.device_name = device_name;
        }
    }

    public String getCameraPreviewState() {
        return cameraPreviewState;
    }

    public void setCameraPreviewState(String cameraPreviewState) {
        this.cameraPreviewState = cameraPreviewState;
    }

    public String getApplication_version() {
        return application_version;
    }

    public void setApplication_version(String application_version) {
        this.application_version = application_version;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getS_n() {
        return s_n;
    }

    public void setS_n(String s_n) {
        this.s_n = s_n;
    }

    public String getLocal_storage() {
        return local_storage;
    }

    public void setLocal_storage(String local_storage) {
        this.local_storage = local_storage;
    }

    public String getSd_card_model_no() {
        return sd_card_model_no;
    }

    public void setSd_card_model_no(String sd_card_model_no) {
        this.sd_card_model_no = sd_card_model_no;
    }

    public String getSd_card_type() {
        return sd_card_type;
    }

    public void setSd_card_type(String sd_card_type) {
        this.sd_card_type = sd_card_type;
    }

    public String getSd_card_format() {
        return sd_card_format;
    }

    public void setSd_card_format(String sd_card_format) {
        this.sd_card_format = sd_card_format;
    }

    public String getSd_card_used_space() {
        return sd_card_used_space;
    }

    public void setSd_card_used_space(String sd_card_used_space) {
        this.sd_card_used_space = sd_card_used_space;
    }

    public String getSd_card_size() {
        return sd_card_size;
    }

    public void setSd_card_size(String sd_card_size) {
        this.sd_card_size = sd_card_size;
    }

    @Override
    public String toString() {
        // Only application_version through s_n are shown, so storage, SD card, preview, name and
        // camera fields never appear; a null field prints inside its quotes, as in ssid='null'.
        return "DeviceInfo{" +
                "application_version='" + application_version + '\'' +
                ", ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", imei='" + imei + '\'' +
                ", signal='" + signal + '\'' +
                ", s_n='" + s_n + '\'' +
                '}';
    }
}
