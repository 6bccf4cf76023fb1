/*
 * Adapts one request to TestController.modify. It reads userId from the matched path, and sex and
 * age from the request parameters. A missing or empty value is rejected with the framework's
 * path-missing or param-missing exception, and a conversion failure is wrapped as
 * ParamValidateException. Each of these therefore reaches AppExceptionResolver instead of the
 * controller. The controller's string is returned as an ObjectView.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.error.PathMissingException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.Map;

/**
 * Reads the path variable "userId" and the required "sex" and "age" parameters and passes them to
 * TestController.modify.
 */
public final class TestControllerModifyHandler extends MappingHandler {

    /**
     * The controller passed to the constructor, cast to TestController on each call.
     */
    private Object mHost;

    public TestControllerModifyHandler(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        // The Addition handed to MappingHandler is what LoginInterceptor later reads through
        // getAddition.
        super(controller, mapping, addition, crossOrigin);
        mHost = controller;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object tmp = null;
        Object messageConverter = request.getAttribute("http.message.converter");
        if (messageConverter != null && messageConverter instanceof MessageConverter) {
            tmp = (MessageConverter) messageConverter;
        }
        Object tmp1 = null;
        if (request instanceof MultipartRequest) {
            tmp1 = (MultipartRequest) request;
        }
        Object tmp2 = null;
        if (method.allowBody()) {
            tmp2 = request.getBody();
        }
        // Matches the request path against this handler's mapping: a {userId} segment with path
        // /user/42 gives userId = 42.
        Map<String, String> pathVariableMap = getPathVariable(path);
        String userId;
        String tmp3 = pathVariableMap.get("userId");
        // An empty segment counts as absent, so the route fails with PathMissingException rather
        // than passing an empty id.
        if (TextUtils.isEmpty(tmp3)) {
            throw new PathMissingException("userId");
        }
        try {
            userId = String.valueOf(tmp3);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        String sex;
        String tmp4 = request.getParameter("sex");
        if (TextUtils.isEmpty(tmp4)) {
            throw new ParamMissingException("sex");
        }
        try {
            sex = String.valueOf(tmp4);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        int age;
        String tmp5 = request.getParameter("age");
        // An empty age is reported as missing, not as invalid; only a present value reaches
        // parseInt.
        if (TextUtils.isEmpty(tmp5)) {
            throw new ParamMissingException("age");
        }
        try {
            // parseInt accepts only an optional sign and decimal digits: "30" gives 30, while
            // "30.5", " 30" or "99999999999" throw NumberFormatException, which becomes
            // ParamValidateException.
            age = Integer.parseInt(tmp5);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        final String res = ((TestController) mHost).modify(userId, sex, age);
        // The true flag marks the string as the response body rather than a view name.
        return new ObjectView(true, res);
    }
}
