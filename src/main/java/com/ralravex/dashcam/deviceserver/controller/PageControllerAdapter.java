/*
 * Registers the page controller's single route with AndServer: a GET on the root path maps to
 * PageControllerIndexHandler, which calls the one PageController created here. The framework reads
 * the route table through getMappingMap and the controller through getHost, both built once in the
 * constructor.
 */
package com.ralravex.dashcam.deviceserver.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PageControllerAdapter extends MappingAdapter {
    private PageController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public PageControllerAdapter() {
        mMappingMap = new LinkedHashMap<>();

        mHost = new PageController();

        Mapping $index = new Mapping();
        Path $pathIndex = new Path();
        $pathIndex.addRule("/");
        $index.setPath($pathIndex);
        Method $methodIndex = new Method();
        $methodIndex.addRule("GET");
        $index.setMethod($methodIndex);
        Addition $additionIndex = new Addition();
        // The Addition carries no extra data, and the null last argument gives this route no
        // CrossOrigin settings.
        mMappingMap.put($index, new PageControllerIndexHandler(mHost, $index, $additionIndex, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected PageController getHost() {
        return mHost;
    }
}
