/*
 * Plays SoundPoolMusic's adas_fcw sound as its voice prompt and posts pictures as event type 161;
 * the rest comes from BaseEventHandler.
 */
package com.ralravex.dashcam.device.carrecorder.camera.adas;

import com.ralravex.dashcam.device.carrecorder.camera.dms.BaseEventHandler;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class FCWEventHandler extends BaseEventHandler {
  public FCWEventHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {
    SoundPoolMusic.INSTANCE.adas_fcw();
  }

  @Override
  protected int getEventType() {
    return 161;
  }
}
