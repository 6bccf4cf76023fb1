/*
 * Decodes the request body into a List of UserInfo and passes it to the list-taking overload of
 * the host controller's jsonBody, returning the resulting list as a REST-style ObjectView. The
 * body is read only for methods that allow one and is converted by the MessageConverter from the
 * request's attributes using the body's own content type. A missing converter, a missing body or a
 * null result ends in BodyMissingException before the controller runs.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;

import com.yanzhenjie.andserver.error.BodyMissingException;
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
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.MediaType;
import com.yanzhenjie.andserver.util.TypeWrapper;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

public final class TestControllerJsonBodyHandler1 extends MappingHandler {

    private Object mHost;

    public TestControllerJsonBodyHandler1(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        // GET and other methods without a body leave tmp2 null, which leads to
        // BodyMissingException below.
        if (method.allowBody()) {
            tmp2 = request.getBody();
        }
        Map<String, String> pathVariableMap = getPathVariable(path);
        java.util.List<com.ralravex.dashcam.deviceserver.model.UserInfo> user;
        if (tmp != null && tmp2 != null) {
            // A class literal cannot express List<UserInfo>; the anonymous TypeWrapper keeps the
            // element type inside the reflective Type given to the converter.
            Type type = new TypeWrapper<java.util.List<com.ralravex.dashcam.deviceserver.model.UserInfo>>() {}.getType();
            MessageConverter ms = (MessageConverter) tmp;
            RequestBody tmp3 = (RequestBody) tmp2;
            InputStream tmp4 = tmp3.stream();
            MediaType ct = tmp3.contentType();
            // Conversion uses the stream together with the Content-Type the client sent with the
            // body.
            user = (java.util.List<com.ralravex.dashcam.deviceserver.model.UserInfo>) ms.convert(tmp4, ct, type);
        } else {
            user = null;
        }
        // Only a null list is rejected; an empty list is non-null and is passed to the controller
        // as is.
        if (user == null) {
            throw new BodyMissingException();
        }
        java.util.List<com.ralravex.dashcam.deviceserver.model.UserInfo> b = (java.util.List<com.ralravex.dashcam.deviceserver.model.UserInfo>) (user);
        // The List-typed argument selects the list overload of jsonBody at compile time rather
        // than the single-UserInfo one.
        java.util.List<com.ralravex.dashcam.deviceserver.model.UserInfo> res = ((TestController) mHost).jsonBody(b);
        // true makes the returned list the response body rather than a view name.
        return new ObjectView(true, res);
    }
}
