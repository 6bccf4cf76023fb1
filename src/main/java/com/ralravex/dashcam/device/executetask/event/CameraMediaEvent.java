/*
 * Defines the event object that camera media work is driven by, and the per-type rules that decide
 * what media each event produces. Static factories build an event with the caller's wall-clock
 * time, fill in the optional tag, serial, camera or picture fields, and hand it to postByObj,
 * which posts it on the default EventBus and retries once on failure. Subscribers then ask the
 * instance methods whether to take a picture or video, upload it, apply OPB, play an alert or take
 * audio from cache, and how long the clip runs. Each answer is looked up fresh from the
 * configuration objects returned by ProtocolControl.get, keyed on the EventType code. getBitPos
 * and getEventTypeBitPos map those codes to and from bit positions in configuration masks.
 */
package com.ralravex.dashcam.device.executetask.event;

import static com.ralravex.dashcam.device.executetask.utils.ProtocolControl.get;

import android.os.SystemClock;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.DSMEVT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.OPB;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.PRS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.REC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.RMD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.VMS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig.VOL;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.FakeRoamingStatusManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class CameraMediaEvent {

    private static final String TAG = "CameraMediaEvent";

    /**
     * One of the EventType codes. It selects the branch in every decision method and, together
     * with mEventTime and mCameraID, defines equality.
     */
    @EventType
    public int mEventType;
    /**
     * Wall-clock milliseconds of the event as given by the caller of a factory. toString formats
     * it and equals compares it.
     */
    public long mEventTime;
    /**
     * Elapsed-realtime milliseconds, sampled when the object is constructed even when the caller
     * supplies an older eventTime, so the two timestamps need not describe the same instant.
     */
    public volatile long mEventSystemClock;

    /**
     * Free-form per-event parameter set by the tagged post overloads and postSOD. isNeedOPB turns
     * it into text with String.valueOf and uses an empty string when it is null.
     */
    @Nullable
    public Object mTagObject;

    /**
     * Filled by the four-argument post, postVDO and postSOD; every other factory leaves it null.
     */
    public String mSerialNumber;

    /**
     * The camera ID and both durations are set only by postVDO and postSOD. For every other event
     * they stay 0, and the duration getters read REC instead.
     */
    public int mCameraID;
    public int mPreDuration;
    public int mPostDuration;

    /**
     * Pairs a camera ID string with raw picture bytes. Only postWithPicData sets it; for events
     * from other factories it is null.
     */
    public Pair<String, byte[]> mPicNv12Data;

    private CameraMediaEvent(@EventType int eventType) {
        mEventType = eventType;
        mEventTime = System.currentTimeMillis();
        mEventSystemClock = SystemClock.elapsedRealtime();
    }

    /**
     * Every factory in this class uses this constructor. The wall-clock time therefore always
     * comes from the caller, while the elapsed clock is still sampled here.
     */
    private CameraMediaEvent(@EventType int eventType, long eventTime) {
        mEventType = eventType;
        mEventTime = eventTime;
        mEventSystemClock = SystemClock.elapsedRealtime();
    }

    @NonNull
    @Override
    public String toString() {
        // Calls the four isNeed getters, so building the string reads current configuration and
        // the ScreenOnOffManager singleton. For an IGNITION_OFF event in cigar-lighter mode, it
        // also writes the log line from isNeedTakeVideoByEventType. isNeedTtsAlert is not called
        // here, so logging an event never plays a sound.
        return "CameraMediaEvent{" +
                "mEventType=" + mEventType +
                ", mEventTime=" + DateTimeUtil.getYyyyMMddHHmmss(mEventTime) +
                ", EventSystemClock=" + mEventSystemClock +
                ", LastScreenOnElapsedTime=" + ScreenOnOffManager.getInstance().getLastScreenOnElapsedTime() +
                ", isNeedTakePic=" + isNeedTakePic() +
                ", isNeedTakeVideo=" + isNeedTakeVideo() +
                ", isNeedUploadPic=" + isNeedUploadPic() +
                ", isNeedUploadVideo=" + isNeedUploadVideo() +
                '}';
    }

    /**
     * Two events are equal when type, wall-clock time and camera ID match. Tag, serial, durations,
     * picture data and the elapsed clock are ignored. For example, two CRASH events posted with
     * the same eventTime but different tags compare equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain CameraMediaEvent.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CameraMediaEvent that = (CameraMediaEvent) o;
        return mEventType == that.mEventType &&
                mEventTime == that.mEventTime &&
                mCameraID == that.mCameraID;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, which keeps the two consistent for
        // hash-based collections; any change to one must be made to the other.
        return Objects.hash(mEventType, mEventTime, mCameraID);
    }

    /**
     * Each instance check delegates to a static ByEventType form, so code holding only an event
     * code gets the same answer as code holding an event.
     */
    public boolean isNeedTakePic() {
        return isNeedTakePicByEventType(mEventType);
    }

    /**
     * Picture-capture rule per type. Vehicle events read their picture flag from REC. DMS and ADAS
     * events ask DSMEVT.isSnapshot with a fixed string key per type. PIC_REAL_TIME always
     * captures, and NONE captures only when the PRS camera source is above 0. Any other code falls
     * to default and returns false; this includes VDO_MERGE, SOD_MERGE, the RS232 codes and
     * DMS_LENS_COVERED.
     */
    public static boolean isNeedTakePicByEventType(int eventType) {
        switch (eventType) {
            case EventType.IGNITION_ON:
                // get runs on every call, so flipping a REC flag changes the answer for the next
                // check, including for events already in flight.
                return get(REC.class).isPictureEventIgnitionOn();
            case EventType.IGNITION_OFF:
                return get(REC.class).isPictureEventIgnitionOff();
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                return get(REC.class).isPictureEventExternalPowerDisconnected();
            case EventType.CRASH:
                return get(REC.class).isPictureEventCrash();
            case EventType.HARSH_ACCELERATION:
                return get(REC.class).isPictureEventHarshAcceleration();
            case EventType.HARSH_BRAKING:
                return get(REC.class).isPictureEventHarshBraking();
            case EventType.HARSH_TURNING:
                return get(REC.class).isPictureEventHarshTurning();
            case EventType.OVER_SPEED:
                return get(REC.class).isPictureEventOverSpeed();
            case EventType.ECALL_BUTTON_CLICK:
                // A short button click maps to the _ShortVideo flag and a long press to the _SOS
                // flag. The same pairing recurs in every rule below.
                return get(REC.class).isPictureEventFunctionButtonClick_ShortVideo();
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                return get(REC.class).isPictureEventFunctionButtonLongPressing_SOS();
            case EventType.GEO_PEO_FENCE:
                return get(REC.class).isPictureEventGeoPeoFence();
            case EventType.PARKING_SAFEGUARD:
                return get(REC.class).isPictureEventParkingSafeguard();
            case EventType.PIC_REAL_TIME:
                return true;
            case EventType.NONE:
                PRS prs = get(PRS.class);
                // A camera source of 0 or less gives false; 1 or more gives true.
                return prs.getCameraSource() > 0;

            case EventType.DMS_EYE_CLOSURE:
                // Each DMS or ADAS type passes the same string key here as it does to isRecord in
                // isNeedTakeVideoByEventType.
                return get(DSMEVT.class).isSnapshot("1");
            case EventType.DMS_YAWNING:
                return get(DSMEVT.class).isSnapshot("2");
            case EventType.DMS_DISTRACTION:
                return get(DSMEVT.class).isSnapshot("3");
            case EventType.DMS_SMOKING:
                return get(DSMEVT.class).isSnapshot("4");
            case EventType.DMS_PHONE_CALLS:
                return get(DSMEVT.class).isSnapshot("5");
            case EventType.DMS_DRIVER_ABNORMAL:
                return get(DSMEVT.class).isSnapshot("6");
            case EventType.DMS_IR_BLOCKING:
                return get(DSMEVT.class).isSnapshot("7");
            case EventType.DMS_SEATBELT_UNFASTENED:
                return get(DSMEVT.class).isSnapshot("8");

            case EventType.ADAS_FCW:
                return get(DSMEVT.class).isSnapshot("20");
            case EventType.ADAS_PCW:
                return get(DSMEVT.class).isSnapshot("21");
            case EventType.ADAS_HMW:
                return get(DSMEVT.class).isSnapshot("22");
            default:
                break;
        }
        return false;
    }

    public boolean isNeedTakeVideo() {
        return isNeedTakeVideoByEventType(mEventType);
    }

    /**
     * Video rule per type. Both merge types always record. Vehicle events read REC video flags,
     * and DMS and ADAS events ask DSMEVT.isRecord. NONE, PIC_REAL_TIME, the RS232 codes and any
     * unlisted code return false.
     */
    public static boolean isNeedTakeVideoByEventType(int eventType) {
        switch (eventType) {
            case EventType.VDO_MERGE:
            case EventType.SOD_MERGE:
                return true;
            case EventType.IGNITION_ON:
                return get(REC.class).isVideoEventIgnitionOn();
            case EventType.IGNITION_OFF:
                VMS vms = get(VMS.class);
                // In cigar-lighter power mode, ignition off never yields a video, whatever REC
                // says. This check runs before REC is read, so the log line records why the REC
                // flag was not consulted.
                if (vms.isIgnitionByCigar()) {
                    LoggerUtil.f("01", TAG, "Cigar Lighter Power Mode, no ignition off video will be generated");
                    return false;
                }
                return get(REC.class).isVideoEventIgnitionOff();
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                return get(REC.class).isVideoEventExternalPowerDisconnected();
            case EventType.CRASH:
                return get(REC.class).isVideoEventCrash();
            case EventType.HARSH_ACCELERATION:
                return get(REC.class).isVideoEventHarshAcceleration();
            case EventType.HARSH_BRAKING:
                return get(REC.class).isVideoEventHarshBraking();
            case EventType.HARSH_TURNING:
                return get(REC.class).isVideoEventHarshTurning();
            case EventType.OVER_SPEED:
                return get(REC.class).isVideoEventOverSpeed();
            case EventType.ECALL_BUTTON_CLICK:
                return get(REC.class).isVideoEventFunctionButtonClick_ShortVideo();
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                return get(REC.class).isVideoEventFunctionButtonLongPressing_SOS();
            case EventType.GEO_PEO_FENCE:
                return get(REC.class).isVideoEventGeoPeoFence();
            case EventType.PARKING_SAFEGUARD:
                return get(REC.class).isVideoEventParkingSafeguard();
            case EventType.DMS_EYE_CLOSURE:
                return get(DSMEVT.class).isRecord("1");
            case EventType.DMS_YAWNING:
                return get(DSMEVT.class).isRecord("2");
            case EventType.DMS_DISTRACTION:
                return get(DSMEVT.class).isRecord("3");
            case EventType.DMS_SMOKING:
                return get(DSMEVT.class).isRecord("4");
            case EventType.DMS_PHONE_CALLS:
                return get(DSMEVT.class).isRecord("5");
            case EventType.DMS_DRIVER_ABNORMAL:
                return get(DSMEVT.class).isRecord("6");
            case EventType.DMS_IR_BLOCKING:
                return get(DSMEVT.class).isRecord("7");
            case EventType.DMS_SEATBELT_UNFASTENED:
                return get(DSMEVT.class).isRecord("8");
            case EventType.ADAS_FCW:
                return get(DSMEVT.class).isRecord("20");
            case EventType.ADAS_PCW:
                return get(DSMEVT.class).isRecord("21");
            case EventType.ADAS_HMW:
                return get(DSMEVT.class).isRecord("22");
            default:
                break;
        }
        return false;
    }

    public boolean isNeedUploadPic() {
        return isNeedUploadPicByEventType(mEventType);
    }

    /**
     * Picture-upload rule. VDO_MERGE, PIC_REAL_TIME and the four RS232 codes always upload, NONE
     * follows the PRS FTP flag, and the other listed types read a REC picture-upload flag. Unlike
     * picture capture, DMS and ADAS types are decided here by REC rather than DSMEVT. SOD_MERGE
     * and unlisted codes return false.
     */
    public static boolean isNeedUploadPicByEventType(int eventType) {
        switch (eventType) {
            case EventType.VDO_MERGE:
            case EventType.PIC_REAL_TIME:
                return true;

            case EventType.NONE:
                return get(PRS.class).isUploadByFTP();
            case EventType.IGNITION_ON:
                return get(REC.class).isPictureUploadEventIgnitionOn();
            case EventType.IGNITION_OFF:
                return get(REC.class).isPictureUploadEventIgnitionOff();
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                return get(REC.class).isPictureUploadEventExternalPowerDisconnected();
            case EventType.CRASH:
                return get(REC.class).isPictureUploadEventCrash();
            case EventType.HARSH_ACCELERATION:
                return get(REC.class).isPictureUploadEventHarshAcceleration();
            case EventType.HARSH_BRAKING:
                return get(REC.class).isPictureUploadEventHarshBraking();
            case EventType.HARSH_TURNING:
                return get(REC.class).isPictureUploadEventHarshTurning();
            case EventType.OVER_SPEED:
                return get(REC.class).isPictureUploadEventOverSpeed();
            case EventType.ECALL_BUTTON_CLICK:
                return get(REC.class).isPictureUploadEventFunctionButtonClick_ShortVideo();
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                return get(REC.class).isPictureUploadEventFunctionButtonLongPressing_SOS();
            case EventType.GEO_PEO_FENCE:
                return get(REC.class).isPictureUploadEventGeoPeoFence();
            case EventType.PARKING_SAFEGUARD:
                return get(REC.class).isPictureUploadEventParkingSafeguard();

            case EventType.RS232_CAM_0:
            case EventType.RS232_CAM_1:
            case EventType.RS232_CAM_2:
            case EventType.RS232_CAM_3:
                return true;

            case EventType.DMS_EYE_CLOSURE:
                return get(REC.class).isPictureUploadEventEyeClose();
            case EventType.DMS_YAWNING:
                return get(REC.class).isPictureUploadEventYawning();
            case EventType.DMS_DISTRACTION:
                return get(REC.class).isPictureUploadEventDistraction();
            case EventType.DMS_SMOKING:
                return get(REC.class).isPictureUploadEventSmoking();
            case EventType.DMS_PHONE_CALLS:
                return get(REC.class).isPictureUploadEventPhoneUse();
            case EventType.DMS_DRIVER_ABNORMAL:
                return get(REC.class).isPictureUploadEventDriverAbnormal();
            case EventType.DMS_IR_BLOCKING:
                return get(REC.class).isPictureUploadEventIRBlocking();
            case EventType.DMS_SEATBELT_UNFASTENED:
                return get(REC.class).isPictureUploadEventSeatbelt();

            case EventType.ADAS_FCW:
                return get(REC.class).isPictureUploadEventFCW();
            case EventType.ADAS_PCW:
                return get(REC.class).isPictureUploadEventPCW();
            case EventType.ADAS_HMW:
                return get(REC.class).isPictureUploadEventHMW();
            default:
                break;
        }
        return false;
    }

    /**
     * Second upload gate based on RMD, with isPicture choosing between the picture flag and the
     * video flag. NONE, VDO_MERGE and PIC_REAL_TIME pass before anything else, so they upload even
     * while FakeRoamingStatusManager blocks reporting. Every other type is refused while blocking
     * is on.
     */
    public static boolean isNeedUploadByRMD(int eventType, boolean isPicture) {
        switch (eventType) {
            case EventType.NONE:
            case EventType.VDO_MERGE:
            case EventType.PIC_REAL_TIME:
                return true;
            default:
                break;
        }

        // Checked after the always-upload cases and before RMD is read, so while this returns true
        // the RMD flags are never consulted.
        if (FakeRoamingStatusManager.isBlockingReport()) {
            return false;
        }

        RMD conf = get(RMD.class);

        // For example, CRASH with isPicture true returns conf.isPictureUploadEventCrash(); with
        // isPicture false it returns conf.isVideoUploadEventCrash().
        switch (eventType) {
            case EventType.IGNITION_ON:
                return isPicture ? conf.isPictureUploadEventIgnitionOn() : conf.isVideoUploadEventIgnitionOn();
            case EventType.IGNITION_OFF:
                return isPicture ? conf.isPictureUploadEventIgnitionOff() : conf.isVideoUploadEventIgnitionOff();
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                return isPicture ? conf.isPictureUploadEventExternalPowerDisconnected() : conf.isVideoUploadEventExternalPowerDisconnected();
            case EventType.CRASH:
                return isPicture ? conf.isPictureUploadEventCrash() : conf.isVideoUploadEventCrash();
            case EventType.HARSH_ACCELERATION:
                return isPicture ? conf.isPictureUploadEventHarshAcceleration() : conf.isVideoUploadEventHarshAcceleration();
            case EventType.HARSH_BRAKING:
                return isPicture ? conf.isPictureUploadEventHarshBraking() : conf.isVideoUploadEventHarshBraking();
            case EventType.HARSH_TURNING:
                return isPicture ? conf.isPictureUploadEventHarshTurning() : conf.isVideoUploadEventHarshTurning();
            case EventType.OVER_SPEED:
                return isPicture ? conf.isPictureUploadEventOverSpeed() : conf.isVideoUploadEventOverSpeed();
            case EventType.ECALL_BUTTON_CLICK:
                return isPicture ? conf.isPictureUploadEventFunctionButtonClick_ShortVideo() : conf.isVideoUploadEventFunctionButtonClick_ShortVideo();
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                return isPicture ? conf.isPictureUploadEventFunctionButtonLongPressing_SOS() : conf.isVideoUploadEventFunctionButtonLongPressing_SOS();
            case EventType.GEO_PEO_FENCE:
                return isPicture ? conf.isPictureUploadEventGeoPeoFence() : conf.isVideoUploadEventGeoPeoFence();
            case EventType.PARKING_SAFEGUARD:
                return isPicture ? conf.isPictureUploadEventParkingSafeguard() : conf.isVideoUploadEventParkingSafeguard();

            case EventType.DMS_EYE_CLOSURE:
                return isPicture ? conf.isPictureUploadEventEyeClose() : conf.isVideoUploadEventEyeClose();
            case EventType.DMS_YAWNING:
                return isPicture ? conf.isPictureUploadEventYawning() : conf.isVideoUploadEventYawning();
            case EventType.DMS_DISTRACTION:
                return isPicture ? conf.isPictureUploadEventDistraction() : conf.isVideoUploadEventDistraction();
            case EventType.DMS_SMOKING:
                return isPicture ? conf.isPictureUploadEventSmoking() : conf.isVideoUploadEventSmoking();
            case EventType.DMS_PHONE_CALLS:
                return isPicture ? conf.isPictureUploadEventPhoneUse() : conf.isVideoUploadEventPhoneUse();
            case EventType.DMS_DRIVER_ABNORMAL:
                return isPicture ? conf.isPictureUploadEventDriverAbnormal() : conf.isVideoUploadEventDriverAbnormal();
            case EventType.DMS_IR_BLOCKING:
                return isPicture ? conf.isPictureUploadEventIRBlocking() : conf.isVideoUploadEventIRBlocking();
            case EventType.DMS_SEATBELT_UNFASTENED:
                return isPicture ? conf.isPictureUploadEventSeatbelt() : conf.isVideoUploadEventSeatbelt();
            case EventType.ADAS_FCW:
                return isPicture ? conf.isPictureUploadEventFCW() : conf.isVideoUploadEventFCW();
            case EventType.ADAS_PCW:
                return isPicture ? conf.isPictureUploadEventPCW() : conf.isVideoUploadEventPCW();
            case EventType.ADAS_HMW:
                return isPicture ? conf.isPictureUploadEventHMW() : conf.isVideoUploadEventHMW();
            default:
                break;
        }
        // Reached by any code that the second switch does not list, such as SOD_MERGE, an RS232
        // code or DIGITAL_INPUT. This default of true is the opposite of the false default in the
        // REC-based rules.
        return true;
    }

    public boolean isNeedUploadVideo() {
        return isNeedUploadVideoByEventType(mEventType);
    }

    /**
     * Video-upload rule. NONE and VDO_MERGE always upload, and the other listed types read REC
     * video-upload flags. SOD_MERGE, PIC_REAL_TIME, the RS232 codes and unlisted codes return
     * false.
     */
    public static boolean isNeedUploadVideoByEventType(int eventType) {
        switch (eventType) {
            case EventType.NONE:
            case EventType.VDO_MERGE:
                return true;
            case EventType.IGNITION_ON:
                return get(REC.class).isVideoUploadEventIgnitionOn();
            case EventType.IGNITION_OFF:
                return get(REC.class).isVideoUploadEventIgnitionOff();
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                return get(REC.class).isVideoUploadEventExternalPowerDisconnected();
            case EventType.CRASH:
                return get(REC.class).isVideoUploadEventCrash();
            case EventType.HARSH_ACCELERATION:
                return get(REC.class).isVideoUploadEventHarshAcceleration();
            case EventType.HARSH_BRAKING:
                return get(REC.class).isVideoUploadEventHarshBraking();
            case EventType.HARSH_TURNING:
                return get(REC.class).isVideoUploadEventHarshTurning();
            case EventType.OVER_SPEED:
                return get(REC.class).isVideoUploadEventOverSpeed();
            case EventType.ECALL_BUTTON_CLICK:
                return get(REC.class).isVideoUploadEventFunctionButtonClick_ShortVideo();
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                return get(REC.class).isVideoUploadEventFunctionButtonLongPressing_SOS();
            case EventType.GEO_PEO_FENCE:
                return get(REC.class).isVideoUploadEventGeoPeoFence();
            case EventType.PARKING_SAFEGUARD:
                return get(REC.class).isVideoUploadEventParkingSafeguard();

            case EventType.DMS_EYE_CLOSURE:
                return get(REC.class).isVideoUploadEventEyeClose();
            case EventType.DMS_YAWNING:
                return get(REC.class).isVideoUploadEventYawning();
            case EventType.DMS_DISTRACTION:
                return get(REC.class).isVideoUploadEventDistraction();
            case EventType.DMS_SMOKING:
                return get(REC.class).isVideoUploadEventSmoking();
            case EventType.DMS_PHONE_CALLS:
                return get(REC.class).isVideoUploadEventPhoneUse();
            case EventType.DMS_DRIVER_ABNORMAL:
                return get(REC.class).isVideoUploadEventDriverAbnormal();
            case EventType.DMS_IR_BLOCKING:
                return get(REC.class).isVideoUploadEventIRBlocking();
            case EventType.DMS_SEATBELT_UNFASTENED:
                return get(REC.class).isVideoUploadEventSeatbelt();
            case EventType.ADAS_FCW:
                return get(REC.class).isVideoUploadEventFCW();
            case EventType.ADAS_PCW:
                return get(REC.class).isVideoUploadEventPCW();
            case EventType.ADAS_HMW:
                return get(REC.class).isVideoUploadEventHMW();
            default:
                break;
        }
        return false;
    }

    /**
     * Passes the tag as text so OPB can test an event-specific parameter. With no tag, the
     * parameter is an empty string rather than null.
     */
    public boolean isNeedOPB() {
        String param = mTagObject != null ? String.valueOf(mTagObject) : "";
        return isNeedOPBByEventType(mEventType, param);
    }

    /**
     * OPB rule per type. An OPB mode of 0 returns false for every type before the switch is
     * reached. Only OVER_SPEED, GEO_PEO_FENCE and DIGITAL_INPUT forward param to OPB.
     * DIGITAL_INPUT and INTERNAL_TEMPE_ALARM have a case only in this rule, and unlisted codes
     * return false.
     */
    public static boolean isNeedOPBByEventType(int eventType, String param) {
        if (get(OPB.class).getMode() == 0) {
            return false;
        }

        switch (eventType) {
            case EventType.IGNITION_ON:
                return get(OPB.class).isOPBEventIgnitionOn();
            case EventType.IGNITION_OFF:
                return  get(OPB.class).isOPBEventIgnitionOff();
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                return  get(OPB.class).isOPBEventExternalPowerDisconnected();
            case EventType.CRASH:
                return get(OPB.class).isOPBEventCrash();
            case EventType.HARSH_ACCELERATION:
                return get(OPB.class).isOPBEventHarshAcceleration();
            case EventType.HARSH_BRAKING:
                return get(OPB.class).isOPBEventHarshBraking();
            case EventType.HARSH_TURNING:
                return get(OPB.class).isOPBEventHarshTurning();
            case EventType.OVER_SPEED:
                return get(OPB.class).isOPBEventOverSpeed(param);
            case EventType.ECALL_BUTTON_CLICK:
                return get(OPB.class).isOPBEventFunctionButtonClick_ShortVideo();
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                return get(OPB.class).isOPBEventFunctionButtonLongPressing_SOS();
            case EventType.GEO_PEO_FENCE:
                return get(OPB.class).isOPBEventGeoPeoFence(param);
            case EventType.PARKING_SAFEGUARD:
                return get(OPB.class).isOPBEventParkingSafeguard();
            case EventType.DIGITAL_INPUT:
                return get(OPB.class).isOPBEventDigitalInput(param);
            case EventType.INTERNAL_TEMPE_ALARM:
                return get(OPB.class).isOPBEventInternalTemperatureAlarm();
            default:
                break;
        }
        return false;
    }

    /**
     * Returns whether a spoken alert is enabled for this event and, when it is, also plays it
     * through SoundPoolMusic before returning. Each call with an enabled type plays the sound
     * again. Only CRASH, the three harsh-driving types and OVER_SPEED have alerts; every other
     * type returns false and plays nothing.
     */
    public boolean isNeedTtsAlert() {
        boolean isEnable;
        switch (mEventType) {
            case EventType.CRASH:
                isEnable = get(VOL.class).isTtsCrashDetectedNotification();
                if (isEnable) {
                    SoundPoolMusic.INSTANCE.crash_detected();
                }
                return isEnable;
            case EventType.HARSH_ACCELERATION:
                isEnable = get(VOL.class).isTtsHarshAccelerationNotification();
                if (isEnable) {
                    SoundPoolMusic.INSTANCE.harsh_acceleration();
                }
                return isEnable;
            case EventType.HARSH_BRAKING:
                isEnable = get(VOL.class).isTtsHarshBrakingNotification();
                if (isEnable) {
                    SoundPoolMusic.INSTANCE.harsh_braking();
                }
                return isEnable;
            case EventType.HARSH_TURNING:
                isEnable = get(VOL.class).isTtsHarshTurningNotification();
                if (isEnable) {
                    SoundPoolMusic.INSTANCE.harsh_turning();
                }
                return isEnable;
            case EventType.OVER_SPEED:
                isEnable = get(VOL.class).isTtsOverSpeedNotification();
                if (isEnable) {
                    SoundPoolMusic.INSTANCE.over_speed();
                }
                return isEnable;
            default:
                break;
        }
        return false;
    }

    /**
     * SOURCE retention makes EventType a compile-time check only. Plain ints are stored and
     * compared at run time, and a value outside this list can still reach the switches, where it
     * takes the default branch.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            EventType.NONE,

            EventType.IGNITION_ON,
            EventType.IGNITION_OFF,
            EventType.EXTERNAL_POWER_DISCONNECTED,
            EventType.CRASH,
            EventType.HARSH_ACCELERATION,
            EventType.HARSH_BRAKING,
            EventType.HARSH_TURNING,
            EventType.OVER_SPEED,
            EventType.ECALL_BUTTON_CLICK,
            EventType.ECALL_BUTTON_LONG_PRESSING,
            EventType.GEO_PEO_FENCE,
            EventType.PARKING_SAFEGUARD,
            EventType.INTERNAL_TEMPE_ALARM,
            EventType.DIGITAL_INPUT,

            EventType.DMS_DISTRACTION,
            EventType.DMS_DRIVER_ABNORMAL,
            EventType.DMS_EYE_CLOSURE,
            EventType.DMS_IR_BLOCKING,
            EventType.DMS_LENS_COVERED,
            EventType.DMS_PHONE_CALLS,
            EventType.DMS_SEATBELT_UNFASTENED,
            EventType.DMS_SMOKING,
            EventType.DMS_YAWNING,

            EventType.ADAS_FCW,
            EventType.ADAS_PCW,
            EventType.ADAS_HMW,

            EventType.VDO_MERGE,
            EventType.SOD_MERGE,
            EventType.PIC_REAL_TIME,

            EventType.RS232_CAM_0,
            EventType.RS232_CAM_1,
            EventType.RS232_CAM_2,
            EventType.RS232_CAM_3,

            EventType.ALL
    })
    public @interface EventType {
        // Codes are grouped by family rather than numbered in sequence. Each value must stay
        // unique because the codes serve as case labels in the same switches, and a duplicate
        // label would not compile.
        int NONE = 0;

        int IGNITION_ON = 1;
        int IGNITION_OFF = 2;
        int EXTERNAL_POWER_DISCONNECTED = 3;

        int CRASH = 4;
        int HARSH_ACCELERATION = 5;
        int HARSH_BRAKING = 6;
        int HARSH_TURNING = 7;

        int OVER_SPEED = 8;
        int ECALL_BUTTON_CLICK = 9;
        int ECALL_BUTTON_LONG_PRESSING = 10;
        int GEO_PEO_FENCE = 14;
        int PARKING_SAFEGUARD = 15;

        // These two codes have no picture, video or REC upload rule, so those methods return false
        // for them. isNeedUploadByRMD returns true for them unless reporting is blocked.
        int INTERNAL_TEMPE_ALARM = 243;
        int DIGITAL_INPUT = 244;


        int DMS_DISTRACTION = 211;
        int DMS_DRIVER_ABNORMAL = 214;
        int DMS_EYE_CLOSURE = 209;
        int DMS_IR_BLOCKING = 215;
        // DMS_LENS_COVERED appears in no switch in this class. It gets false from the capture,
        // upload, OPB and alert rules and -1 from getBitPos, and true from isNeedUploadByRMD
        // unless reporting is blocked.
        int DMS_LENS_COVERED = 208;
        int DMS_PHONE_CALLS = 213;
        int DMS_SEATBELT_UNFASTENED = 216;
        int DMS_SMOKING = 212;
        int DMS_YAWNING = 210;

        int ADAS_FCW = 161;
        int ADAS_PCW = 162;
        int ADAS_HMW = 163;

        // The merge codes carry their own camera ID and durations through postVDO and postSOD
        // instead of reading recording times from REC.
        int VDO_MERGE = 240;
        int SOD_MERGE = 241;
        int PIC_REAL_TIME = 242;

        // Among the rules here, the RS232 codes matter only for picture upload, which always
        // returns true for them.
        int RS232_CAM_0 = 224;
        int RS232_CAM_1 = 225;
        int RS232_CAM_2 = 226;
        int RS232_CAM_3 = 227;

        // ALL is accepted by the annotation but handled by no switch, so every rule treats it as
        // an unlisted code.
        int ALL = 255;
    }


    /**
     * The post overloads differ only in which optional fields they fill. Each builds the event
     * with the caller's eventTime and hands it to postByObj for delivery to CameraMediaEvent
     * subscribers on the default EventBus.
     */
    public static void post(int eventType, long eventTime) {
        postByObj(new CameraMediaEvent(eventType, eventTime));
    }

    /**
     * The tag later becomes the OPB parameter through isNeedOPB.
     */
    public static void post(int eventType, long eventTime, Object tag) {
        CameraMediaEvent event = new CameraMediaEvent(eventType, eventTime);
        event.mTagObject = tag;
        postByObj(event);
    }

    public static void post(int eventType, long eventTime, Object tag, String sn) {
        CameraMediaEvent event = new CameraMediaEvent(eventType, eventTime);
        event.mTagObject = tag;
        event.mSerialNumber = sn;
        postByObj(event);
    }

    /**
     * The camera ID is kept as a String inside mPicNv12Data, while the int mCameraID stays 0 for
     * this factory.
     */
    public static void postWithPicData(int eventType, long eventTime, String cameraId, byte[] picData) {
        CameraMediaEvent event = new CameraMediaEvent(eventType, eventTime);
        event.mPicNv12Data = new Pair<>(cameraId, picData);
        postByObj(event);
    }

    /**
     * Builds a VDO_MERGE event whose clip length comes from the given durations rather than from
     * REC. For example, preDuration 10 and postDuration 20 make getEventDuration return 30.
     */
    public static void postVDO(int cameraID, long eventTime, int preDuration, int postDuration, String sn) {
        CameraMediaEvent event = new CameraMediaEvent(EventType.VDO_MERGE, eventTime);
        event.mCameraID = cameraID;
        event.mPreDuration = preDuration;
        event.mPostDuration = postDuration;
        event.mSerialNumber = sn;
        postByObj(event);
    }

    /**
     * Like postVDO but typed SOD_MERGE and carrying a tag. SOD_MERGE always records video, but the
     * picture rules and the REC-based upload rules return false for it.
     */
    public static void postSOD(int cameraID, long eventTime, int preDuration, int postDuration, String sn, Object tag) {
        CameraMediaEvent event = new CameraMediaEvent(EventType.SOD_MERGE, eventTime);
        event.mCameraID = cameraID;
        event.mPreDuration = preDuration;
        event.mPostDuration = postDuration;
        event.mSerialNumber = sn;
        event.mTagObject = tag;
        postByObj(event);
    }

    /**
     * Total clip length, taken from the same sources as the pre and post getters. For non-merge
     * types, REC's getEventRecordingTime pair is read twice, first for pre and second for post; a
     * pair of (15, 30), for example, gives 45.
     */
    public int getEventDuration() {
        int preDuration, postDuration;
        if (mEventType == EventType.VDO_MERGE || mEventType == EventType.SOD_MERGE) {
            preDuration = mPreDuration;
            postDuration = mPostDuration;
        } else {
            preDuration = getEventPreDuration();
            postDuration = getEventPostDuration();
        }
        return preDuration + postDuration;
    }

    /**
     * Merge types use the duration given at post time. All other types take the first element of
     * REC's per-type recording-time pair, which is read fresh on every call.
     */
    public int getEventPreDuration() {
        int preDuration;
        if (mEventType == EventType.VDO_MERGE || mEventType == EventType.SOD_MERGE) {
            preDuration = mPreDuration;
        } else {
            preDuration = get(REC.class).getEventRecordingTime(mEventType).first;
        }
        return preDuration;
    }

    private boolean isSleepWakeUp(long eventElapsedTime, long lastScreenOnElapsedTime) {
        long interval = Math.abs(eventElapsedTime - lastScreenOnElapsedTime);
        return interval < 1_000_000;
    }


    /**
     * Mirror of getEventPreDuration that uses the second element of the pair.
     */
    public int getEventPostDuration() {
        int postDuration;
        if (mEventType == EventType.VDO_MERGE || mEventType == EventType.SOD_MERGE) {
            postDuration = mPostDuration;
        } else {
            postDuration = get(REC.class).getEventRecordingTime(mEventType).second;
        }
        return postDuration;
    }

    /**
     * Posts to the default EventBus. If posting throws anything, it logs the failure, sleeps one
     * second on the calling thread and tries once more. A second failure is only logged and the
     * event is dropped, so callers of the factories never see an exception. The sleep blocks
     * whichever thread called the factory.
     */
    private static void postByObj(Object obj) {
        try {
            EventBus.getDefault().post(obj);
        } catch (Throwable throwable) {
            Utils.printMainThread();
            LoggerUtil.f("01", TAG, "EventBus post Throwable1 = " + throwable.getMessage());

            try {
                // An interrupt during this sleep lands in the inner catch, so the retry is skipped
                // and the failure is only logged.
                Thread.sleep(1_000);
                // The same object is posted again, so a subscriber that had already received it
                // before the first failure can receive it a second time.
                EventBus.getDefault().post(obj);
            } catch (Throwable throwable1) {
                Utils.printMainThread();
                LoggerUtil.f("01", TAG, "EventBus post Throwable2 = " + throwable1.getMessage());
            }
        }
    }

    /**
     * Tests this event's bit in REC's forced audio mask. Types that have no bit, meaning getBitPos
     * returns -1, return false without testing the mask. For example, CRASH checks bit 3 and
     * DMS_SMOKING checks bit 19.
     */
    public boolean isTakeAudioFromCache() {
        long mask = get(REC.class).getForcedEventAudioMask();
        int bitPos = getBitPos(mEventType);
        if (bitPos == -1) {
            return false;
        }
        return ByteUtils.isBitEnable(mask, bitPos);
    }

    /**
     * Maps an event type to its bit position in configuration masks. Vehicle events take bits 0 to
     * 9, GEO_PEO_FENCE 13, PARKING_SAFEGUARD 14, DMS types 16 to 23 and ADAS types 26 to 28. Every
     * other type gives -1, including NONE, the merge codes and DMS_LENS_COVERED.
     * getEventTypeBitPos is the exact inverse, so a new mapping must be added to both.
     */
    public static int getBitPos(@EventType int eventType) {
        int bitPos;
        switch (eventType) {
            case EventType.IGNITION_ON:
                bitPos = 0;
                break;
            case EventType.IGNITION_OFF:
                bitPos = 1;
                break;
            case EventType.EXTERNAL_POWER_DISCONNECTED:
                bitPos = 2;
                break;
            case EventType.CRASH:
                bitPos = 3;
                break;
            case EventType.HARSH_ACCELERATION:
                bitPos = 4;
                break;
            case EventType.HARSH_BRAKING:
                bitPos = 5;
                break;
            case EventType.HARSH_TURNING:
                bitPos = 6;
                break;
            case EventType.OVER_SPEED:
                bitPos = 7;
                break;
            case EventType.ECALL_BUTTON_CLICK:
                bitPos = 8;
                break;
            case EventType.ECALL_BUTTON_LONG_PRESSING:
                bitPos = 9;
                break;
            // PARKING_SAFEGUARD is listed before GEO_PEO_FENCE here but takes the higher bit, 14
            // against 13.
            case EventType.PARKING_SAFEGUARD:
                bitPos = 14;
                break;
            case EventType.GEO_PEO_FENCE:
                bitPos = 13;
                break;
            case EventType.DMS_EYE_CLOSURE:
                bitPos = 16;
                break;
            case EventType.DMS_YAWNING:
                bitPos = 17;
                break;
            case EventType.DMS_DISTRACTION:
                bitPos = 18;
                break;
            case EventType.DMS_SMOKING:
                bitPos = 19;
                break;
            case EventType.DMS_PHONE_CALLS:
                bitPos = 20;
                break;
            case EventType.DMS_DRIVER_ABNORMAL:
                bitPos = 21;
                break;
            case EventType.DMS_IR_BLOCKING:
                bitPos = 22;
                break;
            case EventType.DMS_SEATBELT_UNFASTENED:
                bitPos = 23;
                break;
            case EventType.ADAS_FCW:
                bitPos = 26;
                break;
            case EventType.ADAS_PCW:
                bitPos = 27;
                break;
            case EventType.ADAS_HMW:
                bitPos = 28;
                break;
            default:
                bitPos = -1;
                break;
        }
        return bitPos;
    }

    /**
     * Turns a set bit of a mask back into an event type. Positions with no event (10 to 12, 15,
     * 24, 25 and anything outside 0 to 28) give -1, which is not an EventType and must be checked
     * before use.
     */
    public static int getEventTypeBitPos(int bitPos) {
        int eventType;
        switch (bitPos) {
            case 0:
                eventType = EventType.IGNITION_ON;
                break;
            case 1:
                eventType = EventType.IGNITION_OFF;
                break;
            case 2:
                eventType = EventType.EXTERNAL_POWER_DISCONNECTED;
                break;
            case 3:
                eventType = EventType.CRASH;
                break;
            case 4:
                eventType = EventType.HARSH_ACCELERATION;
                break;
            case 5:
                eventType = EventType.HARSH_BRAKING;
                break;
            case 6:
                eventType = EventType.HARSH_TURNING;
                break;
            case 7:
                eventType = EventType.OVER_SPEED;
                break;
            case 8:
                eventType = EventType.ECALL_BUTTON_CLICK;
                break;
            case 9:
                eventType = EventType.ECALL_BUTTON_LONG_PRESSING;
                break;
            case 13:
                eventType = EventType.GEO_PEO_FENCE;
                break;
            case 14:
                eventType = EventType.PARKING_SAFEGUARD;
                break;
            case 16:
                eventType = EventType.DMS_EYE_CLOSURE;
                break;
            case 17:
                eventType = EventType.DMS_YAWNING;
                break;
            case 18:
                eventType = EventType.DMS_DISTRACTION;
                break;
            case 19:
                eventType = EventType.DMS_SMOKING;
                break;
            case 20:
                eventType = EventType.DMS_PHONE_CALLS;
                break;
            case 21:
                eventType = EventType.DMS_DRIVER_ABNORMAL;
                break;
            case 22:
                eventType = EventType.DMS_IR_BLOCKING;
                break;
            case 23:
                eventType = EventType.DMS_SEATBELT_UNFASTENED;
                break;
            case 26:
                eventType = EventType.ADAS_FCW;
                break;
            case 27:
                eventType = EventType.ADAS_PCW;
                break;
            case 28:
                eventType = EventType.ADAS_HMW;
                break;
            default:
                eventType = -1;
                break;
        }
        return eventType;
    }
}
