package com.ralravex.dashcam.deviceserver.component;

import android.content.Context;

import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.deviceserver.DeviceServerService;
import com.ralravex.dashcam.deviceserver.controller.DeviceApiController;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.AssetsWebsite;
import com.yanzhenjie.andserver.framework.website.StorageWebsite;
import com.yanzhenjie.andserver.http.HttpRequest;

import java.io.File;

/**
 * Websites and upload settings of the device server: the server's root folder (AndServer on the
 * SD card), the page that "/" forwards to (assets web/index.html), and the files of the card
 * under their absolute paths (/storage/...), which the clients get from the video list. Each
 * serves only files inside its folder.
 */
public class AppConfig implements WebConfig {

    @Override
    public void onConfig(Context context, Delegate delegate) {
        File rootDir = DeviceServerService.getRootDir();
        delegate.addWebsite(new StorageWebsite(rootDir.getAbsolutePath()) {
            @Override
            public boolean intercept(HttpRequest request) {
                return DeviceApiController.isInFolder(new File(rootDir, request.getPath()).getPath(), rootDir) && super.intercept(request);
            }
        });
        delegate.addWebsite(new AssetsWebsite(context, "/web"));
        delegate.addWebsite(new StorageWebsite(File.separator) {
            @Override
            public boolean intercept(HttpRequest request) {
                // the card the video list hands out paths of, as deleteFiles
                File card = new File(FileUtils.getRootPath(context)).getParentFile();
                return DeviceApiController.isInFolder(request.getPath(), card) && super.intercept(request);
            }
        });

        delegate.setMultipart(Multipart.newBuilder()
                .allFileMaxSize(1024 * 1024 * 20) // 20M
                .fileMaxSize(1024 * 1024 * 5) // 5M
                .maxInMemorySize(1024 * 10) // 10K
                .uploadTempDir(new File(rootDir, "_server_upload_cache_"))
                .build());
    }
}
