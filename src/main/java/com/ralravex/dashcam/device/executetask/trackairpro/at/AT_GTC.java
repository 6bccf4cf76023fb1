/*
 * Handles the GTC command, which prints the device configuration, sends it as query frames, or
 * uploads it as a file over HTTP. The mode and type come from params[1] and params[2], while the
 * upload timeout, URL and credentials are read back through the static getters from
 * TrackAirProMMKV. Query and upload jobs share the class-wide isRunning flag, so only one job runs
 * at a time. Every outcome is reported through sendF3 as a status/reason report, and the last
 * report is kept for getLastData103List.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.os.SystemClock;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirProFactoryMMKV;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferTimingTransferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.trackairpro.GTCFile;
import com.ralravex.dashcam.device.executetask.trackairpro.QRY;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_103;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F3;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;

import cz.msebera.android.httpclient.Header;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

//AT+GTC=[param1],[param2],[param3],[param4],[param5],[param6] <CR>
public class AT_GTC extends BaseRealTimeAT {
    private static final String TAG = "AT_GTC";

    /**
     * param1, Integer(dec), mode, 必需
     * <p>
     * 0: print 打印
     * <p>
     * 1: qry    查询
     * <p>
     * 2: upload 上传
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_GTC_MODE";

    /**
     * param2, Integer(dec), 默认值 “ ”，长度为 1，可选
     * <p>
     * 使用 GTC 命令查询或上传参数的类型
     * <p>
     * 0: factory       出厂参数
     * <p>
     * 1: application   应用程序参数
     * <p>
     * 空: all config   全部参数（出厂参数+应用程序参数）
     */
    private static final String KEY_TYPE = "KEY_TRACK_AIR_PRO_GTC_TYPE";

    /**
     * param3, Integer(dec), 默认值 3，长度为 2，可选，
     * <p>
     * 文件上传的超时时限，范围: 3-10，(单位:分钟)
     */
    private static final String KEY_UPLOAD_TIMEOUT = "KEY_TRACK_AIR_PRO_GTC_UPLOAD_TIMEOUT";

    /**
     * param4, string type, 默认值 “ ”，长度不超过 150，可选
     * <p>
     * 文件上传路径，对大小写敏感。
     * <p>
     * HTTP: 只使用基本身份验证
     * <p>
     * 长度不超过 150，注意长度限制
     */
    private static final String KEY_UPLOAD_DIRECTORY = "KEY_TRACK_AIR_PRO_GTC_UPLOAD_DIRECTORY";

    /**
     * param5, string type, 默认值 “ ”, 最大长度 6, 可选
     * <p>
     * 设备 HTTP 基本身份验证（身份验证）的用户名，对大小写敏感。
     * <p>
     * 最大长度为 6，如果文件所在服务器需要验证，则该参数可以存在，其值应该和需要验证服务器的用户名相同。
     */
    private static final String KEY_AUTHENTICATION_USERNAME = "KEY_TRACK_AIR_PRO_GTC_AUTHENTICATION_USERNAME";

    /**
     * param6, string type, 默认值 “ ”, 最大长度 6, 可选
     * <p>
     * 设备 HTTP 基本身份验证（身份验证）的密码，对大小写敏感。
     * <p>
     * 最大长度为 6，如果文件所在服务器需要验证，则该参数可以存在，其值应该和需要验证服务器的密码相同。
     */
    private static final String KEY_AUTHENTICATION_PASSWORD = "KEY_TRACK_AIR_PRO_GTC_AUTHENTICATION_PASSWORD";

    /**
     * Returning false means sendQry builds no query frames for this command, even if its name is
     * in the GTC list.
     */
    @Override
    public boolean isSupportQRY() {
        return false;
    }

    @Override
    public boolean isSupportReset(byte resetType) {
        return false;
    }

    /**
     * Key i names the value that checkParams and decodeParams read from params[i + 1], so KEY_MODE
     * pairs with params[1] and KEY_AUTHENTICATION_PASSWORD with params[6]; the trailing nulls fill
     * slots that have no stored value.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_MODE,
                KEY_TYPE,
                KEY_UPLOAD_TIMEOUT,
                KEY_UPLOAD_DIRECTORY,
                KEY_AUTHENTICATION_USERNAME,
                KEY_AUTHENTICATION_PASSWORD,
                null,
                null
        };
    }

    /**
     * Fills the same slots as getParamsKeys from the stored values; an empty stored type is the
     * ALL_CONFIG case.
     */
    @Override
    public String[] encodeParams() {
        return new String[]{
                getModeStr(),
                getTypeStr(),
                getUploadTimeoutStr(),
                getUploadDirectoryStr(),
                getAuthenticationUsernameStr(),
                getAuthenticationPasswordStr(),
                null,
                null
        };
    }

    /**
     * Checks params[1..6] against the limits in the KEY_ docs: mode 0-2, type 0-1 or empty,
     * timeout 3-10 minutes, URL up to 150 characters, and alphanumeric user and password of up to
     * 6 characters. The upload URL is checked for a well-formed HTTP address only in upload mode.
     */
    @Override
    public boolean checkParams(String[] params) {
        //params[0单项查询]
        //<mode>
        boolean currResult = super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && (params[2].length() == 0 || params[2].length() == 1 || params[2].isEmpty())
                && params[3].length() <= 2
                && params[4].length() <= 150
                && params[5].length() <= 6
                && params[6].length() <= 6
                && (MatcherUtil.matchesRangeDEC(params[1], 0, 2))
                && ((params[2].isEmpty() || MatcherUtil.matchesRangeDEC(params[2], 0, 1))
                && (MatcherUtil.matchesRangeDEC(params[3], 3, 10))
                && (params[5].matches("[0-9a-zA-Z]*"))
                && (params[6].matches("[0-9a-zA-Z]*")));
        if (!currResult) {
            return false;
        }

        //只有上传模式才判断upload directory
        if (Mode.UPLOAD.equals(params[1])) {
            return Utils.isHttpUrl(params[4]);
        }

        return true;
    }

    @Override
    public void decodeParams() {
        String mode = params[1];
        String type = params[2];
        // The timeout comes from the stored value through getUploadTimeout, not from params[3],
        // and is in milliseconds; the default "3" gives 180000.
        int uploadTimeout = getUploadTimeout();

        //输出给终端，每行都用 0X0D 0X0A 结尾
        if (Mode.PRINT.equals(mode)) {
            if (Type.APPLICATION.equals(type)) {
                MTLogUtil.log(GTCFile.generateDefaultSettings().replace("\n", "\r\n"));
            } else if (Type.FACTORY.equals(type)) {
                MTLogUtil.log(GTCFile.generateFactorySettings().replace("\n", "\r\n"));
            } else if (Type.ALL_CONFIG.equals(type)) {
                // Type.ALL_CONFIG is the empty string, so an empty param2 prints the full
                // settings.
                MTLogUtil.log(GTCFile.generateAllSettings().replace("\n", "\r\n"));
            }
            // Print mode returns before the battery, network and busy checks, so printing works
            // even while an upload or query job is running.
            return;
        }

        //电量低、无网络或正在上传时 不响应上传命令
        if (BackupBatteryManager.getInstance().isConnected() && BackupBatteryManager.getInstance().isPowerLow()) {
            LoggerUtil.i("0F06", AT_GTC.TAG, "refused because low battery");
            sendF3((byte) 4, (byte) 16);
            return;
        }

        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_NO) {
            LoggerUtil.i("0F06", AT_GTC.TAG, "refused because no network");
            sendF3((byte) 4, (byte) 32);
            return;
        }

        // Fast check without the lock; the check is repeated inside the synchronized block so two
        // callers cannot both start a job.
        if (isRunning) {
            LoggerUtil.i("0F06", AT_GTC.TAG, "refused because updating");
            sendF3((byte) 4, (byte) -16);
            return;
        }

        synchronized (AT_GTC.class) {
            if (isRunning) {
                LoggerUtil.i("0F06", AT_GTC.TAG, "refused because updating");
                sendF3((byte) 4, (byte) -16);
                return;
            }
            // Once set, every path must clear the flag. Query jobs clear it in findLastQry or
            // checkSendStatus; upload jobs clear it in onFinish, in the catch block, or when no
            // file can be built.
            isRunning = true;

            if (Mode.QRY.equals(mode)) {
                LoggerUtil.i("0F06", AT_GTC.TAG, "start upload by qry");
                // Status 1 (started) is reported before any query frame is built.
                sendF3((byte) 1, (byte) 0);

                sendQry(type);
                BaseTrackAirMessage lastQry = findLastQry();
                // findLastQry has already cleared the flag and reported status 7 with reason -1,
                // so only a log is added here.
                if (lastQry == null) {
                    LoggerUtil.i("0F06", AT_GTC.TAG, "find last qry error");
                    isRunning = false;
                    return;
                }

                checkSendStatus(uploadTimeout, lastQry);
            } else if (Mode.UPLOAD.equals(mode)) {
                LoggerUtil.i("0F06", AT_GTC.TAG, "start upload by file");
                // uploadFile returns as soon as the request is posted to the main thread; the flag
                // is cleared later by the HTTP callbacks.
                uploadFile(type, uploadTimeout);
            } else {
                LoggerUtil.i("0F06", AT_GTC.TAG, "error mode=" + mode);
                isRunning = false;
            }
        }
    }

    //-----------------------------------------查询模式---------------------------------------------------

    private BaseTrackAirMessage findLastQry() {
        // Scans a copy of the real-time buffer, so the loop does not iterate the shared collection
        // directly.
        List<BaseTrackAirMessage> syncedDataBuf = new ArrayList<>(TrackAirBufferManager.getInstance().REAL_TIME_BUF);
        BaseTrackAirMessage lastQry = null;
        // Walks from the newest entry backwards, so the first QRY found is the most recently
        // queued one.
        for (int i = syncedDataBuf.size() - 1; i >= 0; i--) {
            if (syncedDataBuf.get(i) instanceof QRY) {
                lastQry = syncedDataBuf.get(i);
                break;
            }
        }

        if (lastQry == null) {
            isRunning = false;
            sendF3((byte) 7, (byte) -1);
            return null;
        }
        return lastQry;
    }

    /**
     * Builds query frames for each AT name that GTCFile lists and that supports QRY, then sends
     * them. For type 0 the frames are built while the factory store stands in for TrackAirProMMKV.
     */
    private void sendQry(String type) {
        MMKVManager.Base originMmkv = null;
        // For the factory type, the factory store temporarily replaces TrackAirProMMKV.instance(),
        // so every processQueryFrames call below reads factory values.
        if (Type.FACTORY.equals(type)) {
            TrackAirProFactoryMMKV mmkv = TrackAirProFactoryMMKV.instance();
            originMmkv = TrackAirProMMKV.instance();
            mmkv.recreate();
            TrackAirProMMKV.changeInstance(mmkv);
        }

        List<String> atList = GTCFile.getAt();
        List<QRY> qryList = new ArrayList<>();
        for (String at : atList) {
            BaseAT atInstance = TrackAirProFactory.get("AT@", at);
            if (atInstance.isSupportQRY()) {
                // A record-query command gets one frame set per record id instead of a single set.
                if (atInstance instanceof AT_QRC) {
                    List<String> recordIds = GTCFile.getRecordIds();

                    // Slot 0 holds the configured password and slot 1 the record id. The same
                    // array is reused and assigned as atInstance.params, so each iteration
                    // overwrites the previous record id.
                    final String[] media = {AT_CFG.getPassword(), null};

                    for (String recordId : recordIds) {
                        media[1] = recordId;
                        atInstance.params = media;
                        // checkQueryParams may return null; only an explicit true produces frames.
                        Boolean match = atInstance.checkQueryParams(media);
                        if (match != null && match) {
                            atInstance.extraMessage = null;
                            // Copies this command's serial number onto each generated command
                            // before it builds its frames.
                            atInstance.serialNumber = serialNumber;
                            List<QRY> qries = atInstance.processQueryFrames(false);
                            if (qries != null) {
                                qryList.addAll(qries);
                            }
                            LoggerUtil.i("0F06", AT_GTC.TAG, "generator qry for record=" + recordId);
                        }
                    }
                } else {
                    atInstance.extraMessage = null;
                    atInstance.serialNumber = serialNumber;
                    List<QRY> qries = atInstance.processQueryFrames(false);
                    if (qries != null) {
                        qryList.addAll(qries);
                    }
                    LoggerUtil.i("0F06", AT_GTC.TAG, "generator qry for " + at);
                }
            }
        }

        // The original store is restored before any frame is sent, so sending runs against the
        // normal store.
        if (originMmkv != null) {
            TrackAirProMMKV.changeInstance(originMmkv);
        }

        // All frames are built first and then sent in list order, so the last frame in qryList is
        // the last one sent.
        for (QRY qry : qryList) {
            qry.send();
        }
    }

    //检查发送状态
    private void checkSendStatus(int timeout, BaseTrackAirMessage lastQry) {
        // blockSleep returns a token that dispose and onError pass to notBlockSleep to end the
        // wait.
        final String uuid = WaitOtherCompleteTask.getInstance().blockSleep(AT_GTC.TAG, timeout);
        // Ticks every second, starting one second after subscription; aLong counts ticks from 0.
        RxUtil.interval(1, 1, TimeUnit.SECONDS)
                .subscribe(new Observer<Long>() {

                    private Disposable d;

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Collection<BaseTrackAirMessage> syncedDataBuf = TrackAirBufferManager.getInstance().REAL_TIME_BUF;
                        // Once the last QRY has left the real-time buffer, the job ends. The
                        // outcome is chosen from how recently the buffer was last transferred.
                        if (!syncedDataBuf.contains(lastQry)) {
                            long lastTransferBufferSystemClock = TrackAirBufferTimingTransferManager.getInstance().getLastTransferBufferSystemClock();

                            // When a buffer transfer happened less than 5000 ms ago, the result is
                            // reported as a timeout (status 7); otherwise it is reported as
                            // finished (status 2, reason 0).
                            if (lastTransferBufferSystemClock != 0 && SystemClock.elapsedRealtime() - lastTransferBufferSystemClock < 5 * 1000) {
                                LoggerUtil.i("0F06", AT_GTC.TAG, "qry send timeout");
                                sendF3((byte) 7, (byte) -1);
                            } else {
                                LoggerUtil.i("0F06", AT_GTC.TAG, "qry sending finish");
                                sendF3((byte) 2, (byte) 0);
                            }
                            dispose();
                        } else if ((aLong + 1) * 1000 >= timeout) {
                            LoggerUtil.i("0F06", AT_GTC.TAG, "qry send timeout");
                            sendF3((byte) 7, (byte) -1);
                            dispose();
                        }
                    }

                    // The null check keeps isRunning and the dispose call from running twice, but
                    // the wait is released on every call.
                    private void dispose() {
                        if (d != null) {
                            isRunning = false;
                            d.dispose();
                            d = null;
                        }

                        WaitOtherCompleteTask.getInstance().notBlockSleep(uuid);
                    }

                    // A failed interval clears the flag, reports status 7, and releases the wait
                    // so other tasks are not left blocked.
                    @Override
                    public void onError(Throwable e) {
                        isRunning = false;
                        LoggerUtil.i("0F06", AT_GTC.TAG, "check error");
                        sendF3((byte) 7, (byte) -1);
                        WaitOtherCompleteTask.getInstance().notBlockSleep(uuid);
                    }

                    @Override
                    public void onComplete() {
                        isRunning = false;
                    }
                });
    }

    //-----------------------------------------发送模式---------------------------------------------------

    private void uploadFile(String type, int timeout) {
        // The target URL is the stored upload directory, not params[4].
        final String url = getUploadDirectoryStr();

        File file = null;
        if (Type.APPLICATION.equals(type)) {
            file = GTCFile.generateDefaultSettingsFile();
        } else if (Type.FACTORY.equals(type)) {
            file = GTCFile.generateFactorySettingsFile();
        } else if (Type.ALL_CONFIG.equals(type)) {
            file = GTCFile.generateAllSettingsFile();
        }

        // Only types "0", "1" and "" produce a file; any other type, or a failed generation,
        // leaves file null.
        if (file == null) {
            isRunning = false;
            // The URL is passed but not encoded, because sendF3 appends the URL only for status 2.
            sendF3((byte) 4, (byte) -1, url, null);
            return;
        }

        final File finalFile = file;
        // The client is created and the request started from a task posted to the main thread.
        ThreadUtils.getMainHandler().post(() -> {
            AsyncHttpClient client = new AsyncHttpClient();
            LoggerUtil.i("0F06", AT_GTC.TAG, "timeout=" + timeout);
            // timeout is already in milliseconds; the default of 3 minutes gives 180000.
            client.setTimeout(timeout);
            // Allows up to 9 retries, passing the same millisecond value as the retry timeout.
            client.setMaxRetriesAndTimeout(9, timeout);

            RequestParams params = new RequestParams();

            String authenticationUsername = getAuthenticationUsernameStr();
            // Basic authentication is set only when a user name is stored; an empty password is
            // still sent with a non-empty user.
            if (!TextUtils.isEmpty(authenticationUsername)) {
                String authenticationPassword = getAuthenticationPasswordStr();
                client.setBasicAuth(authenticationUsername, authenticationPassword);
                LoggerUtil.i("0F06", AT_GTC.TAG, "setBasicAuth, user=" + authenticationUsername);
            }

            try {
                // The file is sent as the multipart form field "uploadfile"; put can throw, which
                // falls into the catch block below.
                params.put("uploadfile", finalFile);
                client.post(url, params, new AsyncHttpResponseHandler() {

                    // -1 marks that no progress callback has arrived yet, so a timeout before any
                    // upload progress keeps the default failure code.
                    private long bytesWritten = -1L;

                    @Override
                    public void onStart() {
                        LoggerUtil.i("0F06", AT_GTC.TAG, "onStart");
                        sendF3((byte) 1, (byte) 0, url, finalFile.getName());
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        this.bytesWritten = bytesWritten;
                        // For example, 512 of 2048 bytes logs "25%"; when totalSize is not
                        // positive, -1 is logged instead.
                        LoggerUtil.i("0F06", AT_GTC.TAG, "onProgress: " +
                                String.format(Locale.US, "Progress %d from %d (%2.0f%%)",
                                        bytesWritten,
                                        totalSize,
                                        (totalSize > 0) ? (bytesWritten * 1.0 / totalSize) * 100 : -1.0));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        LoggerUtil.i("0F06", AT_GTC.TAG, "onSuccess, statusCode=" + statusCode);
                        // Status 2 makes sendF3 append the URL joined with the file name.
                        sendF3((byte) 2, (byte) 0, url, finalFile.getName());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        LoggerUtil.e("0F06", AT_GTC.TAG, "onFailure, statusCode=" + statusCode + ", " + LoggerUtil.getStackTraceString(error));
                        // The default failure is status 6 with reason 0x21. A socket timeout after
                        // some bytes were written becomes status 7 with reason -1.
                        byte status = 6;
                        byte reason = 0x21;
                        //已经开始写入数据后超时
                        if (error instanceof SocketTimeoutException) {
                            if (bytesWritten > 0) {
                                status = 7;
                                reason = (byte) -1;
                            }
                        }
                        sendF3(status, reason, url, finalFile.getName());
                    }

                    @Override
                    public void onFinish() {
                        // Clears the busy flag after the success or failure callback has run.
                        isRunning = false;
                    }
                });
            } catch (Exception e) {
                // Setting up the request failed before any callback, so the flag is cleared here
                // and the failure is reported as status 6 with reason 0x21.
                isRunning = false;
                LoggerUtil.e("0F06", AT_GTC.TAG, "onException" + LoggerUtil.getStackTraceString(e));
                sendF3((byte) 6, (byte) 0x21, url, finalFile.getName());
            }
        });
    }

    /**
     * Static and volatile so that every instance and thread sees the same single-job guard.
     */
    private static volatile boolean isRunning = false;

    //-----------------------------------------公共---------------------------------------------------

    private static volatile List<Byte> lastData103List = null;

    /**
     * Returns the last F3 payload only while a job is running. Once the flag is clear, the cached
     * payload is dropped and null is returned.
     */
    public static List<Byte> getLastData103List() {
        if (!isRunning) {
            lastData103List = null;
        }
        return lastData103List;
    }

    private static void sendF3(byte status, byte reason) {
        sendF3(status, reason, null, null);
    }

    /**
     * Builds the payload as status, reason and 5 reserved units, plus the URL bytes on success,
     * then caches it and sends it as an F3 report.
     */
    private static void sendF3(byte status, byte reason, String url, String fileName) {
        List<Byte> data = new ArrayList<>();

        data.add(status);
        data.add(reason);
        BaseBinMessage.addReserved(data, 5);

        //上传完成时附带文件地址
        if (status == 2
                && url != null) {

            if (!TextUtils.isEmpty(fileName)) {
                if (!url.endsWith("/")) {
                    url += "/";
                }
                url += fileName;
            }

            // Encoded with the platform default charset through getBytes().
            for (byte aByte : url.getBytes()) {
                data.add(aByte);
            }
        }

        // Cached before sending so that getLastData103List can return the latest status while the
        // job runs.
        lastData103List = data;

        TrackAirProFactory
                .getReport(RecordCfg_F3.class, Data_103.class, data)
                .send();
    }

    //-----------------------------------------Param方法---------------------------------------------------

    //<mode>
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, "");
    }

    //<type>
    public static String getTypeStr() {
        return TrackAirProMMKV.instance().get(KEY_TYPE, "");
    }

    //<timeout>
    public static String getUploadTimeoutStr() {
        // The default "3" is the smallest allowed timeout in minutes.
        return TrackAirProMMKV.instance().get(KEY_UPLOAD_TIMEOUT, "3");
    }

    //<upload directory>
    public static String getUploadDirectoryStr() {
        return TrackAirProMMKV.instance().get(KEY_UPLOAD_DIRECTORY, "");
    }

    //<auth user name>
    public static String getAuthenticationUsernameStr() {
        return TrackAirProMMKV.instance().get(KEY_AUTHENTICATION_USERNAME, "");
    }

    //<auth password>
    public static String getAuthenticationPasswordStr() {
        return TrackAirProMMKV.instance().get(KEY_AUTHENTICATION_PASSWORD, "");
    }

    //分钟转换为毫秒
    public static int getUploadTimeout() {
        // "3" gives 3 × 60000 = 180000 ms, and the maximum of "10" gives 600000 ms.
        return NumberUtils.parseInt(getUploadTimeoutStr()) * 60000;
    }

    //-----------------------------------------Param静态变量---------------------------------------------------

    //<mode>
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        /**
         * Compared against params[1] in checkParams and decodeParams.
         */
        String PRINT = "0";
        String QRY = "1";
        String UPLOAD = "2";
    }

    //<type>
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String FACTORY = "0";
        String APPLICATION = "1";
        /**
         * The empty string, so an empty param2 means factory plus application settings.
         */
        String ALL_CONFIG = "";
    }
}
