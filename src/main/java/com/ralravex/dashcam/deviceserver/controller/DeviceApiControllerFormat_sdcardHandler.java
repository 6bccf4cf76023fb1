/*
 * Handles one mapped HTTP request by calling format_sdcard on the host controller and sending back
 * its String result as the response body. The server framework builds the handler with a host
 * object and mapping data, then calls onHandle for each matching request. The handler reads no
 * request parameters and passes nothing to the controller, so every request to this mapping causes
 * the same controller call.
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

public final class DeviceApiControllerFormat_sdcardHandler extends MappingHandler {

    /**
     * Controller instance given at construction. It is cast to DeviceApiController on each
     * request, so a host of any other type makes onHandle throw ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerFormat_sdcardHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        // Whatever the controller throws passes straight out of onHandle, because this method
        // catches nothing.
        String format_sdcard = ((DeviceApiController)mHost).format_sdcard();

        // The true flag marks the String as a response body for the framework to write, not as the
        // name of a view.
        return new ObjectView(true, format_sdcard);
    }
}
