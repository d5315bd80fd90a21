// Stand-in for Google Fit's com.google.android.gms.fitness.data.Field (a named value of a data type).
package com.google.android.gms.fitness.data;

public class Field {

    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;

    private final String name;
    private final int format;

    public Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return name;
    }
}
