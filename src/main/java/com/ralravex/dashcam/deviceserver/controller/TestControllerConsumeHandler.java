/*
 * Handles the /user/consume route registered in TestControllerAdapter, whose consume rules decide
 * which Content-Type values reach it. It calls TestController.consume with no arguments and
 * returns the resulting string as the response body. Nothing from the request is passed to the
 * controller method; the routing rules alone decide whether it runs.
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
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.Map;

public final class TestControllerConsumeHandler extends MappingHandler {
    /**
     * Held as Object and cast to TestController on each request, so a host of any other type fails
     * there with ClassCastException.
     */
    private Object mHost;

    public TestControllerConsumeHandler(Object host, Mapping mapping,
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
        // The body is read only when the request method allows one; this route is registered for
        // GET, so it stays null.
        if (method.allowBody()) {
            body = request.getBody();
        }

        Map<String, String> pathVariable = this.getPathVariable(path);

        String value = ((TestController) mHost).consume();

        // The true flag sends the string as the response body rather than resolving it as a view
        // name.
        return new ObjectView(true, value);
    }
}
