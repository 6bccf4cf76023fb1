/*
 * Plays SoundPoolMusic's dms_yawn sound as the voice prompt and tags posted pictures with event
 * type 210.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class YawningEventHandler extends BaseEventHandler {
  public YawningEventHandler(String eventId) {
    super(eventId);
  }

  @Override
  public void onTTS() {
    SoundPoolMusic.INSTANCE.dms_yawn();
  }

  @Override
  protected int getEventType() {
    return 210;
  }
}
