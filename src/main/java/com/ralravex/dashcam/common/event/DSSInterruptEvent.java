package com.ralravex.dashcam.common.event;

/**
 * Posted on the EventBus when the DSS live channels are interrupted (true) or all gone (false).
 */
public class DSSInterruptEvent {
    public final boolean interrupt;

    public DSSInterruptEvent(boolean interrupt) {
        this.interrupt = interrupt;
    }
}
