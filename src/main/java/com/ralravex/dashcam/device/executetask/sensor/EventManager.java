/*
 * Counts sensor events in process-wide static counters and holds two static ring buffers of x, y,
 * z rows for accelerometer and gyro event samples. sensor_events_statistic maps an event id to one
 * counter increment, while the ignition count and durations change only through their own helpers.
 * SensorEventBuffer must be allocated with sensor_event_src_buffer_malloc before
 * sensor_event_accel_gyro_src_update stores anything; until then, or after a failed allocation,
 * updates are ignored. CraHandlerTask reads the gyro ring from here.
 */
package com.ralravex.dashcam.device.executetask.sensor;

public class EventManager {

    /**
     * Always returns 0 and ignores unknown ids. objs is read only for SNSR_MOTION_CHANGED, where
     * objs[0] must be a non-null Byte; motion values other than the ignition-off and ignition-on
     * movements count nothing.
     */
    static int sensor_events_statistic(byte event_id, Object... objs) {
        switch (event_id) {
            case SensorConstant.SnsrEventId.SNSR_CALIB_FINISHED:
                event_calibration_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_CRASH_OCCURRED:
                event_crash_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_SHAKE_OCCURRED:
                event_shake_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_LEFT_BEND_OCCURRED:
                event_left_bend_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_RIGHT_BEND_OCCURRED:
                event_right_bend_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_HARSH_ACC_OCCURRED:
                event_harsh_acc_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_HARSH_DEC_OCCURRED:
                event_harsh_dec_count_inc();
                break;
            case SensorConstant.SnsrEventId.SNSR_MOTION_CHANGED:
                // The cast and unboxing throw if objs is empty, holds null or holds another type.
                byte motion = (Byte) objs[0];
                if (SensorConstant.SnsrMotionStatus.SNSR_MOVEMENT_IGNOFF == motion) {
                    event_ignoff_motion_count_inc();
                } else if (SensorConstant.SnsrMotionStatus.SNSR_MOVEMENT_IGNON == motion) {
                    event_ignon_motion_count_inc();
                }
                break;
            default:
                break;
        }

        return 0;
    }

    static void event_calibration_count_inc() {
        SnsrStatistics.calibration_count++;
    }

    static void event_crash_count_inc() {
        SnsrStatistics.crash_count++;
    }

    static void event_shake_count_inc() {
        SnsrStatistics.shake_count++;
    }

    static void event_left_bend_count_inc() {
        SnsrStatistics.left_bend_count++;
    }

    static void event_right_bend_count_inc() {
        SnsrStatistics.right_bend_count++;
    }

    static void event_harsh_acc_count_inc() {
        SnsrStatistics.harsh_acc_count++;
    }

    static void event_harsh_dec_count_inc() {
        SnsrStatistics.harsh_dec_count++;
    }

    static void event_ignoff_motion_count_inc() {
        SnsrStatistics.ignoff_motion_count++;
    }

    static void event_ignon_motion_count_inc() {
        SnsrStatistics.ignon_motion_count++;
    }

    /**
     * sensor_events_statistic never calls this helper or the duration helpers below.
     */
    static void event_ignition_count_inc() {
        SnsrStatistics.ignition_count++;
    }

    static void event_motionless_duration_clear() {
        SnsrStatistics.motionless_duration = 0;
    }

    static void event_movement_duration_clear() {
        SnsrStatistics.movement_duration = 0;
    }

    /**
     * Stores time as given; the clear helpers above set the same fields to 0.
     */
    static void event_motionless_duration_set(int time) {
        SnsrStatistics.motionless_duration = time;
    }

    static void event_movement_duration_set(int time) {
        SnsrStatistics.movement_duration = time;
    }

    // calibration(left bend，right bend, shake), crash, high accel, high decelrate,
    // ignoff movement counts, motionless duration and movement duration,
    public static class SnsrStatistics {
        /**
         * In this file the counters only grow and the durations are only set; nothing here resets
         * the counts.
         */
        public static int calibration_count;
        public static int crash_count;
        public static int harsh_acc_count;
        public static int harsh_dec_count;
        public static int shake_count;
        public static int left_bend_count;
        public static int right_bend_count;
        public static int ignoff_motion_count;
        public static int ignon_motion_count;
        public static int ignition_count;
        public static int motionless_duration;
        public static int movement_duration;
    }

    /**
     * Two rings of [n][3] shorts, one row per sample, each with its own write index.
     */
    public static class SensorEventBuffer {
        /**
         * Row the next sample is written to; the two indexes advance independently, so a null
         * packet on one side lets them drift apart.
         */
        public static volatile int accel_index = 0;
        public static volatile int gyro_index = 0;
        /**
         * Last new_len passed along with a stored accel packet.
         */
        public static volatile int accel_new_len = 0;

        public static volatile short[][] accel = null;

        public static volatile short[][] gyro = null;

        /**
         * Sizes both rings from maxEventPreSize. A size of 0 or less drops both rings and returns
         * -1, so later updates store nothing; otherwise it makes new zeroed rings, resets both
         * indexes and returns 0, discarding stored samples.
         */
        public static int sensor_event_src_buffer_malloc() {
            int buffer_max = sensor_event_accel_buffer_max_count();
            if (buffer_max <= 0) {
                if (null != accel) {
                    accel = null;
                }
                if (null != gyro) {
                    gyro = null;
                }
                return -1;
            }
            accel = new short[buffer_max][3];
            gyro = new short[buffer_max][3];
            accel_index = 0;
            gyro_index = 0;
            return 0;
        }

        public static int sensor_event_accel_buffer_max_count() {
            return SensorConstant.sSensorArguments.maxEventPreSize;
        }

        public static short[][] sensor_event_accel_buffer_get() {
            return accel;
        }

        public static short[][] sensor_event_gyro_buffer_get() {
            return gyro;
        }

        public static int sensor_event_accel_buffer_wr_index_get() {
            return accel_index;
        }

        public static int sensor_event_accel_buffer_wr_new_len_get() {
            return accel_new_len;
        }

        /**
         * Copies the first three values of each non-null packet into its ring and advances that
         * ring's index, wrapping at the current maxEventPreSize: with 4 rows and index 3 the row
         * goes to 3 and the index returns to 0.
         */
        public static int sensor_event_accel_gyro_src_update(short[] spkt, short[] rpkt, int max_range, int new_len) {
            int buffer_max = sensor_event_accel_buffer_max_count();

            if (null != accel) {
                if (null != spkt) {
                    accel_new_len = new_len;
                    accel[accel_index][0] = spkt[0];
                    accel[accel_index][1] = spkt[1];
                    accel[accel_index][2] = spkt[2];

                    accel_index++;
                    if (accel_index >= buffer_max) {
                        accel_index = 0;
                    }
                }
            }

            if (null != gyro) {
                if (null != rpkt) {
                    gyro[gyro_index][0] = rpkt[0];
                    gyro[gyro_index][1] = rpkt[1];
                    gyro[gyro_index][2] = rpkt[2];

                    gyro_index++;
                    if (gyro_index >= buffer_max) {
                        gyro_index = 0;
                    }
                }
            }

            return 0;
        }

    }
}
