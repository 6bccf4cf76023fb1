/*
 * Downloads one file into the app's bin directory over HTTP(S) or FTP/FTPS, with a retry count and
 * an overall timeout in minutes, and reports each outcome through OnDownloadListener callbacks.
 * download() runs a retry loop on an Rx IO thread, while downloadByFtp() parses the URL and starts
 * a chain of attempts that call one another, each resuming from the bytes already received. Both
 * paths share the instance fields: the current subscription, the timeout timer, the FTP client,
 * the open streams and the cancel and downloading flags. Both public entry points call
 * cancelDownload() first, so a new request ends any run in progress; the timeout timers and the
 * abort check also end runs through it.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.ftp.FTPToolkit;
import com.ralravex.dashcam.device.executetask.utils.trackair.TrackAirUtil;
import com.ralravex.dashcam.device.executetask.utils.trackair.UserAgentFormatUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of the most recent run only; an older run still executing on its thread detects
 * that it was replaced by comparing the Disposable or flag array it captured with the current
 * field.
 */
public final class FileDownloadManager {

    private static final String TAG = "FileDownload";

    public static final String APK_FILE_NAME = "update.apk";
    public static final String ENC_FILE_NAME = "update.enc";
    public static final String SYSTEM_FILE_NAME = "update.zip";
    public static final String INI_SUFFIX = ".ini";
    /**
     * Built from INI_SUFFIX so the two names stay in step.
     */
    public static final String INI_FILE_NAME = "update" + INI_SUFFIX;

    /**
     * Subscription of the current HTTP run. download() compares it with the value it captured to
     * tell whether a later run has replaced it, and cancelDownload() disposes and clears it.
     */
    private volatile Disposable mDisposable;
    /**
     * Overall-timeout timer of the latest run; each new run disposes the previous one before
     * starting its own.
     */
    private volatile Disposable mTimeoutDisposable;
    /**
     * Client of the current FTP attempt; each attempt disconnects the previous one first, and
     * disconnectFtp() clears it.
     */
    private volatile FTPClient mFtpClient;
    /**
     * The flag array of the FTP run in progress; cancelDownload clears it. An FTP attempt whose
     * array is no longer here belongs to a run that has been cancelled or replaced.
     */
    private volatile boolean[] mFtpRun;

    /**
     * True while a run is active; the timeout timers check it, so a timer that fires after the run
     * ended does nothing.
     */
    private volatile boolean mDownloading = false;

    /**
     * 下载取消标记
     */
    private volatile boolean mIsCancel = false;

    /**
     * ftp连接失败标记
     */
    private volatile boolean mFailedConnect = false;
    /**
     * Reply code of the last failed FTP connection or request, with 550 mapped to 404, and -1 when
     * no code is known.
     */
    private volatile int mFailedConnectCode = -1;

    /**
     * Kept in fields rather than locals so cancelDownload(), which may run on another thread, can
     * close them.
     */
    private volatile InputStream mInputStream = null;
    private volatile FileOutputStream mOutputStream = null;

    /**
     * Callers append the file name by plain concatenation, so the returned path must carry its own
     * trailing separator for the result to land inside the directory.
     */
    public static String getFilePath() {
        String path = FileUtils.getBinPath(Utils.getApp());
        FileUtils.createOrExistsDir(path);
        return path;
    }

    /**
     * Callbacks come from the download's worker thread, except onTimeout, which comes from the
     * timer.
     */
    public interface OnDownloadListener {

        /**
         * Always followed, on the same thread, by handleFile with the same try count.
         */
        void onDownloadSuccess(int tryTime);

        void onStart();

        /**
         * Receives the full path: getFilePath() plus the requested file name.
         */
        void handleFile(int tryTime, String file);

        default void onOverSize(int tryTime) {}

        default void onStartOnEveryTime() {}

        default void onAbortDownload(int tryTime) {}

        default void onTimeout(int tryTime) {}

        /**
         * Polled after every received chunk with the running byte total; returning true cancels
         * the run and calls onAbortDownload.
         */
        default boolean isAbortDownload(String file, long totalBytes) {
            return false;
        }

        default void onFailed(int tryTime) {
            LoggerUtil.i(
                    "F0",
                    "OnDownloadListener",
                    "onFailed: Error occurs while downloading upgrade file, retrying... try time="
                            + tryTime);
        }

