/*
 * Handles the video thumbnail request by requiring a videoPath value and passing it to the host
 * controller's get_video_thumbnail_info. Unlike the String-returning handlers, the controller here
 * returns a ResponseBody, which is wrapped in an ObjectView for the framework to write out. A
 * request with no videoPath is rejected with ParamMissingException before the controller is
 * called.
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
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

public final class DeviceApiControllerGet_video_thumbnail_infoHandler extends MappingHandler {

    /**
     * Host controller kept from construction. It is cast to DeviceApiController on each request,
     * so a host of another type makes onHandle throw ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerGet_video_thumbnail_infoHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        // videoPath is read with getQuery, not the getParameter call the sibling handlers use, so
        // it is looked up in the URL query string, for example "?videoPath=a.mp4".
        String videoPath = request.getQuery("videoPath");
        // Both an absent and an empty videoPath count as missing, and the request stops here
        // without reaching the controller.
        if (TextUtils.isEmpty(videoPath))
            throw new ParamMissingException("videoPath");
        String convertervideoPath = null;
        try {
            // videoPath is already a non-empty String here, so String.valueOf returns the same
            // text.
            convertervideoPath = String.valueOf(videoPath);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        // The controller builds the ResponseBody, so the content type and the bytes sent come from
        // the controller, not from this handler.
        ResponseBody get_video_thumbnail_info = ((DeviceApiController)mHost).get_video_thumbnail_info(convertervideoPath);

        // The true flag has the framework write the ResponseBody as the response rather than
        // treating it as a view.
        return new ObjectView(true, get_video_thumbnail_info);
    }
}
