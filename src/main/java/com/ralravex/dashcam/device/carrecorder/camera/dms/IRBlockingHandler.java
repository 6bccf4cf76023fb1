/*
 * Plays SoundPoolMusic's dms_ir_blocking sound as the voice prompt and tags posted pictures with
 * event type 215.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class IRBlockingHandler extends BaseEventHandler {

  public IRBlockingHandler(String eventId) {
    super(eventId);
  }

  @Override
  protected void onTTS() {
    SoundPoolMusic.INSTANCE.dms_ir_blocking();
  }

  @Override
  protected int getEventType() {
    return 215;
  }
}
