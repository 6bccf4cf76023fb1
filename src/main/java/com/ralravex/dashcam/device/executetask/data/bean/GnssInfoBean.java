package com.ralravex.dashcam.device.executetask.data.bean;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "t_gnss_info")
public class GnssInfoBean {


    /**
     * Room treats an id of 0 as unset on insert, so a new bean inserted without setId gets a key
     * chosen by SQLite; a nonzero id targets that exact row.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    /**
     * Every reading, including speed, coordinates and UTC time, is held as a String, so nothing
     * here parses, converts units or checks ranges; whatever text the setter gets is what the
     * table stores.
     */
    String fileName;                //文件名
    String gnssAccuracy;           //GPS精度
    String speed;                   //速度
    String azimuth;                 //方位角度
    String altitude;                //海拔高度
    String longitude;               //经度
    String latitude;                //纬度
    String gnssUTCTime;             //GNSS UTC时间


    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getGnssAccuracy() {
        return gnssAccuracy;
    }

    public String getSpeed() {
        return speed;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getGnssUTCTime() {
        return gnssUTCTime;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setGnssAccuracy(String gnssAccuracy) {
        this.gnssAccuracy = gnssAccuracy;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setGnssUTCTime(String gnssUTCTime) {
        this.gnssUTCTime = gnssUTCTime;
    }

    /**
     * Lists every column, including id, with string values in single quotes; a field never set
     * prints as 'null', for example speed='null'.
     */
    @NonNull
    @Override
    public String toString() {
        return "GnssInfoBean{" +
                "id=" + id +
                ", fileName='" + fileName + '\'' +
                ", gnssAccuracy='" + gnssAccuracy + '\'' +
                ", speed='" + speed + '\'' +
                ", azimuth='" + azimuth + '\'' +
                ", altitude='" + altitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", gnssUTCTime='" + gnssUTCTime + '\'' +
                '}';
    }
}
