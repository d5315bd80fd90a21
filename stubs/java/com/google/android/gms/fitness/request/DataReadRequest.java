// Stand-in for Google Fit's com.google.android.gms.fitness.request.DataReadRequest.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {

    public static class Builder {

        private long startTimeMillis;
        private long endTimeMillis;
        private final List<DataType> dataTypes = new ArrayList<>();

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startTimeMillis = unit.toMillis(start);
            endTimeMillis = unit.toMillis(end);
            return this;
        }

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        /**
         * Nothing is checked here. A missing time range leaves both ends at 0, and an empty type
         * list or a null type is accepted, whereas the library's builder rejects each of these.
         */
        public DataReadRequest build() {
            return new DataReadRequest(startTimeMillis, endTimeMillis, dataTypes);
        }
    }

    private final long startTimeMillis;
    private final long endTimeMillis;
    private final List<DataType> dataTypes;

    private DataReadRequest(long startTimeMillis, long endTimeMillis, List<DataType> dataTypes) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.dataTypes = new ArrayList<>(dataTypes);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }
}
