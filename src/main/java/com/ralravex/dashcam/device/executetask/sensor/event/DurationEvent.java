/*
 * Buffers and sends the acceleration and gyro samples recorded before and after a sensor event,
 * one frame at a time, to the shared sensor event handler. Creating an event enqueues a
 * previous-data item (event_type 0) and, when the event's size settings ask for post data, a
 * post-data item (event_type 1) on the static list duration_head, which init must create first.
 * Each process call walks that list. A previous item sends one frame per call, straight from the
 * history ring buffer. A post item waits until enough new samples have been written past its read
 * index. Each item is dropped once its total count reaches zero.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.sensor.EventManager.SensorEventBuffer;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrAcceleration;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrAngularrate;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrCrashInfo;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrDataBlock;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrDataSize;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SnsrEventId;

import java.util.concurrent.CopyOnWriteArrayList;

import static com.ralravex.dashcam.device.executetask.sensor.EventManager.SensorEventBuffer.sensor_event_accel_buffer_max_count;
import static com.ralravex.dashcam.device.executetask.sensor.EventManager.SensorEventBuffer.sensor_event_accel_buffer_wr_index_get;
import static com.ralravex.dashcam.device.executetask.sensor.SensorConstant.SENSOR_HISTORY_LENGTH;
import static com.ralravex.dashcam.device.executetask.sensor.SensorConstant.sSensorEventHandler;

/**
 * Description: Event duration processing, sends the data before and after an event.
 */

@SuppressWarnings("all")
public class DurationEvent implements IEvent{

    private static final String TAG = "DurationEvent";

    /**
     * State of one pending transfer for one event. It is created by the malloc methods and
     * advanced by the send methods on each process call.
     */
    public static class DurationItem
    {
        volatile byte event_id;             ///< Event ID
        volatile byte event_type;           ///< 0: previous data, 1: post data

        volatile byte event_level;          ///< Level of the event will be used for crash.
        volatile int event_num;            ///< Number of the event

        volatile float max_accel_for_crash;     ///< The maximum acceleration for crash only.
        /**
         * Passed on to the handler only for event ids 4 and 6. It is filled from the fourth event
         * parameter when that value is not a Float.
         */
        volatile float[] max_accel;             ///< The maximum acceleration for other events.
        volatile float[] average_accel;         ///< The average acceleration for other events.

        volatile byte data_type;            ///< Data type selection of the event!

        /**
         * These default arrays are replaced by arrays of data_count elements in the malloc
         * methods, so send_count never exceeds their length.
         */
        volatile SnsrAngularrate[] gyro = new SnsrAngularrate[SENSOR_ACCEL_SRC_BUFFER_CONTAIN];
        volatile SnsrAcceleration[] accel = new SnsrAcceleration[SENSOR_ACCEL_SRC_BUFFER_CONTAIN];

        /**
         * Incremented before each send, so the first frame sent has index 1.
         */
        volatile int frame_idx;         ///< Current frame index in a duration.

        volatile int read_idx;         ///< Index where the read point. Prev: the first addr; Post: 1st enqueue addr

        /**
         * Starts at the frame size and is lowered to the remainder for the final frame, when
         * total_count no longer exceeds it.
         */
        volatile int send_count;       ///< The latest send data count at one time.
        volatile int total_count;      ///< remaining send data count.

        volatile boolean is_high_shock;         ///< The flag of high shock event!
    }

    public static class FrameData
    {
        volatile short total_prev;         ///< The total data count of previous event data.
        volatile short total_post;         ///< The total data count of post event data.
        /**
         * Frame size, capped at SENSOR_EVENT_DURATION_FRAME_SIZE by event_duration_count_get.
         */
        volatile short data_count;         ///< The data count contains in one frame.
        /**
         * 0 means raw data, 1 means the CalibEvent calibration and 2 means the ZNewCalibEvent
         * calibration, as applied in event_accel_copy_to_duration.
         */
        volatile byte data_type;           ///< The data type. Selects the calibration applied to the acceleration.
    }

