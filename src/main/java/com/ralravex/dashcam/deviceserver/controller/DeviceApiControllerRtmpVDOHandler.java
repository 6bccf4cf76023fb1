/*
 * Handles the rtmpVDO request by reading nine required request parameters, converting cameraId to
 * an Integer and start to a Boolean, and passing all of them in a fixed order to the host
 * controller's rtmpVDO. Parameters are checked one after another, so the first missing or empty
 * one ends the request with ParamMissingException naming it. Only cameraId can fail parsing, which
 * raises ParamValidateException. The String the controller returns is sent back as the response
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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

public final class DeviceApiControllerRtmpVDOHandler extends MappingHandler {

    /**
     * Host controller given at construction. It is cast to DeviceApiController on every request,
     * so a host of another type fails there with ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerRtmpVDOHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        String rtmpUrl = request.getParameter("rtmpUrl");
        // Each of the nine parameters is required, and an empty value counts as missing. Because
        // checks run in order, a request missing both rtmpUrl and endTime is reported only as
        // missing rtmpUrl.
        if (TextUtils.isEmpty(rtmpUrl))
            throw new ParamMissingException("rtmpUrl");
        String converterrtmpUrl = null;
        try {
            converterrtmpUrl = String.valueOf(rtmpUrl);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String cameraId = request.getParameter("cameraId");
        if (TextUtils.isEmpty(cameraId))
            throw new ParamMissingException("cameraId");
        Integer convertercameraId = null;
        try {
            // cameraId must be a decimal int. For example, "1" gives 1, while "front" or "1.0"
            // throw and become ParamValidateException.
            convertercameraId = Integer.valueOf(cameraId);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String videoPath = request.getParameter("videoPath");
        if (TextUtils.isEmpty(videoPath))
            throw new ParamMissingException("videoPath");
        String convertervideoPath = null;
        try {
            convertervideoPath = String.valueOf(videoPath);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String start = request.getParameter("start");
        // start is required, yet its value is never rejected: an empty value counts as missing,
        // but any non-empty text is accepted by the Boolean conversion below.
        if (TextUtils.isEmpty(start))
            throw new ParamMissingException("start");
        Boolean converterstart = null;
        try {
            // Boolean.valueOf returns true only for "true" in any letter case and false for every
            // other string. So "1", "yes" or "on" all become false without an error.
            converterstart = Boolean.valueOf(start);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String streamType = request.getParameter("streamType");
        if (TextUtils.isEmpty(streamType))
            throw new ParamMissingException("streamType");
        String converterstreamType = null;
        try {
            converterstreamType = String.valueOf(streamType);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String startTime = request.getParameter("startTime");
        // startTime and endTime are passed to the controller as raw strings. The handler checks
        // neither their format nor their order.
        if (TextUtils.isEmpty(startTime))
            throw new ParamMissingException("startTime");
        String converterstartTime = null;
        try {
            converterstartTime = String.valueOf(startTime);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String endTime = request.getParameter("endTime");
        if (TextUtils.isEmpty(endTime))
            throw new ParamMissingException("endTime");
        String converterendTime = null;
        try {
            converterendTime = String.valueOf(endTime);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String frameNumber = request.getParameter("frameNumber");
        // frameNumber is kept as a String, not parsed as a number, so text such as "abc" passes
        // this handler and reaches the controller unchanged.
        if (TextUtils.isEmpty(frameNumber))
            throw new ParamMissingException("frameNumber");
        String converterframeNumber = null;
        try {
            converterframeNumber = String.valueOf(frameNumber);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String serialNumber = request.getParameter("serialNumber");
        // serialNumber is also passed through as text, so non-numeric values are not rejected
        // here.
        if (TextUtils.isEmpty(serialNumber))
            throw new ParamMissingException("serialNumber");
        String converterserialNumber = null;
        try {
            converterserialNumber = String.valueOf(serialNumber);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        // Arguments go positionally as URL, camera id, video path, start flag, stream type, start
        // time, end time, frame number and serial number. Several neighbours are all Strings, so
        // swapping them here would compile and silently send wrong values.
        String rtmpVDO = ((DeviceApiController)mHost).rtmpVDO(converterrtmpUrl, convertercameraId, convertervideoPath, converterstart, converterstreamType, converterstartTime, converterendTime, converterframeNumber, converterserialNumber);

        // The true flag makes the framework write the String as the response body.
        return new ObjectView(true, rtmpVDO);
    }
}
