/*
 * Builds the field list of a CAN data report from the shared CANData00, CANData01 and CANData02
 * instances, choosing fields by a main mask, an expansion mask and an electric mask. encodeParams
 * writes the report type and CAN state, then addParams appends one entry per enabled main-mask
 * field. An optional expansion block and an optional electric block follow, each opened by a mask
 * entry that is overwritten with that mask's final string once its fields are in. addOther then
 * adds blank, GNSS, cell and closing entries and rewrites the main mask entry. Numeric values are
 * clamped to fixed ranges and formatted through NumberUtils.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.BaseMessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.BaseCANDataEntity;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData00;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData01;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData02;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.DoubleLongUnitEntity;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.HexEntity;
import com.ralravex.dashcam.device.executetask.trackair.message.CAN100ElectricMask;
import com.ralravex.dashcam.device.executetask.trackair.message.CAN100ExpansionMask;
import com.ralravex.dashcam.device.executetask.trackair.message.CAN100Mask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCAN;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.CellInfoNetworkDataManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * CAN Data Report<br>
 */
public class RespCAN extends BaseRespMessage {
    /**
     * Report type, see {@link ReportType}
     */
    public String reportType = ReportType.PERIODIC_REPORT;

    @Override
    public String[] encodeParams() {
        List<String> params = new ArrayList<>();
        // The report type gets a leading zero, so PERIODIC_REPORT "0" becomes "00" and IGN_EVENT
        // "2" becomes "02".
        params.add("0" + reportType);
        params.add(BaseMessageCAN.isNormal() ? "1" : "0");
        // Only this path passes true for the electric block; the three-argument overload always
        // passes false.
        return addParams(params, MessageCAN.getCANReportMaskStr(), MessageCAN.getCANReportExpansionMaskStr(),
                MessageCAN.getCANElectricReportMaskStr(), true);
    }

    /**
     * The electric mask string is still read here, but it is ignored because isUseElectricMaskStr
     * is false.
     */
    public static String[] addParams(List<String> params, String maskStr, String expansionMaskStr) {
        return addParams(params, maskStr, expansionMaskStr, MessageCAN.getCANElectricReportMaskStr(), false);
    }

