/*
 * Serves the driver_assistance_calibration route. It reads three request parameters, checks and
 * converts them, and passes them to driver_assistance_calibration on the shared controller. The
 * controller's JSON string is returned as the response body. type and calibration are required and
 * raise ParamMissingException when missing or empty. calibration must also parse as an integer,
 * otherwise ParamValidateException fails the request before the controller runs.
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

public final class DeviceApiControllerDriver_assistance_calibrationHandler extends MappingHandler {

    /**
     * The controller instance handed in by the adapter, shared with every other route.
     */
    private Object mHost;

    public DeviceApiControllerDriver_assistance_calibrationHandler(Object owner, Mapping mapping, Addition addition, CrossOrigin origin) {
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
        String typeValue = request.getParameter("type");
        if (TextUtils.isEmpty(typeValue)) {
            throw new ParamMissingException("type");
        } else {
            String type;
            try {
                type = String.valueOf(typeValue);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }

            // calibration is required for every type, even type "2", where the controller saves 1
            // and ignores this value.
            String calibrationValue = request.getParameter("calibration");
            if (TextUtils.isEmpty(calibrationValue)) {
                throw new ParamMissingException("calibration");
            } else {
                Integer calibration;
                try {
                    // Integer.valueOf accepts a leading sign but not spaces or decimals, so "-1"
                    // passes and "1.0" is rejected. The boxed value is unboxed at the controller
                    // call.
                    calibration = Integer.valueOf(calibrationValue);
                } catch (Throwable e) {
                    throw new ParamValidateException(e);
                }

                String adasExtrinsicParamsValue = request.getParameter("adasExtrinsicParams");
                // adasExtrinsicParams is optional, and a missing or null one becomes "".
                // isAdasParamInvalid rejects that, so a type "2" request without it gets status 0.
                if (TextUtils.isEmpty(adasExtrinsicParamsValue)) adasExtrinsicParamsValue = "";
                String adasExtrinsicParams;
                try {
                    adasExtrinsicParams = String.valueOf(adasExtrinsicParamsValue);
                } catch (Throwable e) {
                    throw new ParamValidateException(e);
                }

                // The true flag of ObjectView sends the controller's JSON string as the response
                // body.
                String result = ((DeviceApiController)mHost).driver_assistance_calibration(type, calibration, adasExtrinsicParams);
                return new ObjectView(true, result);}
        }
    }
}
