// Stand-in for Google Fit's com.google.android.gms.fitness.result.DataTypeResult.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataType;

public class DataTypeResult {

    private final DataType dataType;

    public DataTypeResult(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
