/*
 * Plays SoundPoolMusic's dms_close_eyes sound as the voice prompt and tags posted pictures with
 * event type 209.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class EyeClosureEventHandler extends BaseEventHandler {
  public EyeClosureEventHandler(String eventId) {
    super(eventId);
  }

  @Override
  public void onTTS() {
    SoundPoolMusic.INSTANCE.dms_close_eyes();
  }

  @Override
  protected int getEventType() {
    return 209;
  }
}
