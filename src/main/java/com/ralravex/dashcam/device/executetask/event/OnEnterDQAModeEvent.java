package com.ralravex.dashcam.device.executetask.event;

/**
 * Posted when a factory camera test starts, so the camera side leaves normal recording for it.
 */
public class OnEnterDQAModeEvent {
}
