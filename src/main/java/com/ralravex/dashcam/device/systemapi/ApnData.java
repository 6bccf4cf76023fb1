/*
 * Mutable holder for one access point name entry, with public fields and no validation. toString
 * renders every field in a single line that ends with a newline.
 */
package com.ralravex.dashcam.device.systemapi;

/**
 * 接入点数据
 */
public class ApnData {
    public String name;
    public String apn;
    public String key;
    public String type;
    public int edited;
    public String mMvnoType;
    public String mMvnoMatchData;
    public int bearer;
    public int bearerBitMask;
    public boolean selectable;
    public boolean hideDetails;

    public boolean checked;
    public boolean carrierEnabled;

    @Override
    public String toString() {
        // Because of the trailing newline, several entries printed one after another each end
        // their own line.
        return "ApnData{" +
            "name='" + name + '\'' +
            ", apn='" + apn + '\'' +
            ", key='" + key + '\'' +
            ", type='" + type + '\'' +
            ", edited=" + edited +
            ", mMvnoType='" + mMvnoType + '\'' +
            ", mMvnoMatchData='" + mMvnoMatchData + '\'' +
            ", bearer=" + bearer +
            ", bearerBitMask=" + bearerBitMask +
            ", selectable=" + selectable +
            ", hideDetails=" + hideDetails +
            ", checked=" + checked +
            ", carrierEnabled=" + carrierEnabled +
            '}' + '\n';
    }
}
