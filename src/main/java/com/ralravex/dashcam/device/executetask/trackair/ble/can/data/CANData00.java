/*
 * Holds the latest readings of one vehicle data group in a single process-wide object: setters
 * fill it from raw text and getters read it back. Each numeric setter parses its string into a new
 * DoubleLongUnitEntity, or into a HexEntity for the tachograph field, and swaps it into a volatile
 * field. A reader on another thread therefore sees either the previous reading or the new one as a
 * whole. Fields stay null until their setter first runs, except the ignition key, which starts
 * empty. reset swaps in a fresh, empty instance for later getInstance calls.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CANData00 {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object; without it, another thread could see the reference before the constructor's writes
     * land.
     */
    private static volatile CANData00 instance;

    @NonNull
    public static CANData00 getInstance() {
        // Fast path: once the object exists, callers never take the lock.
        if (instance == null) {
            synchronized (CANData00.class) {
                // Checked again under the lock because two threads may both pass the first test;
                // only the first one to enter creates the object.
                if (instance == null) {
                    instance = new CANData00();
                }
            }
        }
        return instance;
    }

    /**
     * Being static synchronized, this locks CANData00.class, the same monitor getInstance creates
     * under, so a reset cannot overlap a first creation. If no instance exists yet, nothing
     * happens and the next getInstance builds one. References fetched earlier keep pointing at the
     * old object and its old values.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static synchronized void reset() {
        if (instance != null) {
            instance = new CANData00();
        }
    }

    private CANData00() {
        // The ignition key is the only field given a value here, so getIgnitionKey is non-null
        // from the start; every other field begins null.
        ignitionKey = "";
    }

    /**
     * Known ignition key values. The stored key is a plain string, so any other text passed to
     * setIgnitionKey is kept as is, and "" means nothing has been set.
     */
    public static final String IGNITION_KEY_IGNITION_OFF = "0";
    public static final String IGNITION_KEY_IGNITION_ON = "1";
    public static final String IGNITION_KEY_ENGINE_ON = "2";

    /**
     * Never null: both the constructor and setIgnitionKey turn null into "".
     */
    private volatile String ignitionKey;
    /**
     * Each reading below is replaced as a whole on update rather than changed in place. Null means
     * its setter has not run since this instance was created.
     */
    private volatile DoubleLongUnitEntity totalDistance;
    private volatile DoubleLongUnitEntity totalFuelUsed;
    private volatile DoubleLongUnitEntity fuelLevelInLitre;
    private volatile DoubleLongUnitEntity fuelLevelInPercents;
    private volatile DoubleLongUnitEntity range;
    private volatile DoubleLongUnitEntity vehicleSpeed;
    private volatile DoubleLongUnitEntity engineSpeed;
    private volatile DoubleLongUnitEntity acceleratorPedalPressure;
    private volatile DoubleLongUnitEntity engineCoolantTemperature;
    private volatile DoubleLongUnitEntity totalEngineHours;
    private volatile DoubleLongUnitEntity totalDrivingTime;
    private volatile DoubleLongUnitEntity totalEngineIdleTime;
    private volatile DoubleLongUnitEntity totalIdleFuelUsed;
    private volatile DoubleLongUnitEntity axleWeight2nd;
    /**
     * The only field here parsed as hexadecimal into a HexEntity, rather than as a number followed
     * by a unit.
     */
    private volatile HexEntity tachographInformation;
    /**
     * Can be replaced outright through setDetailedInformationIndicators or merged bit by bit
     * through setDetailedInformationIndicatorsWithLast.
     */
    private volatile DoubleLongUnitEntity detailedInformationIndicators;
    private volatile DoubleLongUnitEntity lights;
    private volatile DoubleLongUnitEntity doors;
    private volatile DoubleLongUnitEntity rapidBraking;
    private volatile DoubleLongUnitEntity rapidAccelerations;
    private volatile DoubleLongUnitEntity totalVehicleOverSpeedTime;
    private volatile DoubleLongUnitEntity totalEngineOverSpeedTime;
    private volatile DoubleLongUnitEntity batteryChargingCurrent;
    private volatile DoubleLongUnitEntity batteryChargingRemainingTime;

    public void setIgnitionKey(@Nullable String ignitionKey) {
        this.ignitionKey = ignitionKey == null ? "" : ignitionKey;
    }

    /**
     * Like every numeric setter here, this builds the entity at once. Null or "" yields a non-null
     * reading of 0 with an empty unit, so after any call the getter no longer returns null. "123
     * km" loses its space, the scan stops at 'k' (index 3), and the result is value 123 with unit
     * "km".
     */
    public void setTotalDistance(String totalDistance) {
        this.totalDistance = new DoubleLongUnitEntity(totalDistance);
    }

    public void setTotalFuelUsed(String totalFuelUsed) {
        this.totalFuelUsed = new DoubleLongUnitEntity(totalFuelUsed);
    }

    public void setFuelLevelInLitre(String fuelLevelInLitre) {
        this.fuelLevelInLitre = new DoubleLongUnitEntity(fuelLevelInLitre);
    }

    public void setFuelLevelInPercents(String fuelLevelInPercents) {
        this.fuelLevelInPercents = new DoubleLongUnitEntity(fuelLevelInPercents);
    }

    public void setRange(String range) {
        this.range = new DoubleLongUnitEntity(range);
    }

    /**
     * A bare number such as "88" has no unit characters, so the unit is "" and the whole text is
     * parsed as the value.
     */
    public void setVehicleSpeed(String vehicleSpeed) {
        this.vehicleSpeed = new DoubleLongUnitEntity(vehicleSpeed);
    }

    /**
     * Only a sign at index 0 is skipped before the scan. "-5" therefore parses fully, while "5-"
     * stops at '-' and gives value 5 with unit "-".
     */
    public void setEngineSpeed(String engineSpeed) {
        this.engineSpeed = new DoubleLongUnitEntity(engineSpeed);
    }

    public void setAcceleratorPedalPressure(String acceleratorPedalPressure) {
        this.acceleratorPedalPressure = new DoubleLongUnitEntity(acceleratorPedalPressure);
    }

    /**
     * A lone sign with no digits, such as "-", sets start to 1 and end to 1, so the value stays 0
     * and the unit is "".
     */
    public void setEngineCoolantTemperature(String engineCoolantTemperature) {
        this.engineCoolantTemperature = new DoubleLongUnitEntity(engineCoolantTemperature);
    }

    /**
     * Decimal points count as part of the number, so "1234.5h" gives value 1234.5 and unit "h",
     * which isUnit matches against Unit.H.
     */
    public void setTotalEngineHours(String totalEngineHours) {
        this.totalEngineHours = new DoubleLongUnitEntity(totalEngineHours);
    }

    public void setTotalDrivingTime(String totalDrivingTime) {
        this.totalDrivingTime = new DoubleLongUnitEntity(totalDrivingTime);
    }

    public void setTotalEngineIdleTime(String totalEngineIdleTime) {
        this.totalEngineIdleTime = new DoubleLongUnitEntity(totalEngineIdleTime);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalIdleFuelUsed(String totalIdleFuelUsed) {
        this.totalIdleFuelUsed = new DoubleLongUnitEntity(totalIdleFuelUsed);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAxleWeight2nd(String axleWeight2nd) {
        this.axleWeight2nd = new DoubleLongUnitEntity(axleWeight2nd);
    }

    /**
     * Replaces the field with a HexEntity that reads the text as base 16; unlike the other
     * setters, no unit is split off.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTachographInformation(String tachographInformation) {
        this.tachographInformation = new HexEntity(tachographInformation);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setDetailedInformationIndicators(String detailedInformationIndicators) {
        this.detailedInformationIndicators = new DoubleLongUnitEntity(detailedInformationIndicators);
    }

    /**
     * ORs the new flag word into the previous one, so a bit once set stays set until
     * setDetailedInformationIndicators(String) replaces the value. With no previous value, the
     * argument is stored as given. Example: a previous 5 (binary 101) and a new 3 (binary 011)
     * store 7 (binary 111). The result is kept as decimal text and parsed again, and getLongValue
     * truncates it back to a long.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setDetailedInformationIndicatorsWithLast(long detailedInformationIndicators) {
        // Read once into a local so that the null check and the OR use the same snapshot, even if
        // another thread swaps the field in between.
        DoubleLongUnitEntity last = this.detailedInformationIndicators;
        if (last != null) {
            detailedInformationIndicators = detailedInformationIndicators | last.getLongValue();
        }
        // Goes through the same String constructor as the other setters, so the field holds a
        // DoubleLongUnitEntity with an empty unit.
        this.detailedInformationIndicators = new DoubleLongUnitEntity(String.valueOf(detailedInformationIndicators));
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setLights(String lights) {
        this.lights = new DoubleLongUnitEntity(lights);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setDoors(String doors) {
        this.doors = new DoubleLongUnitEntity(doors);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setRapidBraking(String rapidBraking) {
        this.rapidBraking = new DoubleLongUnitEntity(rapidBraking);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setRapidAccelerations(String rapidAccelerations) {
        this.rapidAccelerations = new DoubleLongUnitEntity(rapidAccelerations);
    }

    /**
     * Text with mixed parts splits at the first non-digit: "1h30m" gives value 1 and unit "h30m".
     */
    public void setTotalVehicleOverSpeedTime(String totalVehicleOverSpeedTime) {
        this.totalVehicleOverSpeedTime = new DoubleLongUnitEntity(totalVehicleOverSpeedTime);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalEngineOverSpeedTime(String totalEngineOverSpeedTime) {
        this.totalEngineOverSpeedTime = new DoubleLongUnitEntity(totalEngineOverSpeedTime);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setBatteryChargingCurrent(String batteryChargingCurrent) {
        this.batteryChargingCurrent = new DoubleLongUnitEntity(batteryChargingCurrent);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setBatteryChargingRemainingTime(String batteryChargingRemainingTime) {
        this.batteryChargingRemainingTime = new DoubleLongUnitEntity(batteryChargingRemainingTime);
    }

    @NonNull
    public String getIgnitionKey() {
        return ignitionKey;
    }

    /**
     * Null until setTotalDistance first runs on this instance; after reset, the new instance
     * starts null again.
     */
    @Nullable
    public DoubleLongUnitEntity getTotalDistance() {
        return totalDistance;
    }

    @Nullable
    public DoubleLongUnitEntity getTotalFuelUsed() {
        return totalFuelUsed;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getFuelLevelInLitre() {
        return fuelLevelInLitre;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getFuelLevelInPercents() {
        return fuelLevelInPercents;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getRange() {
        return range;
    }

    @Nullable
    public DoubleLongUnitEntity getVehicleSpeed() {
        return vehicleSpeed;
    }

    @Nullable
    public DoubleLongUnitEntity getEngineSpeed() {
        return engineSpeed;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAcceleratorPedalPressure() {
        return acceleratorPedalPressure;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getEngineCoolantTemperature() {
        return engineCoolantTemperature;
    }

    @Nullable
    public DoubleLongUnitEntity getTotalEngineHours() {
        return totalEngineHours;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalDrivingTime() {
        return totalDrivingTime;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalEngineIdleTime() {
        return totalEngineIdleTime;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalIdleFuelUsed() {
        return totalIdleFuelUsed;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAxleWeight2nd() {
        return axleWeight2nd;
    }

    /**
     * Returns the HexEntity, whose public value field holds the parsed number, or null before the
     * setter runs.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public HexEntity getTachographInformation() {
        return tachographInformation;
    }

    /**
     * Reflects the OR-accumulated flags when they were set through
     * setDetailedInformationIndicatorsWithLast.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getDetailedInformationIndicators() {
        return detailedInformationIndicators;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getLights() {
        return lights;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getDoors() {
        return doors;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getRapidBraking() {
        return rapidBraking;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getRapidAccelerations() {
        return rapidAccelerations;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalVehicleOverSpeedTime() {
        return totalVehicleOverSpeedTime;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalEngineOverSpeedTime() {
        return totalEngineOverSpeedTime;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getBatteryChargingCurrent() {
        return batteryChargingCurrent;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getBatteryChargingRemainingTime() {
        return batteryChargingRemainingTime;
    }
}
