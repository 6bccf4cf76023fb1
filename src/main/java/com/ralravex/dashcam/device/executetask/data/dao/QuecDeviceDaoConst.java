package com.ralravex.dashcam.device.executetask.data.dao;

/**
 * Table names shared by the entities and the DAO queries.
 */
public class QuecDeviceDaoConst {
    public static final String T_UPLOAD_INFO = "up_load";
}
