package com.ralravex.dashcam.device.common.cycle;

/**
 * A shared notification channel (see TObservableObtain).
 */
public class ObservablePlus extends TObservable {
}
