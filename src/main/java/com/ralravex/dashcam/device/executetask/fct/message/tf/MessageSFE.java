/*
 * Formats the TF card on request and reports the outcome. deal checks that the card is mounted,
 * posts a camera event over EventBus, then schedules format to run 500 ms later through RxUtil. If
 * the card is not mounted it replies "TF card not mount" at once. format asks another process over
 * IPCSocketUtils to format the card and replies from the callback, so the answer arrives after
 * deal has returned.
 */
package com.ralravex.dashcam.device.executetask.fct.message.tf;

import com.ralravex.dashcam.common.utils.HttpUtils;
import com.ralravex.dashcam.common.utils.IPCSocketUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.event.FCTCameraEvent;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MessageSFE {
    public static class At extends BaseFctMessage{
        private Logger logger = LoggerFactory.getLogger("0808",TAG);
        private Disposable mDisposable;

        @Override
        public boolean deal() {
            if(TFCardStateManager.getInstance().isMounted()){
                // The CLO camera event is posted before the format is scheduled, so the format
                // starts half a second after the event rather than together with it.
                EventBus.getDefault().post(new FCTCameraEvent(FCTCameraEvent.Event.CLO, -1, 0));
                RxUtil.timer(500, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Throwable {
                        format();
                    }
                });
            }else{
                send("TF card not mount",true);
            }
            return false;
        }

        private void format(){
            LoggerUtil.e("08", TAG, "start format TF card");
            // test_format is created before the format request so that its presence can be checked
            // if the request reports failure.
            final File testFile = new File(FileUtils.getBinPath(Utils.getApp()) + File.separator + "test_format");
            FileUtils.createOrExistsDir(testFile);
            IPCSocketUtils.formatSdCard(new HttpUtils.StringCallback() {
                @Override
                public void onSuccess(String result) {
                    LoggerUtil.e("08", TAG, "Format TF card result=" + result);
                    send("flash erase chip done",true);
                }

                @Override
                public void onFaileure(int code, Exception e) {
                    LoggerUtil.e("08", TAG, "Format TF card failed, code=" + code+", exception=" + LoggerUtil.getStackTraceString(e));
                    // A failed callback is reported as an error only while the marker directory
                    // still exists. If it is gone, the reply is the same as on success.
                    if (testFile.exists()) {
                        sendError();
                    } else {
                        send("flash erase chip done",true);
                    }
                }
            });
        }
    }
}
