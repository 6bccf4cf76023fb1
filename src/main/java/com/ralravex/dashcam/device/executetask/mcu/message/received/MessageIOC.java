/*
 * Accepts an IOC line whose first parameter is 0 or 1 and only replies OK; any other first value,
 * including an empty one, gets ERROR,2 from the base deal.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.received;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAtMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageIOC {

    @Command("IOC")
    public static class At extends BaseMcuAtMessage {

        @Override
        public void internalDeal() {
            resultOk();
        }

        @Override
        public boolean checkParams() {
            return params != null
                    && params.length >= 1
                    && Pattern.compile("^[0-1]$")
                    .matcher(Objects.requireNonNull(params[0])).matches();
        }
    }


}