        /**
         * HTTP passes the retry count as the second argument, FTP the try count. The code is the
         * HTTP status, 404 for a missing file (including FTP reply 550), or -1 when the host is
         * unknown or no code is known.
         */
        default void onConnectFailure(int respCode, int tryTime) {
            LoggerUtil.i(
                    "F0",
                    "OnDownloadListener",
                    "onConnectFailure: respCode=" + respCode + ", tryTime=" + tryTime);
        }

        default void onErrorCode(int tryTime, int errorCode) {
            LoggerUtil.i("F0", "OnDownloadListener", "onErrorCode: " + tryTime + ", " + errorCode);
        }
    }

    /**
     * http下载
     *
     * @param timeout  下载超时时间 分钟
     * @param retry    下载失败重试次数
     */
    public void download(String urlStr, byte category, String file, int timeout,
                         int retry, String username, String password,
                         OnDownloadListener listener) {
        // Ends any earlier run; it also sets mIsCancel, which the worker resets before its loop
        // starts.
        cancelDownload();
        mDownloading = true;
        final String filePath = getFilePath() + file;

        // Runs the whole download once on an IO thread. The subscription is stored only after
        // subscribe() returns, so the worker may read mDisposable before that assignment and
        // capture null.
        mDisposable = Observable.just("")
                .observeOn(Schedulers.io())
                .subscribe(s -> {
                    LoggerUtil.i("F0", TAG, "download: start");
                    final long start = SystemClock.elapsedRealtime();
                    // For example, a timeout of 10 minutes gives 600000 ms; the same budget bounds
                    // the timer and each connection's timeouts.
                    final long timeoutInMills = timeout * 60 * 1000;
                    if (mTimeoutDisposable != null) {
                        mTimeoutDisposable.dispose();
                    }
                    // Kept in a local as well as the field, so the finally block disposes this
                    // run's timer even after a later run has replaced the field.
                    Disposable timer = mTimeoutDisposable = RxUtil.timer(
                            timeoutInMills, TimeUnit.MILLISECONDS, aLong -> {
                                if (mDownloading && !mIsCancel) {
                                    cancelDownload();
                                    listener.onTimeout(0);
                                }
                            }
                    );

                    // Makes onStart fire only once across all retries of this run.
                    boolean startCalled = false;
                    mIsCancel = false;
                    // May be null, as explained above; every replaced-run check therefore tests
                    // for null first and treats null as still current.
                    Disposable dis = mDisposable;
                    int tried = 0;
                    try {
                        while (true) {
                            if (mIsCancel) {
                                LoggerUtil.f("F0", TAG, "Cancel___http");
                                break;
                            }
                            // Waits 5 seconds between attempts, never before the first one.
                            if (tried != 0) {
                                Thread.sleep(5000);
                            }

                            // Counts attempts up to retry + 1 and then stops growing; with retry
                            // 2, attempts run with tried 1, 2 and 3, and any later ones stay at 3.
                            if (tried <= retry) {
                                tried++;
                            }

                            // true once the http server answered with 200
                            boolean connectSuccess = false;
                            try {
                                listener.onStartOnEveryTime();
                                URL url = new URL(urlStr);
                                URLConnection connection = url.openConnection();

                                // Remaining share of the overall budget, e.g. 600000 ms minus
                                // 90000 ms elapsed gives 510000. Once the budget is spent the
                                // value is zero or negative: URLConnection treats zero as no
                                // timeout, and a negative value throws IllegalArgumentException,
                                // which the outer catch reports as onFailed.
                                int remainingTimeout = (int) (timeoutInMills -
                                        (SystemClock.elapsedRealtime() - start));
                                LoggerUtil.i("F0", TAG, "timeout=" + remainingTimeout);
                                connection.setReadTimeout(remainingTimeout);
                                connection.setConnectTimeout(remainingTimeout);

                                // Only HTTP connections get credentials, the User-Agent and the
                                // status check; any other scheme goes straight to reading.
                                if (connection instanceof HttpURLConnection) {
                                    HttpURLConnection conn = (HttpURLConnection) connection;
                                    // Builds "user:password" for Basic auth only when a username
                                    // is present; a password without a username is ignored.
                                    // Username "a" with no password gives "a:", encoded "YTo=".
                                    String auth = "";
                                    if (!TextUtils.isEmpty(username)) {
                                        auth += username + ":";
                                        if (!TextUtils.isEmpty(password)) {
                                            auth += password;
                                        }
                                    }

                                    if (!TextUtils.isEmpty(auth)) {
                                        byte[] bs =
                                                Base64.getEncoder().encode(
                                                        auth.getBytes(StandardCharsets.UTF_8));
                                        String encodedAuth = new String(bs);
                                        conn.addRequestProperty("Authorization", "Basic " + encodedAuth);
                                    }
                                    conn.setRequestProperty(
                                            "User-Agent", UserAgentFormatUtil.getUserAgent(category)
                                    );

                                    // Sends the request and blocks until the status line arrives.
                                    int respCode = conn.getResponseCode();
                                    // A later download() started while this request was waiting;
                                    // leave quietly so the finally block does not touch the newer
                                    // run's streams.
                                    if (dis != null && dis != mDisposable) {
                                        LoggerUtil.f("F0", TAG, "fake connection");
                                        return;
                                    }
                                    if (respCode != HttpURLConnection.HTTP_OK) {
                                        mDownloading = false;
                                        LoggerUtil.f("F0", TAG, "Connect failed, code=" + respCode);
                                        if (mIsCancel) {
                                            return;
                                        }
                                        // 404, 401 and retry 0 are reported at once; other codes
                                        // retry until tried passes retry. With retry 2 and status
                                        // 503, attempts 1 and 2 continue and attempt 3 reports
                                        // onConnectFailure.
                                        if (respCode != HttpURLConnection.HTTP_NOT_FOUND &&
                                                retry != 0 &&
                                                tried <= retry &&
                                                respCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                                            continue;
                                        }
                                        listener.onConnectFailure(respCode, retry);
                                        return;
                                    }
                                    // Tells the final-failure branch below whether to report
                                    // onFailed (server answered) or onConnectFailure.
                                    connectSuccess = true;
                                }

                                if (mIsCancel) {
                                    LoggerUtil.f("F0", TAG, "Cancel____http");
                                    return;
                                }
                                mInputStream = connection.getInputStream();
                                FileUtils.createOrExistsDir(getFilePath());
                                File apkFile = new File(filePath);
                                // Truncates any existing file, so every HTTP attempt rewrites it
                                // from byte 0.
                                mOutputStream = new FileOutputStream(apkFile);
                                // -1 when the server sends no length; isOverSize then passes it
                                // and progress is logged in bytes instead of percent.
                                long fileLength = connection.getContentLength();
                                LoggerUtil.f("F0", TAG, "size=" + fileLength);

                                if (isOverSize(fileLength)) {
                                    LoggerUtil.f("F0", TAG, "over size");
                                    mDownloading = false;
                                    listener.onOverSize(tried);
                                    return;
                                }

                                if (!startCalled) {
                                    startCalled = true;
                                    listener.onStart();
                                }
                                LoggerUtil.i(
                                        "F0", TAG, "Downloading upgrade file... total length="
                                                + fileLength);

                                byte[] buffer = new byte[2048];
                                if (mIsCancel) {
                                    LoggerUtil.f("F0", TAG, "Cancel__http");
                                    return;
                                }
                                long sum = 0;
                                int len;
                                int lastProgress = -1;
                                // Reads 2048-byte chunks, checks for cancellation before writing
                                // each one and flushes after each write.
                                while ((len = mInputStream.read(buffer)) != -1) {
                                    if (mIsCancel) {
                                        LoggerUtil.f("F0", TAG, "Cancel_http");
                                        return;
                                    }
                                    mOutputStream.write(
                                            buffer, 0, len); //将output缓存写出
                                    mOutputStream.flush();
                                    sum += len;
                                    // The running total goes to the listener, which can stop the
                                    // download once the file is seen to be too big or unwanted.
                                    if (listener.isAbortDownload(apkFile.getAbsolutePath(), sum)) {
                                        LoggerUtil.i("F0", TAG, "abort download, sum=" + sum);
                                        cancelDownload();
                                        listener.onAbortDownload(tried);
                                        return;
                                    }

                                    if (fileLength == -1) {
                                        LoggerUtil.i(
                                                "F0", TAG, "Downloading upgrade file... bytes="
                                                        + sum);
                                    } else {
                                        // Percent of the announced length, e.g. 1024000 of 4096000
                                        // bytes gives 25; a line is logged only when the value
                                        // changes.
                                        int progress = (int) (sum * 1.0f / fileLength * 100);
                                        if (progress != lastProgress) {
                                            LoggerUtil.i(
                                                    "F0", TAG, "Downloading upgrade file... progress="
                                                            + progress);
                                        }
                                        lastProgress = progress;
                                    }
                                }
                                mOutputStream.flush();
                                LoggerUtil.i("F0", TAG, "download: success, tried time=" + tried);
                                mDownloading = false;

                                listener.onDownloadSuccess(tried);
                                listener.handleFile(tried, filePath);
                                return;
                            } catch (IOException e) {
                                LoggerUtil.e("F0", TAG,
                                        "http downloading error, tried time="
                                                + tried + ", "
                                                + LoggerUtil.getStackTraceString(e));
                                if (mIsCancel) {
                                    return;
                                }

                                // FileNotFoundException, which can also come from opening the
                                // output file, is reported as 404 without retry; an unknown host
                                // is reported as -1.
                                if (e instanceof FileNotFoundException) {
                                    listener.onConnectFailure(HttpURLConnection.HTTP_NOT_FOUND, retry);
                                    return;
                                } else if (e instanceof UnknownHostException) {
                                    listener.onConnectFailure(-1, retry);
                                    return;
                                } else if (dis != null && dis != mDisposable) {
                                    LoggerUtil.f("F0", TAG, "fake connection.");
                                    return;
                                }
                            } finally {
                                // Closes this attempt's streams before the next attempt opens new
                                // ones, unless a later run now owns them.
                                closeStream(dis);
                            }

                            // Retries while the time budget remains or retries are left. With
                            // retry 0 and a 10-minute timeout, attempts repeat every 5 seconds
                            // until the 10 minutes pass; the timer's cancelDownload then ends the
                            // loop at its cancel check.
                            if (SystemClock.elapsedRealtime() - start < timeoutInMills
                                    || retry != 0 && tried <= retry) {
                                continue;
                            }
                            mDownloading = false;
                            if (!mIsCancel) {
                                // connectSuccess reflects only the last attempt.
                                if (connectSuccess) {
                                    listener.onFailed(retry);
                                } else {
                                    listener.onConnectFailure(-1, retry);
                                }
                            }
                            return;
                        }
                    } catch (Exception e) {
                        LoggerUtil.e("F0", TAG, "http download error, " +
                                LoggerUtil.getStackTraceString(e));
                        mDownloading = false;
                        if (!mIsCancel) {
                            listener.onFailed(tried);
                        }
                    } finally {
                        // Runs on every exit, including early returns, so the timer does not
                        // outlive this run. It disposes this run's own timer: the field may hold a
                        // later run's by now.
                        closeStream(dis);
                        timer.dispose();
                    }
                });
    }

