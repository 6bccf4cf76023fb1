/*
 * Obtains and reports driver-assistance licences over HTTP for the DMS (type "1") and ADAS (type
 * "2") modules. An activate event triggers a GET to the licence URL. Each valid auth string in the
 * reply goes to DmsStatus, the stored report record is cleared, and reportActiveState sends a GET
 * to the report URL listing activated models not yet in that record. The report reply, or a report
 * event's JSON, passes through saveReportInfo, which saves activation times and rewrites the
 * record, so a model is sent again only while it is missing from the record. Every request carries
 * the signed common headers from addCommonHeader.
 */
package com.ralravex.dashcam.device.carrecorder.camera;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.EncryptUtils;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DriverAssistantMMKV;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.common.utils.DeviceUtils;
import com.ralravex.dashcam.device.driverassistance.DriverAssistanceManager;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.event.DriverAssistantReportEvent;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRDY;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.DriverAssistantActiveEvent;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 驾驶辅助（DMS/ADAS）激活授权。
 */
public class DssActivation {
    /**
     * Built when the class loads; the private constructor registers it with EventBus, so the
     * subscriber methods below receive events from then on.
     */
    public static final DssActivation INSTANCE = new DssActivation();
    /**
     * 已经收到激活成功上报的模块。
     */
    private static final String KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE = "KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE";
    private static final String TAG = "DssActivation";
    /**
     * The client of the activation request in flight, or null when there is none; a new activate
     * cancels the old one, and onFinish clears it.
     */
    private AsyncHttpClient activeHttpClient;

    private DssActivation() {
        EventBus.getDefault().register(this);
    }

    /**
     * The body is empty: reaching it through INSTANCE loads the class, which builds the singleton
     * and registers it with EventBus.
     */
    public void init() {
    }


