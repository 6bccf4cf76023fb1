/*
 * Carries out the device-side work behind each HTTP route, handing most of it to business classes
 * and returning strings or bodies for the handlers to send back. Two static locks are shared by
 * every instance. One lets only a single SD card format run while other callers wait for its
 * result. The other makes thumbnail lookup run one request at a time. Deletion is limited to files
 * below the card's folder. Calibration requests are checked against activation flags and stored
 * through GlobalConfigShare.
 */
package com.ralravex.dashcam.deviceserver.controller;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.deviceserver.DeviceServerService;
import com.ralravex.dashcam.deviceserver.business.CameraBusiness;
import com.ralravex.dashcam.deviceserver.business.DeviceInfoBusiness;
import com.ralravex.dashcam.deviceserver.business.SDCardBusiness;
import com.ralravex.dashcam.deviceserver.business.VideoFileBusiness;
import com.ralravex.dashcam.deviceserver.model.DriverAssistantCalibration;
import com.ralravex.dashcam.mobile_protocol.DeviceInfo;
import com.ralravex.dashcam.mobile_protocol.RemoteDeviceFile;
import com.ralravex.dashcam.mobile_protocol.SDCardState;
import com.yanzhenjie.andserver.framework.body.FileBody;
import com.yanzhenjie.andserver.http.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DeviceApiController {
    /**
     * get_video_thumbnail_info holds this for the whole thumbnail lookup and file wrapping, so
     * concurrent thumbnail requests run one after another.
     */
    public static final Object LOCK_THUMBNAIL_SINGLE_THREAD= new Object();
    /**
     * Guards only the check-and-set of the formatting flag in format_sdcard, not the format
     * itself.
     */
    private static final Object LOCK_FORMAT = new Object();

    private String TAG = "DeviceApiController";

    /**
     * Builds a fresh VideoFileBusiness per request from the filter and paging values. It then
     * calls doInBackground directly on the request thread and returns its string.
     */
    public String get_video_files_info(String timeType, String eventType, String cameraType, int count, int offset, String videoRelativePathOfSDCard) {
        VideoFileBusiness business = new VideoFileBusiness(timeType, eventType, cameraType, count, offset, videoRelativePathOfSDCard);
        return business.doInBackground();
    }

    public String deleteFiles(String fileList) {
        // A null list yields "error". An empty list deletes nothing and still returns "success".
        List<RemoteDeviceFile> listDeleteFiles = GsonUtils.listFromJson(fileList, RemoteDeviceFile.class);
        if (listDeleteFiles != null) {
            // only files on the card the file list hands out (VideoFileBusiness lists folders relative to it)
            File card = new File(com.ralravex.dashcam.device.common.utils.FileUtils.getRootPath(DeviceServerService.getContext())).getParentFile();
            for (RemoteDeviceFile curFile : listDeleteFiles) {
                // Paths outside the card are skipped silently and the delete outcome is not
                // checked, so "success" only means the list was parsed.
                if (isInFolder(curFile.getPath(), card)) {
                    FileUtils.delete(curFile.getPath());
                }
            }
            return "success";
        } else {
            return "error";
        }
    }

    /**
     * True only when the canonical path lies strictly below the folder. The appended separator
     * rejects the folder itself and siblings that share its prefix. For example, with folder
     * /mnt/card, /mnt/card2/a.mp4 fails, and /mnt/card/../x resolves to /mnt/x and fails too. Any
     * IOException while resolving counts as outside.
     */
    public static boolean isInFolder(String path, File folder) {
        try {
            return path != null && new File(path).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String format_sdcard() {
        LoggerUtil.i("0B", "GeneSDCard", "Request Format");
        SDCardBusiness fsb = SDCardBusiness.getInstance();
        boolean startFormat;
        // The flag is read and set under one lock so two simultaneous requests cannot both start a
        // format; the one that finds it set takes the waiting branch.
        synchronized (LOCK_FORMAT) {
            startFormat = !fsb.isFormatting();
            if (startFormat) {
                fsb.setFormatting(true);
            }
        }
        if (!startFormat) {
            LoggerUtil.i("0B", "GeneSDCard", "Request Format SDCard Formatting wait result");
            try {
                // Polls every 500 ms until the running format clears the flag, then returns the
                // result it stored. An interrupt or other exception ends the wait early, and
                // getLastResult is returned as it stands.
                while (fsb.isFormatting()) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LoggerUtil.i("0B", "GeneSDCard", "Request Format SDCard Formatting return result " + fsb.getLastResult());
            return fsb.getLastResult();
        } else {
            try {
                // The finally clears the flag even if formatSDCard throws, so later requests can
                // start a new format and waiting requests stop polling.
                return fsb.formatSDCard();
            } finally {
                fsb.setFormatting(false);
            }
        }
    }

    public String get_device_info(int interval) {
        DeviceInfoBusiness business = new DeviceInfoBusiness();
        DeviceInfo deviceInfo = business.getDeviceInfo(interval);
        // The preview state from CameraBusiness overwrites that field of the DeviceInfo before
        // Gson serializes it.
        deviceInfo.setCameraPreviewState(CameraBusiness.getInstance(DeviceServerService.getContext()).getCameraState());
        return GsonUtils.toJson(deviceInfo);
    }

    public String driver_assistance_calibration(String type , int isCalibration, String adasExtrinsicParams) {
        // Type "2" is the branch that takes extrinsic parameters. It returns status 2 when front
        // ADAS is not activated, and 0 when the string fails isAdasParamInvalid. Otherwise it
        // stores the string, saves calibration as 1 regardless of isCalibration, and returns
        // status 1.
        if ("2".equals(type)) {
            if (!GlobalConfigShare.isFrontCamAdasActivated(DeviceServerService.getContext())) { // not activation
                return GsonUtils.toJson(new DriverAssistantCalibration(type, 2));
            } else if (isAdasParamInvalid(adasExtrinsicParams)) {// param invalid
                return GsonUtils.toJson(new DriverAssistantCalibration(type, 0));
            } else {
                GlobalConfigShare.setADASExtrinsicParameters(DeviceServerService.getContext(), adasExtrinsicParams);
                GlobalConfigShare.saveCalibration(DeviceServerService.getContext(), type, 1);
                return GsonUtils.toJson(new DriverAssistantCalibration(type, 1));
            }
        } else {
            // Any other type needs back DMS activated and the back camera available, else it
            // returns status 2. On success the caller's isCalibration value is saved as given.
            if (!GlobalConfigShare.isBackCamDmsActivated(DeviceServerService.getContext())
                    || !GlobalConfigShare.isBackCamAvailable(DeviceServerService.getContext())) {
                return GsonUtils.toJson(new DriverAssistantCalibration(type, 2));
            } else {
                GlobalConfigShare.saveCalibration(DeviceServerService.getContext(), type, isCalibration);
                return GsonUtils.toJson(new DriverAssistantCalibration(type, 1));
            }
        }
    }

    public String get_driver_assistance_calibration_parameters(String type) {
        // Only type "0" reads the stored parameter string; every other type returns an empty
        // string.
        if ("0".equals(type)) {
            return GlobalConfigShare.getADASExtrinsicParameters(DeviceServerService.getContext());
        }

        return "";
    }

    public ResponseBody get_video_thumbnail_info(String path) {
        synchronized (LOCK_THUMBNAIL_SINGLE_THREAD) {
            Log.i("gh_get_thumbnail", "begin:" + path);
            VideoFileBusiness videoFileBusiness = new VideoFileBusiness();
            // The thumbnail path comes back from getVideoThumbnailFile and is wrapped as a
            // FileBody to be streamed as the response.
            String pathThumbnail = videoFileBusiness.getVideoThumbnailFile(path, true);
            File file = new File(pathThumbnail);
            Log.i("gh_get_thumbnail", "end  :" + path);
            return new FileBody(file);
        }
    }

    public String get_camera_state() {
        return CameraBusiness.getInstance(DeviceServerService.getContext()).getCameraState();
    }

    public String updateRTMPState(String rtmpUrl, int cameraId, boolean start, String pushingAudio, String pushingTimeout, String serialNumber) {
        // CameraBusiness takes start before cameraId, the reverse of this method's own parameter
        // order. The reply is "success" whatever the update does.
        CameraBusiness.getInstance(DeviceServerService.getContext()).updateRTMPState(rtmpUrl, start, cameraId, pushingAudio, pushingTimeout, serialNumber);

        return "success";
    }

    public SDCardState getSDCardState() {
        return DeviceInfoBusiness.getSDCardState();
    }

    public String rtmpVDO(String rtmpUrl, int cameraId, String videoPath, boolean start, String streamType, String startTime, String endTime, String frameNumber, String serialNumber) {
        // Unlike updateRTMPState, this passes the string CameraBusiness returns back to the
        // client.
        return CameraBusiness.getInstance(DeviceServerService.getContext()).updateRTMPVDOState(rtmpUrl, cameraId, start, videoPath, streamType, startTime, endTime, frameNumber, serialNumber);
    }

    /**
     * Accepts exactly seven pipe-separated integers. Field 0 must be in 0..1080, field 1 in
     * -960..960, field 2 above 0 and field 3 at least 0; fields 4 to 6 may be any integer. For
     * example, "540|0|100|50|1|2|3" is valid and "540|0|0|50|1|2|3" fails on field 2.
     * "1|2|3|4|5|6|" fails because split drops the trailing empty string and leaves six fields.
     */
    public static boolean isAdasParamInvalid(String adasExtrinsicParams) {
        if (TextUtils.isEmpty(adasExtrinsicParams)) {
            return true;
        }

        String aes[] = adasExtrinsicParams.split("\\|");
        if (aes.length != 7) {
            return true;
        }

        for (int i = 0; i < aes.length; i++) {
            String s = aes[i];
            try {
                int temp = Integer.parseInt(s);
                if (i == 0) {
                    if (temp < 0 || temp > 1080) {
                        return true;
                    }
                } else if (i == 1) {
                    if (temp < -960 || temp > 960) {
                        return true;
                    }
                } else if (i == 2) {
                    if (temp <= 0) {
                        return true;
                    }
                } else if (i == 3) {
                    if (temp < 0) {
                        return true;
                    }
                }
            } catch (NumberFormatException e) {
                return true;
            }
        }

        return false;
    }
}
