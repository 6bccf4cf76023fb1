/*
 * Marks every parameter position of a real-time AT command as allowed to be empty.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRealTimeAT extends BaseAT {

    /**
     * Indices run from 1 to the number of keys, not from 0, so nine keys give 1 to 9.
     */
    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < getParamsKeys().length; i++) {
            list.add(i + 1);
        }
        return list;
    }
}
