package com.ralravex.dashcam.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A small HTTP client: GET, or POST of form fields, answered as text.
 */
public final class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Long enough for a request that waits on slow work, e.g. formatting the TF card.
     */
    private static final int READ_TIMEOUT = 60000;

    private HttpUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * onSuccess gets the body of a 200 answer; onFaileure gets the HTTP status with the body, or -1
     * with the error when no answer came.
     */
    public interface StringCallback {
        void onSuccess(String result);

        void onFaileure(int code, Exception e);
    }

    /**
     * With isSync the request runs on the caller's thread and the callback has run when this
     * returns; else both run on a pool thread.
     */
    public static void get(String url, Map<String, String> headers, StringCallback callback, boolean isSync) {
        Runnable request = () -> execute("GET", url, null, headers, callback);
        if (isSync) {
            request.run();
        } else {
            com.blankj.utilcode.util.ThreadUtils.getIoPool().execute(request);
        }
    }

    /**
     * Sends params form-encoded, on a pool thread.
     */
    public static void post(String url, Map<String, String> params, Map<String, String> headers, StringCallback callback) {
        com.blankj.utilcode.util.ThreadUtils.getIoPool().execute(() -> execute("POST", url, params, headers, callback));
    }

    private static void execute(String method, String url, Map<String, String> params,
                                Map<String, String> headers, StringCallback callback) {
        final int code;
        final String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (params != null) {
                byte[] form = encode(params).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                connection.setFixedLengthStreamingMode(form.length);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(form);
                }
            }
            code = connection.getResponseCode();
            InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = read(is);
        } catch (Exception e) {
            LoggerUtil.w("06", TAG, method + " " + url + " failed: " + e);
            callback.onFaileure(-1, e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (code == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(body);
        } else {
            callback.onFaileure(code, new IOException("HTTP " + code + ": " + body));
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        }
    }
}
