/*
 * Builds the routing table for the test controller. The constructor creates one TestController and
 * sixteen mappings. Each mapping pairs path and method rules, plus optional produce, consume,
 * parameter and cross-origin rules, with its own handler, and every handler calls into that shared
 * controller. The framework takes the table from getMappingMap and the controller from getHost.
 * The LinkedHashMap keeps the mappings in the order they are registered here. Every path is listed
 * both with and without a trailing slash, so either spelling matches.
 */
package com.ralravex.dashcam.deviceserver.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Pair;
import com.yanzhenjie.andserver.framework.mapping.Path;
import com.yanzhenjie.andserver.http.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TestControllerAdapter extends MappingAdapter {
    /**
     * The single controller instance handed to every handler below, so any state it keeps is
     * shared across all these routes.
     */
    private TestController mHost;
    /**
     * Route table keyed by Mapping, filled once in the constructor and later returned as this same
     * instance by getMappingMap.
     */
    private Map<Mapping, RequestHandler> mMappingMap;

    public TestControllerAdapter() {
        mMappingMap = new LinkedHashMap<>();

        mHost = new TestController();

        Mapping $getConnection = new Mapping();
        Path $pathGetConnection = new Path();
        $pathGetConnection.addRule("/user/connection/");
        // Listing both spellings lets a request to /user/connection or /user/connection/ match the
        // same mapping.
        $pathGetConnection.addRule("/user/connection");
        $getConnection.setPath($pathGetConnection);
        Method $methodGetConnection = new Method();
        $methodGetConnection.addRule("GET");
        $getConnection.setMethod($methodGetConnection);
        Mime $produceGetConnection = new Mime();
        // The produce rule declares JSON with a UTF-8 charset as the type this route responds
        // with.
        $produceGetConnection.addRule("application/json;charset=UTF-8");
        $getConnection.setProduce($produceGetConnection);
        // An empty Addition carries no extra data, and the null last argument means this route has
        // no CrossOrigin settings.
        Addition $additionGetConnection = new Addition();
        mMappingMap.put($getConnection, new TestControllerGetConnectionHandler(mHost, $getConnection, $additionGetConnection, null));

        Mapping $info = new Mapping();
        Path $pathInfo = new Path();
        // {userId} is a path variable: a request to /user/get/42 matches, and userId=42 is
        // available to the handler through getPathVariable.
        $pathInfo.addRule("/user/get/{userId}");
        $pathInfo.addRule("/user/get/{userId}/");
        $info.setPath($pathInfo);
        Method $methodInfo = new Method();
        $methodInfo.addRule("POST");
        $methodInfo.addRule("GET");
        $methodInfo.addRule("PUT");
        $info.setMethod($methodInfo);
        Mime $produceInfo = new Mime();
        $produceInfo.addRule("application/json;charset=UTF-8");
        $info.setProduce($produceInfo);
        Addition $additionInfo = new Addition();
        // This is the one route here given CORS settings. Its origin, allowed-header and
        // exposed-header lists are empty, cross-origin methods are limited to POST and GET,
        // credentials are allowed, and the preflight cache age is 1800 seconds, which is 30
        // minutes.
        CrossOrigin $crossOriginInfo = new CrossOrigin();
        $crossOriginInfo.setOrigins(new String[]{});
        $crossOriginInfo.setAllowedHeaders(new String[]{});
        $crossOriginInfo.setExposedHeaders(new String[]{});
        $crossOriginInfo.setMethods(new HttpMethod[]{HttpMethod.POST, HttpMethod.GET});
        $crossOriginInfo.setAllowCredentials(true);
        $crossOriginInfo.setMaxAge(1800L);
        mMappingMap.put($info, new TestControllerInfoHandler(mHost, $info, $additionInfo, $crossOriginInfo));

        Mapping $userInfo = new Mapping();
        Path $pathUserInfo = new Path();
        $pathUserInfo.addRule("/user/userInfo");
        $pathUserInfo.addRule("/user/userInfo/");
        $userInfo.setPath($pathUserInfo);
        Method $methodUserInfo = new Method();
        $methodUserInfo.addRule("GET");
        $userInfo.setMethod($methodUserInfo);
        Mime $produceUserInfo = new Mime();
        $produceUserInfo.addRule("application/json;charset=UTF-8");
        $userInfo.setProduce($produceUserInfo);
        Addition $additionUserInfo = new Addition();
        // The Addition holds typed extra data for the route: the string array {"login"} and the
        // boolean array {true}, with every other typed array left empty. Code that reads this
        // route's Addition sees these values.
        $additionUserInfo.setStringType(new String[]{"login"});
        $additionUserInfo.setBooleanType(new boolean[]{true});
        $additionUserInfo.setIntType(new int[]{});
        $additionUserInfo.setLongType(new long[]{});
        $additionUserInfo.setShortType(new short[]{});
        $additionUserInfo.setFloatType(new float[]{});
        $additionUserInfo.setDoubleType(new double[]{});
        $additionUserInfo.setByteType(new byte[]{});
        $additionUserInfo.setCharType(new char[]{});
        mMappingMap.put($userInfo, new TestControllerUserInfoHandler(mHost, $userInfo, $additionUserInfo, null));

        Mapping $consume = new Mapping();
        Path $pathConsume = new Path();
        $pathConsume.addRule("/user/consume/");
        $pathConsume.addRule("/user/consume");
        $consume.setPath($pathConsume);
        Method $methodConsume = new Method();
        $methodConsume.addRule("GET");
        $consume.setMethod($methodConsume);
        Mime $consumeConsume = new Mime();
        // Consume rules test the request's Content-Type: the leading ! excludes application/xml,
        // while application/json is accepted.
        $consumeConsume.addRule("!application/xml");
        $consumeConsume.addRule("application/json");
        $consume.setConsume($consumeConsume);
        Addition $additionConsume = new Addition();
        mMappingMap.put($consume, new TestControllerConsumeHandler(mHost, $consume, $additionConsume, null));

        Mapping $produce = new Mapping();
        Path $pathProduce = new Path();
        $pathProduce.addRule("/user/produce/");
        $pathProduce.addRule("/user/produce");
        $produce.setPath($pathProduce);
        Method $methodProduce = new Method();
        $methodProduce.addRule("GET");
        $produce.setMethod($methodProduce);
        Mime $produceProduce = new Mime();
        // Charset names compare case-insensitively, so despite the space and lower case this is
        // the same UTF-8 JSON type the other routes declare.
        $produceProduce.addRule("application/json; charset=utf-8");
        $produce.setProduce($produceProduce);
        Addition $additionProduce = new Addition();
        mMappingMap.put($produce, new TestControllerProduceHandler(mHost, $produce, $additionProduce, null));

        Mapping $include = new Mapping();
        Path $pathInclude = new Path();
        $pathInclude.addRule("/user/include/");
        $pathInclude.addRule("/user/include");
        $include.setPath($pathInclude);
        Method $methodInclude = new Method();
        $methodInclude.addRule("GET");
        $include.setMethod($methodInclude);
        Pair $paramInclude = new Pair();
        // The parameter rule name=123 matches only when the name parameter equals 123, as in
        // /user/include?name=123.
        $paramInclude.addRule("name=123");
        $include.setParam($paramInclude);
        Addition $additionInclude = new Addition();
        mMappingMap.put($include, new TestControllerIncludeHandler(mHost, $include, $additionInclude, null));

        Mapping $exclude = new Mapping();
        Path $pathExclude = new Path();
        $pathExclude.addRule("/user/exclude");
        $pathExclude.addRule("/user/exclude/");
        $exclude.setPath($pathExclude);
        Method $methodExclude = new Method();
        $methodExclude.addRule("GET");
        $exclude.setMethod($methodExclude);
        Pair $paramExclude = new Pair();
        // name!=123 is the inverse rule: a request carrying name=123 is kept off this route, while
        // name=abc is accepted.
        $paramExclude.addRule("name!=123");
        $exclude.setParam($paramExclude);
        Addition $additionExclude = new Addition();
        mMappingMap.put($exclude, new TestControllerExcludeHandler(mHost, $exclude, $additionExclude, null));

        Mapping $getName = new Mapping();
        Path $pathGetName = new Path();
        $pathGetName.addRule("/user/getName/");
        $pathGetName.addRule("/user/getName");
        // The mustKey paths are also registered below for POST with the same name rule, so GET and
        // POST on /user/mustKey reach different handlers.
        $pathGetName.addRule("/user/mustKey/");
        $pathGetName.addRule("/user/mustKey");
        $getName.setPath($pathGetName);
        Method $methodGetName = new Method();
        $methodGetName.addRule("GET");
        $getName.setMethod($methodGetName);
        Pair $paramGetName = new Pair();
        // A bare key means the name parameter must be present, whatever its value;
        // /user/getName?name= with any value qualifies, a request without name does not.
        $paramGetName.addRule("name");
        $getName.setParam($paramGetName);
        Addition $additionGetName = new Addition();
        mMappingMap.put($getName, new TestControllerGetMustKeyHandler(mHost, $getName, $additionGetName, null));

        Mapping $noName = new Mapping();
        Path $pathNoName = new Path();
        $pathNoName.addRule("/user/noName");
        $pathNoName.addRule("/user/noName/");
        $noName.setPath($pathNoName);
        Method $methodNoName = new Method();
        $methodNoName.addRule("GET");
        $noName.setMethod($methodNoName);
        Pair $paramNoName = new Pair();
        // The ! prefix inverts the key rule, so this route matches only when no name parameter is
        // sent.
        $paramNoName.addRule("!name");
        $noName.setParam($paramNoName);
        Addition $additionNoName = new Addition();
        mMappingMap.put($noName, new TestControllerNoNameHandler(mHost, $noName, $additionNoName, null));

        Mapping $login = new Mapping();
        Path $pathLogin = new Path();
        $pathLogin.addRule("/user/login");
        $pathLogin.addRule("/user/login/");
        $login.setPath($pathLogin);
        Method $methodLogin = new Method();
        // POST only, so a GET to /user/login does not match this mapping.
        $methodLogin.addRule("POST");
        $login.setMethod($methodLogin);
        Mime $produceLogin = new Mime();
        $produceLogin.addRule("application/json;charset=UTF-8");
        $login.setProduce($produceLogin);
        Addition $additionLogin = new Addition();
        mMappingMap.put($login, new TestControllerLoginHandler(mHost, $login, $additionLogin, null));

        Mapping $upload = new Mapping();
        Path $pathUpload = new Path();
        $pathUpload.addRule("/user/upload");
        $pathUpload.addRule("/user/upload/");
        $upload.setPath($pathUpload);
        Method $methodUpload = new Method();
        $methodUpload.addRule("POST");
        $upload.setMethod($methodUpload);
        Mime $produceUpload = new Mime();
        $produceUpload.addRule("application/json;charset=UTF-8");
        $upload.setProduce($produceUpload);
        Addition $additionUpload = new Addition();
        mMappingMap.put($upload, new TestControllerUploadHandler(mHost, $upload, $additionUpload, null));

        Mapping $postName = new Mapping();
        Path $pathPostName = new Path();
        $pathPostName.addRule("/user/postName");
        $pathPostName.addRule("/user/postName/");
        // Shares the mustKey paths with the GET mapping above; the method rule and the required
        // name parameter pick this handler for POST.
        $pathPostName.addRule("/user/mustKey/");
        $pathPostName.addRule("/user/mustKey");
        $postName.setPath($pathPostName);
        Method $methodPostName = new Method();
        $methodPostName.addRule("POST");
        $postName.setMethod($methodPostName);
        Pair $paramPostName = new Pair();
        $paramPostName.addRule("name");
        $postName.setParam($paramPostName);
        Addition $additionPostName = new Addition();
        mMappingMap.put($postName, new TestControllerPostMustKeyHandler(mHost, $postName, $additionPostName, null));

        Mapping $formPart = new Mapping();
        Path $pathFormPart = new Path();
        $pathFormPart.addRule("/user/formPart");
        $pathFormPart.addRule("/user/formPart/");
        $formPart.setPath($pathFormPart);
        Method $methodFormPart = new Method();
        $methodFormPart.addRule("POST");
        $formPart.setMethod($methodFormPart);
        Addition $additionFormPart = new Addition();
        mMappingMap.put($formPart, new TestControllerForPartHandler(mHost, $formPart, $additionFormPart, null));

        Mapping $jsonBody = new Mapping();
        Path $pathJsonBody = new Path();
        $pathJsonBody.addRule("/user/jsonBody/");
        $pathJsonBody.addRule("/user/jsonBody");
        $jsonBody.setPath($pathJsonBody);
        Method $methodJsonBody = new Method();
        // Like the other body routes here, jsonBody accepts only POST, and it sets no consume or
        // produce rule, so content types are not filtered at mapping level.
        $methodJsonBody.addRule("POST");
        $jsonBody.setMethod($methodJsonBody);
        Addition $additionJsonBody = new Addition();
        mMappingMap.put($jsonBody, new TestControllerJsonBodyHandler(mHost, $jsonBody, $additionJsonBody, null));

        Mapping $listBody = new Mapping();
        Path $pathListBody = new Path();
        $pathListBody.addRule("/user/listBody/");
        $pathListBody.addRule("/user/listBody");
        $listBody.setPath($pathListBody);
        Method $methodListBody = new Method();
        $methodListBody.addRule("POST");
        $listBody.setMethod($methodListBody);
        Addition $additionListBody = new Addition();
        mMappingMap.put($listBody, new TestControllerJsonBodyHandler1(mHost, $listBody, $additionListBody, null));

        Mapping $modify = new Mapping();
        Path $pathModify = new Path();
        $pathModify.addRule("/user/get/{userId}");
        $pathModify.addRule("/user/get/{userId}/");
        $modify.setPath($pathModify);
        Method $methodModify = new Method();
        $methodModify.addRule("PUT");
        $modify.setMethod($methodModify);
        Mime $produceModify = new Mime();
        $produceModify.addRule("application/json;charset=UTF-8");
        $modify.setProduce($produceModify);
        Addition $additionModify = new Addition();
        mMappingMap.put($modify, new TestControllerModifyHandler(mHost, $modify, $additionModify, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the map instance the constructor filled, not a copy.
        return mMappingMap;
    }

    @Override
    protected TestController getHost() {
        // Gives the framework the same controller instance that all the handlers hold.
        return mHost;
    }
}