    /**
     * Appends after whatever the caller already put in params and returns the whole list as an
     * array. Each enabled mask bit adds exactly one entry, and a missing entity gives "" rather
     * than being skipped, so field positions stay aligned with the mask bits.
     */
    public static String[] addParams(List<String> params, String maskStr, String expansionMaskStr
            , String electricReportMaskStr, boolean isUseElectricMaskStr) {
        // TextUtils.isEmpty covers both null and "", so a missing mask string is treated as "0"
        // and each mask entry has a value.
        if (TextUtils.isEmpty(maskStr)) maskStr = "0";
        if (TextUtils.isEmpty(expansionMaskStr)) expansionMaskStr = "0";
        if (TextUtils.isEmpty(electricReportMaskStr)) electricReportMaskStr = "0";
        // the mask entry is replaced with the final mask string in addOther
        int maskIndex = params.size();
        params.add(maskStr);
        CAN100Mask mask = new CAN100Mask(maskStr);


        CANData02 data02 = CANData02.getInstance();
        // The VIN is cut to 17 characters, and a null VIN gives "".
        if (mask.isReportVIN())
            params.add(ensureStringRange(data02.getVin(), 17));

        CANData00 data00 = CANData00.getInstance();

        if (mask.isReportIgnitionKey())
            params.add(data00.getIgnitionKey());

        // The unit selects the tag. imp gives "I" plus the long value clamped to 0..2147483647. km
        // gives "H" plus tenths rounded, e.g. 12345.67 km → 123456.7 → "H123457". mi is first
        // converted to km, e.g. 100 mi → 1609.344 → "H1609". km and mi are both clamped to
        // 0..99999999 tenths. Any other unit gives the bare long string.
        if (mask.isReportTotalDistance()) {
            DoubleLongUnitEntity entity1 = data00.getTotalDistance();
            if (entity1 != null) {
                if (entity1.isUnit("imp"))
                    params.add("I" + (long) ensureRange(entity1.getLongValue(), 0D, 2147483647D));
                else if (entity1.isUnit("km"))
                    params.add("H" + Math.round(ensureRange(entity1.getValue() * 10.0
                            , 0D, 99999999D)));
                else if (entity1.isUnit("mi"))
                    // miles to kilometres
                    params.add("H" + Math.round(ensureRange(entity1.getValue()
                            * 1.609344 * 10.0, 0D, 99999999D)));
                else params.add(entity1.getLongValueStr());
            } else params.add("");
        }
        // Clamped to 0..999999.99 and formatted by doubleToStr with length 2; the same rule
        // applies to total idle fuel used.
        if (mask.isReportTotalFuelUsed())
            decimalValue(params, data00.getTotalFuelUsed(), 2, 0, 999999.99);

        if (mask.isReportEngineRPM())
            intValue(params, data00.getEngineSpeed(), 16383);

        if (mask.isReportVehicleSpeed())
            intValue(params, data00.getVehicleSpeed(), 455);

        // Uses the two-bound overload because the range starts below zero, so a reading of -50 is
        // reported as "-40" and 230 as "215".
        if (mask.isReportEngineCoolantTemperature())
            intValue(params, data00.getEngineCoolantTemperature(), -40, 215);

        CANData01 data01 = CANData01.getInstance();

        if (mask.isReportFuelConsumption()) {
            DoubleLongUnitEntity entity1 = data01.getCurrentFuelConsumption();
            if (entity1 != null) {
                // The value is clamped to 0..999.9 before the unit picks the prefix. l/100km gives
                // "L/100km", l/h gives "L/H", and any other unit gives no prefix; all are
                // formatted by doubleToStr_1.
                double fuelInstant = ensureRange(entity1.getValue(), 0D, 999.9);
                if (entity1.isUnit("l/100km"))
                    params.add("L/100km" + NumberUtils.doubleToStr_1(fuelInstant));
                else if (entity1.isUnit("l/h"))
                    params.add("L/H" + NumberUtils.doubleToStr_1(fuelInstant));
                else params.add(NumberUtils.doubleToStr_1(fuelInstant));
            } else params.add("");
        }

        // fuel level in litres, or in percent if no litre value is known
        if (mask.isReportFuelLevel()) {
            DoubleLongUnitEntity entity1 = data00.getFuelLevelInLitre();
            DoubleLongUnitEntity entity2 = data00.getFuelLevelInPercents();
            String fuelStr = null;
            String type = null;
            // A zero reading counts as unknown. Litres are used only when non-zero, then percent;
            // if both are zero or null the field is "". For example, 0 L and 45.5 % gives "P" plus
            // 45.5 formatted by doubleToStr_2.
            if (entity1 != null && entity1.getValue() != 0D) {
                fuelStr = NumberUtils.doubleToStr_2(ensureRange(entity1.getValue(), 0D, 9999.99));
                type = "L";
            } else if (entity2 != null && entity2.getValue() != 0D) {
                fuelStr = NumberUtils.doubleToStr_2(ensureRange(entity2.getValue(), 0D, 100D));
                type = "P";
            }
            if (fuelStr != null) params.add(type + fuelStr);
            else params.add("");
        }

        if (mask.isReportRange())
            intValue(params, data00.getRange(), 99999999);

        if (mask.isReportAcceleratorPedalPressure())
            intValue(params, data00.getAcceleratorPedalPressure(), 100);

        // hours() converts seconds to hours and clamps to 0..9999999.99; the same call is used for
        // every duration field below.
        if (mask.isReportTotalEngineHours())
            hours(params, data00.getTotalEngineHours(), 0, 9999999.99);

        if (mask.isReportTotalDrivingTime())
            hours(params, data00.getTotalDrivingTime(), 0, 9999999.99);

        if (mask.isReportTotalEngineIdleTime())
            hours(params, data00.getTotalEngineIdleTime(), 0, 9999999.99);

        if (mask.isReportTotalIdleFuelUsed())
            decimalValue(params, data00.getTotalIdleFuelUsed(), 2, 0, 999999.99);

        if (mask.isReportAxleWeight2nd())
            intValue(params, data00.getAxleWeight2nd(), 65535);

        // hex() is given length 2 here and length 1 for lights and doors.
        if (mask.isReportTachographInformation())
            hex(params, data00.getTachographInformation(), 2);

        if (mask.isReportDetailedInformationIndicators()) {
            DoubleLongUnitEntity entity1 = data00.getDetailedInformationIndicators();
            if (entity1 != null) {
                // Casting to int keeps the low 32 bits, then shifting left and unsigned right by
                // 16 clears the upper half, e.g. 0x12345678 → 0x5678.
                long eld = ((int) entity1.getLongValue() << 16) >>> 16;//lower 16 bits
                String str = NumberUtils.toHexString((int) eld, 2);
                params.add(str);
            } else params.add("");
        }

        if (mask.isReportLights())
            hex(params, data00.getLights(), 1);

        if (mask.isReportDoors())
            hex(params, data00.getDoors(), 1);

        if (mask.isReportTotalVehicleOverspeedTime())
            hours(params, data00.getTotalVehicleOverSpeedTime(), 0, 9999999.99);

        if (mask.isReportTotalVehicleEngineOverspeedTime())
            hours(params, data00.getTotalEngineOverSpeedTime(), 0, 9999999.99);

        int extensionMaskIndex = params.size();
        if (mask.isReportCANReportExpansionMask()) {
            params.add(expansionMaskStr);
            CAN100ExpansionMask expansionMask = new CAN100ExpansionMask(expansionMaskStr);
            if (expansionMask.isReportExpansionAdBlueLevel())
                intValue(params, data01.getAdBlueLevel(), 100);
            if (expansionMask.isReportExpansionAxleWeight1st())
                intValue(params, data01.getAxleWeight1st(), 65535);
            if (expansionMask.isReportExpansionAxleWeight3rd())
                intValue(params, data01.getAxleWeight3rd(), 65535);
            if (expansionMask.isReportExpansionAxleWeight4th())
                intValue(params, data01.getAxleWeight4th(), 65535);
            // The tachograph signal fields are clamped to 0..1, so any non-zero positive value
            // reports "1".
            if (expansionMask.isReportExpansionTachographOverspeedSignal())
                intValue(params, data01.getTachographOverSpeedSignal(), 1);
            if (expansionMask.isReportExpansionTachographVehicleMotionSignal())
                intValue(params, data01.getTachographVehicleMotionSignal(), 1);
            if (expansionMask.isReportExpansionTachographDrivingDirection())
                intValue(params, data01.getTachographDriveDirection(), 1);
            if (expansionMask.isReportExpansionAnalogInputValue())
                intValue(params, data01.getAnalogInputValue(), 99999);
            // Braking factors are clamped to 0..4278190079 through ensureRange.
            if (expansionMask.isReportExpansionEngineBrakingFactor())
                intValue(params, data01.getEngineBrakingFactor(), 4278190079L);
            if (expansionMask.isReportExpansionPedalBrakingFactor())
                intValue(params, data01.getPedalBrakingFactor(), 4278190079L);
            if (expansionMask.isReportExpansionTotalAcceleratorKickDowns())
                intValue(params, data01.getTotalAcceleratorKickDowns(), 999999);
            if (expansionMask.isReportExpansionTotalEffectiveEngineSpeedTime())
                hours(params, data01.getTotalEffectiveEngineSpeedTime(), 0, 9999999.99);
            if (expansionMask.isReportExpansionTotalCruiseControlTime())
                hours(params, data01.getTotalCruiseControlTime(), 0, 9999999.99);
            if (expansionMask.isReportExpansionTotalAcceleratorKickdownTime())
                hours(params, data01.getTotalAcceleratorKickDownTime(), 0, 9999999.99);
            if (expansionMask.isReportExpansionTotalBrakeApplications())
                intValue(params, data01.getTotalBrakeApplies(), 999999);

            // Driver card numbers, driver names and the registration number are each cut to 40
            // characters, with null becoming "".
            if (expansionMask.isReportExpansionTachographDriver1CardNumber())
                params.add(ensureStringRange(data02.getTachographDriver1CardNumber(), 40));
            if (expansionMask.isReportExpansionTachographDriver2CardNumber())
                params.add(ensureStringRange(data02.getTachographDriver2CardNumber(), 40));
            if (expansionMask.isReportExpansionTachographDriver1Name())
                params.add(ensureStringRange(data02.getTachographDriver1Name(), 40));
            if (expansionMask.isReportExpansionTachographDriver2Name())
                params.add(ensureStringRange(data02.getTachographDriver2Name(), 40));
            if (expansionMask.isReportExpansionRegistrationNumber())
                params.add(ensureStringRange(data02.getRegistrationNumber(), 40));

            if (expansionMask.isReportExpansionExpansionInformation()) {
                // The same detailed-information entity feeds the main-mask field with its lower 16
                // bits and this field with its upper 16.
                DoubleLongUnitEntity entity1 = data00.getDetailedInformationIndicators();
                if (entity1 != null) {
                    // Casting to int keeps the low 32 bits and >>> 16 leaves the top half, e.g.
                    // 0x12345678 → 0x1234.
                    long eld = (int) entity1.getLongValue() >>> 16;//upper 16 bits
                    String str = NumberUtils.toHexString((int) eld, 2);
                    params.add(str);
                } else params.add("");
            }
            if (expansionMask.isReportExpansionRapidBrakings()) {
                intValue(params, data00.getRapidBraking(), 16711679L);
            }
            if (expansionMask.isReportExpansionRapidAccelerations()) {
                intValue(params, data00.getRapidAccelerations(), 16711679L);
            }
            if (expansionMask.isReportExpansionEngineTorque()) {
                intValue(params, data01.getEngineTorque(), 100);
            }
            // Runs after every expansion field is appended, replacing the raw expansion mask
            // placeholder.
            params.set(extensionMaskIndex, expansionMask.getFinalMaskStr());
        }

        int electricMaskIndex = params.size();
        // Both conditions are needed: the main-mask bit and the caller's flag. Without the flag no
        // electric entry is added even when the bit is set.
        if (mask.isReportElectricReportMask() && isUseElectricMaskStr) {
            params.add(electricReportMaskStr);
            CAN100ElectricMask entity = new CAN100ElectricMask(electricReportMaskStr);
            if (entity.isReportElectricBatteryLevel()) {
                // Battery level reuses the fuel-level percentage entity with a "P" prefix; zero or
                // null gives "".
                DoubleLongUnitEntity entity2 = data00.getFuelLevelInPercents();
                String fuelStr = null;
                if (entity2 != null && entity2.getValue() != 0D) {
                    fuelStr = NumberUtils.doubleToStr_2(ensureRange(entity2.getValue(), 0D, 100D));
                }
                if (fuelStr != null) params.add("P" + fuelStr);
                else params.add("");
            }
            if (entity.isReportBatteryChargingCurrent()) {
                intValue(params, data00.getBatteryChargingCurrent(), 125);
            }
            if (entity.isReportBatteryChargingRemainingTime()) {
                intValue(params, data00.getBatteryChargingRemainingTime(), 65535);
            }
            params.set(electricMaskIndex, entity.getFinalMaskStr());
        }
        // addOther finishes the list and rewrites the main mask entry reserved at maskIndex.
        return addOther(params, mask, maskIndex);
    }

