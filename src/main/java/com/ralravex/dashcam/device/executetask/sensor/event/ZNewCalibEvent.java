/*
 * Estimates the direction of gravity in raw sensor axes from the five most recent accelerometer
 * samples, and accepts the result only when every sample's magnitude is within 10% of one g. Each
 * process call retries until a result is accepted, then sets finish and reports it. If the full
 * accel calibration is already done, its vector replaces the estimate and the reported code
 * changes from 2 to 1. Once finish is set, accel readings can be projected onto the stored vector.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import android.util.Log;

import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;

public class ZNewCalibEvent implements IEvent {
    private final static String TAG = "ZNewCalibEvent";

    /**
     * Static, so all instances and the static helpers share one result; init replaces it, which
     * clears finish and starts the estimate over.
     */
    public static EventZnewCali sEventZnewCali = new EventZnewCali();

    static public class EventZnewCali {
        float[] znew = new float[3];
        boolean finish;
    }

    @Override
    public void init() {
        sEventZnewCali = new EventZnewCali();
    }

    @Override
    public void process() {
        if(event_znew_calibration_is_finish())
            return;

        event_znew_calibration_accel_angle_calculate();
    }

    static void event_znew_calibration_set_finish(boolean isFinish) { sEventZnewCali.finish = isFinish; }
    static boolean event_znew_calibration_is_finish() { return sEventZnewCali.finish; }

    static void event_znew_calibration_accel_angle_calculate() {
        short[][] accel_buffer = SensorConstant.SensorSupport.accel_src_buffer_get();
        int accel_wr_idx = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get();
        int accel_sensor_count = SensorConstant.SensorSupport.accel_src_buffer_max_count();
        // average over the last 5 samples
        if(accel_wr_idx < 5)
            accel_wr_idx += accel_sensor_count;

        // Start of the last five samples, wrapping around the ring; with 100 slots and a write
        // index of 2, it reads slots 97, 98, 99, 0 and 1.
        accel_wr_idx = accel_wr_idx - 5;

        int accel_x = 0;
        int accel_y = 0;
        int accel_z = 0;
        float accel_1g = 0;

        for(int i=0;i<5;i++) {
            accel_1g = (float)Math.sqrt(Math.pow(accel_buffer[accel_wr_idx][0], 2) + Math.pow(accel_buffer[accel_wr_idx][1], 2) + Math.pow(accel_buffer[accel_wr_idx][2], 2));

            // Any sample outside 0.9 to 1.1 g means the device is moving, so the attempt is
            // abandoned and the next process call tries again.
            if(accel_1g < (float) (SensorConstant.SensorSupport.sensor_accel_1g_range_count() * 0.9) || accel_1g > (float) (SensorConstant.SensorSupport.sensor_accel_1g_range_count() * 1.1)) {
                break;
            }

            accel_x += accel_buffer[accel_wr_idx][0];
            accel_y += accel_buffer[accel_wr_idx][1];
            accel_z += accel_buffer[accel_wr_idx][2];

            accel_wr_idx++;
            if(accel_wr_idx >= accel_sensor_count) {
                accel_wr_idx = 0;
            }

            if(i == (5-1)) {
                // Integer division truncates the averages, so the small fraction lost does not
                // change the direction much at raw count scale.
                accel_x = accel_x / 5;
                accel_y = accel_y / 5;
                accel_z = accel_z / 5;

                accel_1g = (float)Math.sqrt(Math.pow(accel_x, 2) + Math.pow(accel_y, 2) + Math.pow(accel_z, 2));

                // A near-zero average cannot be normalised; because this is the last iteration,
                // continue ends the loop without setting finish.
                if(accel_1g < 1.0e-5f) {
                    continue;
                }

                // Dividing by the magnitude yields a unit vector; for example, an average of (0,
                // 0, 1024) becomes (0, 0, 1).
                sEventZnewCali.znew[0] = accel_x/accel_1g;
                sEventZnewCali.znew[1] = accel_y/accel_1g;
                sEventZnewCali.znew[2] = accel_z/accel_1g;

                event_znew_calibration_set_finish(true);

                Log.w(TAG, String.format("event znew calibration finish %.2f,%.2f,%.2f.\r\n", sEventZnewCali.znew[0], sEventZnewCali.znew[1], sEventZnewCali.znew[2]));

                // 2: calibration not finished, 1: calibration finished
                int event_code = 2;

                // The full calibration's vector takes precedence over this five-sample estimate.
                if(CalibEvent.sAccelCalibrationData.accelFinish) {
                    sEventZnewCali.znew[0] = CalibEvent.sAccelCalibrationData.accelAngle.znew[0];
                    sEventZnewCali.znew[1] = CalibEvent.sAccelCalibrationData.accelAngle.znew[1];
                    sEventZnewCali.znew[2] = CalibEvent.sAccelCalibrationData.accelAngle.znew[2];
                    Log.w(TAG, String.format("event znew xyz calibration finish %.2f,%.2f,%.2f.\r\n", sEventZnewCali.znew[0], sEventZnewCali.znew[1], sEventZnewCali.znew[2]));
                    event_code = 1;
                }

                SensorConstant.SensorAdapter.onEventHandler(SensorConstant.SnsrEventId.SNSR_CALIB_ZNEW_FINISHED, event_code);

            }
        }
    }

    /**
     * Returns -1 and leaves angle_data untouched until a vector exists or if either argument is
     * null; otherwise it writes the projection onto the stored vector, truncated to int.
     */
    static int event_znew_calibration_accel_calculate(SensorConstant.SnsrAcceleration angle_data, short[] accel_data) {
        if(!event_znew_calibration_is_finish())
            return -1;

        if(null == accel_data || null == angle_data) {
            return -1;
        }

        angle_data.z = (int)CalibEvent.event_calibration_xyz_calculate(accel_data, sEventZnewCali.znew);

        return 0;
    }

    @Override
    public void exit() {
    }
}