    public static final short SENSOR_EVENT_DURATION_FRAME_SIZE = 200;             ///< The maximum one frame size

    /**
     * Upper limits that event_duration_count_get applies to the pre-event and post-event totals.
     */
    public static final short SENSOR_EVENT_PRE_SIZE_MAX = 2000;
    public static final short SENSOR_EVENT_POST_SIZE_MAX = 2000;

    public static short SENSOR_ACCEL_SRC_BUFFER_CONTAIN = SENSOR_HISTORY_LENGTH;

    /**
     * Shared pending-item list, null until init runs. The malloc methods add to it without a null
     * check, so init must come first. The copy-on-write list lets process remove items while it
     * iterates over a snapshot.
     */
    private static CopyOnWriteArrayList<DurationItem> duration_head;


    @Override
    public void init() {
        duration_head = new CopyOnWriteArrayList<>();
    }

    /**
     * Walks every pending item once per call. Each item gets at most one frame sent per call.
     */
    @Override
    public void process() {
        DurationItem item_pre = null;
        DurationItem item_post = null;

        if ((duration_head!= null) && (duration_head.size() > 0)) {
            for (DurationItem temp:duration_head) {
                item_pre = temp;
                // Returns -1 at once for post items, so only previous items can be sent and
                // removed here.
                if (0 == event_duration_send_prev_data(item_pre)) {
                    duration_head.remove(item_pre);
                    item_pre = null;
                    LoggerUtil.d("0A",TAG, "---event_duration_send_prev_data remove Item!");
                }
                // After a removal item_pre is null, and the post send returns -1 on null, so a
                // removed item is not touched twice.
                item_post = item_pre;
                if (0 == event_duration_send_post_data(item_post)) {
                    duration_head.remove(item_post);
                    LoggerUtil.d("0A",TAG, "---event_duration_send_post_data remove Item!");
                }
            }
        }
    }

    /**
     * Drops all pending items without sending them.
     */
    @Override
    public void exit() {
        if ((duration_head != null) && duration_head.size() > 0) {
            duration_head.clear();
        }
    }


