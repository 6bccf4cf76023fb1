/*
 * IGC acknowledgement with only base behaviour, plus source-retained constants for the check
 * style: 0 means hard wire and 1 means virtual.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAckMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageIGC {

    @Command("IGC")
    public static class Ack extends BaseMcuAckMessage {

	    @Retention(RetentionPolicy.SOURCE)
	    public @interface Style {
		    byte CHECK_BY_HARD_WIRE_ = 0;
		    byte CHECK_BY_VIRTUAL = 1;
	    }

    }

}
