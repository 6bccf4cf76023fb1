/*
 * Opens legacy cameras by id on the manager's handler while the caller waits for the outcome. It
 * stores a Camera1DeviceManager for each opened id and notifies the shared listeners of open,
 * error, close and readiness. closeCamera always follows the base close with an onClosed
 * notification.
 */
package com.ralravex.camera.api1;

import android.hardware.Camera;
import android.util.SparseArray;

import com.ralravex.camera.AbsMultiCameraManager;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.request.BaseRequest;
import com.ralravex.camera.request.PreviewRequest;
import com.ralravex.camera.utils.CountDownLatchImpl;
import com.ralravex.dashcam.common.utils.LoggerUtil;

@SuppressWarnings("deprecation")
public class MultiCamera1Manager extends AbsMultiCameraManager<Camera1DeviceManager> {

    private static final String TAG = "MultiCamera1";

    public static final MultiCamera1Manager INSTANCE = new MultiCamera1Manager();

    private MultiCamera1Manager() {
    }

    @Override
    public boolean openCamera(String cameraId) {
        LoggerUtil.i("0C", TAG, "openCamera, cameraId=" + cameraId);
        CountDownLatchImpl countDownLatch = new CountDownLatchImpl(1);
        getHandler().post(() -> {
            try {
                LoggerUtil.w("0C", TAG, "open");
                // The id string is parsed as the legacy integer camera index; a non-numeric id
                // throws and is handled as an open failure with code -1.
                Camera camera = Camera.open(Integer.parseInt(cameraId));
                if (camera == null) {
                    LoggerUtil.e("0C", TAG, "id=" + cameraId + ", open error");
                    closeCamera(cameraId);

                    // The status is written before countDown and listeners are called after it, so
                    // the waiting caller is released with this attempt's result without waiting on
                    // listener callbacks.
                    countDownLatch.status = false;
                    countDownLatch.countDown();

                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(cameraId, -1));
                } else {
                    LoggerUtil.i("0C", TAG, "onOpened, id=" + cameraId);
                    Camera1DeviceManager deviceManager = new Camera1DeviceManager(cameraId, camera);
                    getMap().put(cameraId, deviceManager);

                    countDownLatch.status = true;
                    countDownLatch.countDown();

                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onOpened(cameraId));
                }
            } catch (Throwable throwable) {
                LoggerUtil.e("0C", TAG, "openCamera failed, id=" + cameraId + ", " + LoggerUtil.getStackTraceString(throwable));

                countDownLatch.status = false;
                countDownLatch.countDown();

                CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(cameraId, -1));
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LoggerUtil.e("0C", TAG, "openCamera, id=" + cameraId + ", " + LoggerUtil.getStackTraceString(e));
            // Restores the interrupt flag, which is cleared when await throws, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            // The open is queued ahead of this close on the same handler, so a late open is undone.
            getHandler().post(() -> closeCamera(cameraId));
            return false;
        }
        return countDownLatch.status;
    }

    @Override
    public void closeCamera(String cameraId) {
        super.closeCamera(cameraId);
        CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onClosed(cameraId));
    }

    @Override
    public boolean requestReady(String cameraId) {
        Camera1DeviceManager cameraDeviceManager = getCameraDeviceManager(cameraId);
        if (cameraDeviceManager != null) {
            SparseArray<BaseRequest> array = cameraDeviceManager.getRequestArray();
            for (int i = 0; i < array.size(); i++) {
                BaseRequest request = array.valueAt(i);
                if (request instanceof PreviewRequest) {
                    break;
                }
            }
            LoggerUtil.i("0C", TAG, "requestReady, cameraId=" + cameraId);
            CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onSessionCreated(cameraId));
            return true;
        }
        return false;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
