/*
 * Contract for a recorder with front and back cameras. It covers opening and closing each camera,
 * preview, recording, still capture with optional scaling, quality, size cap and watermark, and
 * live streaming through a LiveStreamPusher. Camera methods take the string form of a CameraId,
 * while the nested callback reports events with the int form; both forms map 0 to front and 1 to
 * back. Opening state, recording state and the start time of the current file can be queried per
 * camera.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import android.view.TextureView;

import androidx.annotation.IntDef;
import androidx.core.util.Pair;

import com.ralravex.dashcam.device.carrecorder.utils.stream.LiveStreamPusher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用于拍照录像的接口类。
 */
public interface ICameraOperator {
    boolean IS_MP4_FORMAT = true;
    int VIDEO_ROTATE_DURATION = 60;

    void setFrontTextureView(TextureView textureView);

    void setBackTextureView(TextureView textureView);

    boolean openCamera(@CameraId String cameraId, boolean setPreviewDisplay);

    void closeCamera(@CameraId String cameraId);

    void startPreview(@CameraId String cameraId);

    void stopPreview(@CameraId String cameraId);

    void startRecord(@CameraId String cameraId);

    void stopRecord(@CameraId String cameraId);

    void takePicture(@CameraId String cameraId, String filePath);

    void takePicture(@CameraId String cameraId, String filePath, float scale, int quality, int picMaxSize);

    /**
     * 拍摄的同时添加水印
     */
    void takePicture(@CameraId String cameraId, String filePath, float scale, int quality, int picMaxSize, Pair<String, byte[]> watermark);

    /**
     * 拍摄的同时添加水印
     */
    void takePicture(@CameraId String cameraId, String filePath, Pair<String, byte[]> watermark);

    /**
     * 启动直播推流
     *
     * @return false 则推流启动失败
     */
    boolean startRemotePreview(@CameraId String cameraId, LiveStreamPusher pusher);

    void stopRemotePreview(@CameraId String cameraId);

    boolean isFrontOpening();

    boolean isBackOpening();

    /**
     * 前录像镜头是否正在录像
     */
    boolean isFrontRecording();

    /**
     * 后录像镜头是否正在录像
     */
    boolean isBackRecording();

    /**
     * @return 前镜头当前录像文件的开始时间，0 表示录像未开始
     */
    long getCurrentFrontFileStartTime();

    /**
     * @return 后镜头当前录像文件的开始时间，0 表示录像未开始
     */
    long getCurrentBackFileStartTime();

    /**
     * Lifecycle events for a camera, each reported with the int camera id rather than the string
     * id used by the operator methods.
     */
    interface ICameraOperatorCallback {
        /**
         * @param cameraId 见 {@link CameraId}
         */
        void onOpenedCamera(@CameraId int cameraId);

        /**
         * @param cameraId 见 {@link CameraId}
         */
        void onClosedCamera(@CameraId int cameraId);

        /**
         * @param cameraId 见 {@link CameraId}
         */
        void onStartRecord(@CameraId int cameraId);

        /**
         * @param cameraId 见 {@link CameraId}
         */
        void onStopRecord(@CameraId int cameraId);

    }

    /**
     * 镜头 ID。
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CameraId.ID_FRONT_CAMERA, CameraId.ID_BACK_CAMERA})
    @interface CameraId {
        // Int and string ids pair up: ID_FRONT_CAMERA 0 with "0" and ID_BACK_CAMERA 1 with "1".
        // The IntDef lists only the int values, and SOURCE retention means it is checked only at
        // build time.
        int ID_FRONT_CAMERA = 0;
        int ID_BACK_CAMERA = 1;
        String ID_FRONT_CAMERA_STR = "0";
        String ID_BACK_CAMERA_STR = "1";
    }

}
