/*
 * Serves the RTMP state update request by reading six request parameters, converting each to the
 * type the controller method takes, and passing them to DeviceApiController.updateRTMPState. Every
 * parameter is required. An absent or empty value stops the request with ParamMissingException
 * naming that parameter, and a failed conversion is wrapped in ParamValidateException. Parameters
 * are checked in a fixed order, so only the first missing one is reported: a request lacking both
 * rtmpUrl and cameraId fails on rtmpUrl. The controller's string result goes back as the response
 * body.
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
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.Map;

public final class DeviceApiControllerUpdateRTMPStateHandler extends MappingHandler {
    /**
     * Controller this handler calls into. It is kept as Object and cast to DeviceApiController on
     * each request, so a host of any other type fails with ClassCastException only when a request
     * arrives.
     */
    private Object mHost;

    public DeviceApiControllerUpdateRTMPStateHandler(Object host, Mapping mapping,
                                              Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();

        Object messageConverterObject = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = null;
        if (messageConverterObject != null && messageConverterObject instanceof MessageConverter) {
            messageConverter = (MessageConverter) messageConverterObject;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody body = null;
        // The body is fetched only for methods that allow one; for a GET it stays null.
        if (method.allowBody()) {
            body = request.getBody();
        }

        Map<String, String> pathVariable = this.getPathVariable(path);

        java.lang.String $rtmpUrl;
        String rtmpUrl = request.getParameter("rtmpUrl");
        // TextUtils.isEmpty treats null and an empty string alike, so a request sending rtmpUrl=
        // with no value is rejected just as one that omits the key.
        if (TextUtils.isEmpty(rtmpUrl))
            throw new ParamMissingException("rtmpUrl");
        else {
            try {
                $rtmpUrl = String.valueOf(rtmpUrl);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        Integer $cameraId;
        String cameraId = request.getParameter("cameraId");
        if (TextUtils.isEmpty(cameraId))
            throw new ParamMissingException("cameraId");
        else {
            try {
                // Integer.valueOf throws NumberFormatException for input such as cameraId=front or
                // a number beyond the int range, and that surfaces as ParamValidateException;
                // cameraId=2 yields 2.
                $cameraId = Integer.valueOf(cameraId);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        Boolean $start;
        String start = request.getParameter("start");
        if (TextUtils.isEmpty(start))
            throw new ParamMissingException("start");
        else {
            try {
                // Boolean.valueOf never throws. It yields true only for "true" in any letter case,
                // so start=yes or start=1 is read as false rather than rejected.
                $start = Boolean.valueOf(start);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        java.lang.String $pushingAudio;
        String pushingAudio = request.getParameter("pushingAudio");
        if (TextUtils.isEmpty(pushingAudio))
            throw new ParamMissingException("pushingAudio");
        else {
            try {
                $pushingAudio = String.valueOf(pushingAudio);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        java.lang.String $pushingTimeout;
        String pushingTimeout = request.getParameter("pushingTimeout");
        if (TextUtils.isEmpty(pushingTimeout))
            throw new ParamMissingException("pushingTimeout");
        else {
            try {
                // pushingAudio and pushingTimeout are passed on as the raw strings received, so
                // their format is not checked in this handler.
                $pushingTimeout = String.valueOf(pushingTimeout);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        java.lang.String $serialNumber;
        String serialNumber = request.getParameter("serialNumber");
        if (TextUtils.isEmpty(serialNumber))
            throw new ParamMissingException("serialNumber");
        else {
            try {
                $serialNumber = String.valueOf(serialNumber);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

        String value = ((DeviceApiController) mHost).updateRTMPState($rtmpUrl, $cameraId, $start, $pushingAudio, $pushingTimeout, $serialNumber);

        // The true flag sends the controller's string as the response body itself rather than
        // resolving it as a view name.
        return new ObjectView(true, value);
    }
}
