package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.ConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBAccess {

    private Context context;

    private class TableMetadata {

        private String columnListString;
        private String[] columnList;

        public TableMetadata(String columnListString, String[] columnList) {
            this.columnListString = columnListString;
            this.columnList = columnList;
        }

        public String[] getColumnList() {
            return columnList;
        }

        public String getColumnListString() {
            return columnListString;
        }
    }

    public boolean isReminderSet(Habit habit) {

        //Note: Contains only logic specific to actually checking if a reminder is set. Does not check
        //  if the reminder monitoring service is turned on or not.

        boolean reminderExists = false;
        Cursor reminderExistsCur =  null;

        String sql = "";
        String[] params = new String[1];

        //Run query to see if reminder exists for the habit
        //Note for future schema modifications: When the Habit table or the Reminder
        //  table are changed, this query might also need to be updated to reflect those.
        sql = "SELECT " +
                "   COUNT(1) AS ReminderCount " +
                "FROM Reminder r " +
                "  INNER JOIN Habit h " +
                "     ON r.HabitId = h.HabitId " +
                "WHERE h.HabitName = ? " +
                "  AND r.IsActive = 1  " +
                "  AND h.IsActive = 1;";

        params[0] = habit.getName();

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive(); //DB lock

        try {
            reminderExistsCur = DBHelper.getInstance(context).getDatabase().rawQuery(sql, params);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful(); //Mark transaction as successful

            //Determine if a reminder was set (either one or zero)
            if (reminderExistsCur != null) {
                if (reminderExistsCur.getCount() > 0) {
                    reminderExistsCur.moveToFirst();

                    if (reminderExistsCur.getInt(reminderExistsCur.getColumnIndex("ReminderCount")) < 1)
                        reminderExists = false;
                    else
                        reminderExists = true;
                }

                Log.v("DBAccess", "Existence of at least one habit reminder retrieved.");
            } else {
                Log.v("DBAccess", "Existence of at least habit reminder could not be retrieved.");
            }
        } catch (SQLException e) {
            //Don't do anything except log an error and assume no reminder set
            Log.e("DBAccess", "Existence of at least habit reminder could not be retrieved.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction(); //End transaction

            //Cursor must be closed explicitly
            if (reminderExistsCur != null) {
                reminderExistsCur.close();
            }
        }

        return reminderExists;
    }

    public String getSyncData(OutputStream syncJSONOutputStream) {
        String lastDataCollectionDateTime = getLastDataCollectionDateTime();

        // Create the meta data container that we will use, as well as building a few
        // String objects which prevent repeated work for each row
        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = null;
        TableMetadata tableMetadata;
        String[] columnList;
        String columnListStr;
        int columnListLength;
        Cursor tableContents = null;
        String sqlGetTableRowsComplete = "";
        String[] sqlGetTableRowsParams = new String[2];
        int offset = 0;
        final int LIMIT = 1000; //Number of rows fetched per query

        try {
            // The generator writes directly to the given output stream rather than
            // building the whole JSON string in memory
            jsonGenerator = jsonFactory.createGenerator(syncJSONOutputStream,
                    JsonEncoding.UTF8);

            jsonGenerator.writeStartObject();

            // Loop through each table
            for (String table : getTablesWithColumn(true)) {
                // Get the details for the current table to work with
                tableMetadata = getMetadataForTable(table);
                columnList = tableMetadata.getColumnList();
                columnListStr = tableMetadata.getColumnListString();
                columnListLength = columnList.length;

                //Build SQL to get rows that must be synced
                sqlGetTableRowsComplete = "SELECT " + columnListStr + " FROM " + table
                        + " WHERE strftime('%Y-%m-%d %H:%M:%f', DateModified)  > strftime('%Y-%m-%d %H:%M:%f', '"
                        + lastDataCollectionDateTime + "') ORDER BY " + table + "Id LIMIT ?, ?;";

                //Each table starts from its first row
                offset = 0;

                try {
                    sqlGetTableRowsParams[0] = String.valueOf(offset); //For current OFFSET
                    sqlGetTableRowsParams[1] = String.valueOf(LIMIT); //For LIMIT

                    // Get table contents
                    tableContents = DBHelper.getInstance(context).getDatabase().rawQuery(sqlGetTableRowsComplete, sqlGetTableRowsParams);

                    //If there are rows to be synchronized...
                    if (tableContents.getCount() > 0) {
                        // This is the start of writing a table's contents
                        jsonGenerator.writeFieldName(table);
                        jsonGenerator.writeStartArray();

                        while (tableContents.getCount() > 0) {
                            // Write the row data as inner JSON objects of the outer table array
                            while (tableContents.moveToNext()) {
                                jsonGenerator.writeStartObject();

                                // Write out each column's value for a given row
                                for (int i = 0; i < columnListLength; i++) {
                                    jsonGenerator.writeStringField(columnList[i], tableContents.getString(i));
                                }

                                jsonGenerator.writeEndObject();
                            }

                            //Increase offset, get next set of rows (if any)
                            offset += LIMIT;
                            sqlGetTableRowsParams[0] = String.valueOf(offset);

                            //Close current cursor before creating new one
                            tableContents.close();

                            // Get table contents
                            tableContents = DBHelper.getInstance(context).getDatabase().rawQuery(sqlGetTableRowsComplete, sqlGetTableRowsParams);
                        }

                        jsonGenerator.writeEndArray();

                        Log.v("DBAccess", "Contents of table: " + table + " written to stream.");
                    }
                } catch (SQLException e) {
                    //A SQL error on any table aborts the whole sync
                    e.printStackTrace();
                    return ConnectionUtils.ApiResult.ERROR.toString();
                } catch (JsonGenerationException e) {
                    e.printStackTrace();
                    return ConnectionUtils.ApiResult.ERROR.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    return ConnectionUtils.ApiResult.ERROR.toString();
                } finally {
                    if (tableContents != null) {
                        tableContents.close();
                    }
                }
            }

            // This must appear after the for loop concludes - we must output the closing
            // tag for the group of all tables in the stream, else invalid JSON
            jsonGenerator.writeEndObject();
            jsonGenerator.close();
        } catch (SQLException e1) {
            //Cancel sync if unable to open connection to SQLite database
            e1.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        } catch (IOException e) {
            //Cancel sync if unable to write into the stream
            e.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        }

        //Arrives at this line means the entire operation succeeded
        return ConnectionUtils.ApiResult.SUCCESS.toString();
    }

    public String updateDatabase(Context context, InputStream syncJSONInputStream) throws IOException {

        boolean recreateReminders = false;
        JsonParser jsonParser = null;

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        DBHelper.getInstance(context).getDatabase().execSQL("PRAGMA defer_foreign_keys=ON;"); // Hold constraints until commit


        try {
            // Get jackson metadata, prepare our InputStream
            ObjectMapper rowDataMapper = new ObjectMapper();
            jsonParser = rowDataMapper.getFactory().createParser(syncJSONInputStream);

            JsonToken firstJsonToken = jsonParser.nextToken();
            if (firstJsonToken != JsonToken.START_OBJECT) {
                if (firstJsonToken != JsonToken.START_ARRAY) {
                    return ConnectionUtils.ApiResult.ERROR.toString(); //Data not JSON or not right format
                }
                //A top-level array carries no table data
                return ConnectionUtils.ApiResult.SUCCESS.toString();
            }

            // Loop through master tag
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String currentTableName = jsonParser.getCurrentName();

                Log.v("DBAccess", "Starting update of table " + currentTableName + " with sync data.");

                if (!isSyncTable(currentTableName)) {
                    return ConnectionUtils.ApiResult.ERROR.toString(); //Unknown table in sync data
                }

                if (currentTableName.equals("Reminder")) {
                    recreateReminders = true;
                }

                // Should be an array of table rows
                JsonToken nextJsonToken = jsonParser.nextToken();
                TableMetadata tableMetadata = getMetadataForTable(currentTableName);
                String sqlInsertOrIgnore;
                String sqlUpdate;
                String idColumnHeader = currentTableName + "Id";


                if(nextJsonToken == JsonToken.START_ARRAY) {
                    // Loop through entire array of rows
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        // Read an entire row into a map
                        JsonNode rowNode = rowDataMapper.readTree(jsonParser);
                        sqlInsertOrIgnore = "INSERT OR ROLLBACK INTO " + currentTableName + " SELECT ";
                        sqlUpdate = "UPDATE OR ROLLBACK " + currentTableName + " SET ";
                        String[] columnList = tableMetadata.getColumnList();
                        int columnListLength = tableMetadata.getColumnList().length;
                        String sqlUpdateCols = "", sqlInsertCols = "", localDateModified = "", rowId = "", columnName, columnValue;

                        // Loop through entire row object, column by column
                        for (int i = 0; i < columnListLength; i++) {
                            columnName = columnList[i];
                            columnValue = rowNode.get(columnName).asText();

                            // Remember date modified and ID value for other parts of query
                            if (columnName.equals("DateModified")) {
                                localDateModified = columnValue.replace("'", "''");
                            }
                            if (columnName.equals(idColumnHeader)) {
                                rowId = columnValue.replace("'", "''");
                            }

                            // Add column portion of query for INSERT, UPDATE
                            if (columnValue.equals("null")) {
                                sqlInsertCols += "NULL AS " + columnName + ",";
                                sqlUpdateCols += columnName + " = NULL,";
                            } else {
                                // Escapes single quotes per the SQLite documentation
                                sqlInsertCols += "'" + columnValue.replace("'", "''") + "' AS " + columnName + ",";

                                if (!columnName.equals(idColumnHeader)) { //ID column is only used with INSERT
                                    sqlUpdateCols += columnName + " = '" + columnValue.replace("'", "''") + "',";
                                }
                            }
                        }

                        // Remove trailing comma, add row ID constraint
                        sqlInsertCols = sqlInsertCols.substring(0, sqlInsertCols.length() - 1) + " ";
                        sqlUpdateCols = sqlUpdateCols.substring(0, sqlUpdateCols.length() - 1) + " ";
                        sqlInsertOrIgnore += sqlInsertCols;
                        sqlUpdate += sqlUpdateCols + " WHERE " + idColumnHeader + " = "
                                +                            "(   SELECT " + idColumnHeader
                                +                            "   FROM " + currentTableName + " AS t"
                                +                            "   WHERE t.DateModified < strftime('%Y-%m-%d %H:%M:%f', '"
                                + localDateModified +        "')"
                                +                            "      AND t." + idColumnHeader
                                + " = '" + rowId + "' "
                                + ");";

                        // Insert row only if row ID does not exist, row has not been deleted in
                        // local DB since last master sync
                        sqlInsertOrIgnore += " WHERE NOT EXISTS"
                                + "(   SELECT 1   FROM " + currentTableName
                                + "   WHERE " + idColumnHeader
                                + " = '" + rowId + "'"
                                + "  "
                                + ")  AND NOT EXISTS"
                                + "(   SELECT 1   FROM DataCollectDeletedRows dr"
                                + "   WHERE dr.TableName = '" + currentTableName
                                + "'      AND dr.RowIdDeleted = '" + rowId
                                + "'      AND dr.DateModified > '" + localDateModified
                                + "'  "
                                + ");";


                            DBHelper.getInstance(context).getDatabase().execSQL(sqlUpdate);
                            DBHelper.getInstance(context).getDatabase().execSQL(sqlInsertOrIgnore);
                    }

                    Log.v("DBAccess", "Table " + currentTableName + " updated with sync data.");
                }
            }

            //Delete any rows that were deleted since the last sync
            deleteDeletedRows();

            syncJSONInputStream.close(); //Close passed-in stream, release system resources
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful(); //Commit transaction
        } catch (SQLException e) {
            //Something went wrong writing a record, so the whole operation is aborted
            e.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        } catch (JsonParseException e) {
            //If JSON invalid, cancel sync operation
            e.printStackTrace();

            return ConnectionUtils.ApiResult.ERROR.toString();
        } catch (IOException e) {
            //IO error, cancel sync operation
            e.printStackTrace();
            return ConnectionUtils.ApiResult.ERROR.toString();
        } finally {
            try {
                DBHelper.getInstance(context).getDatabase().endTransaction(); //Commit or rollback changes
            } catch (SQLiteConstraintException ex) {
                ex.printStackTrace();
            }

            //Close all resources
            if (jsonParser != null) {
                jsonParser.close();
            }

            //Initialize streak cache with latest data
            initStreakCache();

            if (recreateReminders) {
                //Start or reset reminder monitoring service
                AlarmUtils.rescheduleAllReminders(context);
            }
        }

        Log.v("DBAccess", "Sync down data written.");

        //Actually arrives at this point if complete successful operation
        return ConnectionUtils.ApiResult.SUCCESS.toString();
    }

    private boolean isSyncTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        for (String table : getTablesWithColumn(true)) {
            if (table.equals(tableName)) {
                return true;
            }
        }
        return false;
    }

    private void deleteDeletedRows() throws SQLException {
        try {
            String sqlDeleteRows = "";
            String idColumnHeader = "";
            String[] tablesWithColumn = getTablesWithColumn(true);

            for (int i = tablesWithColumn.length - 1; i >= 0; i--) {
                idColumnHeader = tablesWithColumn[i] + "Id";

                sqlDeleteRows = "DELETE FROM " + tablesWithColumn[i]
                        + " WHERE EXISTS"
                        + "(   SELECT 1   FROM DataCollectDeletedRows dr"
                        + "   WHERE " + tablesWithColumn[i] + "." + idColumnHeader
                        + " = dr.RowIdDeleted "
                        + "     AND dr.TableName = '" + tablesWithColumn[i] + "'"
                        + "      AND dr.DateModified > " + tablesWithColumn[i] + ".DateModified "
                        + ");";

                DBHelper.getInstance(context).getDatabase().execSQL(sqlDeleteRows);
            }

            Log.v("DBAccess", "Table rows deleted.");
        }
        catch (SQLException e) {
            //Rethrow so the caller aborts the whole operation
            Log.e("DBAccess", "Table rows could not be deleted.");
            throw e;
        }
    }
}
