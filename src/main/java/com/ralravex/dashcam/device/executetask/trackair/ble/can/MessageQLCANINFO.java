/*
 * Decodes QLCANINFO data messages from the CAN interface into three shared data holders, choosing
 * the holder by the type code in the first field. Types 00, 01 and 02 each have a parser that
 * copies fields by position into the CANData00, CANData01 or CANData02 singleton, and each type
 * keeps its own last message so repeats can be detected. After parsing, CAN100Communication is
 * told that data of that type arrived. It is told again that the data changed only when the
 * message differs from the previous one of the same type.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData00;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData01;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData02;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class MessageQLCANINFO extends BaseMessageCAN {
    private static final String TAG = "MessageQLCANINFO";
    /**
     * The last message is kept per type, so a 01 message does not reset change detection for 00.
     * Each field stays null until the first message of its type arrives.
     */
    private String[] last00Params;
    private String[] last01Params;
    private String[] last02Params;
    @Override
    public void onDataChanged(String[] params) {
        String realType = params[0];
        boolean isChanged;
        if (DataType._00.equals(realType)) {
            parse00(params);
            // Arrays.equals compares element by element and returns false against the null
            // starting value, so the first message of each type always counts as changed.
            isChanged = !Arrays.equals(params, last00Params);
            last00Params = params;
        } else if (DataType._01.equals(realType)) {
            parse01(params);
            isChanged = !Arrays.equals(params, last01Params);
            last01Params = params;
        } else if (DataType._02.equals(realType)) {
            parse02(params);
            isChanged = !Arrays.equals(params, last02Params);
            last02Params = params;
        } else {
            // Unknown type codes are logged and dropped without touching any holder or sending any
            // notification.
            LoggerUtil.e("0612", TAG, "wrong type=" + Arrays.toString(params));
            return;
        }

        // Every recognized message is reported as received, even an exact repeat. By this point
        // the parser above has already updated the singleton.
        CAN100Communication.INSTANCE.onDataReceive(realType);
        if (isChanged) {
            // source comes from the base class and is logged only on change, which keeps repeated
            // messages out of the log.
            LoggerUtil.i("0612", TAG, "QLCANINFO=" + source);
            CAN100Communication.INSTANCE.onDataChanged(realType);
        }
    }

    /**
     * Maps positions 1 to 25 onto the CANData00 fields. Each missing trailing position becomes an
     * empty string, so a shorter message blanks the fields it does not carry rather than leaving
     * old values. For example, a three-element message sets ignition key and total distance from
     * params[1] and params[2] and blanks the other 23 fields.
     */
    private void parse00(String[] params) {
        String ignitionKey = params.length > 1 ? params[1] : "";
        String totalDistance = params.length > 2 ? params[2] : "";
        String totalFuelUsed = params.length > 3 ? params[3] : "";
        String fuelLevelInLitre = params.length > 4 ? params[4] : "";
        String fuelLevelInPercents = params.length > 5 ? params[5] : "";
        String range = params.length > 6 ? params[6] : "";
        String vehicleSpeed = params.length > 7 ? params[7] : "";
        String engineSpeed = params.length > 8 ? params[8] : "";
        String acceleratorPedalPressure = params.length > 9 ? params[9] : "";
        String engineCoolantTemperature = params.length > 10 ? params[10] : "";
        String totalEngineHours = params.length > 11 ? params[11] : "";
        String totalDrivingTime = params.length > 12 ? params[12] : "";
        String totalEngineIdleTime = params.length > 13 ? params[13] : "";
        String totalIdleFuelUsed = params.length > 14 ? params[14] : "";
        String axleWeight2nd = params.length > 15 ? params[15] : "";
        String tachographInformation = params.length > 16 ? params[16] : "";
        String detailedInformationIndicators = params.length > 17 ? params[17] : "";
        String lights = params.length > 18 ? params[18] : "";
        String doors = params.length > 19 ? params[19] : "";
        String rapidBraking = params.length > 20 ? params[20] : "";
        String rapidAccelerations = params.length > 21 ? params[21] : "";
        String totalVehicleOverSpeedTime = params.length > 22 ? params[22] : "";
        String totalEngineOverSpeedTime = params.length > 23 ? params[23] : "";
        String batteryChargingCurrent = params.length > 24 ? params[24] : "";
        String batteryChargingRemainingTime = params.length > 25 ? params[25] : "";

        // The singleton is shared, so these setters overwrite whatever the previous 00 message
        // stored.
        CANData00 canData00 = CANData00.getInstance();
        canData00.setIgnitionKey(ignitionKey);
        canData00.setTotalDistance(totalDistance);
        canData00.setTotalFuelUsed(totalFuelUsed);
        canData00.setFuelLevelInLitre(fuelLevelInLitre);
        canData00.setFuelLevelInPercents(fuelLevelInPercents);
        canData00.setRange(range);
        canData00.setVehicleSpeed(vehicleSpeed);
        canData00.setEngineSpeed(engineSpeed);
        canData00.setAcceleratorPedalPressure(acceleratorPedalPressure);
        canData00.setEngineCoolantTemperature(engineCoolantTemperature);
        canData00.setTotalEngineHours(totalEngineHours);
        canData00.setTotalDrivingTime(totalDrivingTime);
        canData00.setTotalEngineIdleTime(totalEngineIdleTime);
        canData00.setTotalIdleFuelUsed(totalIdleFuelUsed);
        canData00.setAxleWeight2nd(axleWeight2nd);
        canData00.setTachographInformation(tachographInformation);
        canData00.setDetailedInformationIndicators(detailedInformationIndicators);
        canData00.setLights(lights);
        canData00.setDoors(doors);
        canData00.setRapidBraking(rapidBraking);
        canData00.setRapidAccelerations(rapidAccelerations);
        canData00.setTotalVehicleOverSpeedTime(totalVehicleOverSpeedTime);
        canData00.setTotalEngineOverSpeedTime(totalEngineOverSpeedTime);
        canData00.setBatteryChargingCurrent(batteryChargingCurrent);
        canData00.setBatteryChargingRemainingTime(batteryChargingRemainingTime);
    }

    /**
     * Maps positions 1 to 17 onto CANData01 the same way, setting any missing position to an empty
     * string.
     */
    private void parse01(String[] params) {
        String adBlueLevel = params.length > 1 ? params[1] : "";
        String axleWeight1st = params.length > 2 ? params[2] : "";
        String axleWeight3rd = params.length > 3 ? params[3] : "";
        String axleWeight4th = params.length > 4 ? params[4] : "";
        String currentFuelConsumption = params.length > 5 ? params[5] : "";
        String tachographOverSpeedSignal = params.length > 6 ? params[6] : "";
        String tachographVehicleMotionSignal = params.length > 7 ? params[7] : "";
        String tachographDriveDirection = params.length > 8 ? params[8] : "";
        String analogInputValue = params.length > 9 ? params[9] : "";
        String engineBrakingFactor = params.length > 10 ? params[10] : "";
        String pedalBrakingFactor = params.length > 11 ? params[11] : "";
        String totalAcceleratorKickDowns = params.length > 12 ? params[12] : "";
        String totalEffectiveEngineSpeedTime = params.length > 13 ? params[13] : "";
        String totalCruiseControlTime = params.length > 14 ? params[14] : "";
        String totalAcceleratorKickDownTime = params.length > 15 ? params[15] : "";
        String totalBrakeApplies = params.length > 16 ? params[16] : "";
        String serviceDistance = params.length > 17 ? params[17] : "";


        CANData01 canData01 = CANData01.getInstance();
        canData01.setAdBlueLevel(adBlueLevel);
        canData01.setAxleWeight1st(axleWeight1st);
        canData01.setAxleWeight3rd(axleWeight3rd);
        canData01.setAxleWeight4th(axleWeight4th);
        canData01.setCurrentFuelConsumption(currentFuelConsumption);
        canData01.setTachographOverSpeedSignal(tachographOverSpeedSignal);
        canData01.setTachographVehicleMotionSignal(tachographVehicleMotionSignal);
        canData01.setTachographDriveDirection(tachographDriveDirection);
        canData01.setAnalogInputValue(analogInputValue);
        canData01.setEngineBrakingFactor(engineBrakingFactor);
        canData01.setPedalBrakingFactor(pedalBrakingFactor);
        canData01.setTotalAcceleratorKickDowns(totalAcceleratorKickDowns);
        canData01.setTotalEffectiveEngineSpeedTime(totalEffectiveEngineSpeedTime);
        canData01.setTotalCruiseControlTime(totalCruiseControlTime);
        canData01.setTotalAcceleratorKickDownTime(totalAcceleratorKickDownTime);
        canData01.setTotalBrakeApplies(totalBrakeApplies);
        // This message has no position for engine torque or fifth axle weight, so both are always
        // blanked here.
        canData01.setEngineTorque("");
        canData01.setAxleWeight5thAxle("");
        canData01.setServiceDistance(serviceDistance);
    }

    /**
     * Maps positions 1 to 6 onto the driver card, driver name, VIN and registration fields of
     * CANData02, blanking any that are missing.
     */
    private void parse02(String[] params) {
        String tachographDriver1CardNumber = params.length > 1 ? params[1] : "";
        String tachographDriver2CardNumber = params.length > 2 ? params[2] : "";
        String tachographDriver1Name = params.length > 3 ? params[3] : "";
        String tachographDriver2Name = params.length > 4 ? params[4] : "";
        String vin = params.length > 5 ? params[5] : "";
        String registrationNumber = params.length > 6 ? params[6] : "";
        CANData02 canData02 = CANData02.getInstance();
        canData02.setTachographDriver1CardNumber(tachographDriver1CardNumber);
        canData02.setTachographDriver2CardNumber(tachographDriver2CardNumber);
        canData02.setTachographDriver1Name(tachographDriver1Name);
        canData02.setTachographDriver2Name(tachographDriver2Name);
        canData02.setVin(vin);
        canData02.setRegistrationNumber(registrationNumber);
    }
    /**
     * These are the type codes compared against params[0]. With SOURCE retention the annotation is
     * not kept in the class file, and only its string constants are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType {
        String _00 = "00";
        String _01 = "01";
        String _02 = "02";
    }

    /**
     * String codes named for ignition key states. The ignition key value from a 00 message is
     * stored as the raw string without being checked against them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IgnitionKey {
        String OFF = "0";
        String ON = "1";
        String ENGINE_ON = "2";
    }
}
