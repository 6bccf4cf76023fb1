/*
 * Bridges the HTTP server's message conversion to JsonUtils. Values returned by handlers become
 * JSON response bodies. Request bodies are read as text and parsed into the type a handler asks
 * for.
 */
package com.ralravex.dashcam.deviceserver.component;

import com.ralravex.dashcam.deviceserver.utils.JsonUtils;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.util.IOUtils;
import com.yanzhenjie.andserver.util.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

public class AppMessageConverter implements MessageConverter {
    @Override
    public ResponseBody convert(Object output, MediaType mediaType) {
        // Every returned object, string results included, goes through successfulJson before it is
        // sent.
        String json = JsonUtils.successfulJson(output);
        return new JsonBody(json);
    }

    @Override
    public <T> T convert(InputStream input, MediaType mediaType, Type targetType) throws IOException {
        Charset charset = mediaType == null ? null : mediaType.getCharset();
        // When the request's media type names no charset, the single-argument IOUtils.toString
        // picks the decoding.
        if (charset == null) {
            return JsonUtils.parseJson(IOUtils.toString(input), targetType);
        } else {
            return JsonUtils.parseJson(IOUtils.toString(input, charset), targetType);
        }
    }
}
