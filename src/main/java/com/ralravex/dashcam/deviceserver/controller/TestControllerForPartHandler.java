/*
 * Binds a UserInfo from a multipart request and passes it to the host controller's forPart method,
 * returning the result as a REST-style ObjectView. The value comes from a file part named "user"
 * if one exists, otherwise from a form field of the same name, and either way it is decoded by the
 * MessageConverter stored in the request's attributes. A request that is not multipart, has no
 * converter, or yields no UserInfo is rejected with ParamMissingException before the controller
 * runs.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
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
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.MediaType;
import com.yanzhenjie.andserver.util.TypeWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

public final class TestControllerForPartHandler extends MappingHandler {

    private Object mHost;

    public TestControllerForPartHandler(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        com.ralravex.dashcam.deviceserver.model.UserInfo user;
        // Both a converter and a multipart request are required; a plain form or raw-body request
        // takes the else branch and ends in ParamMissingException("user").
        if (tmp != null && tmp1 != null) {
            // The anonymous TypeWrapper subclass captures the UserInfo type as a reflective Type
            // for the converter.
            Type type = new TypeWrapper<com.ralravex.dashcam.deviceserver.model.UserInfo>() {}.getType();
            user = null;
            MultipartRequest tmp3 = (MultipartRequest) tmp1;
            MultipartFile tmp4 = tmp3.getFile("user");
            if (tmp4 != null) {
                MessageConverter ms = (MessageConverter) tmp;
                InputStream tmp5 = tmp4.getStream();
                MediaType ct = tmp4.getContentType();
                // The file part is decoded using the content type that the part itself declares in
                // the multipart body.
                user = ms.convert(tmp5, ct, type);
            }
            // Fallback runs when there is no "user" file part or when the converter returned null
            // for it.
            if (user == null) {
                String str = tmp3.getParameter("user");
                if (!TextUtils.isEmpty(str)) {
                    MessageConverter ms = (MessageConverter) tmp;
                    // getBytes() encodes with the platform default charset, and the text is always
                    // labelled TEXT_PLAIN whatever the client sent; an empty field such as user=
                    // skips conversion and leads to ParamMissingException.
                    InputStream is = new ByteArrayInputStream(str.getBytes());
                    user = ms.convert(is, MediaType.TEXT_PLAIN, type);
                }
            }
        } else {
            user = null;
        }
        if (user == null) {
            throw new ParamMissingException("user");
        }
        com.ralravex.dashcam.deviceserver.model.UserInfo b = (user);
        com.ralravex.dashcam.deviceserver.model.UserInfo res = ((TestController) mHost).forPart(b);
        return new ObjectView(true, res);
    }
}
