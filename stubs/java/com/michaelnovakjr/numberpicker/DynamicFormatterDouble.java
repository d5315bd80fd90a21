// Stand-in for com.michaelnovakjr.numberpicker.DynamicFormatterDouble (HabitBull's fork of michaelnovakjr's number picker).
package com.michaelnovakjr.numberpicker;

import java.math.BigDecimal;
import java.math.RoundingMode;

// Picker position i stands for min + i * grain; position -1 (below the range) is an empty value.
public class DynamicFormatterDouble implements NumberPicker.Formatter {

    private final double mGrain;
    private final int mMin;
    private final int mMax;
    private final int mDecimals;

    public DynamicFormatterDouble(double grain, int min, int max) {
        mGrain = grain;
        mMin = min;
        mMax = max;
        mDecimals = Math.max(0, BigDecimal.valueOf(grain).stripTrailingZeros().scale());
    }

    @Override
    public String toString(int value) {
        if (value < 0) {
            return "";
        }
        return BigDecimal.valueOf(mMin + value * mGrain).setScale(mDecimals, RoundingMode.HALF_UP).toPlainString();
    }

    @Override
    public int fromString(String str) {
        String s = str.trim().replace(',', '.');
        if (s.length() == 0) {
            return -1;
        }
        double value = Math.max(mMin, Math.min(mMax, Double.parseDouble(s)));
        return (int) Math.round((value - mMin) / mGrain);
    }
}
