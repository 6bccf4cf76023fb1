/*
 * Singleton track-event writer: onEvent records an event type and time, and the base class then
 * names each file by a day folder plus that time and type, with a header of 'Q' 'D', version 1,
 * the event time as seven bytes and the type byte.
 */
package com.ralravex.dashcam.device.executetask.utils.trackfile;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class TrackEventManager extends RalravexFileStorageManager {

    private static final String TAG = "TrackEvent";

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            EventTypeConstants.NONE,
            EventTypeConstants.IGNITION_ON,
            EventTypeConstants.IGNITION_OFF,
            EventTypeConstants.EXTERNAL_POWER_DISCONNECTED,
            EventTypeConstants.CRASH,
            EventTypeConstants.HARSH_ACCELERATION,
            EventTypeConstants.HARSH_BRAKING,
            EventTypeConstants.HARSH_TURNING,
            EventTypeConstants.OVER_SPEED,
            EventTypeConstants.ECALL_BUTTON_CLICK,
            EventTypeConstants.ECALL_BUTTON_LONG_PRESSING,
            EventTypeConstants.KEY_FOB_CLICK,
            EventTypeConstants.KEY_FOB_LONG_PRESSING
    })
    public @interface EventTypeConstants {

        byte NONE = 0X00;

        byte IGNITION_ON = 0X01;

        byte IGNITION_OFF = 0X02;

        byte EXTERNAL_POWER_DISCONNECTED = 0X03;

        byte CRASH = 0X04;

        byte HARSH_ACCELERATION = 0X05;

        byte HARSH_BRAKING = 0X06;

        byte HARSH_TURNING = 0X07;

        byte OVER_SPEED = 0X08;

        byte ECALL_BUTTON_CLICK = 0X09;

        byte ECALL_BUTTON_LONG_PRESSING = 0X0A;

        byte KEY_FOB_CLICK = 0X0B;

        byte KEY_FOB_LONG_PRESSING = 0X0C;
    }

    /**
     * Plain fields set by onEvent; writes before the first onEvent use type 0 and time 0.
     */
    private long mEventTime;
    private @EventTypeConstants byte mEventType;

    private TrackEventManager() {
    }

    /**
     * The holder class creates the instance on first call, which also registers the TF card
     * listener through the base constructor.
     */
    public static TrackEventManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    private static class SingleHolder {
        private static final TrackEventManager INSTANCE = new TrackEventManager();
    }

    /**
     * Only stores the values; the next write message reads them to build the path, so a different
     * type or time starts a new file.
     */
    public void onEvent(@EventTypeConstants byte eventType, long eventTime) {

        this.mEventType = eventType;
        this.mEventTime = eventTime;
    }

    @Override
    public String getRootPath() {
        return FileUtils.getEventPath(Utils.getApp());
    }

    @Override
    public String getFileRelativePath() {

        // Pads the type to two digits: 5 becomes "05", 10 stays "10".
        String eventType = mEventType < 10 ? "0" + mEventType : String.valueOf(mEventType);

        // The folder comes from getYYYYMMdd called without an argument, while the file name uses
        // mEventTime, so the two can name different days.
        return DateTimeUtil.getYYYYMMdd() + "/" + DateTimeUtil.getYyyyMMdd_HHmmss(mEventTime) + "_" + eventType + ".qdat";
    }

    @Override
    public byte[] getFileType() {
        return new byte[]{'Q', 'D'};
    }

    @Override
    public byte getFVer() {
        return 0X01;
    }

    @Override
    public byte[] getTime() {
        return parseTime(mEventTime);
    }

    @Override
    public byte getEventType() {
        return mEventType;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
