/*
 * Plain mutable holder for one cell's country, network, area and cell codes, signal level,
 * channel, registration state and network type, with a toString that prints every field.
 */
package com.ralravex.dashcam.device.executetask.entity;

import com.ralravex.dashcam.common.utils.NetworkUtils;

public class CellEntity {
    public int mcc;
    public int mnc;
    public int lac;
    public long cellID;
    public int rxLevel;
    /**
     * rfcn starts at -1, while every other numeric field starts at 0.
     */
    public int rfcn = -1;
    public boolean registered;
    public NetworkUtils.NetworkType networkType;

    @Override
    public String toString() {
        return "CellEntity{" +
                "mcc=" + mcc +
                ", mnc=" + mnc +
                ", lac=" + lac +
                ", cellID=" + cellID +
                ", rxLevel=" + rxLevel +
                ", rfcn=" + rfcn +
                ", registered=" + registered +
                ", networkType=" + networkType +
                '}';
    }
}
