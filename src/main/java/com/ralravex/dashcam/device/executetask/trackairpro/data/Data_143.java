/*
 * Builds the crash accelerometer payload, with optional gyroscope samples, for one side of a crash
 * event. fromContent reads the sensor mode, frequency and window lengths from AT_CRASH and writes
 * a six-byte header. It then appends one fixed-size record per chosen sample and overwrites header
 * bytes 4 and 5 with the record byte length.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CRASH;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_75;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 传感器加速度静态原始数据
 */
public class Data_143 extends BaseData {
    private final static String TAG = Data_143.class.getSimpleName();
    private final static byte ACCEL_RANGE_4G_0_12 = 0x15; //加速范围 4G  00010101
    private final static byte GYRO_RANGE_2000_3_8 = 0x40; //陀螺仪范围2000 fps 3.8

    @Override
    protected List<Class<? extends BaseRecordCfg>> onlyAvailableForRecord() {
        return Collections.singletonList(RecordCfg_75.class);
    }

    /**
     * Data_143
     *
     * @param evtId  事件ID
     * @param before 碰撞之前还是之后,true 之前
     * @param sensorData
     * @return
     */
    public static List<Byte> fromContent(int evtId, boolean before
            , SensorConstant.SnsrAcceleration[] sensorData, SensorConstant.SnsrAngularrate[] sensorRateData) {
        List<Byte> bytes = new ArrayList<>();

        // evtId
        bytes.add((byte) evtId);

        // sensorData_mode + flag
        boolean sendGyroData = false;
        boolean fre200Flag = false;
        byte sensorMode = 0;
        // Bit 0x80 means gyroscope data follows each accelerometer sample; with the other two
        // bits, a gyro-enabled, 200 Hz, after-crash payload gets mode byte 0x83.
        if ("2".equals(AT_CRASH.getRecordSensorDataStr())) {
            sensorMode |= 0x80; // 10000000
            sendGyroData = true;
        }
        if ("200".equals(AT_CRASH.getSensorFrequencyStr())) {
            sensorMode |= 2; // 00000010
            fre200Flag = true;
        }

        if (!before)
            sensorMode |= 1; //00000001
        bytes.add(sensorMode);

        // accelerometer_range
        bytes.add(ACCEL_RANGE_4G_0_12);

        bytes.add(GYRO_RANGE_2000_3_8);

        int totalCount = 0;

        if (sensorData != null)
            totalCount = sensorData.length; //sensorData.length is the real count of data.
        // The target count is half of window seconds times frequency, e.g. a 10 second window at
        // 100 gives 500, then capped at the number of samples supplied.
        int count = (int) (0.5f * NumberUtils.parseByte(before ? AT_CRASH.getSensorTimeBeforeCrashStr() : AT_CRASH.getSensorTimeAfterCrashStr())
                * NumberUtils.parseShort(AT_CRASH.getSensorFrequencyStr()));
        if (count > totalCount)
            count = totalCount;

        //This is the real count.
        bytes.add(NumberUtils.getHigh(count));
        bytes.add(NumberUtils.getLow(count));

        int realCount = 0;
        // Below 200 only every second array element is sent, so elements 0, 2, 4 and so on are
        // read.
        int every = 2;
        if (fre200Flag) //200
            every = 1;

        int byteCount = 6;
        if (sendGyroData) {
            // With gyro data every record is 12 bytes, because a missing rate sample is padded
            // with 6 reserved bytes rather than skipped.
            byteCount = 12;
        }
        // The loop stops at the array end or after count records; the check follows the increment,
        // so a non-empty array yields at least one record even when count is 0.
        for (int i = 0; i < totalCount; i += every) {
            bytes.add(NumberUtils.getByte(sensorData[i].x , 1));
            bytes.add(NumberUtils.getByte(sensorData[i].x , 0));
            bytes.add(NumberUtils.getByte(sensorData[i].y , 1));
            bytes.add(NumberUtils.getByte(sensorData[i].y , 0));
            bytes.add(NumberUtils.getByte(sensorData[i].z , 1));
            bytes.add(NumberUtils.getByte(sensorData[i].z , 0));
            if (sendGyroData && sensorRateData[i] != null) {
                bytes.add(NumberUtils.getByte(sensorRateData[i].x , 1));
                bytes.add(NumberUtils.getByte(sensorRateData[i].x , 0));
                bytes.add(NumberUtils.getByte(sensorRateData[i].y , 1));
                bytes.add(NumberUtils.getByte(sensorRateData[i].y , 0));
                bytes.add(NumberUtils.getByte(sensorRateData[i].z , 1));
                bytes.add(NumberUtils.getByte(sensorRateData[i].z , 0));
            } else if (sendGyroData) {
                BaseBinMessage.addReserved(bytes, 6);
            }
            realCount++;

            if (realCount >= count) {
                break;
            }
        }

        //The real length of data
        int insertIndex = 4;
        // E.g. 250 records with gyro data give 3000 bytes, written as 0x0B then 0xB8.
        int realLength = realCount * byteCount; //每个数据包6个byte的x,y,z,
        bytes.set(insertIndex++, NumberUtils.getHigh(realLength));
        bytes.set(insertIndex++, NumberUtils.getLow(realLength));
        return bytes;
    }
}
