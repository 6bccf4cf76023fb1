/*
 * Base for AT-prefixed commands from the MCU; it splits the text after the first '=' on commas
 * into params.
 */
package com.ralravex.dashcam.device.executetask.mcu.message;

import com.ralravex.dashcam.device.executetask.utils.command.CommandPrefix;
import com.ralravex.dashcam.device.executetask.utils.command.From;

@CommandPrefix("AT+")
@From(1)
public abstract class BaseMcuAtMessage extends BaseMcuMessage {

    @Override
    public String[] parseParams(String message) {
        // Example: "HBD=1,0" gives 1 and 0; with no '=' the whole text is split, and "HBD=" yields
        // one empty string.
        int position = message.indexOf("=");
        String paramsStr = "";
        if (message.length() > position && position != message.length() - 1) {
            paramsStr = message.substring(++position);
        }
        return paramsStr.split(",");
    }
}
