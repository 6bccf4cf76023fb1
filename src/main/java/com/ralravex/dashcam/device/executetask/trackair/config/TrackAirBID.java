/*
 * Exposes MessageBID's beacon data through IProtocolConfig.BID by forwarding each call to a static
 * MessageBID method. The interface's organization-identifier methods map onto MessageBID's
 * Eddystone-specific method names, so renaming either side means updating the mapping here.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

public class TrackAirBID implements IProtocolConfig.BID {
    @Override
    public List<MessageBID.WKF300Params> getAvailableWkf300ParamsList() {
        return MessageBID.getAvailableWkf300ParamsList();
    }

    @Override
    public MessageBID.WKF300Params getAvailableWkf300Params(String address){
        return MessageBID.getAvailableWkf300Params(address);
    }

    @Override
    public List<String> getOrganizationUniqueIdentifierList(){
        return MessageBID.getBeaconEddystoneOrganizationUniqueIdentifierList();
    }

    /**
     * No bounds check is done here; the index goes to MessageBID unchanged.
     */
    @Override
    public String getOrganizationUniqueIdentifier(int index){
        return MessageBID.getBeaconEddystoneOrganizationUniqueIdentifierStr(index);
    }

    @Override
    public boolean isAvailableServiceUuid(){
        return MessageBID.isAvailableServiceUuid();
    }

    @Override
    public List<MessageBID.EddystoneParams> getAvailableEddystoneParamsList(){
        return MessageBID.getAvailableEddystoneParamsList();
    }

    /**
     * Looks up the Eddystone parameters for a single address, while the list method above returns
     * all available entries.
     */
    @Override
    public MessageBID.EddystoneParams getAvailableEddystoneParams(String address){
        return MessageBID.getAvailableEddystoneParams(address);
    }
}
