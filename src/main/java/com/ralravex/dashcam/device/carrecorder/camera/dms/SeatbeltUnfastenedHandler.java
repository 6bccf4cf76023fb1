/*
 * Plays SoundPoolMusic's dms_seatbelt_unfastened sound as the voice prompt and tags posted
 * pictures with event type 216, through BaseEventHandler.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class SeatbeltUnfastenedHandler extends BaseEventHandler {

  public SeatbeltUnfastenedHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {
    SoundPoolMusic.INSTANCE.dms_seatbelt_unfastened();
  }

  @Override
  protected int getEventType() {
    return 216;
  }
}
