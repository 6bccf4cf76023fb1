/*
 * Reads the required "account" and "password" request parameters and passes them, along with the
 * request and response, to the host controller's login method, returning the String result as a
 * REST-style ObjectView. The checks run in a fixed order, account first, so a request missing both
 * fields reports only account. The response object is handed to login as well, so the controller
 * can work with it directly.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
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

public final class TestControllerLoginHandler extends MappingHandler {

    private Object mHost;

    public TestControllerLoginHandler(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        Map<String, String> pathVariableMap = getPathVariable(path);
        String account;
        String tmp3 = request.getParameter("account");
        // A null or empty account, e.g. account= in the query, throws
        // ParamMissingException("account") before password is looked at.
        if (TextUtils.isEmpty(tmp3)) {
            throw new ParamMissingException("account");
        }
        // Conversion failures become ParamValidateException; for a non-empty String the conversion
        // returns the same text.
        try {
            account = String.valueOf(tmp3);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        String password;
        String tmp4 = request.getParameter("password");
        // The same rule applies to password: absent or zero-length fails with
        // ParamMissingException("password"), while a whitespace-only value is not empty and
        // passes.
        if (TextUtils.isEmpty(tmp4)) {
            throw new ParamMissingException("password");
        }
        try {
            password = String.valueOf(tmp4);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        // By this point both account and password are non-empty strings.
        final String res = ((TestController) mHost).login(request, response, account, password);
        return new ObjectView(true, res);
    }
}
