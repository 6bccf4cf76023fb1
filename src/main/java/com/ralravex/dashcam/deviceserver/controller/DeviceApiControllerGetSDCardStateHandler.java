/*
 * Answers one mapped HTTP request with the SD card state object returned by the host controller's
 * getSDCardState. The framework creates the handler with the host and mapping data and then calls
 * onHandle for each matching request. No request parameters are read, so the result depends only
 * on the controller's state at the moment of the call.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;

import com.ralravex.dashcam.mobile_protocol.SDCardState;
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

public final class DeviceApiControllerGetSDCardStateHandler extends MappingHandler {

    /**
     * Host controller passed in at construction. onHandle casts it to DeviceApiController on every
     * call, so a host of another type fails there with ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerGetSDCardStateHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        // Unlike the String-returning handlers, this one gets back an SDCardState object, and
        // turning it into response bytes is left to the framework's output handling.
        SDCardState body = ((DeviceApiController)mHost).getSDCardState();

        // The true flag makes the framework treat the object as a REST body rather than as a view
        // name.
        return new ObjectView(true, body);
    }
}
