/*
 * Plays SoundPoolMusic's dms_driver_abnormal sound as the voice prompt and tags posted pictures
 * with event type 214.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class DriverAbnormalHandler extends BaseEventHandler {

  public DriverAbnormalHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {
    SoundPoolMusic.INSTANCE.dms_driver_abnormal();
  }

  @Override
  protected int getEventType() {
    return 214;
  }
}
