/*
 * Serves the delete_file route. It requires a non-empty filesBeDelete request parameter and passes
 * that JSON text unchanged to deleteFiles on the shared controller. The controller's "success" or
 * "error" string is returned as the response body. A missing or empty parameter raises
 * ParamMissingException before the controller is reached.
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

public final class DeviceApiControllerDeleteFilesHandler extends MappingHandler {

    /**
     * The controller instance handed in by the adapter, cast to DeviceApiController on each
     * request.
     */
    private Object mHost;

    public DeviceApiControllerDeleteFilesHandler(Object owner, Mapping mapping, Addition addition, CrossOrigin origin) {
        super(owner, mapping, addition, origin);
        mHost = owner;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object messageConverter = request.getAttribute("http.message.converter");
        if (messageConverter == null || !(messageConverter instanceof MessageConverter)) {
            messageConverter = null;
        } else {
            messageConverter = (MessageConverter) messageConverter;
        }
        Object multipartBody = null;
        if (request instanceof MultipartRequest) {multipartBody = (MultipartRequest) request;
        }
        Object body = null;
        if (method.allowBody()) {body = request.getBody();
        }

        getPathVariable(path);
        // The file list is taken from the request parameters rather than parsed from the body,
        // even though the route is POST.
        String filesBeDeleteValue = request.getParameter("filesBeDelete");
        if (TextUtils.isEmpty(filesBeDeleteValue)) {
            throw new ParamMissingException("filesBeDelete");
        } else {
            String filesBeDelete;
            try {
                filesBeDelete = String.valueOf(filesBeDeleteValue);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }

            String result = ((DeviceApiController)mHost).deleteFiles(filesBeDelete);
            // The true flag marks the string as the response body itself, so it is written out
            // through the message converter rather than treated as a view.
            return new ObjectView(true, result);}
    }
}
