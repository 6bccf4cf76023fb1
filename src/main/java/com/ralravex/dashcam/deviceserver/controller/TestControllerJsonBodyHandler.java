/*
 * Decodes the request body into a UserInfo with the MessageConverter stored in the request's
 * attributes and passes it to the host controller's jsonBody method, returning the resulting
 * UserInfo as a REST-style ObjectView. The body is read only for HTTP methods that allow one, and
 * it is converted using the content type the body declares. A missing converter, a missing body or
 * a null conversion result ends in BodyMissingException before the controller is called.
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

public final class TestControllerJsonBodyHandler extends MappingHandler {

    private Object mHost;

    public TestControllerJsonBodyHandler(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
            // For a method such as GET, allowBody() is false, tmp2 stays null and the request ends
            // in BodyMissingException below.
            tmp2 = request.getBody();
        }
        Map<String, String> pathVariableMap = getPathVariable(path);
        com.ralravex.dashcam.deviceserver.model.UserInfo user;
        // Both the converter and the body must be present; otherwise user is set to null and
        // rejected below.
        if (tmp != null && tmp2 != null) {
            // The anonymous TypeWrapper subclass captures the UserInfo type as a reflective Type
            // for the converter.
            Type type = new TypeWrapper<com.ralravex.dashcam.deviceserver.model.UserInfo>() {}.getType();
            MessageConverter ms = (MessageConverter) tmp;
            RequestBody tmp3 = (RequestBody) tmp2;
            InputStream tmp4 = tmp3.stream();
            MediaType ct = tmp3.contentType();
            // The stream is handed to the converter with the Content-Type the client declared; the
            // cast expects the converter to return a UserInfo for this Type.
            user = (com.ralravex.dashcam.deviceserver.model.UserInfo) ms.convert(tmp4, ct, type);
        } else {
            user = null;
        }
        // Only a null result is rejected here; a successfully converted object is passed on
        // without further validation.
        if (user == null) {
            throw new BodyMissingException();
        }
        com.ralravex.dashcam.deviceserver.model.UserInfo b = (com.ralravex.dashcam.deviceserver.model.UserInfo) (user);
        com.ralravex.dashcam.deviceserver.model.UserInfo res = ((TestController) mHost).jsonBody(b);
        return new ObjectView(true, res);
    }
}
