/*
 * Plays SoundPoolMusic's dms_distraction sound as the voice prompt and tags posted pictures with
 * event type 211.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class DistractionEventHandler extends BaseEventHandler {
  public DistractionEventHandler(String eventId) {
    super(eventId);
  }

  @Override
  public void onTTS() {
    SoundPoolMusic.INSTANCE.dms_distraction();
  }

  @Override
  protected int getEventType() {
    return 211;
  }
}
