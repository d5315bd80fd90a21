// Stand-in for Google Fit's Config API (com.google.android.gms.fitness.ConfigApi): looks up a data type by name.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.result.DataTypeResult;

public class ConfigApi {

    ConfigApi() {
    }

    public PendingResult<DataTypeResult> readDataType(GoogleApiClient client, String dataTypeName) {
        return new PendingResult<>(new DataTypeResult(Fitness.findDataType(dataTypeName)));
    }
}
