/*
 * Implements every TextureView.SurfaceTextureListener callback as a no-op, so an extending class
 * overrides only what it needs.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class TextureListenerImpl implements TextureView.SurfaceTextureListener {

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false leaves releasing the SurfaceTexture to its owner.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

}
