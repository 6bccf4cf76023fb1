/*
 * Passes the multipart part named "avatar" to TestController.upload, which stores it under the
 * server root and returns the stored path as the response body. A request that was not parsed as
 * multipart, or that has no such part, is rejected with ParamMissingException before the
 * controller runs. The multipart limits set in AppConfig govern how the part was parsed.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.content.Context;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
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

import java.util.Map;

/**
 * Requires a multipart file part named "avatar" and passes it to TestController.upload.
 */
public final class TestControllerUploadHandler extends MappingHandler {

    /**
     * The controller given to the constructor, cast to TestController on each call.
     */
    private Object mHost;

    public TestControllerUploadHandler(Object controller, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(controller, mapping, addition, crossOrigin);
        mHost = controller;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object tmp = null;
        Object messageConverter = request.getAttribute("http.message.converter");
        if (messageConverter != null && messageConverter instanceof MessageConverter) {
            tmp = (MessageConverter) messageConverter;
        }
        Object tmp1 = null;
        // tmp1 stays null unless the framework parsed the request as multipart, for example when a
        // plain form post arrives instead.
        if (request instanceof MultipartRequest) {
            tmp1 = (MultipartRequest) request;
        }
        Object tmp2 = null;
        if (method.allowBody()) {
            tmp2 = request.getBody();
        }
        Map<String, String> pathVariableMap = getPathVariable(path);
        MultipartFile avatar = null;
        if (tmp1 != null) {
            avatar = ((MultipartRequest) tmp1).getFile("avatar");
        }
        // A request that is not multipart and one that lacks the avatar part both end here as
        // ParamMissingException("avatar").
        if (avatar == null) {
            throw new ParamMissingException("avatar");
        }
        // An IOException thrown while upload writes the file leaves onHandle; AppExceptionResolver
        // answers it with 500, because it is not an HttpException.
        final String res = ((TestController) mHost).upload(avatar);
        return new ObjectView(true, res);
    }
}
