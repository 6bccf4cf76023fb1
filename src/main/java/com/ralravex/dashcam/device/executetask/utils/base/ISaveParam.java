/*
 * Stores command params by key and reads back the prior value. The default overload first appends
 * the value at primaryKeyIndex to the key, as the dispatcher does.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

public interface ISaveParam {
    public String getOldParam(String key);
    public void saveParam(String command, String key, String param);
    public default String getOldParam(String[] commandParams, Integer primaryKeyIndex, String key) {
        if (commandParams != null && primaryKeyIndex != null) {
            if (primaryKeyIndex < commandParams.length) {
                key = key.concat(commandParams[primaryKeyIndex]);
            }
        }
        return getOldParam(key);
    }
}
