/*
 * Keeps one process-wide logging policy. It holds flags for saving all logs, valid logs, Android
 * logs and MCU logs, plus two lists of hex ID prefixes that decide whether a log ID passes. The
 * Android and MCU flags are read from SPUtils when the singleton is built and are written back on
 * each set, so they survive restarts. The other flags and both lists live only in memory. Callers
 * set the lists through the two filter setters, which also turn Android logging on, and then call
 * isLogValid for each ID.
 */
package com.ralravex.dashcam.common.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LoggerControl {
    private static final String KEY_LOGGER_ANDROID_FLAG = "KEY_LOGGER_ANDROID_FLAG";
    private static final String KEY_LOGGER_MCU_FLAG = "KEY_LOGGER_MCU_FLAG";
    /**
     * Created eagerly, so the SPUtils reads in the field initializers below run once, when the
     * class is first loaded.
     */
    private static final LoggerControl INSTANCE = new LoggerControl();
    //是否保存全部日志
    private volatile boolean mIsSaveAllLog = true;
    //是否保存有效日志
    private volatile boolean mIsSaveValidLog = false;
    //是否保存mcu日志
    private volatile boolean mIsMCULog = SPUtils.getInstance().getBoolean(KEY_LOGGER_MCU_FLAG, false);
    //是否保存android日志
    private volatile boolean mIsLog = SPUtils.getInstance().getBoolean(KEY_LOGGER_ANDROID_FLAG,false);
    //日志有效ID
    private final List<String> mValidIdList = new ArrayList<>();
    //日志无效ID
    private final List<String> mInvalidIdList = new ArrayList<>();


    private LoggerControl() {

    }

    public static LoggerControl getInstance() {
        return INSTANCE;
    }

    public boolean isSaveAllLog() {
        return mIsSaveAllLog;
    }

    public LoggerControl setSaveAllLog(boolean isSaveAllLog) {
        mIsSaveAllLog = isSaveAllLog;
        return this;
    }

    public boolean isSaveValidLog() {
        return mIsSaveValidLog;
    }

    public void setSaveValidLog(boolean isSaveValidLog) {
        mIsSaveValidLog = isSaveValidLog;
    }

    public boolean isLog() {
        return mIsLog;
    }

    public boolean isIsMCULog(){
        return mIsMCULog;
    }

    public void setMCULog(boolean isMCULog){
        mIsMCULog = isMCULog;
        SPUtils.getInstance().put(KEY_LOGGER_MCU_FLAG, isMCULog);
    }

    public LoggerControl setLog(boolean isLog) {
        mIsLog = isLog;
        SPUtils.getInstance().put(KEY_LOGGER_ANDROID_FLAG, isLog);
        return this;
    }

    /**
     * Returns the live list, not a copy, so edits made by callers change what isLogValid accepts.
     */
    public List<String> getValidIdList() {
        return mValidIdList;
    }

    public List<String> getInvalidIdList() {
        return mInvalidIdList;
    }


    //--------------------------------有效ID----------------------------------------

    public void setLogIdValidFilter(String... validIds) {
        //保存log
        setLog(true);

        //添加有效ID
        mValidIdList.clear();
        filter(mValidIdList, validIds);

        //删除无效ID
        for (String logId : mValidIdList) {
            // Only exact matches are removed: setting valid "0601" leaves an invalid "06" in
            // place, and since isLogValid checks invalid prefixes first, "0601..." IDs are still
            // rejected.
            mInvalidIdList.remove(logId);
        }

    }

    public void setLogIdInvalidFilter(String... invalidIds) {
        //保存log
        setLog(true);

        //添加无效ID
        mInvalidIdList.clear();
        filter(mInvalidIdList, invalidIds);

        //删除有效ID
        for (String logId : mInvalidIdList) {
            mValidIdList.remove(logId);
        }
    }


    /**
     * Trims each ID and drops empty or odd-length ones. It then cuts at the first byte-aligned "00": "0600"
     * keeps "06" and "0601" stays whole, while "00" and "0001" are dropped.
     */
    private void filter(List<String> list, String[] logID) {
        for (String str : logID) {
            str = str.trim();
            if (!TextUtils.isEmpty(str) && str.length() % 2 == 0) {
                int index = str.indexOf("00");
                // An odd index means the zeros straddle two bytes and are skipped: in "1002" the
                // "00" at index 1 is ignored, the next search from index 2 finds none, and the
                // whole ID is kept.
                while (index != -1 && index % 2 != 0) {
                    index = str.indexOf("00", index + 1);
                }
                if (index != -1) {
                    String temp = str.substring(0, index);
                    if (!TextUtils.isEmpty(temp)) {
                        list.add(temp);
                    }
                } else {
                    list.add(str);
                }
            }
        }
    }

    public boolean isLogValid(String logId) {
        //匹配有效
        if (logId == null) {
            return true;
        }

        //匹配无效
        if (!mInvalidIdList.isEmpty()) {
            //包含无效ID
            for (String invalidId : mInvalidIdList) {
                // Invalid prefixes win over valid ones, so an ID matching both lists is rejected.
                if (logId.startsWith(invalidId)) {
                    return false;
                }
            }
        }

        // With no valid prefixes, every ID that escaped the invalid list passes; otherwise it
        // needs a matching prefix, e.g. valid ["06"] accepts "0601" but rejects "0301".
        if (mValidIdList.isEmpty()) {
            //无匹配
            return true;
        } else {
            //包含有效ID
            for (String validId : mValidIdList) {
                if (logId.startsWith(validId)) {
                    return true;
                }
            }
        }
        return false;
    }


}
