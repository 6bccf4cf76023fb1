/*
 * Opens camera2 devices by id through the system CameraManager. Device callbacks are delivered on
 * the manager's handler, and the caller blocks until the open succeeds or fails. Opened devices
 * are stored as Camera2DeviceManager entries keyed by id, and requestReady builds the capture
 * session for an opened device. init must run first, because it fetches the CameraManager and
 * initializes CameraInfo with it.
 */
package com.ralravex.camera.api2;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import com.ralravex.camera.AbsMultiCameraManager;
import com.ralravex.camera.CameraInfo;
import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.utils.CountDownLatchImpl;
import com.ralravex.dashcam.common.utils.LoggerUtil;

public class MultiCamera2Manager extends AbsMultiCameraManager<Camera2DeviceManager> {

    private static final String TAG = "MultiCamera2";

    /**
     * Null until init runs; init also uses it as a guard, so later init calls do nothing.
     */
    private CameraManager mManager;

    private static final MultiCamera2Manager INSTANCE = new MultiCamera2Manager();

    private MultiCamera2Manager() {
    }

    public static MultiCamera2Manager getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
        if (mManager != null) {
            return;
        }
        super.init();
        mManager = (CameraManager) CameraIntegrationManager.INSTANCE.getContext().getSystemService(Context.CAMERA_SERVICE);
        CameraInfo.getInstance().init(mManager);
    }

    @Override
    public boolean openCamera(String cameraId) {
        LoggerUtil.i("0C", TAG, "openCamera, cameraId=" + cameraId);
        CountDownLatchImpl countDownLatch = new CountDownLatchImpl(1);
        // A one-element array lets the callback read a flag that the interrupted caller sets; both
        // sides touch it only while holding the latch's monitor.
        final boolean[] abandoned = {false};
        try {
            mManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    LoggerUtil.i("0C", TAG, "onOpened, id=" + camera.getId());
                    Camera2DeviceManager deviceManager = new Camera2DeviceManager(camera.getId(), camera);
                    // The flag check and the map insert share a lock with the interrupt path, so
                    // either the late device is closed here or its entry is in the map before the
                    // waiting side removes it.
                    synchronized (countDownLatch) {
                        if (abandoned[0]) {
                            camera.close();
                            return;
                        }
                        getMap().put(camera.getId(), deviceManager);
                    }

                    // The status is written before countDown, and listeners are notified
                    // afterwards so the opener is released first.
                    countDownLatch.status = true;
                    countDownLatch.countDown();

                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onOpened(camera.getId()));
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    LoggerUtil.i("0C", TAG, "onDisconnected, id=" + camera.getId());
                    release(camera);
                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onDisconnected(camera.getId()));
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    LoggerUtil.i("0C", TAG, "id=" + camera.getId() + ", onError=" + error);
                    release(camera);
                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(camera.getId(), error));
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    LoggerUtil.i("0C", TAG, "onClosed, id=" + camera.getId());
                    release(camera);
                    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onClosed(camera.getId()));
                }

                // Disconnect, error and close all remove the stored device manager for the id and
                // count the latch down with a false status, so an opener that is still waiting
                // returns false.
                private void release(CameraDevice camera) {
                    closeCamera(camera.getId());
                    countDownLatch.status = false;
                    countDownLatch.countDown();
                }
            }, getHandler());
        } catch (Throwable throwable) {
            // Any failure to request the open returns false without waiting, including a call made
            // before init, when the manager is still null.
            LoggerUtil.e("0C", TAG, "openCamera failed, id=" + cameraId + ", " + LoggerUtil.getStackTraceString(throwable));
            return false;
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            LoggerUtil.e("0C", TAG, "openCamera, id=" + cameraId + ", " + LoggerUtil.getStackTraceString(e));
            Thread.currentThread().interrupt();
            synchronized (countDownLatch) {
                abandoned[0] = true;
            }
            // Removes any device already stored for this id, which covers an open that completed
            // just before the flag was set.
            closeCamera(cameraId);
            return false;
        }
        return countDownLatch.status;
    }

    @Override
    public boolean requestReady(String cameraId) {
        LoggerUtil.i("0C", TAG, "requestReady, cameraId=" + cameraId);
        Camera2DeviceManager manager = getCameraDeviceManager(cameraId);
        if (manager != null) {
            return manager.createSession(getHandler());
        }
        return super.requestReady(cameraId);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