    /**
     * Closes the streams unless a later download() has replaced the run that captured dis: they
     * are then that later run's. A null dis, or no run in mDisposable, still closes them.
     */
    private void closeStream(Disposable dis) {
        Disposable current = mDisposable;
        if (dis == null || current == null || dis == current) {
            closeStream();
        }
    }

    /**
     * Each field is cleared only after its close succeeds.
     */
    private void closeStream() {
        if (mInputStream != null) {
            try {
                LoggerUtil.i("F0", TAG, "close input");
                mInputStream.close();
                mInputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mOutputStream != null) {
            try {
                LoggerUtil.i("F0", TAG, "close output");
                mOutputStream.close();
                mOutputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ftp下载
     *
     * @param timeoutInMinutes 下载超时时间 分钟
     * @param retry            下载失败重试次数
     */
    public void downloadByFtp(String url, String file, int timeoutInMinutes,
                              int retry, OnDownloadListener listener,
                              String downloadUserName, String downloadPassword) {
        // Ends any earlier run before parsing, so a bad URL also stops a download that was in
        // progress.
        cancelDownload();

        // The result gives host and port string in first, user and password in second and the
        // remote path in third; null is reported as onFailed(0) before any state or timer is set.
        Triple<String[], String[], String> parsedUrl = TrackAirUtil.parseUrl(
                url, downloadUserName, downloadPassword);
        if (parsedUrl == null) {
            listener.onFailed(0);
            return;
        }

        mDownloading = true;
        // A new array per run, published in mFtpRun, so attempts of this run can recognise that
        // cancelDownload or a later run has taken over.
        boolean[] run = new boolean[]{false, false};
        mFtpRun = run;
        // Cleared after cancelDownload set it.
        mIsCancel = false;
        RxUtil.runOnIo(thread -> {
            // 0: plain ftp, 1: implicit ftps, 2: explicit ftpes
            int secure = 0;
            // Picks the security mode from the URL's scheme prefix, matched case-sensitively; any
            // other prefix uses plain FTP.
            if (url.startsWith("ftpes")) {
                secure = 2;
            } else if (url.startsWith("ftps")) {
                secure = 1;
            }

            long start = SystemClock.elapsedRealtime();
            int timeoutInMills = timeoutInMinutes * 60 * 1000;
            if (mTimeoutDisposable != null) {
                mTimeoutDisposable.dispose();
            }
            // Never disposed when the run ends; it only stays harmless because mDownloading is
            // false by then, or is disposed by the next run.
            mTimeoutDisposable = RxUtil.timer(
                    timeoutInMills, TimeUnit.MILLISECONDS, aLong -> {
                        if (!mDownloading) {
                            return;
                        }
                        cancelDownload();
                        listener.onTimeout(retry);
                    }
            );
            // Starts at offset 0 with tried 1. The flag array is shared by every retry. Index 0
            // turns true once a final outcome (success, oversize or failure) has been reported, or
            // an attempt has stopped at the cancel check or at the run check after its wait.
            // Index 1 turns true once onStart has been called.
            downloadByFtp(
                    0, secure, file, start, timeoutInMills, 1, retry, parsedUrl,
                    run, listener);
        });
    }

    /**
     * Runs one FTP attempt and starts the next one itself: restartAt is the resume offset, tried
     * the attempt number and isCalledOnFailed the run's shared flag array. Most follow-ups run on
     * the same thread.
     */
    private void downloadByFtp(long restartAt, int secure, String file,
                               long start,
                               int timeoutMills, int tried, int retry,
                               Triple<String[], String[], String> parsedUrl,
                               boolean[] isCalledOnFailed,
                               OnDownloadListener listener) {
        LoggerUtil.f("F0", TAG, "Restart at=" + restartAt);
        // Drops the previous attempt's connection before anything else, including on the paths
        // that return early.
        disconnectFtp();
        // A cancelled run ends at its next attempt; the flag stops any pending catch block from
        // starting another.
        if (mIsCancel) {
            LoggerUtil.f("F0", TAG, "Cancel ftp");
            mDownloading = false;
            isCalledOnFailed[0] = true;
            return;
        }
        // 5 seconds between attempts, none before the first.
        if (tried > 1) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A run that was cancelled, or replaced by a later download, while this attempt waited stops
        // here, and leaves the client and the flags to the download now in progress.
        if (isCalledOnFailed != mFtpRun) {
            isCalledOnFailed[0] = true;
            return;
        }
        // Out of time: the branch at the end only logs and clears mDownloading, with no listener
        // call.
        if (SystemClock.elapsedRealtime() - start < timeoutMills) {
            // mFailedConnect still holds the previous attempt's result here, since it is reset
            // only below. A connect failure is reported. Any other failure reruns with tried set
            // to retry, which passes this check: with retry 2, transfer failures at tries 1 and 2
            // lead here with 3, then run again as 2, so transfers keep retrying until the time
            // budget ends. With retry 0 the very first call takes this path and reruns as try 0.
            if (tried > retry) {
                if (mFailedConnect) {
                    mDownloading = false;
                    listener.onConnectFailure(mFailedConnectCode, tried);
                } else {
                    RxUtil.runOnIo(thread -> {
                        downloadByFtp(
                                restartAt, secure, file, start, timeoutMills, retry, retry,
                                parsedUrl, isCalledOnFailed, listener);
                    });
                }
                return;
            }
            // Reset per attempt, so only this attempt's connection result counts at the next
            // attempt's check.
            mFailedConnect = false;
            mFailedConnectCode = -1;

            String[] urls = parsedUrl.first;
            String[] authInfo = parsedUrl.second;
            String relativePath = parsedUrl.third;
            // Turns true once failed() has taken this attempt's transfer failure, so the catch below,
            // which download() reaches after it, adds nothing.
            boolean[] isTransferFailed = {false};

            try {
                String filePath = getFilePath() + file;
                try {
                    // A port that is not a number throws here too and is treated as a connect
                    // failure with code -1.
                    mFtpClient = FTPToolkit.makeFtpConnection(
                            urls[0],
                            Integer.parseInt(urls[1]),
                            authInfo[0],
                            authInfo[1],
                            false,
                            secure);
                } catch (Exception e) {
                    // Maps reply 550 to 404 so the listener sees the same code as an HTTP missing
                    // file.
                    mFailedConnect = true;
                    if (e instanceof FTPException) {
                        mFailedConnectCode = ((FTPException) e).getCode();
                        if (mFailedConnectCode == 550) {
                            mFailedConnectCode = HttpURLConnection.HTTP_NOT_FOUND;
                        }
                    }
                    LoggerUtil.e(
                            "F0",
                            TAG,
                            "make FtpConnection error, " +
                                    isCalledOnFailed[0] + ", " +
                                    retry + ", " +
                                    tried + ", code=" + mFailedConnectCode + ", " +
                                    LoggerUtil.getStackTraceString(e));
                    // The next call runs at once on this thread, from the same offset (tried is at
                    // most retry here): another attempt while retries are left, else it reports the
                    // connect failure.
                    downloadByFtp(
                            restartAt, secure, file, start, timeoutMills, tried + 1,
                            retry, parsedUrl, isCalledOnFailed, listener);
                    return;
                }

                // Kept as a double so the percent below divides in floating point.
                final double size = mFtpClient.fileSize(relativePath);
                LoggerUtil.f("F0", TAG, "ftp file size=" + size);
                // Marks the run as finished so no later catch or failed() reports again.
                if (isOverSize((long) size)) {
                    LoggerUtil.f("F0", TAG, "over size");
                    mDownloading = false;
                    isCalledOnFailed[0] = true;
                    listener.onOverSize(tried);
                    disconnectFtp();
                    return;
                }

                // Index 1 of the shared array keeps onStart to once per run, across retries.
                if (!isCalledOnFailed[1]) {
                    isCalledOnFailed[1] = true;
                    listener.onStart();
                }
                // Resumes the transfer at restartAt; a failed attempt hands restartAt + mLen to
                // the next, so after 3 MB received from offset 0 the next attempt asks for the
                // rest from 3 MB.
                mFtpClient.download(
                        relativePath, new File(filePath), restartAt,
                        new FTPDataTransferListener() {
                            // Bytes received in this attempt only, not counting restartAt.
                            private long mLen;
                            private int mPercent = -1;

                            @Override
                            public void started() {
                                LoggerUtil.f("F0", TAG, "ftp started");
                                listener.onStartOnEveryTime();
                            }

                            @Override
                            public void transferred(int length) {
                                mLen += length;
                                // Does not return: cancelDownload aborts the transfer, which
                                // reaches aborted() and failed(), and the attempt started there
                                // stops at the cancel check.
                                if (listener.isAbortDownload(filePath, mLen)) {
                                    LoggerUtil.i("F0", TAG, "abort download, sum=" + mLen);
                                    cancelDownload();
                                    listener.onAbortDownload(tried);
                                }

                                // Divides this attempt's bytes by the whole size, so after a
                                // resume it starts low: 1 MB into a 10 MB file resumed at 5 MB
                                // logs 10.
                                int percent = (int) (mLen / size * 100);
                                if (mPercent != percent) {
                                    LoggerUtil.f("F0", TAG, "ftp transferred: length=" +
                                            percent);
                                    mPercent = percent;
                                }
                            }

                            @Override
                            public void completed() {
                                // Marks the run finished, reports success then the file path, and
                                // closes the connection.
                                mDownloading = false;
                                isCalledOnFailed[0] = true;
                                listener.onDownloadSuccess(tried);

                                LoggerUtil.f("F0", TAG, "ftp completed: ");
                                listener.handleFile(tried, filePath);

                                disconnectFtp();
                            }

                            @Override
                            public void aborted() {
                                // Treated exactly like a failure, so cancelDownload's abort goes
                                // through the same retry rule.
                                LoggerUtil.f("F0", TAG, "ftp aborted: ");
                                failed();
                            }

                            @Override
                            public void failed() {
                                isTransferFailed[0] = true;
                                LoggerUtil.f("F0", TAG, "ftp failed: " + "\n" +
                                        Utils.getStackTrace());
                                // Final failure is reported once, when retries are exhausted or
                                // disabled, and not after cancelDownload. Every other case starts
                                // another attempt, including aborts caused by cancelDownload; that
                                // attempt stops at the cancel check, which ends the run.
                                if (!isCalledOnFailed[0] && !mIsCancel &&
                                        (retry == 0 || tried > retry)) {
                                    mDownloading = false;
                                    listener.onFailed(tried);
                                    disconnectFtp();
                                    isCalledOnFailed[0] = true;
                                } else {
                                    downloadByFtp(
                                            restartAt + mLen, secure, file, start,
                                            timeoutMills, tried + 1,
                                            retry, parsedUrl, isCalledOnFailed, listener);
                                }
                            }
                        }
                );
            } catch (Exception e) {
                // failed() has already reported the failure or handed the run to the next attempt.
                if (isTransferFailed[0]) {
                    return;
                }
                // Marks the attempt as a connect failure, so a following attempt that finds tried
                // above retry reports onConnectFailure with this code; e.g. a 550 from fileSize
                // arrives as 404.
                mFailedConnect = true;
                if (e instanceof FTPException) {
                    mFailedConnectCode = ((FTPException) e).getCode();
                    if (mFailedConnectCode == 550) {
                        mFailedConnectCode = HttpURLConnection.HTTP_NOT_FOUND;
                    }
                }
                LoggerUtil.e("F0", TAG, "ftp download error, " +
                        isCalledOnFailed[0] + ", " +
                        retry + ", " +
                        tried + ", code=" + mFailedConnectCode + ", " +
                        LoggerUtil.getStackTraceString(e) + "\n" +
                        Utils.getStackTrace());

                // Same final-report rule as failed(); otherwise a new attempt starts from the same
                // offset, since no bytes were counted, unless the run has already been reported.
                if (!isCalledOnFailed[0] && !mIsCancel &&
                        (retry == 0 || tried > retry)) {
                    mDownloading = false;
                    isCalledOnFailed[0] = true;
                    listener.onFailed(tried);
                    disconnectFtp();
                } else if (!isCalledOnFailed[0]) {
                    downloadByFtp(
                            restartAt, secure, file, start, timeoutMills, tried + 1, retry,
                            parsedUrl, isCalledOnFailed, listener);
                }
            }
        } else {
            LoggerUtil.f("F0", TAG, "ftp timeout");
            mDownloading = false;
        }
    }

    /**
     * 取消下载
     */
    public synchronized void cancelDownload() {
        // Synchronized so concurrent cancels from the timers, the abort check and new downloads do
        // not interleave. The flags are set first, so workers see the cancel before their streams
        // or connection close under them.
        mDownloading = false;
        mIsCancel = true;
        // Orphans the FTP chain: each attempt stops once it sees its array is no longer the
        // current one.
        mFtpRun = null;
        mFailedConnect = false;
        if (mDisposable != null) {
            LoggerUtil.i("F0", TAG, "cancelDownload");
            mDisposable.dispose();
            mDisposable = null;
        }

        closeStream();

        if (mFtpClient != null) {
            try {
                LoggerUtil.i("F0", TAG, "abortCurrentDataTransfer");
                // Aborts the data transfer; the transfer's aborted() and failed() then start an
                // attempt that stops at the cancel check.
                mFtpClient.abortCurrentDataTransfer(true);
            } catch (IOException | FTPIllegalReplyException e) {
                e.printStackTrace();
            }
        }
        disconnectFtp();
    }

    /**
     * The field is cleared even when disconnect throws, so the next attempt always starts with a
     * new client.
     */
    private void disconnectFtp() {
        if (mFtpClient != null) {
            try {
                LoggerUtil.i("F0", TAG, "disconnect ftp");
                mFtpClient.disconnect(true);
            } catch (IOException | FTPIllegalReplyException | FTPException e) {
                LoggerUtil.e(
                        "F0",
                        TAG,
                        "disconnect ftp error, "
                                + LoggerUtil.getStackTraceString(e));
            }
            mFtpClient = null;
        }
    }

    /**
     * Reflects the latest run; each new run clears it when its worker starts.
     */
    public boolean isCancel() {
        return mIsCancel;
    }

    /**
     * 400 MiB is 419430400 bytes; sizes at or above it are refused, and -1 for an unknown length
     * passes.
     */
    private static boolean isOverSize(long fileLength) {
        return fileLength >= 400 * 1024 * 1024;
    }
}
