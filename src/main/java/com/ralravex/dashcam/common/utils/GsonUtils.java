package com.ralravex.dashcam.common.utils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson helpers; hands on to utilcodex.
 */
public final class GsonUtils {

    private GsonUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String toJson(final Object object) {
        return com.blankj.utilcode.util.GsonUtils.toJson(object);
    }

    public static <T> T fromJson(final String json, final Class<T> type) {
        return com.blankj.utilcode.util.GsonUtils.fromJson(json, type);
    }

    public static <T> T fromJson(final String json, final Type type) {
        return com.blankj.utilcode.util.GsonUtils.fromJson(json, type);
    }

    /**
     * Reads a JSON array of elementType, e.g. "[{...},{...}]" into a List.
     */
    public static <T> List<T> listFromJson(final String json, final Class<T> elementType) {
        return fromJson(json, TypeToken.getParameterized(List.class, elementType).getType());
    }
}
