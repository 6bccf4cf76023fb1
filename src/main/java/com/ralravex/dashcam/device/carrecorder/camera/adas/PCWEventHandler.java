/*
 * Plays SoundPoolMusic's adas_pcw sound as its voice prompt and posts pictures as event type 162;
 * the rest comes from BaseEventHandler.
 */
package com.ralravex.dashcam.device.carrecorder.camera.adas;

import com.ralravex.dashcam.device.carrecorder.camera.dms.BaseEventHandler;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class PCWEventHandler extends BaseEventHandler {

  public PCWEventHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {
    SoundPoolMusic.INSTANCE.adas_pcw();
  }

  @Override
  protected int getEventType() {
    return 162;
  }
}
