/*
 * Contract for sending protocol reports and receiving link callbacks. Many members are default
 * no-ops, so an implementer overrides only the reports it supports, while the abstract ones must
 * always be implemented. sendFSO is the one default with logic: it reads the upload mode from the
 * FSO protocol config and routes to sendFTP or sendAWS. The short sendPIC overload fills the
 * frame-related arguments with null and forwards to the full abstract sendPIC.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.content.Intent;

import com.ralravex.dashcam.device.executetask.sensor.CraHandlerTask;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBID;

import java.util.List;

public interface IReport {
    // 0:FTP模式，1:AWS模式
    default void sendFSO(String uploadState, String filePath, String fileName) {
        // The mode is read from ProtocolControl on every call, so a change to the FSO config takes
        // effect on the next upload report without re-creating the implementer.
        byte uploadMode = ProtocolControl.get(IProtocolConfig.FSO.class).getUploadMode();
        switch (uploadMode) {
            case 0:
                sendFTP(uploadState, filePath, fileName);
                break;
            case 1:
                sendAWS(uploadState, filePath, fileName);
                break;
            // Any mode other than 0 or 1 matches no case, and no report is sent.
            default:
        }
    }

    default void sendPIC(String serialNumber, String codeStatus, String picSource) {
        // Short form of sendPIC: total frames, frame index, photo data length and photo data are
        // all passed as null.
        sendPIC(serialNumber, codeStatus, picSource, null, null, null, null);
    }

    /**
     * Takes the same parameters as the abstract sendUPD but does nothing unless overridden.
     */
    default void sendCFU(byte updateType, int curProtocolType, short code, int retry, boolean sendForResult) {

    }

    void sendBTN(long timeStamp, Intent intent);

    void sendUPD(byte updateType, int curProtocolType, short code, int retry, boolean sendForResult);

    void sendCamDSA(int status);

    void sendWFS(int wfsWorkingState);

    void sendDIS();

    void sendSTP();


    long sendOSI();

    long sendFRI(byte friType);

    void sendPIC(String serialNumber, String codeStatus, String picSource, String totalFrames, String currentFrameIndex, String photoDataLength, String photoData);

    void sendGSM(String cmd);

    /**
     * sendPHD and sendPHL are no-ops by default; only implementers that handle photo reports need
     * to override them.
     */
    default void sendPHD(String cameraId, String photoTime, String base64) {

    }

    default void sendPHL(String cameraId, String photoTime) {

    }

    /**
     * dataInfoReportNumber is passed through with the crash info and its sensor data block.
     */
    void sendCRD(SensorConstant.SnsrCrashInfo crashInfo, SensorConstant.SnsrDataBlock dataBlock, int dataInfoReportNumber);

    void sendGIN(byte areaType, byte geoIdPeoIdGroup, final String eventTime);

    void sendGOT(byte areaType, byte geoIdPeoIdGroup, final String eventTime);

    void sendIDN(int eventCode);

    void sendOPB();

    void sendUPC(int protocolType, int result, int cmdSum, int lineNum);

    void sendDSS(String eventName, long ts);

    void sendODP();

    void sendPDP();

    long sendHBD();

    void sendASC();

    void sendGSS(boolean loss);

    void sendPNA(final byte type);

    void sendGES(String triggerMode, byte geoId);

    default void sendDAT(final String data, final String reportType) {
    }

    void sendVDO(String codeStatus, String videoSource, String serialNumber);

    default void sendCSN() {
    }

    default void sendCIF() {
    }

    default void sendCVN() {
    }

    void sendSCS();

    void sendSTT();

    void sendSTC();

    void sendSTR();

    default void sendCLT() {
    }

    void sendLBC(String phoneNumber);

    void sendIDF(int duration);

    default void sendCAN() {
    }

    default void sendCML() {
    }

    /**
     * Connection callbacks are empty by default, so an implementer ignores link up and down events
     * unless it overrides them.
     */
    default void onConnected(String ip, int port) {
    }

    default void onDisconnected() {
    }

    /**
     * There are two BAA variants, one taking a device address and one also taking an index. Both
     * default to no-ops.
     */
    default void sendBAAByBAS(String deviceAddress, int status, int alarmType, RespEventBAA.AlarmInfo alarmInfo) {
    }

    default void sendBDS(String peerRole, String peerAddressType, String peerAddress, String reason) {
    }

    default void sendOutputIDbyEddystone(int index) {

    }

    default void sendBAAByBID(String deviceAddress, int index, int status, int alarmType, RespEventBAA.AlarmInfo alarmInfo) {
    }

    default void sendBID(List<RespEventBID.BeaconInfo> beaconInfoList) {
    }

    default void sendBIE(List<RespEventBID.BeaconInfo> beaconInfoList, int detectedCount, int totalFrame, int frameIndex) {
    }

    default void sendBCS(String peerRole, String peerAddressType, String peerAddress) {

    }

    /**
     * The heartbeat, send and external-power callbacks below all do nothing by default.
     */
    default void onSHBD() {
    }

    default void onSendMessage() {
    }

    default void onExternalPowerLow() {
    }

    default void onExternalPowerNormal() {
    }

    default void sendDAR(String type) {
    }

    default void sendDOG(byte reason) {

    }

    /**
     * Unlike sendDOG, which has an empty default, the for-result variant is abstract and every
     * implementer must provide it.
     */
    void sendDOGForResult();

    default void resetHBDCountNumber() {

    }


    void sendMPF(long eventTime);

    void sendVGN(long startTime, long endTime);

    void sendVGF(long startTime, long endTime);

    void sendIGN(long startTime, long endTime);

    void sendIGL();

    void sendIGF(long startTime, long endTime);

    void sendSOS(int index);

    void sendRTL();

    void sendPSG(long eventTime);

    void sendMPN();

    void sendBPL();

    void sendSOD(final String codeStatus, String videoSource, String serialNumber);

    /**
     * The one-argument overload leaves the GNSS-location flag out; the two-argument overload lets
     * the caller choose it.
     */
    void sendSimCardDSA(int status);

    void sendSimCardDSA(int status, boolean isNeedReportGNSSLocation);

    void sendBTC();

    void sendTfCardDSA(int status);

    void sendLSP();

    /**
     * sendFTP and sendAWS are the two targets that sendFSO chooses between, for upload modes 0 and
     * 1.
     */
    void sendFTP(String uploadState, String filePath, String fileName);

    void sendAWS(String uploadState, String filePath, String fileName);

    void sendHBE(long eventTime, byte reportType, float[] maxAccel, float[] averageAccel, int harshBehaviorDuration);

    void sendHBM(long eventTime, byte reportType, float[] maxAccel);

    boolean sendPGR(int type, CraHandlerTask.PgrInfo pgrInfo);

    void sendPFAForResult(int eventCode, int timeout);

    void sendOSP(int level, long eventTime);

    void sendACC(SensorConstant.SnsrAcceleration[] acceleration);

    void sendCRA(int eventId, long eventTime, int crashType, float maxAccelByG);
}
