/*
 * Base for incoming TrackAir messages. It holds the password checker and the parameter saver,
 * which the caller must set, plus a query flag and encode state. Most methods return empty or null
 * defaults. checkParams runs the password check and adds a format rule for AT messages.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.utils.base.ICheckPwd;
import com.ralravex.dashcam.device.executetask.utils.base.ISaveParam;

import java.util.List;

abstract public class BaseInMessage extends BaseTrackAirMessage {
    /**
     * Must be assigned before checkParams runs. Otherwise the call throws NullPointerException.
     */
    public ICheckPwd checkPwd;
    public ISaveParam saveParam;
    public boolean isQuery = false;
    public Object curEncodeParamValue;
    public Object encodeParamArgForALC;

    public Object getEncodeParamArgForALC() {
        return null;
    }

    public String[] getParamsKeys() {
        return new String[]{};
    }

    public Integer getPrimaryKeyIndexForMultiple() {
        return null;
    }

    public Integer getPrimaryKeyIndexForMultiple2() {
        return null;
    }

    public List<Object> getMultipleEncodeParam() {
        return null;
    }

    public List<Integer> getParamsIndexCanBeEmpty() {
        return null;
    }

    //获取已经检查过的params值
    public String[] getParamsValues() {
        return params;
    }

    /**
     * Runs checkPwd first. AT messages must then also end with a password of exactly 4 characters
     * that matches the range 0 to FFFF. An empty array that passes checkPwd would throw when the
     * last element is read.
     */
    public boolean checkParams(String[] params) {
        boolean res = checkPwd.checkPwd(params);
        if (res && this instanceof BaseAtMessage) {
            String pwd = params[params.length - 1];
            res = pwd.length() == 4 && MatcherUtil.matchesRange0_FFFF(pwd);
        }
        return res;

    }

    @Override
    public String[] encodeParams() {
        return null;
    }

    /**
     * Some of the instructions can wait one when the message timeout
     *
     * @return ms,if return 0, not wait.
     */
    public int waitABitWhenMtRead() {
        return 0;
    }


    public boolean isNeedPost() {
        return false;
    }

}
