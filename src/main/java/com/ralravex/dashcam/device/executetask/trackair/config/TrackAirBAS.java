/*
 * Adapts MessageBAS's static Bluetooth accessory lookups to the IProtocolConfig.BAS interface.
 * Each method passes its arguments unchanged to the static MessageBAS method of the same name and
 * returns that result. Any state, validation or null handling therefore lives in MessageBAS, not
 * here.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.List;

public class TrackAirBAS implements IProtocolConfig.BAS {
    @Override
    public List<String> getAvailableMacList(String type, String model){
        return MessageBAS.getAvailableMacList(type,model);
    }

    @Override
    public MessageBAS.EscortBluetoothAccessoryParams getEscortBluetoothAccessoryParams(String address){
        return MessageBAS.getEscortBluetoothAccessoryParams(address);
    }

    @Override
    public MessageBAS.MultiFunBeaconSensorParams getMultiFunBeaconSensorParams(String address){
        return MessageBAS.getMultiFunBeaconSensorParams(address);
    }

    @Override
    public MessageBAS.BLETmpsSensorParams getBLETmpsSensorParams(String address){
        return MessageBAS.getBLETmpsSensorParams(address);
    }

    @Override
    public MessageBAS.BLECanBusParams getBLECanBusParams(String address){
        return MessageBAS.getBLECanBusParams(address);
    }

    @Override
    public MessageBAS.RelaySensorParams getRelaySensorParams(String address){
        return MessageBAS.getRelaySensorParams(address);
    }

    /**
     * Unlike the other members, this one changes state rather than reading it: the relay password
     * change for the address is delegated to MessageBAS.
     */
    @Override
    public void changeRelayPwdToNewPwd(String address){
        MessageBAS.changeRelayPwdToNewPwd(address);
    }
}