    /**
     * Function: send the previous data for the duration.
     * @param item: item added in duration
     * @return 0 when all data of the item has been sent, otherwise -1
     */
    static int event_duration_send_prev_data(DurationItem item)
    {
        // Only the logging depends on this check. The real null check for item follows below.
        if(item != null && item.accel != null && item.accel.length > 0) {
            Log.d(TAG, "---event_duration_send_prev_data item = " + item + ", item.event_type = " + item.event_type + ", item.event_id = "
                    + item.event_id + ", item.accel.length = " + item.accel.length);
        }else {
            Log.d(TAG, "---event_duration_send_prev_data item or item.accel is NULL");
        }
        SnsrCrashInfo crash_info = new SnsrCrashInfo();
        SnsrDataBlock block = new SnsrDataBlock();
        int ret = -1;

        if (item == null) {
            return ret;
        }
        if (item.event_type != 0) {
            return ret;
        }

        // Ring buffer length, used to wrap read_idx after the frame is sent.
        int buffer_max_count = sensor_event_accel_buffer_max_count();

        /* config the data packet information */
        if (item.total_count > item.send_count)
        {
            // Example: total 500 with frame size 200 gives frames of 200, 200 and then 100. On the
            // third call total 100 does not exceed 200, so send_count becomes 100 and total
            // becomes 0.
            item.total_count -= item.send_count;
        }
        else
        {
            item.send_count= item.total_count;
            item.total_count = 0;
        }
        item.frame_idx++;

        /* config the crash information */
        crash_info.event_id = item.event_num;
        // The crash information is built for every event, but it reaches the handler only for
        // event id 1.
        crash_info.crash_level= item.event_level;

        if (1 == item.event_id)
        {
            crash_info.max_rest_acc_pre = item.max_accel_for_crash;
        }

        /* config the acceleration data! */
        block.data.acc = item.accel;

        block.data.ang = item.gyro;

        block.data.cnt = item.send_count;

        block.idx = item.frame_idx;

        // Previous-data block types are 0 for raw data, 2 for data_type 1 and 4 for data_type 2.
        // The matching post types are 1, 3 and 5.
        block.type = item.event_type;
        if (1 == item.data_type)
        {
            block.type = 2;
        }
        else if (2 == item.data_type)
        {
            block.type = 4;
        }

        /* Copy the gyro and acceleration data!! */
        event_accel_copy_to_duration(item.accel, item.send_count, item.read_idx, item.data_type);
        // Both copies start at the same read_idx and are passed it by value, so item.read_idx is
        // advanced separately below. Previous data is already in history, so no check for written
        // samples is needed.
        event_gyro_copy_to_duration(item.gyro, item.send_count, item.read_idx, item.data_type);

        /* Notify the handler; crash events carry the crash information. */
        if (1 == item.event_id)
        {
            // Each event id uses a different handler overload. Crash (1) sends the crash
            // information and the high-shock flag. Ids 4 and 6 send the level and the max and
            // average acceleration. Any other id sends only the average.
            if(sSensorEventHandler != null){
                sSensorEventHandler.onEventHandler(item.event_id, crash_info, block, 1, item.is_high_shock);
            }
        }
        else if ((4 == item.event_id) || (6 == item.event_id))
        {
            if(sSensorEventHandler != null){
                sSensorEventHandler.onEventHandler(item.event_id, item.event_level, block, 1, item.max_accel, item.average_accel);
            }
        }
        else
        {
            if(sSensorEventHandler != null) {
                sSensorEventHandler.onEventHandler(item.event_id, block, 1, item.average_accel);
            }
        }
        // Wraps with a single subtraction, which relies on send_count being smaller than the
        // buffer length. Example: length 1000, read_idx 900, send 200 gives 1100, which wraps to
        // 100.
        item.read_idx += item.send_count;
        if (item.read_idx >= buffer_max_count)
        {
            item.read_idx -= buffer_max_count;
        }

        /* Only when the data is all send, the flag is clear! */
        if (item.total_count <= 0)
        {
            // An item created with a total of 0 still reaches this point on its first call. It
            // makes one handler call with a count of 0 and is then removed.
            ret = 0;
        }

        return ret;
    }


