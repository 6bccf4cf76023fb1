package com.ralravex.dashcam.device.carrecorder.camera;

/**
 * Picture and video results per camera. cameraId is the int form, 0 for front and 1 for back.
 */
public interface ICameraTakeCallback {
    /**
     * 拍照结果回调。
     *
     * @param cameraId 见 {@link ICameraOperator.CameraId}。
     * @param result   结果
     */
    void onPictureResult(@ICameraOperator.CameraId int cameraId, String result);

    /**
     * 录像结果回调。
     *
     * @param cameraId 见 {@link ICameraOperator.CameraId}。
     * @param result   结果
     */
    void onVideoResult(@ICameraOperator.CameraId int cameraId, String result);
}
