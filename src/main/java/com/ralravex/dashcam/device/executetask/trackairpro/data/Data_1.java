/*
 * Writes the current profile as a one-byte body, parsing the profile id string as an integer and
 * keeping only its low 8 bits.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;

import java.util.List;

public class Data_1 extends BaseData {

    @Override
    protected void addContent(List<Byte> list) {
        int currProfile = Integer.parseInt(ProfileManager.INSTANCE.getCurrProfile().id);
        list.add((byte) currProfile);
    }
}
