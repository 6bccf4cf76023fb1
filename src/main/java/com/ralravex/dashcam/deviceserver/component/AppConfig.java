package com.ralravex.dashcam.deviceserver.component;

import android.content.Context;

import com.ralravex.dashcam.deviceserver.DeviceServerService;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.AssetsWebsite;
import com.yanzhenjie.andserver.framework.website.StorageWebsite;

import java.io.File;

/**
 * Websites and upload settings of the device server: the server's root folder (AndServer on the
 * SD card), the page that "/" forwards to (assets web/index.html), and the files of the storage
 * under their absolute paths (/storage/...), which the clients get from the video list.
 */
public class AppConfig implements WebConfig {

    @Override
    public void onConfig(Context context, Delegate delegate) {
        File rootDir = DeviceServerService.getRootDir();
        delegate.addWebsite(new StorageWebsite(rootDir.getAbsolutePath()));
        delegate.addWebsite(new AssetsWebsite(context, "/web"));
        delegate.addWebsite(new StorageWebsite(File.separator));

        delegate.setMultipart(Multipart.newBuilder()
                .allFileMaxSize(1024 * 1024 * 20) // 20M
                .fileMaxSize(1024 * 1024 * 5) // 5M
                .maxInMemorySize(1024 * 10) // 10K
                .uploadTempDir(new File(rootDir, "_server_upload_cache_"))
                .build());
    }
}
