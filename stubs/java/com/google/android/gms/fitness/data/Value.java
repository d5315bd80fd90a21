// Stand-in for Google Fit's com.google.android.gms.fitness.data.Value: reading it in another format than
// its field's throws IllegalStateException, as Google Fit does.
package com.google.android.gms.fitness.data;

public class Value {

    private final int format;
    private final Number value;

    public Value(int format, Number value) {
        this.format = format;
        this.value = value;
    }

    public float asFloat() {
        if (format != Field.FORMAT_FLOAT) {
            throw new IllegalStateException("Value is not in float format");
        }
        return value.floatValue();
    }

    public int asInt() {
        if (format != Field.FORMAT_INT32) {
            throw new IllegalStateException("Value is not in int format");
        }
        return value.intValue();
    }
}
