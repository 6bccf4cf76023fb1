/*
 * Replaces the whole base flow: it only tells each registered camera state listener that camera
 * "1" is blocked. It plays no sound, posts no picture, sends no report, and may trigger before
 * calibration.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.camera.CameraStateListenerManager;

public class LensCoveredHandler extends BaseEventHandler {
  public LensCoveredHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {

  }

  @Override
  public void handleEvent(String cameraId, int width, int height, byte[] picData, Object obj) {
    CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onBlocking("1"));
  }

  @Override
  protected int getEventType() {
    return 213;
  }

  @Override
  public boolean isTriggerEventWhenNotCalibrate() {
    return true;
  }
}
