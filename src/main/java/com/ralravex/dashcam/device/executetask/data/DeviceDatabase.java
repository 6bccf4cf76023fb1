/*
 * Abstract Room database with getters for the buffer, upload and GNSS DAOs; DeviceDatabase_Impl
 * builds each one lazily on first call.
 */
package com.ralravex.dashcam.device.executetask.data;

import com.ralravex.dashcam.device.executetask.data.dao.BufferDao;
import com.ralravex.dashcam.device.executetask.data.dao.GnssInfoDao;
import com.ralravex.dashcam.device.executetask.data.dao.UploadDao;

public abstract class DeviceDatabase extends AbstractAppDatabase {

    public abstract BufferDao getBufferDao();

    public abstract UploadDao getUploadDao();

    public abstract GnssInfoDao getGnssInfoDao();
}
