// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataPoint (one reading, one value per field).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {

    private final DataType dataType;
    private final long endTimeMillis;
    private final Value[] values;

    public DataPoint(DataType dataType, long endTimeMillis, Value... values) {
        this.dataType = dataType;
        this.endTimeMillis = endTimeMillis;
        this.values = values;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * A field not of this type throws ArrayIndexOutOfBoundsException here, where Google Fit throws
     * IllegalArgumentException.
     */
    public Value getValue(Field field) {
        return values[dataType.getFields().indexOf(field)];
    }
}
