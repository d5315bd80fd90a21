// Stand-in for Google Fit's com.google.android.gms.fitness.Fitness: the device's fitness history. It holds only
// the data points a test puts in with insertDataPointForTest.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Fitness {

    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api SENSORS_API = new Api("Fitness.SENSORS_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");

    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final ConfigApi ConfigApi = new ConfigApi();

    private static final List<DataPoint> history = new ArrayList<>();
    // app-defined types only; the types Google Fit defines are always known
    private static final Map<String, DataType> dataTypes = new HashMap<>();
    private static final DataType[] GOOGLE_FIT_TYPES = { DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_WEIGHT,
            DataType.TYPE_CALORIES_CONSUMED, DataType.TYPE_CALORIES_EXPENDED };

    /* Records a reading of the named data type. A name Google Fit does not define (e.g. "com.nike.NIKEFUEL")
     * becomes an app-defined type with one field, int for an Integer value, float otherwise.
     */
    public static synchronized void insertDataPointForTest(String dataTypeName, long endTimeMillis, Number value) {
        DataType dataType = findDataType(dataTypeName);
        if (dataType == null) {
            int format = value instanceof Integer ? Field.FORMAT_INT32 : Field.FORMAT_FLOAT;
            dataType = new DataType(dataTypeName, new Field("value", format));
            dataTypes.put(dataTypeName, dataType);
        }
        Field field = dataType.getFields().get(0);
        history.add(new DataPoint(dataType, endTimeMillis, new Value(field.getFormat(), value)));
    }

    static synchronized DataType findDataType(String dataTypeName) {
        for (DataType dataType : GOOGLE_FIT_TYPES) {
            if (dataType.getName().equals(dataTypeName)) return dataType;
        }
        return dataTypes.get(dataTypeName);
    }

    static synchronized List<DataPoint> readHistory(DataType dataType, long startTimeMillis, long endTimeMillis) {
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : history) {
            long endTime = point.getEndTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() == dataType && endTime >= startTimeMillis && endTime <= endTimeMillis) {
                points.add(point);
            }
        }
        return points;
    }
}
