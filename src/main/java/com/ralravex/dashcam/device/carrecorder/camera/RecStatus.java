/*
 * Builds a bit field of recording state for camera "0" and camera "1". A static table maps each
 * camera id to an ordered list of boolean checks. getStatus runs every check on each call and sets
 * one bit per true check. Each camera owns an 8-bit group, so a list may hold at most eight
 * checks. The packed value is logged when it differs from the previous result, then returned.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import androidx.collection.ArrayMap;
import androidx.core.util.Supplier;

import com.ralravex.camera.utils.ErrorStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.carrecorder.task.InteriorCameraDetectManager;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.mcu.task.EventRecordCaptureTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取录制信息，对录制任务状态、以及是否发生异常信息进行统计
 *
 */
public class RecStatus {

    /**
     * Maps a camera id to its checks; a check's list index is its bit position inside that
     * camera's group.
     */
    private static final ArrayMap<String, List<Supplier<Boolean>>> MAP = new ArrayMap<>();
    private static final byte MAX_BIT_LENGTH = 8;

    static {
        List<Supplier<Boolean>> frontCameraStatusList = new ArrayList<>();
        MAP.put("0", frontCameraStatusList);

        frontCameraStatusList.add(() -> true);
        frontCameraStatusList.add(() -> TaskContants.sIsFrontRecording);
        frontCameraStatusList.add(() -> TaskContants.sIsFrontRecording && ErrorStateManager.getInstance("0").getError() == 0);
        frontCameraStatusList.add(() -> EventRecordCaptureTask.getInstance().isFrontCameraRecordingByEvents());

        List<Supplier<Boolean>> backCameraStatusList = new ArrayList<>();
        MAP.put("1", backCameraStatusList);

        backCameraStatusList.add(() -> InteriorCameraDetectManager.getInstance().isInteriorCameraValid());
        backCameraStatusList.add(() -> TaskContants.sIsBackRecording);
        backCameraStatusList.add(() -> TaskContants.sIsBackRecording && ErrorStateManager.getInstance("1").getError() == 0);
        backCameraStatusList.add(() -> EventRecordCaptureTask.getInstance().isBackCameraRecordingByEvents());

        //Each camera can have up to 8 status bits
        for (List<Supplier<Boolean>> list : MAP.values()) {
            // Thrown during class initialization, so an over-long list makes RecStatus unusable
            // instead of spilling bits into the next group.
            if (list.size() > MAX_BIT_LENGTH) {
                throw new RuntimeException("size > " + MAX_BIT_LENGTH);
            }
        }

    }

    /**
     * Starts at -1, which no result can equal because only bits 0 to 15 can be set, so the first
     * call always logs.
     */
    private static volatile int lastStatus = -1;

    public static int getStatus() {
        int temp;
        int status = 0;
        int shift = 0;
        for (List<Supplier<Boolean>> list : MAP.values()) {
            if (list == null) {
                throw new RuntimeException("list is empty");
            }

            if (list.size() > MAX_BIT_LENGTH) {
                throw new RuntimeException("size > " + MAX_BIT_LENGTH);
            }

            for (int i = 0; i < list.size(); ++i) {
                Supplier<Boolean> supplier = list.get(i);
                Boolean result = supplier.get();
                if (result == null) {
                    throw new RuntimeException("supplier get() return null");
                }

                if (result) {
                    // Example: if the front list comes first and its first three checks are true,
                    // bits 0 to 2 give 7. The back list then shifts by 8, so the same three checks
                    // add 0x700, for 0x707.
                    temp = 1 << (i + shift);
                    status = status | temp;
                }
            }

            // Each group takes a fixed 8 bits even with four checks, in the map's iteration order.
            shift += MAX_BIT_LENGTH;
        }

        if (lastStatus != status) {
            LoggerUtil.i("03", "RecStatus", NumberUtils.strWithPrefixZero(Integer.toBinaryString(status), 16));
        }

        lastStatus = status;

        return status;
    }

}
