/*
 * Holds one shared ObservablePlus, created when the class loads, for use as a notification key.
 */
package com.ralravex.dashcam.device.common.cycle;

public class TObservableObtain {
    /** Notification key */
    public static ObservablePlus NOTIFY_KEY = new ObservablePlus();
}
