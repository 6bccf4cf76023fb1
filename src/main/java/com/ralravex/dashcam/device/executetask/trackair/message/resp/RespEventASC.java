/*
 * Builds an ASC event response from nine axis components (x, y and z of the forward, side and
 * vertical vectors), followed by GNSS and cell information. The stored-position count and mileage
 * come from the parent class.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

public class RespEventASC extends BaseRespPRR {

	public String x_Forward;
	public String y_Forward;
	public String z_Forward;
	public String x_Side;
	public String y_Side;
	public String z_Side;
	public String x_Vertical;
	public String y_Vertical;
	public String z_Vertical;

	@Override
	public String[] encodeParams() {
		String[] ref = new String[ASC_MSG_LEN];
		ref[0] = x_Forward;
		ref[1] = y_Forward;
		ref[2] = z_Forward;
		ref[3] = x_Side;
		ref[4] = y_Side;
		ref[5] = z_Side;
		ref[6] = x_Vertical;
		ref[7] = y_Vertical;
		ref[8] = z_Vertical;
		// GNSS info is filled from index 9 and cell info from index 16 within the 21-slot array.
		// Slot 20 is set to null after both fills, so anything a fill wrote there is dropped.
		GNSSInfoManager.fillGNSSInfo(ref, 9);
		CellInfoNetworkDataManager.fillCellInfo(ref, 16);
		ref[20] = null;
		return ref;
	}

	private static final int ASC_MSG_LEN = 21;
}
