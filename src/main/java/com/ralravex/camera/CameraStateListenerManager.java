/*
 * Holds the single shared registry of camera state listeners that the device and multi-camera
 * managers notify; each newly added listener is also kept in a static field of the listener type.
 */
package com.ralravex.camera;

import com.ralravex.dashcam.common.data.BaseStateManager;

public class CameraStateListenerManager extends BaseStateManager<CameraStateListener> {

    public static final CameraStateListenerManager INSTANCE = new CameraStateListenerManager();

    private CameraStateListenerManager() {

    }

    @Override
    public void addListener(CameraStateListener cameraStateListener, int index, boolean needAsync) {
        super.addListener(cameraStateListener, index, needAsync);
        CameraStateListener.cacheListenerForLog = cameraStateListener;
    }

    @Override
    protected void onAddListener(CameraStateListener o) {

    }
}
