/*
 * Plays SoundPoolMusic's dms_phone_call sound as the voice prompt and tags posted pictures with
 * event type 213, through BaseEventHandler.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.dashcam.device.common.utils.SoundPoolMusic;

public class PhoneCallsEventHandler extends BaseEventHandler {

    public PhoneCallsEventHandler(String eventId) {
      super(eventId);
    }

    @Override
    public void onTTS() {
      SoundPoolMusic.INSTANCE.dms_phone_call();
    }

    @Override
    protected int getEventType() {
      return 213;
    }
}
