/*
 * Holds one DMS detection outcome: whether a face was found, a bit mask of raised alarms, the face
 * pose and box, and the distraction type. Both nested objects exist from construction, so they are
 * not null unless reassigned.
 */
package com.arcsoft.visdrive.sdk.model.dms;

import com.arcsoft.visdrive.sdk.model.common.ArcFaceInfo;

public class ArcDMSDetectResult {
    //人脸检测标志
    public boolean faceDetected;
    //报警掩码
    public int alarmMask;
    //人脸结果
    public ArcFaceInfo arcFaceInfo = new ArcFaceInfo();
    //疲劳检测检测结果值
    public ArcDMSDetectAlarmDetail arcDMSDetectAlarmDetail = new ArcDMSDetectAlarmDetail();

    @Override
    public String toString() {
        return "ArcDMSDetectResult{" +
                "faceDetected=" + faceDetected +
                ", alarmMask=" + alarmMask +
                ", arcFaceInfo=" + arcFaceInfo +
                ", arcDMSDetectAlarmDetail=" + arcDMSDetectAlarmDetail +
                '}';
    }
}