    private static String[] addOther(List<String> params, CAN100Mask mask, int maskIndex) {
        // Two blank entries always sit between the mask-selected CAN fields and the location data.
        params.add("");
        params.add("");

        //GNSS Location Information
        if (mask.isReportGNSSInformation()) {
            final int length = 7;
            String[] d = new String[length];
            // fillGNSSInfo fills a 7-slot array from index 0, and null slots become "", so exactly
            // 7 entries are added; cell info below adds exactly 5 the same way.
            GNSSInfoManager.fillGNSSInfo(d, 0);
            for (int i = 0; i < length; i++)
                params.add(d[i] == null ? "" : d[i]);
        }
        //GSM Data Information
        if (mask.isReportGSMInformation()) {
            final int LENGTH = 5;
            String[] gsm = new String[LENGTH];
            CellInfoNetworkDataManager.fillCellInfo(gsm, 0);
            for (int i = 0; i < LENGTH; i++)
                params.add(gsm[i] == null ? "" : gsm[i]);
        }

        // A trailing blank entry is always added, whatever the mask.
        params.add("");

        // The main mask entry is replaced last, after every section it controls has been appended.
        params.set(maskIndex, mask.getFinalMaskStr());
        return params.toArray(new String[]{});
    }

    /**
     * A DoubleLongUnitEntity is formatted from its long value and a HexEntity from its value
     * field. Any other type, including null, fails both instanceof checks and gives "".
     */
    private static void hex(List<String> params, BaseCANDataEntity entity1, int length) {
        if (entity1 instanceof DoubleLongUnitEntity) {
            params.add(NumberUtils.toHexString(((DoubleLongUnitEntity) entity1).getLongValue(), length));
        } else if (entity1 instanceof HexEntity)
            params.add(NumberUtils.toHexString(((HexEntity) entity1).value, length));
        else params.add("");
    }


