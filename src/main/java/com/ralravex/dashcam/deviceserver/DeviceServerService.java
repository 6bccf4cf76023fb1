/*
 * Foreground service that hosts an AndServer web server on port 2345. onCreate sets up crash
 * logging, the foreground notification, the static context, Utils and a root folder, then builds
 * the server with a listener that forwards start, stop and error events to ServerManager.
 * onStartCommand starts the server and onDestroy shuts it down. Static getters give other code the
 * context, the root folder, a storage check and the signal level.
 */
package com.ralravex.dashcam.deviceserver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralravex.dashcam.common.utils.CrashUtils;
import com.ralravex.dashcam.common.utils.SDCardUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.util.IOUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DeviceServerService extends Service {

    private static final String TAG = "DeviceServerService";
    private Server mServer;
    private static final int FOREGROUND_ID = 44444;
    /**
     * Static, so it is resolved once per process by initRootPath and reused by later service
     * instances.
     */
    private static File mRootDir;


    public static Context getContext() {
        return mContext;
    }

    /**
     * Null until onCreate runs; getContext returns the service itself after that.
     */
    private static Context mContext;
    @Override
    public void onCreate() {
        // Crash logs go under the external storage path in ralravex/crash/.
        final String logDir = SDCardUtils.getSDCardPathByEnvironment() + File.separator + "ralravex" + File.separator +"crash/";
        CrashUtils.init(logDir);
        foregroundService();
        mContext = this;
        Utils.init(getApplication()); // 初始化
        initRootPath(this);
        // The server is only built here; startup happens in onStartCommand, and each connection
        // times out after 10 seconds.
        mServer = AndServer.webServer(this)
                .port(2345)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // The start notice passes a fixed host address string to ServerManager
                        // together with this service.
                        ServerManager.onServerStart(DeviceServerService.this, "192.168.43.1");
                        Log.i("Gene.Server", "Server 2345 onStarted");
                    }

                    @Override
                    public void onStopped() {
                        ServerManager.onServerStop(DeviceServerService.this);
                        Log.i("Gene.Server", "Server 2345 onStopped");
                    }

                    @Override
                    public void onException(Exception e) {
                        e.printStackTrace();
                        // Errors are forwarded with only the exception message, which may be null.
                        ServerManager.onServerError(DeviceServerService.this, e.getMessage());
                    }
                })
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onStartCommand and startServer again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    private void foregroundService() {
        int icon = R.mipmap.ic_launcher;
        String description = "DeviceServerService";
        String title = "DeviceServerService";
        Notification.Builder builder;
        PendingIntent contentIntent = PendingIntent.getActivity(this,0, new Intent(), 0);
        // From Android O, a notification channel with id packageName.DeviceServerService and low
        // importance is created before the builder can use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = getPackageName() + "." + TAG;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The user-visible name of the channel.
            CharSequence name = TAG;
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            mNotificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(getApplicationContext(), id);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                .setContentTitle(title) // setContentTitle
                .setSmallIcon(icon) // 设置小图标
                .setContentText(description) // text
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // The notification is posted under the fixed FOREGROUND_ID so the service runs in the
        // foreground.
        startForeground(FOREGROUND_ID, notification);
    }

    private void startServer() {
        mServer.startup();
    }

    private void stopServer() {
        mServer.shutdown();
    }

    public static File getRootDir() {
        return mRootDir;
    }

    private void initRootPath(Context context) {
        // Once set, the folder is kept for the rest of the process.
        if (mRootDir != null)
            return;

        // Writable external storage is preferred; otherwise the app's internal files directory is
        // used, and an AndServer subfolder is created under either.
        if (storageAvailable()) {
            mRootDir = SDCardUtils.getSDCardFileByEnvironment();
        } else {
            mRootDir = context.getFilesDir();
        }
        mRootDir = new File(mRootDir, "AndServer");
        IOUtils.createFolder(mRootDir);
    }

    public static boolean storageAvailable() {
        String rootDir = SDCardUtils.getSDCardPathByEnvironment();
        // An empty storage path counts as unavailable; otherwise the result is whether that
        // directory is writable.
        if (StringUtils.isEmpty(rootDir))
            return false;
        File root = new File(rootDir);
        return root.canWrite();
    }

    @SuppressLint("MissingPermission")
    public static int getLevel() {
        TelephonyManager tm = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns 0 when the SIM is not ready or no signal strength is available; otherwise it
        // returns the 0 to 4 bar level from SignalStrength.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY)
            return 0;
        SignalStrength ss = tm.getSignalStrength();
        if (ss != null) {
            return ss.getLevel();
        } else {
            return 0;
        }
    }
}
