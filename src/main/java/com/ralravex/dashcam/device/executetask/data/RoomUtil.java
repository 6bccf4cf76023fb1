/*
 * Opens a Room database for the given database class and file path, using the application context
 * from Utils.getApp(), allowing queries on the main thread, applying the given migrations and
 * attaching a callback only when one is given.
 */
package com.ralravex.dashcam.device.executetask.data;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import com.ralravex.dashcam.common.utils.Utils;

/**
 * Opens a Room database (its generated *_Impl class) at the given file path.
 */
public final class RoomUtil {

    private RoomUtil() {
    }

    public static <T extends RoomDatabase> T getDB(Class<T> klass, String path, RoomDatabase.Callback callback,
                                                   Migration... migrations) {
        RoomDatabase.Builder<T> builder = Room.databaseBuilder(Utils.getApp(), klass, path)
                .allowMainThreadQueries()
                .addMigrations(migrations);
        // A null callback is skipped, so callers with no open or create hooks may pass null.
        if (callback != null) {
            builder.addCallback(callback);
        }
        return builder.build();
    }
}
