/*
 * Replays raw YUV frames from a directory through DriverAssistanceManager to exercise its warning
 * detection. start checks the input, recreates the buffer pool for the chosen frame size, and
 * configures the manager with thresholds, silent durations and speeds. It then launches two IO
 * tasks joined by a blocking queue. The producer reads the files frame by frame into pooled
 * buffers, paced to spread them over the entered duration. The consumer feeds each frame to either
 * the DMS or ADAS path and tears everything down when an item with null data arrives. The
 * replaying flag keeps a second replay from starting until that teardown ends.
 */
package com.ralravex.dashcam.device.carrecorder;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.dashcam.device.carrecorder.camera.DmsManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.ToastUtils;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceManager;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class DssTestActivity extends AppCompatActivity {
    /**
     * Recreated on every start with that run's frame size; the consumer clears it once replay
     * ends.
     */
    private ByteBufferPool byteBufferPool;
    /**
     * Volatile because the consumer clears it on an IO thread while start reads it on the UI
     * thread.
     */
    private volatile boolean replaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dss_test);
        initView();
    }

    private EditText etYuv;
    private CheckBox cbIsFront;
    private EditText etDuration;

    /**
     * Entry point for a replay, reading the directory path, camera size and duration fields. It
     * shows a toast and returns early if a replay is running, the directory is empty or
     * unreadable, or the duration is not a number.
     */
    public void start(View view) {
        if (replaying) {
            ToastUtils.showShort("回放进行中");
            return;
        }
        File file = new File(etYuv.getText().toString());
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            ToastUtils.showShort("目录没有文件");
            return;
        }
        // Name order is plain string order, so "f10" sorts before "f2"; replay follows this order.
        Arrays.sort(files, (f1, f2) -> {
            return f1.getName().compareTo(f2.getName());
        });
        StringBuilder sb = new StringBuilder();
        long size = 0;
        for (File f : files) {
            sb.append(f.getName()).append("\n");
            size += f.length();
        }
        Log.d("[11 DmsTestActivity", "files=" + sb);
        // Checked gives 1920x1080, so frameSize is 3,110,400 bytes; unchecked gives 1280x720, so
        // frameSize is 1,382,400 bytes.
        int width = cbIsFront.isChecked() ? 1920 : 1280;
        int height = cbIsFront.isChecked() ? 1080 : 720;
        int frameSize = width * height * 3 / 2;
        if (byteBufferPool != null) {
            byteBufferPool.clear();
            byteBufferPool = null;
        }
        byteBufferPool = new ByteBufferPool(frameSize, true);
        int duration;
        try {
            // Seconds are converted to milliseconds, so "60" becomes 60000. A bad value returns
            // before the manager is set up or any task starts.
            duration = Integer.parseInt(etDuration.getText().toString()) * 1000;
        } catch (NumberFormatException e) {
            ToastUtils.showShort("时长无效");
            return;
        }
        // total frame count of all YUV files
        long fps = size / frameSize;
        // Integer division drops a partial trailing frame: 138,240,000 bytes at 1280x720 gives 100
        // frames.
        Log.e("[11 DmsTestActivity", "fps=" + fps);
        List dmsParamsList = new ArrayList<>();
        dmsParamsList.add(new Pair<>("1", DmsStatus.INSTANCE.getDriverAssistanceParams("1")));
        dmsParamsList.add(new Pair<>("2", DmsStatus.INSTANCE.getDriverAssistanceParams("2")));
        // The manager is initialised with the same width and height that both tasks use for every
        // frame.
        DriverAssistanceManager.INSTANCE.init(null, width,
                height, dmsParamsList);
        DriverAssistanceManager.INSTANCE.setMinDrivingSpeed(5.0);
        DriverAssistanceManager.INSTANCE.setDrivingSpeed(90.0);
        // The callback logs each warn type with milliseconds elapsed since startTime, which the
        // producer sets just before reading the first file.
        DriverAssistanceManager.INSTANCE.setOnProcessResult(new DriverAssistanceManager.OnProcessResult() {
            @Override
            public void onWarnTypeChanged(int warnType, byte[] img, Object params) {
                super.onWarnTypeChanged(warnType, img, params);
                Log.d("[11 DmsTestActivity", "onWarnTypeChanged: "
                        + DriverAssistanceManager.OnProcessResult.getWarnTypeStr(warnType)
                        + ", time=" + (System.currentTimeMillis() - startTime));
            }
        });

        // All eleven warn types, the eight DMS ones and the three ADAS ones, get the value 1 here;
        // the next list gives each of them 120.
        List<Pair<Integer, Integer>> eventThresholdList = new ArrayList<>();
        eventThresholdList.add(new Pair<>(0, 1));
        eventThresholdList.add(new Pair<>(9, 1));
        eventThresholdList.add(new Pair<>(7, 1));
        eventThresholdList.add(new Pair<>(6, 1));
        eventThresholdList.add(new Pair<>(8, 1));
        eventThresholdList.add(new Pair<>(11, 1));
        eventThresholdList.add(new Pair<>(1001, 1));
        eventThresholdList.add(new Pair<>(13, 1));

        eventThresholdList.add(new Pair<>(2001, 1));
        eventThresholdList.add(new Pair<>(2002, 1));
        eventThresholdList.add(new Pair<>(2003, 1));

        DriverAssistanceManager.INSTANCE.setSensitivityLevel(eventThresholdList);

        List<Pair<Integer, Integer>> silentDurationList = new ArrayList<>();
        silentDurationList.add(new Pair<>(0, 120));
        silentDurationList.add(new Pair<>(9, 120));
        silentDurationList.add(new Pair<>(7, 120));
        silentDurationList.add(new Pair<>(6, 120));
        silentDurationList.add(new Pair<>(8, 120));
        silentDurationList.add(new Pair<>(11, 120));
        silentDurationList.add(new Pair<>(1001, 120));
        silentDurationList.add(new Pair<>(13, 120));

        silentDurationList.add(new Pair<>(2003, 120));
        silentDurationList.add(new Pair<>(2002, 120));
        silentDurationList.add(new Pair<>(2001, 120));

        DriverAssistanceManager.INSTANCE.setSilentDuration(silentDurationList);

        // Only the three ADAS warn types get an entry in this speed list, each with 30.0.
        List<Pair<Integer, Double>> adasAvgSpeedList = new ArrayList<>();
        adasAvgSpeedList.add(new Pair<>(2003, 30.0));
        adasAvgSpeedList.add(new Pair<>(2002, 30.0));
        adasAvgSpeedList.add(new Pair<>(2001, 30.0));
        DriverAssistanceManager.INSTANCE.setDrivingSpeed(adasAvgSpeedList);
        // A mirror function is built only in DMS mode, and the consumer releases it during
        // teardown.
        DmsManager.MirrorFunction mirrorFunction = cbIsDms.isChecked() ? new DmsManager.MirrorFunction(width, height) : null;
        // take blocks the consumer until the producer offers an item, and the queue holds up to
        // 10000 of them.
        ArrayBlockingQueue<ByteBufferPool.ByteBufferItem> queue = new ArrayBlockingQueue<>(10000);
        // Set before either task starts so that a click arriving during replay is refused at the
        // guard above.
        replaying = true;
        // consumer: feeds queued frames to the detector until an item without data arrives
        RxUtil.runOnIo(unused -> {
            // Held at 255.0 for the whole replay and put back to -1 after the loop ends.
            TaskContants.testSpeedKmH = 255.0;
            while (true) {
                ByteBufferPool.ByteBufferItem byteBuffer = queue.take();
                // Set again before every frame, which overrides the 90.0 given during setup.
                DriverAssistanceManager.INSTANCE.setDrivingSpeed(255.0);
                // The producer's last item has null data, and it is the signal that ends the loop.
                if (byteBuffer == null || byteBuffer.data == null || byteBuffer.data.length == 0) {
                    break;
                }
                // The checkbox is read for every frame, and the mirror function passed here was
                // chosen once at start.
                if (cbIsDms.isChecked()) {
                    // Nanoseconds divided by 1000 give microseconds, so 5,000,000,000 ns becomes
                    // 5,000,000.
                    DriverAssistanceManager.INSTANCE.processFrame(byteBuffer.data,
                            width, height, mirrorFunction,
                            byteBuffer, byteBuffer.timestampNano / 1000);
                } else {
                    DriverAssistanceManager.INSTANCE.processAdasFrame(byteBuffer.data,
                            width, height, byteBuffer, byteBuffer.timestampNano / 1000);
                }

                // Returns the buffer to the pool once the manager call has returned.
                byteBuffer.forceRelease();
            }
            // Teardown runs on this thread after the last frame. The flag is cleared last, so a
            // new start cannot overlap release of the manager, pool or mirror function.
            DriverAssistanceManager.INSTANCE.releaseAll();
            byteBufferPool.clear();
            if (mirrorFunction != null) {
                mirrorFunction.release();
            }
            TaskContants.testSpeedKmH = -1;
            replaying = false;
        });
        // producer: reads the files frame by frame, paced to spread them over the duration
        RxUtil.runOnIo(unused -> {
            // Milliseconds per frame: 60000 ms over 100 frames is 600 ms. Math.max keeps the
            // divisor at least 1 when the files hold less than one frame.
            double time = duration * 1.0 / Math.max(fps, 1);
            Log.e("[11 DmsTestActivity", "start, sleep every time=" + time + "ms");
            long t = System.currentTimeMillis();
            startTime = System.currentTimeMillis();
            for (File f : files) {
                // try-with-resources closes each file before the next one is opened.
                try (FileInputStream in = new FileInputStream(f)) {
                    int len = 0;
                    while (len != -1) {
                        long start = System.currentTimeMillis();
                        long sleep;
                        ByteBufferPool.ByteBufferItem byteBuffer = byteBufferPool.obtain(System.nanoTime());
                        // A read may fill less than a whole frame; only -1 marks the end of the
                        // file.
                        len = in.read(byteBuffer.data);
                        // At end of file the buffer just obtained goes back to the pool unused.
                        if (len == -1) {
                            byteBuffer.forceRelease();
                            break;
                        }
                        queue.offer(byteBuffer);
                        // Time spent reading is subtracted from the target, and (long) truncates
                        // 600.7 to 600. A negative result means the replay is behind schedule, so
                        // it is logged and clamped to 0.
                        sleep = (long) time - (System.currentTimeMillis() - start);
                        if (sleep <= 0) {
                            Log.d("[11 DmsTestActivity", "sleep=" + sleep + "ms");
                            sleep = 0;
                        }
                        Thread.sleep(sleep);
                    }
                }
            }
            Log.d("[11 DmsTestActivity", "end " + (System.currentTimeMillis() - t) / 1000.0);
            // This sentinel goes in after every file has been read, so the consumer handles all
            // real frames first.
            ByteBufferPool.ByteBufferItem byteBuffer = byteBufferPool.obtain(System.nanoTime());
            byteBuffer.data = null;
            queue.offer(byteBuffer);
        });

    }

    /**
     * Written by the producer task and read in the result callback to time each warning.
     */
    private long startTime;

    private void initView() {
        etYuv = findViewById(R.id.et_yuv);
        cbIsFront = findViewById(R.id.cb_is_front);
        etDuration = findViewById(R.id.et_duration);
        // Only the label changes here; the frame size is read from isChecked when start runs.
        cbIsFront.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbIsFront.setText("前摄 1980*1080");
            } else {
                cbIsFront.setText("后摄 1280*720");
            }
        });
        cbIsDms = findViewById(R.id.cb_is_dms);
    }

    /**
     * Chooses between the DMS path with mirroring and the ADAS path in the consumer.
     */
    private CheckBox cbIsDms;
}
