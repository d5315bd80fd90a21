// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataType.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", new Field("steps", Field.FORMAT_INT32));
    public static final DataType TYPE_WEIGHT =
            new DataType("com.google.weight", new Field("weight", Field.FORMAT_FLOAT));
    public static final DataType TYPE_CALORIES_CONSUMED =
            new DataType("com.google.calories.consumed", new Field("calories", Field.FORMAT_FLOAT));
    public static final DataType TYPE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", new Field("calories", Field.FORMAT_FLOAT));

    private final String name;
    private final List<Field> fields;

    public DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }
}
