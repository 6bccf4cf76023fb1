/*
 * Opens the device's Room database once, when the class loads, and exposes its three DAOs as
 * static finals. The first static block fixes the database file path under the app's external
 * files directory; the second opens the database with two migration steps and takes each DAO from
 * it.
 */
package com.ralravex.dashcam.device.executetask.data;

import android.content.Context;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.data.dao.BufferDao;
import com.ralravex.dashcam.device.executetask.data.dao.GnssInfoDao;
import com.ralravex.dashcam.device.executetask.data.dao.UploadDao;

import java.io.File;

public final class DatabaseUtil {

    private static final String path;

    static {
        final Context context = Utils.getApp();
        File dbFile = new File(context.getExternalFilesDir(null) + File.separator + "ralravex_dashcam.db");
        // Makes sure the directory holding the database file exists before the database is opened
        // there.
        dbFile.getParentFile().mkdirs();
        path = dbFile.getAbsolutePath();
    }

    private static final DeviceDatabase DATABASE;
    public static final BufferDao BUFFER_DAO;
    public static final UploadDao UPLOAD_DAO;
    public static final GnssInfoDao GNSS_INFO_DAO;

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //注：buffer table中新增 bufType 字段
            database.execSQL("ALTER TABLE buffer ADD COLUMN `bufType` INTEGER NOT NULL default 0");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //注：UploadBean table中新增 serialNumber 字段
            database.execSQL("ALTER TABLE up_load ADD COLUMN `serialNumber` TEXT ");
        }
    };

    static {
        // Static initializers run in source order, so this block must stay below the migration
        // fields; placed above them, it would pass null migrations.
        DATABASE = RoomUtil.getDB(DeviceDatabase.class, path, null,
                MIGRATION_2_3, MIGRATION_4_5);
        BUFFER_DAO = DATABASE.getBufferDao();
        UPLOAD_DAO = DATABASE.getUploadDao();
        GNSS_INFO_DAO = DATABASE.getGnssInfoDao();
    }
}
