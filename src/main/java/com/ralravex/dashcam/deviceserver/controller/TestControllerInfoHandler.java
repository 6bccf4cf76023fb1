/*
 * Takes the userId path variable from the matched URL and passes it, together with the raw
 * request, to the host controller's info method, returning the String result as a REST-style
 * ObjectView. getPathVariable extracts variables from the path according to this handler's
 * mapping, and an absent or empty userId stops the request before the controller runs.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;
import android.text.TextUtils;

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

public final class TestControllerInfoHandler extends MappingHandler {

    private Object mHost;

    public TestControllerInfoHandler(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        String userId;
        // The key must match the variable name in the mapping's path pattern; with any other key
        // the lookup reads null and every request fails below.
        String tmp3 = pathVariableMap.get("userId");
        // A null or empty userId raises PathMissingException, not ParamMissingException, so the
        // failure is reported as a path problem.
        if (TextUtils.isEmpty(tmp3)) {
            throw new PathMissingException("userId");
        }
        try {
            // Conversion failures become ParamValidateException; for a String the result is the
            // same text.
            userId = String.valueOf(tmp3);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        // The request is passed along with userId so the controller can read further data from it.
        final String res = ((TestController) mHost).info(userId, request);
        return new ObjectView(true, res);
    }
}
