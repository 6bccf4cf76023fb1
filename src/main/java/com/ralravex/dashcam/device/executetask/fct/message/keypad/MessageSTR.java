/*
 * Runs the factory key test by registering this handler as an observer of the shared key
 * notification source. deal() adds or removes that subscription depending on the command, and
 * update() turns each key intent it receives into a reply line.
 */
package com.ralravex.dashcam.device.executetask.fct.message.keypad;

import android.content.Intent;

import com.ralravex.dashcam.device.common.cycle.TObservable;
import com.ralravex.dashcam.device.common.cycle.TObservableObtain;
import com.ralravex.dashcam.device.common.cycle.TObserver;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerReceiver;
import com.ralravex.dashcam.device.executetask.fct.FctProtocolConstants;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory key test: "AT+QFSTR" starts it, "AT+QFSTO" stops it (one shared handler). While it runs,
 * each key event is reported as key="code,action" (action 0 down, 1 up).
 */
public class MessageSTR {
    public static class At extends BaseFctMessage implements TObserver {

        @Override
        public boolean deal() {
            // The stop command is recognised by joining prefix and cmd; any other command routed
            // to this handler starts the test.
            if (FctProtocolConstants.CMD_STO.equals(prefix + cmd)) {
                TObservableObtain.NOTIFY_KEY.deleteObserver(this);
                send("Key Test Off", true);
            } else {
                // Removing the handler first keeps it from being registered twice when the start
                // command is repeated.
                TObservableObtain.NOTIFY_KEY.deleteObserver(this);
                TObservableObtain.NOTIFY_KEY.addObserver(this);
                send("Key Test On", true);
            }
            return false;
        }

        @Override
        public void update(TObservable observable, Object arg) {
            if (arg instanceof Intent) {
                Intent intent = (Intent) arg;
                // If an extra is missing, the code falls back to -1 for the key code and to the
                // down action.
                int keyCode = intent.getIntExtra(KeyListenerReceiver.EXTRA_RALRAVEX_KEY_CODE, -1);
                int action = intent.getIntExtra(KeyListenerReceiver.EXTRA_RALRAVEX_KEY_ACTION, KeyListenerReceiver.KEY_DOWN);
                send(String.format("key=\"%s,%s\"", keyCode, action));
            }
        }
    }
}