    /**
     * ASYNC mode runs this on an EventBus background thread; being synchronized on the singleton,
     * it never runs at the same time as activate's setup.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void report(DriverAssistantReportEvent event) {
        saveReportInfo(event.json);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void activate(DriverAssistantActiveEvent event) {
        // A repeat activate cancels every request of the previous client, with true allowing
        // running requests to be interrupted, before replacing the client.
        if (activeHttpClient != null) {
            LoggerUtil.i("11", TAG, "in progress");
            activeHttpClient.cancelAllRequests(true);
        }

        LoggerUtil.i("11", TAG, "start active=" + event.getType());
        activeHttpClient = new AsyncHttpClient();
        addCommonHeader(activeHttpClient);

        DeviceInformation info = DeviceInformation.getInstance(Utils.getApp());
        String macAddress = DeviceUtils.getMacAddress();
        String imei = info.getImei();
        String mcuId = MessageRDY.Ack.getSN();

        // 180000 ms gives a three-minute timeout with up to 9 retries; addCommonHeader has already
        // set these same values.
        activeHttpClient.setTimeout(180000);
        activeHttpClient.setMaxRetriesAndTimeout(9, 180000);
        activeHttpClient.addHeader("x-platformName", "ArcHttp");
        activeHttpClient.addHeader("x-macAddress", macAddress);
        activeHttpClient.addHeader("x-imei", imei);
        activeHttpClient.addHeader("x-sn", mcuId);
        activeHttpClient.addHeader("x-userKey", event.getUserKey());
        // Only types "1" and "2" get an x-model header; any other type is sent without one, and
        // its failure is never reported to DmsStatus.
        if ("1".equals(event.getType())) {
            activeHttpClient.addHeader("x-model", "DMS" + ":" + "ArcHttp");
        } else if ("2".equals(event.getType())) {
            activeHttpClient.addHeader("x-model", "ADAS" + ":" + "ArcHttp");
        }
        LoggerUtil.d("11", "DmsManager", "activate: "
                + "platformName=" + "ArcHttp" + "\n"
                + "macAddress=" + macAddress + "\n"
                + "imei=" + imei + "\n"
                + "sn=" + mcuId + "\n");
        RequestParams params = new RequestParams();
        final String url = DmsStatus.INSTANCE.getDmsLicenseUrl();

        LoggerUtil.d("11", TAG, "url=" + url);
        // Passing true makes loopj run the callbacks on its pool thread instead of posting them to
        // a Looper, so the handling below runs off the main thread.
        activeHttpClient.get(url, params, new AsyncHttpResponseHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LoggerUtil.i("11", TAG, "onSuccess");
                handleResponse(statusCode, headers, responseBody, null);
            }

            // Shared by success and failure. responseError stays null for any parse or data
            // problem, holds the server status when it is not "200", and becomes "" only for a 200
            // reply with non-empty authInfo.
            private void handleResponse(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // 异常码，空字符串表示获取成功
                String responseError = null;
                boolean found = false;
                String response = null;
                if (responseBody != null) {
                    response = new String(responseBody);
                    DssActivate instance = GsonUtils.fromJson(response, DssActivate.class);
                    if (instance != null) {
                        // 返回码正常，表示有获取结果
                        if ("200".equals(instance.getStatus())) {
                            if (instance.getData() != null && !CollectionUtils.isEmpty(instance.getData().getAuthInfo())) {
                                for (DssActivate.DataDTO.AuthInfoDTO dto : instance.getData().getAuthInfo()) {
                                    // An entry counts only with code "0" and a non-empty auth;
                                    // names other than DMS and ADAS are ignored.
                                    if ("0".equals(dto.getCode()) && !TextUtils.isEmpty(dto.getAuth())) {
                                        if ("DMS".equals(dto.getName())) {
                                            found = true;
                                            // Clearing the record before reportActiveState makes
                                            // it treat every activated model as unreported, so all
                                            // of them are sent again.
                                            DriverAssistantMMKV.instance().remove(KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE);
                                            DmsStatus.INSTANCE.onGetActivateSuccess("1", dto.getAuth());
                                            // Runs once per matching entry, so a reply holding
                                            // both DMS and ADAS starts two report requests.
                                            reportActiveState();
                                        } else if ("ADAS".equals(dto.getName())) {
                                            found = true;
                                            DriverAssistantMMKV.instance().remove(KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE);
                                            DmsStatus.INSTANCE.onGetActivateSuccess("2", dto.getAuth());
                                            reportActiveState();
                                        }
                                    }
                                }
                                // Every DmsManager reloads its configuration after a 200 reply
                                // with auth data, even when no entry matched.
                                for (DmsManager instance1 : DmsManager.getAllInstance()) {
                                    instance1.onConfigChange();
                                }
                                if (!found) {
                                    LoggerUtil.i("11", TAG, "not found valid data, response=" + response);
                                }
                                responseError = "";
                            } else {
                                LoggerUtil.i("11", TAG, "data invalid, response=" + response);
                            }
                        } else {
                            responseError = instance.getStatus();
                            LoggerUtil.i("11", TAG, "error code is not 200, response=" + response);
                        }
                    } else {
                        LoggerUtil.i("11", TAG, "instance is null, response=" + response);
                    }
                } else {
                    LoggerUtil.i("11", TAG, "responseBody is null");
                }

                // Any outcome other than "" is a failure. For example, status "500" gives code
                // "500", while a 200 reply with empty authInfo or a body that does not parse gives
                // a null code.
                if (!"".equals(responseError)) {
                    String errorMsg = "statusCode=" + statusCode + ", response=" + response;
                    if (error != null) {
                        errorMsg += ", error=" + LoggerUtil.getStackTraceString(error);
                    }
                    LoggerUtil.e("11", TAG, errorMsg);

                    // The failure is recorded only against the type that was requested.
                    if ("1".equals(event.getType())) {
                        DmsStatus.INSTANCE.onGetActivateFailed("1", responseError, errorMsg);
                    } else if ("2".equals(event.getType())) {
                        DmsStatus.INSTANCE.onGetActivateFailed("2", responseError, errorMsg);
                    }

                    for (DmsManager instance : DmsManager.getAllInstance()) {
                        instance.onConfigChange();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LoggerUtil.i("11", TAG, "onFailure");
                handleResponse(statusCode, headers, responseBody, error);
            }

            @Override
            public void onFinish() {
                LoggerUtil.i("11", TAG, "onFinish");
                // Cleared when the request ends, whether it succeeded or failed, so the next
                // activate has nothing to cancel.
                activeHttpClient = null;
            }
        });
    }

    /**
     * 添加公共 header
     */
    private static void addCommonHeader(AsyncHttpClient httpClient) {
        String mcuId = MessageRDY.Ack.getSN();
        // Seconds since the epoch, cut to at most 10 digits.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        if (timestamp.length() > 10) {
            timestamp = timestamp.substring(0, 10);
        }
        // The sign input places the MCU id on both sides of the timestamp (id A1 and time
        // 1234567890 give A1:1234567890:A1); it is then wrapped in fixed text, hashed with SHA-256
        // and lowercased.
        String logSign = mcuId + ":" + timestamp + ":" + mcuId;

        String signPwd = "SIGN_PREFIX-" + logSign + "-SIGN_SUFFIX";
        String sign = EncryptUtils.encryptSHA256ToString(signPwd).toLowerCase();

