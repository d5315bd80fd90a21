package com.teltania.habitbull.helpers;

/**
 * Holds, for each day of a date range, the value entered for a habit and whether that day
 * met the habit's streak bound.
 */
public class ReturnBoolAndValue {

    private double[] values;
    private boolean[] booleans;

    public ReturnBoolAndValue(double[] values, boolean[] booleans) {
        this.values = values;
        this.booleans = booleans;
    }

    public double[] getValues() {
        return values;
    }

    public boolean[] getBooleans() {
        return booleans;
    }
}
