/*
 * Plays SoundPoolMusic's adas_hmw sound as its voice prompt and posts pictures as event type 163;
 * the rest comes from BaseEventHandler.
 */
package com.ralravex.dashcam.device.carrecorder.camera.adas;

import com.ralravex.dashcam.device.carrecorder.camera.dms.BaseEventHandler;
import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class HMWEventHandler extends BaseEventHandler {

  public HMWEventHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {
    SoundPoolMusic.INSTANCE.adas_hmw();
  }

  @Override
  protected int getEventType() {
    return 163;
  }
}
