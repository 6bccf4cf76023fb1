/*
 * Builds JSON reply strings with fastjson. successfulJson wraps any payload in a ReturnData marked
 * successful with error code 200, and failedJson carries the caller's code and message with
 * success false. The last two methods hand objects and text straight to fastjson.
 */
package com.ralravex.dashcam.deviceserver.utils;

import com.alibaba.fastjson.JSON;
import com.ralravex.dashcam.deviceserver.model.ReturnData;

import java.lang.reflect.Type;

public class JsonUtils {
    public JsonUtils() {
    }

    public static String successfulJson(Object obj) {
        ReturnData<Object> returnData = new ReturnData();
        returnData.setSuccess(true);
        returnData.setErrorCode(200);
        returnData.setData(obj);
        return JSON.toJSONString(returnData);
    }

    /**
     * Only the code and message are set here, so data stays unset on failure replies, just as
     * errorMsg stays unset on success replies.
     */
    public static String failedJson(int code, String msg) {
        ReturnData returnData = new ReturnData();
        returnData.setSuccess(false);
        returnData.setErrorCode(code);
        returnData.setErrorMsg(msg);
        return JSON.toJSONString(returnData);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T parseJson(String json, Type valueType) {
        return JSON.parseObject(json, valueType);
    }
}
