/*
 * A singleton that watches this app's CPU share by running the shell command top on an IO worker
 * and parsing its output. It shows a toast and logs the full output whenever the parsed percentage
 * exceeds maxPercent. execute starts the loop and stop ends it. The loop keeps going only while
 * the token set by execute is still current, so clearing it in stop makes the loop exit at its
 * next check.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.ShellUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.ToastUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPUTask extends BaseTask {
    private static final String TAG = "CPUTask";
    private Disposable mDisposable;
    /**
     * Each execute stores a fresh token here, and a loop keeps running only while its own token is
     * still the current one.
     */
    private volatile Object mRunToken;

    /**
     * The alarm threshold in percent; a reading must be strictly greater to alarm, so 50 itself is
     * silent.
     */
    public int maxPercent = 50;

    private static class SingleHolder {
        private static final CPUTask INSTANCE = new CPUTask();
    }

    public static CPUTask getInstance() {
        return SingleHolder.INSTANCE;
    }

    private CPUTask() {
    }

    @Override
    protected void triggerResp(Object... objects) {
    }

    @Override
    protected void refreshParameter() {
    }

    @Override
    protected void execute() {
        // The pattern matches digits and a percent sign, then the fewest characters up to this
        // app's package name. Because the dot does not match newlines, the match stays within one
        // output line.
        Pattern pattern = Pattern.compile("\\d+%(.*?)" + Utils.getApp().getPackageName());
        final Object token = new Object();
        mRunToken = token;
        mDisposable = RxUtil.runOnIo(aLong -> {
            // The loop runs while this run's token is current, so it proceeds even before the
            // handle returned by runOnIo has been stored.
            while (mRunToken == token) {
                try {
                    ShellUtils.CommandResult result = ShellUtils.execCmd("top -m 5 -n 1 -d 3", false);
                    // A non-zero exit code ends the loop for good; nothing restarts it until
                    // execute is called again.
                    if (result.result != 0) {
                        break;
                    }
                    Matcher matcher = pattern.matcher(result.successMsg);
                    boolean matchRes = matcher.find();
                    if (matchRes) {
                        // The match begins at the digits, so splitting on the percent sign and
                        // taking the first piece gives the number; for example "12% S ...
                        // <package>" yields "12".
                        String strPre = matcher.group().split("%")[0].trim();
                        int percent = NumberUtils.parseShort(strPre);
                        if (percent > maxPercent) {
                            ToastUtils.showShort("CPU 使用率超出 " + maxPercent + "%");
                            LoggerUtil.i("06", TAG, result.successMsg);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or shell failure also ends the loop rather than retrying.
                    e.printStackTrace();
                    break;
                }

            }
        });
    }

    /**
     * This reports true only while the handle from runOnIo is held and not disposed. It does not
     * look at the token.
     */
    public boolean isTaskRun() {
        return mDisposable != null && !mDisposable.isDisposed();
    }

    @Override
    public void stop() {
        // The token is cleared before disposing so the loop exits at its next check.
        mRunToken = null;
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
