/*
 * Logs each incoming request before its handler runs, writing its path, HTTP method and parameters
 * as three info lines, then lets dispatch continue.
 */
package com.ralravex.dashcam.deviceserver.component;

import com.ralravex.dashcam.deviceserver.utils.JsonUtils;
import com.ralravex.dashcam.deviceserver.utils.Logger;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

/**
 * Logs path, method and parameters of each request; it never stops one.
 */
public class LoggerInterceptor implements HandlerInterceptor {

    @Override
    public boolean onIntercept(HttpRequest request, HttpResponse response, RequestHandler handler) {
        Logger.i("Path: " + request.getPath());
        Logger.i("Method: " + request.getMethod().value());
        Logger.i("Param: " + JsonUtils.toJsonString(request.getParameter()));
        // Returning false passes the request on to the handler; returning true would treat it as
        // already answered.
        return false;
    }
}
