/*
 * Handles one mapped HTTP request by returning the String from the host controller's
 * get_camera_state as the response body. The framework builds the handler with the host and
 * mapping data and calls onHandle for each matching request. No query or form values are read, so
 * every call reaches the controller with no arguments.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;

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

public final class DeviceApiControllerGet_camera_stateHandler extends MappingHandler {

    /**
     * Host controller kept from construction. It is cast to DeviceApiController on each request,
     * so a host of another type makes onHandle throw ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerGet_camera_stateHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable { 
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object converter = request.getAttribute("http.message.converter");
        if (converter != null && converter instanceof MessageConverter) {
            MessageConverter messageConverter = (MessageConverter) converter;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        if (method.allowBody()) {
            request.getBody();
        }

        getPathVariable(path);
        // Any exception from the controller propagates unchanged, because onHandle has no handler
        // of its own around this call.
        String get_camera_state = ((DeviceApiController)mHost).get_camera_state();

        // The true flag makes the framework write the String as the response body instead of
        // resolving it as a view name.
        return new ObjectView(true, get_camera_state);
    }
}
