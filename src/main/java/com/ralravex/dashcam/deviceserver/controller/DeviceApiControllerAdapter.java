/*
 * Builds the route table for DeviceApiController once, in the constructor, and exposes it through
 * getMappingMap. Each route pairs a Mapping with a handler object bound to the single shared
 * controller instance. The Mapping holds two path rules, with and without a trailing slash, and
 * exactly one HTTP method rule. Six routes are GET-only and five are POST-only. Every route gets
 * an empty Addition and a null CrossOrigin, so no extra conditions or cross-origin settings are
 * attached here.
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

public final class DeviceApiControllerAdapter extends MappingAdapter {

    /**
     * Passed to all eleven handlers as their owner, so every route of this adapter calls the same
     * controller object, possibly from several request threads at once.
     */
    private DeviceApiController mHost = new DeviceApiController();
    /**
     * LinkedHashMap keeps the routes in the order they are put below whenever the map is iterated.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public DeviceApiControllerAdapter() {
        // Every block follows the same steps. It adds path rules for both slash forms and a single
        // method rule, creates an empty Addition, then builds the handler with the shared host and
        // puts it into the map. The handler receives the very Mapping object it is stored under,
        // so key and handler mapping stay one object. This first route is the SD card format,
        // registered for GET.
        Mapping mapping_DeviceApiControllerFormat_sdcardHandler = new Mapping();
        Path path_DeviceApiControllerFormat_sdcardHandler = new Path();
        path_DeviceApiControllerFormat_sdcardHandler.addRule("/device/format_sdcard");
        path_DeviceApiControllerFormat_sdcardHandler.addRule("/device/format_sdcard/");
        mapping_DeviceApiControllerFormat_sdcardHandler.setPath(path_DeviceApiControllerFormat_sdcardHandler);
        Method method_DeviceApiControllerFormat_sdcardHandler = new Method();
        method_DeviceApiControllerFormat_sdcardHandler.addRule("GET");
        mapping_DeviceApiControllerFormat_sdcardHandler.setMethod(method_DeviceApiControllerFormat_sdcardHandler);
        Addition addition_DeviceApiControllerFormat_sdcardHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerFormat_sdcardHandler, new DeviceApiControllerFormat_sdcardHandler(mHost, mapping_DeviceApiControllerFormat_sdcardHandler, addition_DeviceApiControllerFormat_sdcardHandler, null));
        // Device info route, GET only; here the trailing-slash rule is added before the plain one.
        Mapping mapping_DeviceApiControllerGet_device_infoHandler = new Mapping();
        Path path_DeviceApiControllerGet_device_infoHandler = new Path();
        path_DeviceApiControllerGet_device_infoHandler.addRule("/device/get_device_info/");
        path_DeviceApiControllerGet_device_infoHandler.addRule("/device/get_device_info");
        mapping_DeviceApiControllerGet_device_infoHandler.setPath(path_DeviceApiControllerGet_device_infoHandler);
        Method method_DeviceApiControllerGet_device_infoHandler = new Method();
        method_DeviceApiControllerGet_device_infoHandler.addRule("GET");
        mapping_DeviceApiControllerGet_device_infoHandler.setMethod(method_DeviceApiControllerGet_device_infoHandler);
        Addition addition_DeviceApiControllerGet_device_infoHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerGet_device_infoHandler, new DeviceApiControllerGet_device_infoHandler(mHost, mapping_DeviceApiControllerGet_device_infoHandler, addition_DeviceApiControllerGet_device_infoHandler, null));
        // The URL ends in _params while the handler class says _parameters, so clients must use
        // the shorter path when calling it.
        Mapping mapping_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler = new Mapping();
        Path path_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler = new Path();
        path_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler.addRule("/device/get_driver_assistance_calibration_params");
        path_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler.addRule("/device/get_driver_assistance_calibration_params/");
        mapping_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler.setPath(path_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler);
        Method method_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler = new Method();
        method_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler.addRule("GET");
        mapping_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler.setMethod(method_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler);
        Addition addition_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler, new DeviceApiControllerGet_driver_assistance_calibration_parametersHandler(mHost, mapping_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler, addition_DeviceApiControllerGet_driver_assistance_calibration_parametersHandler, null));
        // Thumbnail route, GET only, with both slash forms leading to the same handler.
        Mapping mapping_DeviceApiControllerGet_video_thumbnail_infoHandler = new Mapping();
        Path path_DeviceApiControllerGet_video_thumbnail_infoHandler = new Path();
        path_DeviceApiControllerGet_video_thumbnail_infoHandler.addRule("/device/get_video_thumbnail_info");
        path_DeviceApiControllerGet_video_thumbnail_infoHandler.addRule("/device/get_video_thumbnail_info/");
        mapping_DeviceApiControllerGet_video_thumbnail_infoHandler.setPath(path_DeviceApiControllerGet_video_thumbnail_infoHandler);
        Method method_DeviceApiControllerGet_video_thumbnail_infoHandler = new Method();
        method_DeviceApiControllerGet_video_thumbnail_infoHandler.addRule("GET");
        mapping_DeviceApiControllerGet_video_thumbnail_infoHandler.setMethod(method_DeviceApiControllerGet_video_thumbnail_infoHandler);
        Addition addition_DeviceApiControllerGet_video_thumbnail_infoHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerGet_video_thumbnail_infoHandler, new DeviceApiControllerGet_video_thumbnail_infoHandler(mHost, mapping_DeviceApiControllerGet_video_thumbnail_infoHandler, addition_DeviceApiControllerGet_video_thumbnail_infoHandler, null));
        // Camera state route, GET only.
        Mapping mapping_DeviceApiControllerGet_camera_stateHandler = new Mapping();
        Path path_DeviceApiControllerGet_camera_stateHandler = new Path();
        path_DeviceApiControllerGet_camera_stateHandler.addRule("/device/get_camera_state");
        path_DeviceApiControllerGet_camera_stateHandler.addRule("/device/get_camera_state/");
        mapping_DeviceApiControllerGet_camera_stateHandler.setPath(path_DeviceApiControllerGet_camera_stateHandler);
        Method method_DeviceApiControllerGet_camera_stateHandler = new Method();
        method_DeviceApiControllerGet_camera_stateHandler.addRule("GET");
        mapping_DeviceApiControllerGet_camera_stateHandler.setMethod(method_DeviceApiControllerGet_camera_stateHandler);
        Addition addition_DeviceApiControllerGet_camera_stateHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerGet_camera_stateHandler, new DeviceApiControllerGet_camera_stateHandler(mHost, mapping_DeviceApiControllerGet_camera_stateHandler, addition_DeviceApiControllerGet_camera_stateHandler, null));
        // The URL get_sdcard_state is served by a handler named after the controller's camel-case
        // getSDCardState rather than after the path.
        Mapping mapping_DeviceApiControllerGetSDCardStateHandler = new Mapping();
        Path path_DeviceApiControllerGetSDCardStateHandler = new Path();
        path_DeviceApiControllerGetSDCardStateHandler.addRule("/device/get_sdcard_state");
        path_DeviceApiControllerGetSDCardStateHandler.addRule("/device/get_sdcard_state/");
        mapping_DeviceApiControllerGetSDCardStateHandler.setPath(path_DeviceApiControllerGetSDCardStateHandler);
        Method method_DeviceApiControllerGetSDCardStateHandler = new Method();
        method_DeviceApiControllerGetSDCardStateHandler.addRule("GET");
        mapping_DeviceApiControllerGetSDCardStateHandler.setMethod(method_DeviceApiControllerGetSDCardStateHandler);
        Addition addition_DeviceApiControllerGetSDCardStateHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerGetSDCardStateHandler, new DeviceApiControllerGetSDCardStateHandler(mHost, mapping_DeviceApiControllerGetSDCardStateHandler, addition_DeviceApiControllerGetSDCardStateHandler, null));
        // The video list route accepts only POST, so a GET to this path has no route in this
        // adapter even though it only reads file information.
        Mapping mapping_DeviceApiControllerGet_video_files_infoHandler = new Mapping();
        Path path_DeviceApiControllerGet_video_files_infoHandler = new Path();
        path_DeviceApiControllerGet_video_files_infoHandler.addRule("/device/get_video_files_info");
        path_DeviceApiControllerGet_video_files_infoHandler.addRule("/device/get_video_files_info/");
        mapping_DeviceApiControllerGet_video_files_infoHandler.setPath(path_DeviceApiControllerGet_video_files_infoHandler);
        Method method_DeviceApiControllerGet_video_files_infoHandler = new Method();
        method_DeviceApiControllerGet_video_files_infoHandler.addRule("POST");
        mapping_DeviceApiControllerGet_video_files_infoHandler.setMethod(method_DeviceApiControllerGet_video_files_infoHandler);
        Addition addition_DeviceApiControllerGet_video_files_infoHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerGet_video_files_infoHandler, new DeviceApiControllerGet_video_files_infoHandler(mHost, mapping_DeviceApiControllerGet_video_files_infoHandler, addition_DeviceApiControllerGet_video_files_infoHandler, null));
        // The URL is the singular delete_file, but its handler takes a JSON list of files in the
        // filesBeDelete parameter and passes it to deleteFiles.
        Mapping mapping_DeviceApiControllerDeleteFilesHandler = new Mapping();
        Path path_DeviceApiControllerDeleteFilesHandler = new Path();
        path_DeviceApiControllerDeleteFilesHandler.addRule("/device/delete_file");
        path_DeviceApiControllerDeleteFilesHandler.addRule("/device/delete_file/");
        mapping_DeviceApiControllerDeleteFilesHandler.setPath(path_DeviceApiControllerDeleteFilesHandler);
        Method method_DeviceApiControllerDeleteFilesHandler = new Method();
        method_DeviceApiControllerDeleteFilesHandler.addRule("POST");
        mapping_DeviceApiControllerDeleteFilesHandler.setMethod(method_DeviceApiControllerDeleteFilesHandler);
        Addition addition_DeviceApiControllerDeleteFilesHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerDeleteFilesHandler, new DeviceApiControllerDeleteFilesHandler(mHost, mapping_DeviceApiControllerDeleteFilesHandler, addition_DeviceApiControllerDeleteFilesHandler, null));
        // Calibration route, POST only. Its handler requires type and calibration, while
        // adasExtrinsicParams defaults to an empty string.
        Mapping mapping_DeviceApiControllerDriver_assistance_calibrationHandler = new Mapping();
        Path path_DeviceApiControllerDriver_assistance_calibrationHandler = new Path();
        path_DeviceApiControllerDriver_assistance_calibrationHandler.addRule("/device/driver_assistance_calibration/");
        path_DeviceApiControllerDriver_assistance_calibrationHandler.addRule("/device/driver_assistance_calibration");
        mapping_DeviceApiControllerDriver_assistance_calibrationHandler.setPath(path_DeviceApiControllerDriver_assistance_calibrationHandler);
        Method method_DeviceApiControllerDriver_assistance_calibrationHandler = new Method();
        method_DeviceApiControllerDriver_assistance_calibrationHandler.addRule("POST");
        mapping_DeviceApiControllerDriver_assistance_calibrationHandler.setMethod(method_DeviceApiControllerDriver_assistance_calibrationHandler);
        Addition addition_DeviceApiControllerDriver_assistance_calibrationHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerDriver_assistance_calibrationHandler, new DeviceApiControllerDriver_assistance_calibrationHandler(mHost, mapping_DeviceApiControllerDriver_assistance_calibrationHandler, addition_DeviceApiControllerDriver_assistance_calibrationHandler, null));
        // RTMP state updates are POST-only under /device/update_rtmp_state.
        Mapping mapping_DeviceApiControllerUpdateRTMPStateHandler = new Mapping();
        Path path_DeviceApiControllerUpdateRTMPStateHandler = new Path();
        path_DeviceApiControllerUpdateRTMPStateHandler.addRule("/device/update_rtmp_state/");
        path_DeviceApiControllerUpdateRTMPStateHandler.addRule("/device/update_rtmp_state");
        mapping_DeviceApiControllerUpdateRTMPStateHandler.setPath(path_DeviceApiControllerUpdateRTMPStateHandler);
        Method method_DeviceApiControllerUpdateRTMPStateHandler = new Method();
        method_DeviceApiControllerUpdateRTMPStateHandler.addRule("POST");
        mapping_DeviceApiControllerUpdateRTMPStateHandler.setMethod(method_DeviceApiControllerUpdateRTMPStateHandler);
        Addition addition_DeviceApiControllerUpdateRTMPStateHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerUpdateRTMPStateHandler, new DeviceApiControllerUpdateRTMPStateHandler(mHost, mapping_DeviceApiControllerUpdateRTMPStateHandler, addition_DeviceApiControllerUpdateRTMPStateHandler, null));
        // The update_rtmp_vdo_state URL is served by the RtmpVDO handler, whose name does not
        // follow the path.
        Mapping mapping_DeviceApiControllerRtmpVDOHandler = new Mapping();
        Path path_DeviceApiControllerRtmpVDOHandler = new Path();
        path_DeviceApiControllerRtmpVDOHandler.addRule("/device/update_rtmp_vdo_state/");
        path_DeviceApiControllerRtmpVDOHandler.addRule("/device/update_rtmp_vdo_state");
        mapping_DeviceApiControllerRtmpVDOHandler.setPath(path_DeviceApiControllerRtmpVDOHandler);
        Method method_DeviceApiControllerRtmpVDOHandler = new Method();
        method_DeviceApiControllerRtmpVDOHandler.addRule("POST");
        mapping_DeviceApiControllerRtmpVDOHandler.setMethod(method_DeviceApiControllerRtmpVDOHandler);
        Addition addition_DeviceApiControllerRtmpVDOHandler = new Addition();
        mMappingMap.put(mapping_DeviceApiControllerRtmpVDOHandler, new DeviceApiControllerRtmpVDOHandler(mHost, mapping_DeviceApiControllerRtmpVDOHandler, addition_DeviceApiControllerRtmpVDOHandler, null));
    }

    /**
     * Returns the live map filled in the constructor, not a copy.
     */
    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    /**
     * Returns the controller instance shared with every handler registered above.
     */
    @Override
    protected DeviceApiController getHost() {
        return mHost;
    }
}