        httpClient.setTimeout(180000);
        httpClient.setMaxRetriesAndTimeout(9, 180000);
        httpClient.addHeader("x-mcuId", mcuId);
        httpClient.addHeader("x-timestamp", timestamp);
        httpClient.addHeader("x-sign", sign);
        String sdkVersion = DriverAssistanceManager.INSTANCE.getVersion();
        httpClient.addHeader("x-sdkVersion", sdkVersion);
        httpClient.addHeader("x-mcuVersion", VersionInfoManager.Other.getFullMcuVersion());
        httpClient.addHeader("x-firmwareVersion", "CV200" + "_" + AppUtils.getAppVersionName());
        httpClient.addHeader("x-platformVersion", ProtocolControl.INSTANCE.CONFIG.getPlatformVersion());
        LoggerUtil.d("11", TAG, "param:sdk=" + sdkVersion + ",id=" + mcuId + ",sign=" + sign + ",t=" + timestamp);
    }

    /**
     * 上传自己缓存的激活状态到服务器
     */
    public static void reportActiveState() {
        // In FCT mode nothing is sent and the record stays unchanged.
        if (VariableSharing.isFctMode()) {
            LoggerUtil.w("11", TAG, "in FCT mode, not allowed to connect to the server");
            return;
        }
        AsyncHttpClient httpClient = new AsyncHttpClient();
        addCommonHeader(httpClient);

        // 待上报内容
        List<String> waitReport = new ArrayList<>();
        // The record is the list string written by saveReportInfo, such as "[DMS]". A model counts
        // as reported when its name occurs in that string, and a null record means none are
        // reported.
        String report = DriverAssistantMMKV.instance().get(KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE);
        if (DmsStatus.INSTANCE.isActivated("1") && (report == null || !report.contains("DMS"))) {
            waitReport.add("DMS");
        }
        if (DmsStatus.INSTANCE.isActivated("2") && (report == null || !report.contains("ADAS"))) {
            waitReport.add("ADAS");
        }
        if (waitReport.isEmpty()) {
            // 没有新的上报的激活记录
            return;
        }
        StringBuilder model = new StringBuilder();
        int size = waitReport.size();
        // Joins the models with commas, so [DMS, ADAS] gives "DMS,ADAS".
        for (int i = 0; i < size; i++) {
            model.append(waitReport.get(i));
            if (i != size - 1) {
                model.append(",");
            }
        }
        httpClient.addHeader("x-model", model.toString());
        httpClient.addHeader("x-versionCode", AppUtils.getAppVersionName());

        // 上报信息 header
        LoggerUtil.d("11", TAG, "activate report: "
                + "model=" + model + "\n");

        RequestParams params = new RequestParams();
        // The report endpoint is the licence URL with /report appended.
        final String url = DmsStatus.INSTANCE.getDmsLicenseUrl() + "/report";
        LoggerUtil.d("11", TAG, "url=" + url);
        httpClient.get(url, params, new AsyncHttpResponseHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LoggerUtil.i("11", TAG, "onSuccess");
                // Status and body are logged at error level even on success; the body then updates
                // the record through saveReportInfo.
                handleResponse(statusCode, headers, responseBody, null);
                if (responseBody != null) {
                    saveReportInfo(new String(responseBody));
                }
            }

            private void handleResponse(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String response = responseBody == null ? "" : new String(responseBody);
                String errorMsg = "statusCode=" + statusCode + ", response=" + response;
                if (error != null) {
                    errorMsg += ", error=" + LoggerUtil.getStackTraceString(error);
                }
                LoggerUtil.e("11", TAG, errorMsg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LoggerUtil.i("11", TAG, "onFailure");
                handleResponse(statusCode, headers, responseBody, error);
            }

            @Override
            public void onFinish() {
                LoggerUtil.i("11", TAG, "onFinish");
            }
        });
    }

    /**
     * 上传完毕，保存上传信息，防止反复上传
     */
    public static void saveReportInfo(String response) {
        // Only a reply that parses and has status "200" rewrites the record; anything else leaves
        // the record as it was.
        DssReport instance = GsonUtils.fromJson(response, DssReport.class);
        List<String> waitReport = new ArrayList<>();
        if (instance != null) {
            // 返回码正常，表示有获取结果
            if ("200".equals(instance.getStatus())) {
                if (!CollectionUtils.isEmpty(instance.getData())) {
                    for (DssReport.DataDTO dto : instance.getData()) {
                        if (dto == null || TextUtils.isEmpty(dto.getModel())) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(dto.getActivateTime())) {
                            if (Objects.equals(dto.getModel(), "ADAS")) {
                                // A model is listed only when its time parses and is saved; a time
                                // that fails to parse leaves the model out, so it will be reported
                                // again.
                                if (saveActivationTime("2", dto.getActivateTime())) {
                                    waitReport.add(dto.getModel());
                                }
                            } else if (Objects.equals(dto.getModel(), "DMS")) {
                                if (saveActivationTime("1", dto.getActivateTime())) {
                                    waitReport.add(dto.getModel());
                                }
                            }
                        } else {
                            // 丢弃无激活时间的上报记录
                            waitReport.remove(dto.getModel());
                        }
                    }
                }
                // Saved as List.toString(), such as "[DMS, ADAS]" or "[]"; a 200 reply with no
                // data therefore marks no model as reported.
                DriverAssistantMMKV.instance().save(KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE, waitReport.toString());
            }
        }
    }

    private static boolean saveActivationTime(String type, String activateTime) {
        try {
            // Parsed in the device's default time zone; the epoch milliseconds go to DmsStatus,
            // and true is returned only when parsing succeeds.
            Date parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(activateTime);
            if (parse != null) {
                DmsStatus.INSTANCE.saveActivationTime(type, parse.getTime());
                return true;
            }
        } catch (ParseException e) {
            LoggerUtil.e("11", TAG, "time error=" + activateTime);
        }
        return false;
    }

    /**
     * Returns the raw stored report record exactly as saveReportInfo wrote it.
     */
    public static String test() {
        return DriverAssistantMMKV.instance().get(KEY_DRIVER_ASSISTANCE_REPORT_ACTIVATION_STATE);
    }


}
