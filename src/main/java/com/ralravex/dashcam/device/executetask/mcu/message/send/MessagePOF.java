/*
 * Handles the board's POF notice before power off. It resets the watchdog, registers a POF
 * listener with SaveStateManager whose callback answers the board through resultOk, syncs saved
 * state, and finally shuts the screen down. The listener is registered before the sync, and the
 * screen shutdown is the last step.
 */
package com.ralravex.dashcam.device.executetask.mcu.message.send;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.executetask.mcu.message.BaseMcuAtMessage;
import com.ralravex.dashcam.device.executetask.utils.command.Command;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.systemapi.Screen;

public class MessagePOF {

    @Command("POF")
    public static class AT extends BaseMcuAtMessage {
        public static final String TAG = "POF.AT";

        @Override
        protected void internalDeal() {
            LoggerUtil.i("09", TAG,"received");
            //重置watchdog
            RebootManager.resetDog();

            //发送通知参数
            SaveStateManager.getInstance().notifyListener(v -> {
                LoggerUtil.i("09", TAG,"result ok");
                // resultOk runs only when SaveStateManager invokes this callback, not inline at
                // this point.
                resultOk();
            },SaveStateManager.NotifyType.POF,true);

            //收到AT成功指令
            LoggerUtil.i("09", TAG,"received complete");

            //保存状态
            SaveStateManager.getInstance().sync();

            // Runs after sync() returns.
            Screen.shutdown(getContext());
        }

        /**
         * Only forwards to the base send.
         */
        @Override
        public void send(Object... params) {
            super.send(params);
        }
    }
}
