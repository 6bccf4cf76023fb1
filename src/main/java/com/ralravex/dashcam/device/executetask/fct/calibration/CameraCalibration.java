/*
 * Bridges factory-test camera commands to the camera side through the default EventBus, and
 * reports capture results back over the communication link. Each command method posts an
 * FCTCameraEvent that carries an event kind, a camera id and a number. The capture methods first
 * register this singleton, so the matching FCTCameraResultEvent later reaches
 * onFCTCameraResultEvent on a background thread. That handler writes a fixed reply, including the
 * picture path, to the protocol sender.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.cycle.VObserver;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.event.FCTCameraEvent;
import com.ralravex.dashcam.device.executetask.event.FCTCameraResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraCalibration extends BaseCalibration implements VObserver {

    /**
     * Runs on an EventBus background thread. Each text piece goes out as its own protocol packet,
     * followed by a separate CRLF packet, so the peer receives three lines and the last one is OK.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFCTCameraResultEvent(FCTCameraResultEvent event) {
        logger.Log_e("[onFCTCameraResultEvent] " + event.toString());
        IProtocolSender sender = CommunicationManager.getInstance(Utils.getApp());
        sender.sendProtocol("camera_open_ok".getBytes());
        sender.sendProtocol("\r\n".getBytes());
        sender.sendProtocol(String.format("pic path:%s", event.path).getBytes());
        sender.sendProtocol("\r\n".getBytes());
        sender.sendProtocol("OK".getBytes());
        sender.sendProtocol("\r\n".getBytes());
    }

    public void takePhoto(int cameraId) {
        // Registration is lazy and guarded because EventBus throws if the same subscriber is
        // registered twice. The preview and close methods do not register, so a result is
        // delivered only after a capture call has run.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        EventBus.getDefault().post(new FCTCameraEvent(
                FCTCameraEvent.Event.VDO, cameraId, 0));
    }

    public void takeVideo(int cameraId, int time) {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        EventBus.getDefault().post(new FCTCameraEvent(
                FCTCameraEvent.Event.VDO, cameraId, time));
    }

    public void startPreview(int cameraId, int state) {
        EventBus.getDefault().post(new FCTCameraEvent(
                FCTCameraEvent.Event.CLO, cameraId, state));
    }

    /**
     * Passes -1 as the camera id instead of naming a specific camera.
     */
    public void startPreview(int state) {
        EventBus.getDefault().post(new FCTCameraEvent(
                FCTCameraEvent.Event.CLO, -1, state));
    }

    public void closeCamera(int cameraId) {
        EventBus.getDefault().post(new FCTCameraEvent(
                FCTCameraEvent.Event.CST, cameraId, 0));
    }

    private CameraCalibration() {
    }

    /**
     * Holder idiom: the JVM's class initialisation runs the private constructor once, on the first
     * getInstance call, even when several threads make that call at the same time.
     */
    private static class SingleInstanceHolder {
        private static final CameraCalibration instance = new CameraCalibration();
    }

    public static CameraCalibration getInstance() {
        return SingleInstanceHolder.instance;
    }

    public void startIR() {
    }

    public void stopIR() {
    }

    @Override
    public void update(int type, String value) {

    }
}
