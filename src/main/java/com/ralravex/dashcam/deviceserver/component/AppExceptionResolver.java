package com.ralravex.dashcam.deviceserver.component;

import com.ralravex.dashcam.deviceserver.utils.JsonUtils;
import com.ralravex.dashcam.deviceserver.utils.Logger;
import com.yanzhenjie.andserver.error.HttpException;
import com.yanzhenjie.andserver.framework.ExceptionResolver;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.StatusCode;

/**
 * Turns every exception of a route into the failure envelope, with the HTTP status of the
 * exception (500 for any other throwable) as status and errorCode.
 */
public class AppExceptionResolver implements ExceptionResolver {

    @Override
    public void onResolve(HttpRequest request, HttpResponse response, Throwable e) {
        Logger.e("Request " + request.getPath() + " failed: " + e);
        if (e instanceof HttpException) {
            response.setStatus(((HttpException) e).getStatusCode());
        } else {
            response.setStatus(StatusCode.SC_INTERNAL_SERVER_ERROR);
        }
        response.setBody(new JsonBody(JsonUtils.failedJson(response.getStatus(), e.getMessage())));
    }
}
