/*
 * Validates LED lines and replies OK without acting on them; a line that fails the check gets
 * ERROR,2 from the base deal.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.received;

import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAtMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;

import java.util.Objects;
import java.util.regex.Pattern;

public class MessageLED {

    @Command("LED")
    public static class At extends BaseMcuAtMessage {

        @Override
        public void internalDeal() {
            resultOk();
        }

        @Override
        public boolean checkParams() {
            // Needs at least five fields: the first must be 0 or 1, and each of the next four must
            // be a single digit from 0 to 4. For example, "1,0,4,2,3" passes while "1,5,0,0,0"
            // fails; fields past the fifth are not checked.
            return params != null
                    && params.length >= 5
                    && Pattern.compile("^[0-1]$")
                    .matcher(Objects.requireNonNull(params[0])).matches()
                    && Pattern.compile("^[0-4]$")
                    .matcher(Objects.requireNonNull(params[1])).matches()
                    && Pattern.compile("^[0-4]$")
                    .matcher(Objects.requireNonNull(params[2])).matches()
                    && Pattern.compile("^[0-4]$")
                    .matcher(Objects.requireNonNull(params[3])).matches()
                    && Pattern.compile("^[0-4]$")
                    .matcher(Objects.requireNonNull(params[4])).matches();
        }
    }

}
