// Stand-in for Google Fit's History API (com.google.android.gms.fitness.HistoryApi): reads the device's history.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryApi {

    private static final int STATUS_UNKNOWN_DATA_TYPE = 5000;

    HistoryApi() {
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType dataType : request.getDataTypes()) {
            // A null type, which Fitness.findDataType returns for an unknown name, fails the whole
            // read with STATUS_UNKNOWN_DATA_TYPE and no data sets. This happens even when valid
            // types come before it.
            if (dataType == null) {
                return new PendingResult<>(new DataReadResult(new Status(STATUS_UNKNOWN_DATA_TYPE), new ArrayList<DataSet>()));
            }
            dataSets.add(new DataSet(dataType, Fitness.readHistory(dataType, start, end)));
        }
        return new PendingResult<>(new DataReadResult(new Status(0), dataSets));
    }
}