    /**
     * Function:: Copy accel data from source buffer to the duration event buffer.
     * @return 0  ---Data is copied to duration!
     */
    static int event_accel_copy_to_duration(SnsrAcceleration buf[], int cnt, int read_idx, int data_type)
    {
        // Returns 0 when a copy was attempted and -1 when the source buffer is null, buf is null
        // or cnt is not positive.
        int ret = -1;
        short[][] accel_buffer = SensorEventBuffer.sensor_event_accel_buffer_get();
        int buffer_max_count = sensor_event_accel_buffer_max_count();

        if (null == accel_buffer)
        {
            return ret;
        }
        if ((null != buf) && (cnt > 0))
        {
            // Clamps to the frame size. cnt already comes from send_count, which is at most
            // data_count.
            if (cnt > SENSOR_EVENT_DURATION_FRAME_SIZE)
            {
                cnt = SENSOR_EVENT_DURATION_FRAME_SIZE;
            }
            ret = 0;
            for (int i = 0; i < cnt; i++)
            {
                // A sample whose three axes are all zero is treated as not yet written. buf[i]
                // then keeps its earlier value, but the read position still advances.
                if ((0 == accel_buffer[read_idx][0]) && (0 == accel_buffer[read_idx][1]) && (0 == accel_buffer[read_idx][2]))
                {
                    /* data not ready, just skip! */
                }
                else
                {
                    // This continue also skips the read_idx advance at the bottom of the loop.
                    if (null == buf[i])
                    {
                        Log.e(TAG, "---event_accel_copy_to_duration---buffer["+i+"]==null, read_idx="+read_idx+", buffer.size="+buf.length+", accel.size="+accel_buffer.length);
                        continue;
                    }
                    buf[i].x = accel_buffer[read_idx][0];
                    buf[i].y = accel_buffer[read_idx][1];
                    buf[i].z = accel_buffer[read_idx][2];

                    /* Apply the calibration selected by the data type */
                    if (1 == data_type)
                    {
                        // The calibration routines receive both the output sample and the raw
                        // source row.
                        CalibEvent.event_calibration_accel_calculate(buf[i], accel_buffer[read_idx]);
                    }
                    else if (2 == data_type)
                    {
                        ZNewCalibEvent.event_znew_calibration_accel_calculate(buf[i], accel_buffer[read_idx]);
                    }
                }

                // This is a local copy of the index. It wraps to 0 at the ring buffer end.
                read_idx++;
                if (read_idx >= buffer_max_count)
                {
                    read_idx = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Get Gyro data from entire Gyro buffer.
     * @return Gyro buffer
     */
    static short[][] sensor_event_gyro_buffer_get(){
        // Returns the shared gyro array itself, not a copy.
        return SensorEventBuffer.gyro;
    }


    /**
     * Function: Copy gyro data from source buffer to the duration event buffer.
     * @return 0  ---Data is copied to duration!
     */
    static int event_gyro_copy_to_duration(SnsrAngularrate buf[], int cnt, int read_idx, int data_type)
    {
        int ret = -1;
        short[][] gyro_buffer = sensor_event_gyro_buffer_get();
        // The gyro ring is indexed with the accelerometer buffer length, so both buffers are
        // walked in step from the same read_idx.
        int buffer_max_count = sensor_event_accel_buffer_max_count();

        if (null == gyro_buffer)
        {
            return ret;
        }

        if ((null != buf) && (cnt > 0))
        {
            if (cnt > SENSOR_EVENT_DURATION_FRAME_SIZE)
            {
                cnt = SENSOR_EVENT_DURATION_FRAME_SIZE;
            }
            ret = 0;
            for (int i = 0; i < cnt; i++)
            {
                // The same all-zero test as for acceleration. Unwritten gyro rows leave buf[i]
                // unchanged.
                if ((0 == gyro_buffer[read_idx][0]) && (0 == gyro_buffer[read_idx][1]) && (0 == gyro_buffer[read_idx][2]))
                {
                    /* data not ready, just skip */
                }
                else
                {
                    // Unlike the acceleration copy, there is no null check on buf[i] here. The
                    // malloc methods fill every element.
                    buf[i].x = gyro_buffer[read_idx][0];
                    buf[i].y = gyro_buffer[read_idx][1];
                    buf[i].z = gyro_buffer[read_idx][2];
                }

                read_idx++;
                if (read_idx >= buffer_max_count)
                {
                    read_idx = 0;
                }
            }
        }
        return ret;
    }


    /**
     * Function:: send the post data for the duration.
     * @return  0 when all data of the item has been sent, otherwise -1
     */
    static int event_duration_send_post_data(DurationItem item)
    {
        // Returns -1 until enough post-event samples exist, and again while frames remain. It
        // returns 0 after the last frame.
        int cnt = 0;

        if (null == item)
        {
            return -1;
        }
        // This log reads item.accel[0], so it needs a non-empty accel array. Post items are only
        // created when total_post is greater than 0, which gives a frame of at least one sample.
        Log.d(TAG, "---event_duration_send_post_data item = " + item + ", item.event_type = " + item.event_type + ", item.accel[0] = " + item.accel[0]);
        if (1 != item.event_type)
        {
            return -1;
        }
        SnsrCrashInfo crash_info = new SnsrCrashInfo();
        SnsrDataBlock block = new SnsrDataBlock();
        int buffer_max_count = sensor_event_accel_buffer_max_count();
        // The current write position of the shared ring buffer. Samples from read_idx up to this
        // position are treated as written and not yet sent.
        int idx = sensor_event_accel_buffer_wr_index_get();

        /* Wait until enough post data has been written. */
        if (idx >= item.read_idx)
        {
            cnt = idx - item.read_idx;
        }
        else
        {
            // Example: length 1000, read_idx 950, write index 100 gives 100 + 50 = 150 samples
            // available.
            cnt = idx + (buffer_max_count - item.read_idx);
        }
        // The wait compares against the current send_count, which is only shrunk to the remainder
        // afterwards. So the final frame also waits for a full frame of samples.
        if (cnt < item.send_count )
        {
            return -1;
        }

        /* config the data packet information */
        if (item.total_count > item.send_count)
        {
            // Splits the post total into frames in the same way as the previous-data path.
            item.total_count -= item.send_count;
        }
        else
        {
            item.send_count= item.total_count;
            item.total_count = 0;
        }
        item.frame_idx++;

        /* config the crash information */
        crash_info.event_id = item.event_num;
        crash_info.crash_level= item.event_level;

        if (1 == item.event_id)
        {
            crash_info.max_rest_acc_pre = item.max_accel_for_crash;
        }

        block.idx = item.frame_idx;

        /* config the acceleration data! */
        block.data.acc = item.accel;
        block.data.ang = item.gyro;
        block.data.cnt = item.send_count;
        block.type = item.event_type;
        // Post block types are 3 for data_type 1 and 5 for data_type 2, otherwise event_type (1).
        if (1 == item.data_type)
        {
            block.type = 3;
        }
        else if (2 == item.data_type)
        {
            block.type = 5;
        }

        /* Copy the gyro and acceleration data!! */
        event_accel_copy_to_duration(item.accel, item.send_count, item.read_idx, item.data_type);
        // The copy reads the oldest unsent post samples. These are checked above to be already
        // written.
        event_gyro_copy_to_duration(item.gyro, item.send_count, item.read_idx, item.data_type);

        /* Notify the handler; crash events carry the crash information. */
        if (1 == item.event_id)
        {
            if(sSensorEventHandler != null){
                sSensorEventHandler.onEventHandler(item.event_id, crash_info, block, 1, item.is_high_shock);
            }
        }
        else if ((4 == item.event_id) || (6 == item.event_id))
        {
            if(sSensorEventHandler != null) {
                // The post overloads carry no max or average acceleration, unlike the
                // previous-data calls.
                sSensorEventHandler.onEventHandler(item.event_id, item.event_level, block, 1);
            }
        }
        else
        {
            if(sSensorEventHandler != null) {
                sSensorEventHandler.onEventHandler(item.event_id, block, 1);
            }
        }
        // Advances past the frame just sent. The next wait is measured from this new position.
        item.read_idx += item.send_count;
        if (item.read_idx >= buffer_max_count)
        {
            item.read_idx -= buffer_max_count;
        }

        /* Only when the data is all send, the flag is clear! */
        if (item.total_count <= 0)
        {
            return 0;
        }

        return -1;
    }


    /**
     * Function: Malloc the memory to store the duration event which will store the data before/post the event.
     * @return 0,if malloc success
     */
    public static int event_duration_malloc(byte event_id,Object... event_param)
    {
        // Both helpers return 0 on normal completion, so 0 means both items were handled. The post
        // item may be skipped when no post data is configured.
        return event_duration_malloc_prev(event_id,event_param) + event_duration_malloc_post(event_id,event_param);
    }



    /**
     * Function: Malloc the memory for the previous part data.
     * @return 0, malloc completed!
     */
    static int event_duration_malloc_prev(byte event_id,Object... event_param)
    {
        // event_param[0] must hold the level as text that parses as an integer. An empty array or
        // a non-numeric value throws before anything is enqueued.
        FrameData frame_data = new FrameData();
        DurationItem item = new DurationItem();
        SnsrAcceleration accel[] = null;
        SnsrAngularrate gyro[] = null;

        // Keeps the low 8 bits of the parsed value. Example: "3" gives level 3.
        byte crash_level = (byte)(Integer.parseInt(event_param[0].toString()) & 0xFF);
        
        /* Get the whole data count! */
        event_duration_count_get(event_id, crash_level, frame_data);
        
        Log.d(TAG, "---event_duration_malloc_prev frame_data.total_prev = " + frame_data.total_prev);
        // Example: total_prev 150 with pack size 0 gives a frame of 150. Total_prev 500 with pack
        // size 0 gives 200.
        if (frame_data.total_prev > 0)
        {
            if (frame_data.data_count <= 0)
            {
                frame_data.data_count = frame_data.total_prev;
                if (frame_data.total_prev >= SENSOR_EVENT_DURATION_FRAME_SIZE)
                {
                    frame_data.data_count = SENSOR_EVENT_DURATION_FRAME_SIZE;
                }
            }
            accel = new SnsrAcceleration[(int)frame_data.data_count];
            for(int i = 0;i < frame_data.data_count;i++){
                accel[i] = new SnsrAcceleration();
            }
            gyro = new SnsrAngularrate[(int)frame_data.data_count];
            for(int i = 0;i < frame_data.data_count;i++){
                gyro[i] = new SnsrAngularrate();
            }
        }
        else
        {
            // With no previous data configured, the arrays take the configured pack size, or
            // length 0 when that is 0. The item is still enqueued and is cleared on its first
            // send.
            short count = 0;
            count = frame_data.data_count;
            if (0 > count)
            {
                count = 1;
            }

            accel = new SnsrAcceleration[count];
            for(int i = 0;i < count;i++){
                accel[i] = new SnsrAcceleration();
            }
            gyro = new SnsrAngularrate[count];
            for(int i = 0;i < count;i++){
                gyro[i] = new SnsrAngularrate();
            }
        }

        /* Enqueue the previous data packet */
        item.event_id = event_id;
        item.event_type = 0;
        item.event_level = crash_level;
        item.data_type = frame_data.data_type;
        if (1 == item.event_id)
        {
            // Crash events number their previous and post items through CrashEvent, with true here
            // and false in the post path.
            item.event_num = CrashEvent.event_crash_count_increase(true);
        }
        else
        {
            item.event_num = 0;
        }

        int buffer_max_count = sensor_event_accel_buffer_max_count();
        item.frame_idx = buffer_max_count;
        // Starts total_prev samples behind the current write position, so the last previous frame
        // ends where the event was raised.
        item.read_idx = sensor_event_accel_buffer_wr_index_get();
        if(item.read_idx >= frame_data.total_prev){
            item.read_idx = item.read_idx - frame_data.total_prev;
        }else {
            /* Wrap around to the end of the ring buffer */
            int total = buffer_max_count;
            int current = item.read_idx;
            // Example: length 1000, write index 100, total_prev 300 gives read_idx 800. Reading
            // then runs 800 to 999 and 0 to 99.
            item.read_idx =  total - frame_data.total_prev + current;
        }
        item.frame_idx = 0;
        item.send_count = frame_data.data_count;
        item.total_count = frame_data.total_prev;
        item.accel = accel;
        item.gyro = gyro;
        // Optional parameters: [2] is the high-shock Boolean, [3] is a Float crash maximum or a
        // float[] maximum, and [4] is a float[] average. A failed cast is caught and printed, and
        // it skips the parameters that follow.
        try {
            if (event_param.length >= 3) {
                Object param = event_param[2];
                if (param != null) {
                    item.is_high_shock = (Boolean) param;
                }
            }
            if (event_param.length >= 4) {
                Object param = event_param[3];
                if (param != null) {
                    if (param instanceof Float) {
                        item.max_accel_for_crash = (Float) param;
                    } else {
                        item.max_accel = (float[]) param;
                    }
                }
            }
            if (event_param.length >= 5) {
                Object param = event_param[4];
                if (param != null) {
                    item.average_accel = (float[]) param;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The item is visible to the next process call as soon as it is added.
        duration_head.add(item);
        Log.i(TAG,String.format("sensor prev init event=%d,type=%d,level=%d,num=%d,data type=%d.\r\n",
                item.event_id, item.event_type, item.event_level, item.event_num, item.data_type));

        return 0;
    }


    /**
     * Function: Malloc the memory for the post part data.
     * @return 0, malloc completed or no post data required
     */
    public static int event_duration_malloc_post(byte event_id,Object... event_param)
    {
        // Reads the same sizes as the previous path, so the level is parsed again from
        // event_param[0].
        FrameData frame_data = new FrameData();
        SnsrAcceleration accel[] = null;
        SnsrAngularrate gyro[] = null;
        byte crash_level = (byte)(Integer.parseInt(event_param[0].toString()) & 0xFF);
        
        /* Get the whole data count! */
        event_duration_count_get(event_id, crash_level, frame_data);

        Log.d(TAG, "---event_duration_malloc_post frame_data.total_post = " + frame_data.total_post);
        // Events without post data get no post item, and only the previous item is queued.
        if (frame_data.total_post <= 0)
        {
            /* There is no post data requirement. */
            return 0;
        }
        DurationItem item = new DurationItem();
        
        // A missing pack size falls back to the post total capped at 200, as in the previous path.
        if (frame_data.data_count <= 0)
        {
            frame_data.data_count = frame_data.total_post;
            if (frame_data.total_post >= SENSOR_EVENT_DURATION_FRAME_SIZE)
            {
                frame_data.data_count = SENSOR_EVENT_DURATION_FRAME_SIZE;
            }
        }

        accel = new SnsrAcceleration[frame_data.data_count];
        for(int i = 0;i < frame_data.data_count;i++){
            accel[i] = new SnsrAcceleration();
        }

        gyro = new SnsrAngularrate[frame_data.data_count];
        for(int i = 0;i < frame_data.data_count;i++){
            gyro[i] = new SnsrAngularrate();
        }

        /* Enqueue the post data packet! */
        item.event_id = event_id;
        // event_type 1 makes only event_duration_send_post_data act on this item.
        item.event_type = 1;
        item.event_level = crash_level;
        item.data_type = frame_data.data_type;
        if (1 == item.event_id)
        {
            item.event_num = CrashEvent.event_crash_count_increase(false);
        }
        else
        {
            item.event_num = 0;
        }
        // Post data begins with the first sample written after this call.
        item.read_idx = sensor_event_accel_buffer_wr_index_get();
        item.frame_idx = 0;
        item.send_count = frame_data.data_count;
        item.total_count = frame_data.total_post;
        item.accel = accel;
        item.gyro = gyro;
        try {
            if (event_param.length >= 3) {
                Object param = event_param[2];
                if (param != null) {
                    item.is_high_shock = (Boolean) param;
                }
            }
            // The null test on event_param comes after event_param has already been indexed above,
            // so it cannot change the result here.
            if (null != event_param && event_param.length >= 4) {
                Object param = event_param[3];
                if (param != null) {
                    if (param instanceof Float) {
                        item.max_accel_for_crash = (Float) param;
                    } else {
                        item.max_accel = (float[]) param;
                    }
                }
            }
            if (event_param.length >= 5) {
                Object param = event_param[4];
                if (param != null) {
                    item.average_accel = (float[]) param;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Added after the previous item, so within one process pass the previous frame of an event
        // is sent before its post frame is checked.
        duration_head.add(item);
        Log.i(TAG,String.format("sensor post init event=%d,type=%d,level=%d,num=%d,data type=%d.\r\n",
                item.event_id, item.event_type, item.event_level, item.event_num, item.data_type));

        return 0;
    }


    /**
     * Function: Get the data count of previous and post event data.
     * @return 0,always
     */
    public static int event_duration_count_get(byte event_id, int level, FrameData frame_data)
    {
        // Fills frame_data from the size settings for the event. Callers pass a new FrameData, so
        // untouched fields stay 0.
        SnsrDataSize size = null;

        switch (event_id)
        {
            case SnsrEventId.SNSR_CRASH_OCCURRED:      /* Crash event has its own setting */
            {
                size = CrashEvent.sensor_crash_data_size_get(level);
                if (size != null)
                {
                    frame_data.total_prev  = size.pre_size;
                    frame_data.total_post  = size.post_size;
                    frame_data.data_count       = size.pack_size;
                    frame_data.data_type = 0;
                    // For crashes, calibration is used only when the level asks for it. The
                    // CalibEvent calibration takes priority when both calibrations are finished.
                    // Otherwise the data stays raw (0).
                    if (CrashEvent.sensor_crash_data_is_calibration(level))
                    {
                        if (CalibEvent.sAccelCalibrationData.accelFinish)
                        {
                            frame_data.data_type = 1;
                        }
                        else
                        if (ZNewCalibEvent.event_znew_calibration_is_finish())
                        {
                            frame_data.data_type = 2;
                        }
                    }
                }
                break;
            }
            // Harsh acceleration and deceleration always select data_type 1, whether or not that
            // calibration has finished.
            case SnsrEventId.SNSR_HARSH_ACC_OCCURRED:      /* Harsh acceleration */
            {
                size = HarshEvent.sensor_harsh_acc_threshold_data_size_get();
                if (size != null)
                {
                    frame_data.total_prev  = size.pre_size;
                    frame_data.total_post  = size.post_size;
                    frame_data.data_count       = size.pack_size;
                    frame_data.data_type = 1;
                }
                break;
            }
            case SnsrEventId.SNSR_HARSH_DEC_OCCURRED:      /* Harsh deceleration */
            {
                size = HarshEvent.sensor_harsh_dec_threshold_data_size_get();
                if (size != null)
                {
                    frame_data.total_prev  = size.pre_size;
                    frame_data.total_post  = size.post_size;
                    frame_data.data_count       = size.pack_size;
                    frame_data.data_type = 1;
                }
                break;
            }
            // Bend and shake events leave frame_data as passed in, which with new FrameData means
            // no previous or post data.
            case SnsrEventId.SNSR_LEFT_BEND_OCCURRED:
            case SnsrEventId.SNSR_RIGHT_BEND_OCCURRED:
            case SnsrEventId.SNSR_SHAKE_OCCURRED:
            {
                break;
            }
            // Unknown ids are explicitly zeroed, so no data is sent for them.
            default:
            {
                frame_data.total_prev  = 0;
                frame_data.total_post  = 0;
                frame_data.data_count       = 0;
                frame_data.data_type = 0;
                break;
            }
        }
        // The caps are applied to every event type after the switch, including values taken from
        // the crash and harsh size tables.
        if (frame_data.total_prev > SENSOR_EVENT_PRE_SIZE_MAX)
        {
            frame_data.total_prev = SENSOR_EVENT_PRE_SIZE_MAX;
        }
        if (frame_data.total_post > SENSOR_EVENT_POST_SIZE_MAX)
        {
            frame_data.total_post = SENSOR_EVENT_POST_SIZE_MAX;
        }
        if (frame_data.data_count > SENSOR_EVENT_DURATION_FRAME_SIZE)
        {
            frame_data.data_count = SENSOR_EVENT_DURATION_FRAME_SIZE;
        }

        return 0;
    }


}
