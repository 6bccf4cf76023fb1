/*
 * Holds a second group of the latest vehicle readings as a process-wide singleton, built the same
 * way as CANData00. Setters parse raw text into new DoubleLongUnitEntity objects and swap them
 * into volatile fields, and getters hand those objects back. Every field starts null and stays
 * null until its setter runs; passing null or "" to a setter stores a zero reading with an empty
 * unit, not null. reset replaces the shared instance with an empty one only if one already exists,
 * and callers holding the old reference keep the old values.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CANData01 {

    /**
     * Volatile so that the unlocked first check in getInstance never sees a partly constructed
     * object.
     */
    private static volatile CANData01 instance;

    @NonNull
    public static CANData01 getInstance() {
        // Fast path: after creation, no lock is taken.
        if (instance == null) {
            synchronized (CANData01.class) {
                // Second check under the lock, so two threads racing past the first test still
                // create only one object.
                if (instance == null) {
                    instance = new CANData01();
                }
            }
        }
        return instance;
    }

    /**
     * Holds the class lock, the same one getInstance creates under, so a reset and a first
     * creation cannot overlap. With no instance yet, it does nothing.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance = new CANData01();
        }
    }

    /**
     * Private, so getInstance and reset are the only ways an object comes into being.
     */
    private CANData01() {
    }

    /**
     * Each reading is replaced as a whole on update and never edited in place, so a reader holding
     * one sees a matching value and unit.
     */
    private volatile DoubleLongUnitEntity adBlueLevel;
    private volatile DoubleLongUnitEntity axleWeight1st;
    private volatile DoubleLongUnitEntity axleWeight3rd;
    private volatile DoubleLongUnitEntity axleWeight4th;
    private volatile DoubleLongUnitEntity currentFuelConsumption;
    private volatile DoubleLongUnitEntity tachographOverSpeedSignal;
    private volatile DoubleLongUnitEntity tachographVehicleMotionSignal;
    private volatile DoubleLongUnitEntity tachographDriveDirection;
    private volatile DoubleLongUnitEntity analogInputValue;
    private volatile DoubleLongUnitEntity engineBrakingFactor;
    private volatile DoubleLongUnitEntity pedalBrakingFactor;
    private volatile DoubleLongUnitEntity totalAcceleratorKickDowns;
    private volatile DoubleLongUnitEntity totalEffectiveEngineSpeedTime;
    private volatile DoubleLongUnitEntity totalCruiseControlTime;
    private volatile DoubleLongUnitEntity totalAcceleratorKickDownTime;
    private volatile DoubleLongUnitEntity totalBrakeApplies;
    private volatile DoubleLongUnitEntity engineTorque;
    private volatile DoubleLongUnitEntity axleWeight5thAxle;
    /**
     * Starts null like the rest; its setter sits at the end of the class, after the getters.
     */
    private volatile DoubleLongUnitEntity serviceDistance;

    /**
     * "45 %" loses its space to become "45%", the scan stops at '%' (index 2), and the result is
     * value 45 with unit "%".
     */
    public void setAdBlueLevel(String adBlueLevel) {
        this.adBlueLevel = new DoubleLongUnitEntity(adBlueLevel);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAxleWeight1st(String axleWeight1st) {
        this.axleWeight1st = new DoubleLongUnitEntity(axleWeight1st);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAxleWeight3rd(String axleWeight3rd) {
        this.axleWeight3rd = new DoubleLongUnitEntity(axleWeight3rd);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAxleWeight4th(String axleWeight4th) {
        this.axleWeight4th = new DoubleLongUnitEntity(axleWeight4th);
    }

    /**
     * "12.5 l/100km" yields value 12.5 and unit "l/100km", which isUnit matches against
     * Unit.L_100KM; "12.5 l/h" would match Unit.L_H instead.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setCurrentFuelConsumption(String currentFuelConsumption) {
        this.currentFuelConsumption = new DoubleLongUnitEntity(currentFuelConsumption);
    }

    /**
     * A flag-like text such as "1" has no unit characters, so it parses to value 1 with unit "".
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTachographOverSpeedSignal(String tachographOverSpeedSignal) {
        this.tachographOverSpeedSignal = new DoubleLongUnitEntity(tachographOverSpeedSignal);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTachographVehicleMotionSignal(String tachographVehicleMotionSignal) {
        this.tachographVehicleMotionSignal = new DoubleLongUnitEntity(tachographVehicleMotionSignal);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTachographDriveDirection(String tachographDriveDirection) {
        this.tachographDriveDirection = new DoubleLongUnitEntity(tachographDriveDirection);
    }

    /**
     * A leading '+' is skipped just like '-', so "+3.3V" gives unit "V", and "+3.3" is the text
     * handed to the number parser.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAnalogInputValue(String analogInputValue) {
        this.analogInputValue = new DoubleLongUnitEntity(analogInputValue);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setEngineBrakingFactor(String engineBrakingFactor) {
        this.engineBrakingFactor = new DoubleLongUnitEntity(engineBrakingFactor);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setPedalBrakingFactor(String pedalBrakingFactor) {
        this.pedalBrakingFactor = new DoubleLongUnitEntity(pedalBrakingFactor);
    }

    /**
     * Text made only of a unit, such as "km", stops the scan at index 0. Start then equals end, so
     * the value is 0 and the unit is "km".
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalAcceleratorKickDowns(String totalAcceleratorKickDowns) {
        this.totalAcceleratorKickDowns = new DoubleLongUnitEntity(totalAcceleratorKickDowns);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalEffectiveEngineSpeedTime(String totalEffectiveEngineSpeedTime) {
        this.totalEffectiveEngineSpeedTime = new DoubleLongUnitEntity(totalEffectiveEngineSpeedTime);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalCruiseControlTime(String totalCruiseControlTime) {
        this.totalCruiseControlTime = new DoubleLongUnitEntity(totalCruiseControlTime);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalAcceleratorKickDownTime(String totalAcceleratorKickDownTime) {
        this.totalAcceleratorKickDownTime = new DoubleLongUnitEntity(totalAcceleratorKickDownTime);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setTotalBrakeApplies(String totalBrakeApplies) {
        this.totalBrakeApplies = new DoubleLongUnitEntity(totalBrakeApplies);
    }

    /**
     * Negative values parse as well: "-35Nm" gives value -35 and unit "Nm".
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setEngineTorque(String engineTorque) {
        this.engineTorque = new DoubleLongUnitEntity(engineTorque);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void setAxleWeight5thAxle(String axleWeight5thAxle) {
        this.axleWeight5thAxle = new DoubleLongUnitEntity(axleWeight5thAxle);
    }

    /**
     * Null until setAdBlueLevel runs on this instance, and null again on the fresh instance after
     * reset.
     */
    @Nullable
    public DoubleLongUnitEntity getAdBlueLevel() {
        return adBlueLevel;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAxleWeight1st() {
        return axleWeight1st;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAxleWeight3rd() {
        return axleWeight3rd;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAxleWeight4th() {
        return axleWeight4th;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getCurrentFuelConsumption() {
        return currentFuelConsumption;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTachographOverSpeedSignal() {
        return tachographOverSpeedSignal;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTachographVehicleMotionSignal() {
        return tachographVehicleMotionSignal;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTachographDriveDirection() {
        return tachographDriveDirection;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAnalogInputValue() {
        return analogInputValue;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getEngineBrakingFactor() {
        return engineBrakingFactor;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getPedalBrakingFactor() {
        return pedalBrakingFactor;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalAcceleratorKickDowns() {
        return totalAcceleratorKickDowns;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalEffectiveEngineSpeedTime() {
        return totalEffectiveEngineSpeedTime;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalCruiseControlTime() {
        return totalCruiseControlTime;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalAcceleratorKickDownTime() {
        return totalAcceleratorKickDownTime;
    }

    /**
     * Counts read back through getLongValue drop any fraction toward zero, so a stored 12.9 reads
     * as 12.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getTotalBrakeApplies() {
        return totalBrakeApplies;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getEngineTorque() {
        return engineTorque;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getAxleWeight5thAxle() {
        return axleWeight5thAxle;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public DoubleLongUnitEntity getServiceDistance() {
        return serviceDistance;
    }

    /**
     * Same parsing as the other setters: "1500 km" stores value 1500 with unit "km", which matches
     * Unit.KM.
     */
    public void setServiceDistance(String serviceDistance) {
        this.serviceDistance = new DoubleLongUnitEntity(serviceDistance);
    }
}
