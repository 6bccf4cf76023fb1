/*
 * Splits a reading made of a number followed by a unit into a double value and the unit text. The
 * constructor strips every space, skips one leading sign, and scans for the first character that
 * is neither a digit nor '.'. Everything from that character on becomes the unit, and everything
 * before it is parsed as the value. Null or empty text gives 0 with an empty unit.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;

import java.util.Objects;

/**
 * -12.345km
 * <p>
 * 会转成
 * <p>
 * value=-12.345
 * <p>
 * unit=km
 */
public class DoubleLongUnitEntity extends BaseCANDataEntity {

    private String unit;
    private double value;

    public DoubleLongUnitEntity(String src) {
        // The inherited src keeps the text as given, spaces included; only the local copy is
        // stripped.
        super(src);
        try {
            if (TextUtils.isEmpty(src)) {
                unit = "";
                value = 0d;
                return;
            }
            src = src.replace(" ", "");
            int start = 0;
            if (src.startsWith("-") || src.startsWith("+")) {
                start = 1;
            }
            int unitStartIndex = -1;
            for (int i = start; i < src.length(); i++) {
                char c = src.charAt(i);
                if (c != '.' && (c < '0' || c > '9')) {
                    unitStartIndex = i;
                    break;
                }
            }

            final int end;
            if (unitStartIndex != -1) {
                unit = src.substring(unitStartIndex);
                end = unitStartIndex;
            } else {
                unit = "";
                end = src.length();
            }

            // Reached when nothing but a sign, or nothing at all, precedes the unit, as with "-"
            // or "km".
            if (start >= end) {
                // 不存在值
                value = 0d;
                return;
            }

            value = NumberUtils.parseDouble(src.substring(0, end));
        } catch (Exception e) {
            LoggerUtil.e("0612", "DoubleLongUnitEntity", "src=" + src + ", error=" + LoggerUtil.getStackTraceString(e));
        }
    }

    @NonNull
    public String getUnit() {
        return unit;
    }

    public double getValue() {
        return value;
    }

    /**
     * Casts toward zero, so -12.7 becomes -12.
     */
    public long getLongValue() {
        return (long) value;
    }

    public String getLongValueStr() {
        return String.valueOf((long) value);
    }

    public boolean isUnit(@Nullable String targetUnit) {
        return Objects.equals(unit, targetUnit);
    }
}
