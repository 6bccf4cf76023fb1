/*
 * Empty Room database base that adds no members to RoomDatabase.
 */
package com.ralravex.dashcam.device.executetask.data;

import androidx.room.RoomDatabase;

public abstract class AbstractAppDatabase extends RoomDatabase {
}
