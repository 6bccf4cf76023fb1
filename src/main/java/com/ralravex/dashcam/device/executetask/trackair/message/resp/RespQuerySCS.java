/*
 * Encodes a self-calibration status followed by the forward, side and vertical axis vectors, three
 * components each, as ten fields.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

public class RespQuerySCS extends BaseRespMessage {
    public String selfCalibrationStatus;

    /**
     * Axis components default to "0.00", so unset axes still encode; selfCalibrationStatus has no
     * default and stays null until set.
     */
    public String x_Forward = "0.00";
    public String y_Forward = "0.00";
    public String z_Forward = "0.00";

    public String x_Side = "0.00";
    public String y_Side = "0.00";
    public String z_Side = "0.00";

    public String x_Vertical = "0.00";
    public String y_Vertical = "0.00";
    public String z_Vertical = "0.00";


    @Override
    public String[] encodeParams() {
        return new String[]{selfCalibrationStatus,
                x_Forward, y_Forward, z_Forward//Forward
                , x_Side, y_Side, z_Side//Lateral
                , x_Vertical, y_Vertical, z_Vertical//Vertical

        };
    }
}
