/*
 * Builds the G-sensor watermark from the latest accelerometer sample. Raw values are scaled to ADC
 * counts and calibrated. The calibrated counts are converted back to a range-based reading and
 * formatted as three X/Y/Z lines with three decimals. A listener registered with the
 * GSensorManager in the constructor stores the latest accelerometer and gyroscope events. The base
 * class calls updateContent at most once per second to format them.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

import android.hardware.SensorEvent;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.sensor.GSensorManager;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.sensor.event.CalibEvent;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.text.DecimalFormat;

/**
 * G-sensor 水印
 */
public class GSensorTextWatermarkContent extends AbstractUpdateTextWatermarkContentByInterval {

    private boolean mIsShowGSensorData = false;

    /**
     * Reused across refreshes; it is cleared at the start of every rebuild.
     */
    private final StringBuffer mGSensorWaterMarkStrBuf = new StringBuffer();

    /**
     * Written by the sensor listener callbacks and read during a rebuild; while still null, no
     * accelerometer text is produced.
     */
    private SensorEvent mLastAccelSensorEvent = null;
    private SensorEvent mLastGyroSensorEvent = null;


    public GSensorTextWatermarkContent() {
        GSensorManager.getInstance(Utils.getApp())
                .addListener(new GSensorManager.SensorDataChangedListener() {
                    @Override
                    public void onAccelSensorChanged(SensorEvent event) {
                        mLastAccelSensorEvent = event;
                    }

                    @Override
                    public void onGyroSensorChanged(SensorEvent event) {
                        mLastGyroSensorEvent = event;
                    }
                });
        refreshParameter();
    }

    @Override
    public void refreshParameter() {
        mIsShowGSensorData = ProtocolControl.get(IProtocolConfig.OSD.class).isShowGSensorData();
    }


    @Override
    public boolean isShow() {
        return mIsShowGSensorData;
    }

    //Accelerometer sensor(X,Y,Z)
    private final String mLastAccelX = "";
    private final String mLastAccelZ = "";

    private final String mLastGyroX = "";
    private final String mLastGyroY = "";
    private final String mLastGyroZ = "";

    /**
     * Scratch arrays reused on each rebuild: raw values as short counts go in, and calibrated
     * values are read back out.
     */
    private  final short[] preCalibData = new short[3];
    private  final float[] postCalibData = new float[3];
    /**
     * Pattern 0.000 always gives three decimals, so 0.5 formats as 0.500.
     */
    private final DecimalFormat sensorFormat = new DecimalFormat("0.000");

    private void updateGSensorWaterMark(){
        mGSensorWaterMarkStrBuf.setLength(0);

        // When the display is off the buffer stays cleared, so updateContent returns empty text.
        if(!mIsShowGSensorData) {
            return;
        }

        if(mLastAccelSensorEvent != null) {
            // Each axis value is scaled by the ADC-per-g constant, and the cast to short drops the
            // fractional part.
            preCalibData[0] = (short) (mLastAccelSensorEvent.values[0] * SensorConstant.ACCELEROMETER_CONVER_ADC_RANGE_PER_G);
            preCalibData[1] = (short) (mLastAccelSensorEvent.values[1] * SensorConstant.ACCELEROMETER_CONVER_ADC_RANGE_PER_G);
            preCalibData[2] = (short) (mLastAccelSensorEvent.values[2] * SensorConstant.ACCELEROMETER_CONVER_ADC_RANGE_PER_G);
            // The values formatted below are read from postCalibData after this call, so the call
            // must come before the formatting.
            CalibEvent.event_calibration_accel_calculate(postCalibData,preCalibData);

            // A:Accelerometer of sensor.
            String AccelX = sensorFormat
                    .format(postCalibData[0] * SensorConstant.ACCELEROMETER_RANGE / 32767f);
            String AccelY = sensorFormat
                    .format(postCalibData[1] * SensorConstant.ACCELEROMETER_RANGE / 32767f);
            String AccelZ = sensorFormat
                    .format(postCalibData[2] * SensorConstant.ACCELEROMETER_RANGE / 32767f);
            mGSensorWaterMarkStrBuf
                    .append("X:").append(AccelX).append("\r\n")
                    .append("Y:").append(AccelY).append("\r\n")
                    .append("Z:").append(AccelZ).append("\r\n");
        }
    }

    @Override
    public String updateContent() {
        updateGSensorWaterMark();
        return mGSensorWaterMarkStrBuf.toString();
    }

    @Override
    public long getInterval() {
        // 每秒更新一次 G-sensor 信息
        return 1000;
    }
}
