/*
 * Wraps LoggerUtil with per-instance defaults. Each log level has three overloads that fall
 * through from message only, to tag and message, to id, tag and message. The missing tag comes
 * from customTAG() and the missing id from getLoggerId(). Subclasses, and LoggerFactory in the
 * same package, create instances through the protected constructors. A subclass can override the
 * two protected getters to change what every short call sends.
 */
package com.ralravex.dashcam.device.common.utils.logger;

import com.ralravex.dashcam.common.utils.LoggerUtil;

public class Logger {

    protected String TAG ;
    protected String ID;

    /**
     * Default identity: the subclass's simple class name as the tag and "00" as the id.
     */
    protected Logger() {
        TAG = getClass().getSimpleName();
        ID = "00";
    }

    /**
     * The tag argument overwrites the class-name tag set on the line before, so the final tag is
     * always the one passed in.
     */
    protected Logger(final String id,final String tag) {
        TAG = getClass().getSimpleName();
        ID = id;
        TAG = tag;
    }

    protected String getLoggerId() {
        return ID;
    }

    /**
     * Read on every one-argument call, so overriding it changes the tag of all short-form logging
     * without touching callers.
     */
    protected String customTAG() {
        return TAG;
    }

    public void Log_i(String msg) {
        Log_i(customTAG(), msg);
    }

    public void Log_v(String msg) {
        Log_v(customTAG(), msg);
    }

    public void Log_d(String msg) {
        Log_d(customTAG(), msg);
    }

    public void Log_e(String msg) {
        Log_e(customTAG(), msg);
    }

    public void Log_w(String msg) {
        Log_w(customTAG(), msg);
    }

    public void Log_wtf(String msg) {
        Log_wtf(customTAG(), msg);
    }

    public void Log_f(String msg) {
        Log_f(customTAG(), msg);
    }

    public void Log_i(String tag, String msg) {
        Log_i(getLoggerId(), tag, msg);
    }

    public void Log_v(String tag, String msg) {
        Log_v(getLoggerId(), tag, msg);
    }

    public void Log_d(String tag, String msg) {
        Log_d(getLoggerId(), tag, msg);
    }

    public void Log_e(String tag, String msg) {
        Log_e(getLoggerId(), tag, msg);
    }

    public void Log_w(String tag, String msg) {
        Log_w(getLoggerId(), tag, msg);
    }

    public void Log_wtf(String tag, String msg) {
        Log_wtf(getLoggerId(), tag, msg);
    }

    public void Log_f(String tag, String msg) {
        Log_f(getLoggerId(), tag, msg);
    }

    /**
     * Only the id, tag and message overloads reach LoggerUtil; every shorter overload ends here
     * after filling in its defaults.
     */
    public void Log_i(String id, String tag, String msg) {
        LoggerUtil.i(id, tag, msg);
    }

    public void Log_v(String id, String tag, String msg) {
        LoggerUtil.v(id, tag, msg);
    }

    public void Log_d(String id, String tag, String msg) {
        LoggerUtil.d(id, tag, msg);
    }

    public void Log_e(String id, String tag, String msg) {
        LoggerUtil.e(id, tag, msg);
    }

    public void Log_w(String id, String tag, String msg) {
        LoggerUtil.w(id, tag, msg);
    }

    public void Log_wtf(String id, String tag, String msg) {
        LoggerUtil.wtf(id, tag, msg);
    }

    public void Log_f(String id, String tag, String msg) {
        LoggerUtil.f(id, tag, msg);
    }
}