    /**
     * Returns the value cut to at most {@code length} characters, or "" for null.
     */
    private static String ensureStringRange(String value, int length) {
        if (value == null) value = "";
        return value.length() > length ? value.substring(0, length)
                : value;
    }

    /**
     * Clamps getValue() to [min, max] and formats it with the given length; a null entity gives
     * "".
     */
    private static void decimalValue(List<String> params, DoubleLongUnitEntity entity1, final int length, double min, double max) {
        if (entity1 != null) {
            double value = ensureRange(entity1.getValue(), min, max);
            params.add(NumberUtils.doubleToStr(value, length));
        } else params.add("");
    }

    private static void intValue(List<String> params, DoubleLongUnitEntity entity1, long max) {
        intValue(params, entity1, 0, max);
    }

    /**
     * getLongValue() is clamped through the double-based ensureRange and cast back to long. For
     * example, vehicle speed 500 with max 455 reports "455", and a null entity gives "".
     */
    private static void intValue(List<String> params, DoubleLongUnitEntity entity1, long min, long max) {
        if (entity1 != null) {
            long engineLoad = (long) ensureRange(entity1.getLongValue(), min, max);
            params.add(String.valueOf(engineLoad));
        } else params.add("");
    }

    /**
     * Unit "h" is used as is, and "s" is divided by 3600 (7200 s → 2.0); both are clamped to [min,
     * max]. Any other unit passes the entity's src text through unconverted and unclamped.
     */
    private static void hours(List<String> params, DoubleLongUnitEntity entity1, double min, double max) {
        if (entity1 != null) {
            if (entity1.isUnit("h"))
                params.add(NumberUtils.doubleToStr_2(ensureRange(entity1.getValue(), min, max)));
            else if (entity1.isUnit("s"))
                params.add(NumberUtils
                        .doubleToStr_2(ensureRange(entity1.getValue() / 3600, min, max)));
            else {
                params.add(entity1.src);
            }
        } else params.add("");
    }

    /**
     * Values equal to a bound pass through unchanged, and NaN fails both comparisons, so it is
     * returned as is.
     */
    private static double ensureRange(double value, double min, double max) {
        if (value > max) value = max;
        else if (value < min) value = min;
        return value;
    }

    /**
     * Source-retention holder for the report type codes; encodeParams prefixes the chosen code
     * with "0".
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportType {
        String PERIODIC_REPORT = "0";
        String RTO = "1";
        String IGN_EVENT = "2";
    }
}
