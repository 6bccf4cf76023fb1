/*
 * Takes a photo or a timed video through CameraCalibration, choosing by argument count, after
 * posting an OnEnterDQAModeEvent on the default EventBus. The first argument picks camera type 0
 * or 1; type 1 is refused with ERROR unless TaskContants.sIsBackDetect is set.
 */
package com.ralravex.dashcam.device.executetask.fct.message.camera;

import com.ralravex.dashcam.common.utils.RegexUtils;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.OnEnterDQAModeEvent;
import com.ralravex.dashcam.device.executetask.fct.calibration.CameraCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.Objects;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class MessageVDO {
    public MessageVDO() {

    }

    public static class At extends BaseFctMessage {

        @Override
        public boolean deal() {
            if (checkParams()) {
                int type = Integer.parseInt(Objects.requireNonNull(params[0]));
                // This guard runs before the event is posted, so a refused request does not enter
                // that mode.
                if (type == 1 && !TaskContants.sIsBackDetect) {
                    sendError();
                    return false;
                }
                EventBus.getDefault().post(new OnEnterDQAModeEvent());
                // One argument means a photo; a numeric second argument is the duration, so
                // "0","10" calls takeVideo(0, 10).
                if (params.length == 1) {
                    CameraCalibration.getInstance().takePhoto(Integer.parseInt(Objects.requireNonNull(params[0])));
                } else if (RegexUtils.isNumeric(params[1])) {
                    int second = Integer.parseInt(Objects.requireNonNull(params[1]));
                    CameraCalibration.getInstance().takeVideo(type, second);
                } else {
                    sendError();
                }
            } else {
                sendError();
            }
            return false;
        }

        @Override
        public boolean checkParams() {
            // Arguments past the second are accepted and ignored.
            return params != null && params.length >= 1 && Pattern.compile("[01]").matcher(Objects.requireNonNull(params[0])).matches();
        }
    }
}
