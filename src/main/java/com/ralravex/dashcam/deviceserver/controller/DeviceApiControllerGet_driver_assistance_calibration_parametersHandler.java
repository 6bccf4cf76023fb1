/*
 * Handles the request for driver-assistance calibration parameters. It requires a non-empty String
 * parameter named params, passes it to the host controller's
 * get_driver_assistance_calibration_parameters, and returns the controller's String as the
 * response body. A request without the parameter is rejected with ParamMissingException before any
 * controller code runs.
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

public final class DeviceApiControllerGet_driver_assistance_calibration_parametersHandler extends MappingHandler {

    /**
     * Host controller from construction. It is cast to DeviceApiController on each call, so a host
     * of another type makes onHandle throw ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerGet_driver_assistance_calibration_parametersHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        String params = request.getParameter("params");
        // Both a missing and an empty params value count as missing, so "?params=" is rejected the
        // same way as a request with no params at all.
        if (TextUtils.isEmpty(params))
            throw new ParamMissingException("params");
        String converteredParams = null;
        try {
            // At this point params is a non-empty String, so String.valueOf returns that same text
            // unchanged, for example "abc" stays "abc".
            converteredParams = String.valueOf(params);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        // The controller receives the raw text exactly as the client sent it. Any parsing or
        // meaning of that text is up to the controller, not this handler.
        String get_driver_assistance_calibration_parameters = ((DeviceApiController)mHost).get_driver_assistance_calibration_parameters(converteredParams);

        // The true flag sends the returned String as a REST body rather than as a view name.
        return new ObjectView(true, get_driver_assistance_calibration_parameters);
    }
}
