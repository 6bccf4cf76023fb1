/*
 * Event telling whether the TF card is mounted, set by the constructor.
 */
package com.ralravex.dashcam.device.executetask.event;

/**
 * @description: tf卡格式化手机
 */
public class TFCardFormatEvent {
    public boolean isMounted;

    public TFCardFormatEvent(boolean isMounted) {
        this.isMounted = isMounted;
    }
}
