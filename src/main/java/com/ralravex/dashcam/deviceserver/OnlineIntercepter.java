/*
 * Admits one remote client at a time based on the clientId header. Returning true stops the
 * request with a 301 "Camera Busy" JSON body, and false lets it reach its handler. Thumbnail and
 * /storage paths, and the LocalRequest id, skip the check. Another client takes over once the
 * current one has sent no request for more than five seconds.
 */
package com.ralravex.dashcam.deviceserver;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.deviceserver.utils.JsonUtils;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

public class OnlineIntercepter implements HandlerInterceptor {
    private String curOnlineClientId;
    /**
     * Last request time per client id in elapsedRealtime milliseconds; it is cleared when another
     * client takes over.
     */
    private Map<String, Long> cIdLastTimeMap = new HashMap<>();
    @Override
    public boolean onIntercept(HttpRequest request, HttpResponse response, RequestHandler handler) throws Exception {
        if ("/device/get_video_thumbnail_info".equals(request.getPath()) || request.getPath().startsWith("/storage")) {
            return false;
        }
        String key = "clientId";
        String cId = request.getHeader(key);
        // A request without a clientId header is rejected with the same busy reply.
        if (TextUtils.isEmpty(cId)) {
            response.setBody(new JsonBody(JsonUtils.failedJson(301, "Camera Busy")));
            return true;
        }

        if ("LocalRequest".equals(cId)) {
            return false;
        }
        // Each remote request refreshes its client's time, so the current owner keeps the slot
        // while it keeps sending requests.
        cIdLastTimeMap.put(cId, SystemClock.elapsedRealtime());
        if (TextUtils.isEmpty(curOnlineClientId)) {
            Log.i("Gene.Server", "curOnlineClientId " + curOnlineClientId);
            curOnlineClientId = cId;
            return false;
        } else {
            if (cId.equals(curOnlineClientId)) {
                Log.i("Gene.Server", "curOnlineClientId " + curOnlineClientId);
                return false;
            } else {
                Long time = cIdLastTimeMap.get(curOnlineClientId);
                // If owner A was last seen at 10000 ms, client B is rejected at 14000 (4000 ≤
                // 5000) and takes over at 15001 (5001 > 5000), which leaves the map holding only
                // B.
                if (SystemClock.elapsedRealtime() - time > 5000L) { // 5s
                    cIdLastTimeMap.clear();
                    curOnlineClientId = cId;
                    cIdLastTimeMap.put(cId, SystemClock.elapsedRealtime());

                    Log.i("Gene.Server", "curOnlineClientId " + curOnlineClientId);
                    return false;
                }
            }
        }
        response.setBody(new JsonBody(JsonUtils.failedJson(301, "Camera Busy")));
        Log.i("Gene.Server", "curOnlineClientId " + curOnlineClientId);
        return true;
    }
}
