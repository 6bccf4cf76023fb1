/*
 * Serves the video file listing request by collecting six optional filters and paging values from
 * the request parameters and passing them in a fixed order to the host controller's
 * get_video_files_info. The three text filters default to an empty string, and count and offset
 * default to -1 when absent. Only count and offset are parsed, so they are the only values that
 * can fail validation. The controller's String result is returned as the response body.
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

public final class DeviceApiControllerGet_video_files_infoHandler extends MappingHandler {

    /**
     * Host controller stored at construction. It is cast to DeviceApiController on every request,
     * so a host of another type fails there with ClassCastException.
     */
    private Object mHost;

    public DeviceApiControllerGet_video_files_infoHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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
        String timeType = request.getParameter("time_type");
        // A missing or empty time_type becomes an empty string, so the controller always receives
        // a non-null value. The same rule applies to event_type, camera_type and
        // videoRelativePathOfSDCard below.
        if (TextUtils.isEmpty(timeType))
            timeType = "";
        String convertertimeType = null;
        try {
            convertertimeType = String.valueOf(timeType);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String eventType = request.getParameter("event_type");
        // The request parameter is event_type with an underscore, while the local variable is
        // camelCase. Clients must use the underscored name for the value to be picked up.
        if (TextUtils.isEmpty(eventType))
            eventType = "";
        String convertereventType = null;
        try {
            convertereventType = String.valueOf(eventType);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String cameraType = request.getParameter("camera_type");
        if (TextUtils.isEmpty(cameraType))
            cameraType = "";
        String convertercameraType = null;
        try {
            convertercameraType = String.valueOf(cameraType);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String count = request.getParameter("count");
        // When count is absent or empty it becomes -1. The handler itself gives -1 no further
        // meaning and passes it to the controller as is.
        if (TextUtils.isEmpty(count))
            count = "-1";
        Integer converteredCount = null;
        try {
            // Integer.valueOf accepts signed decimal ints only. For example, "20" gives 20 and
            // "-1" gives -1, but "1.5" or "twenty" throw and are reported as
            // ParamValidateException.
            converteredCount = Integer.valueOf(count);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String offset = request.getParameter("offset");
        // offset follows the same rule as count: an absent or empty value becomes -1. So
        // "?count=20" alone reaches the controller as count 20 and offset -1.
        if (TextUtils.isEmpty(offset))
            offset = "-1";
        Integer converteredOffset = null;
        try {
            // Parsing runs in parameter order, so a bad count is reported before offset is even
            // read.
            converteredOffset = Integer.valueOf(offset);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        String videoRelativePathOfSDCard = request.getParameter("videoRelativePathOfSDCard");
        // Unlike the other parameters, videoRelativePathOfSDCard uses a camelCase request name, so
        // clients must send that exact spelling.
        if (TextUtils.isEmpty(videoRelativePathOfSDCard))
            videoRelativePathOfSDCard = "";
        String convertervideoRelativePathOfSDCard = null;
        try {
            convertervideoRelativePathOfSDCard = String.valueOf(videoRelativePathOfSDCard);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }
        // The arguments are passed positionally as time type, event type, camera type, count,
        // offset and relative path. Reordering them here would silently swap values between
        // same-typed parameters, because the compiler cannot catch a swap of two Strings or two
        // Integers.
        String get_video_files_info = ((DeviceApiController)mHost).get_video_files_info(convertertimeType, convertereventType, convertercameraType, converteredCount, converteredOffset, convertervideoRelativePathOfSDCard);

        // The true flag tells the framework to write the String as the response body.
        return new ObjectView(true, get_video_files_info);
    }
}
