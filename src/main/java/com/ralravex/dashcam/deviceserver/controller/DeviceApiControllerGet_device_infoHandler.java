/*
 * Serves the device-info request: it reads an optional integer parameter,
 * obtainSdCardInfoInterval, fills in a default when it is absent, and passes it to the host
 * controller's get_device_info. The String the controller returns is sent back as the response
 * body. A value that cannot be parsed as an int stops the request with ParamValidateException
 * before the controller is reached.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;
import android.text.TextUtils;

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

public final class DeviceApiControllerGet_device_infoHandler extends MappingHandler {

    /**
     * Host controller given at construction. It is cast to DeviceApiController on every request,
     * so any other host type fails with ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerGet_device_infoHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        String obtainSdCardInfoInterval = request.getParameter("obtainSdCardInfoInterval");
        // TextUtils.isEmpty is true both for a missing parameter (null) and for an empty value, so
        // "?obtainSdCardInfoInterval=" also falls back to the 60000 default.
        if (TextUtils.isEmpty(obtainSdCardInfoInterval))
            obtainSdCardInfoInterval = "60000";
        Integer converteredObtainSdCardInfoInterval = null;
        try {
            // Integer.valueOf accepts only a plain decimal int. For example, "5000" becomes 5000,
            // while "5s", " 5000" with a space, or "3000000000" (above the int range) throw
            // NumberFormatException.
            converteredObtainSdCardInfoInterval = Integer.valueOf(obtainSdCardInfoInterval);
        } catch (Throwable e) {
            // The parse failure is wrapped so that the framework reports a parameter validation
            // error instead of a raw NumberFormatException.
            throw new ParamValidateException(e);
        }
        // The value passed here is never null: it is either the parsed request value or the 60000
        // default.
        String get_device_info = ((DeviceApiController)mHost).get_device_info(converteredObtainSdCardInfoInterval);

        return new ObjectView(true, get_device_info);
    }
}
