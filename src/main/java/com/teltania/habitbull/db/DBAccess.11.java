package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.utils.ExternalMemoryUtils;

import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;

public class DBAccess {
    private Context context;

    //   exports the habit data as CSV to the external storage
    public boolean exportCSVData() {
        Cursor cursor = null;
        boolean status = true;
        String sql = "SELECT    h.HabitName AS HabitName " +
                "  ,h.HabitDescription AS HabitDescription " +
                "  ,hc.HabitCategoryLevel2Name AS HabitCategory " +
                "  ,cd.CalendarDate AS CalendarDate " +
                "  ,hd.Value AS Value " +
                "  ,COALESCE(c.CommentText, '') AS CommentText " +
                "FROM Habit h " +
                "  INNER JOIN HabitData hd " +
                "     ON h.HabitId = hd.HabitId " +
                "  INNER JOIN CalendarDate cd " +
                "     ON hd.CalendarDateId = cd.CalendarDateId " +
                "  INNER JOIN HabitCategory hc " +
                "     ON h.HabitCategoryId = hc.HabitCategoryId " +
                "  LEFT JOIN CommentMapping cm " +
                "     ON cd.CalendarDateId = cm.CalendarDateId " +
                "        AND h.HabitId = cm.HabitId " +
                "  LEFT JOIN Comment c " +
                "     ON cm.CommentId = c.CommentId " +
                "ORDER BY HabitName ASC, CalendarDate ASC;";
        try {
            SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                ExternalMemoryUtils.deleteExtractFile();
                int columnCount = cursor.getColumnCount();
                String csvLine = "";

                for (int j = 0; j < columnCount; j++) {
                    csvLine += (cursor.getColumnName(j));
                    if ( (j+1 ) != columnCount) {
                        csvLine += ",";
                    }
                }
                ExternalMemoryUtils.writeLineToExtractFile(csvLine);

                while (cursor.moveToNext()) {
                    csvLine = "";
                    for (int j = 0; j < columnCount; j++) {
                        String columnValue = cursor.getString(j);
                        csvLine += (columnValue.contains("\"") ||
                                                columnValue.contains(",") ||
                                                columnValue.contains("\n")?
                                '"' + columnValue.replace("\"", "\"\"") + '"' :
                                columnValue);
                        if ((j + 1) != columnCount) {
                            csvLine += ",";
                        }
                    }
                    ExternalMemoryUtils.writeLineToExtractFile(csvLine);
                }
            }

        } catch (SQLException e) {
            Log.e("DBAccess", "CSV export failed.");
            status = false;
        } catch (IOException e) {
            e.printStackTrace();
            status = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    //   insert/update habit category complete list (cache)
    public void updateHabitCategoryList(String jsonString) {
        SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
        db.beginTransactionNonExclusive();
        try {
            DBHelper.getInstance(context).getDatabase().execSQL("DELETE " +
                    "FROM HabitCategoryList;");
            JSONArray set = new JSONArray(jsonString);
            if (set.length() > 0) {
                final int set_length = set.length();
                for (int i = 0; i < set_length; i++) {
                    final String[] setValues = {
                            set.getJSONObject(i).getString("HabitCategoryListId"),
                            set.getJSONObject(i).getString("Level1Name"),
                            set.getJSONObject(i).getString("Level2Name"),
                            set.getJSONObject(i).getString("Verb"),
                            set.getJSONObject(i).getString("Noun"),
                            set.getJSONObject(i).getString("StreakOperatorId"),
                            set.getJSONObject(i).getString("HabitCount")
                    };

                    for (int j=0; j < setValues.length; j++) {
                        if (setValues[j].equals("null")) {
                            setValues[j] = null;
                        }
                    }

                    DBHelper.getInstance(context).getDatabase().execSQL("INSERT INTO HabitCategoryList( " +
                            " HabitCategoryListId, " +
                            " Level1Name, " +
                            " Level2Name, " +
                            " Verb, " +
                            " Noun, " +
                            " StreakOperatorId, " +
                            " HabitCount, " +
                            " tstamp" +
                            ")" +
                            "VALUES(?,?,?,?,?,?,?,strftime('%Y-%m-%d %H:%M:%f', 'now'));", setValues);
                }

                db.setTransactionSuccessful();
            } else {
                throw new JSONException("HB: Empty array.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    //   gets verb and noun suggestion for a habit category
    public String[] getVerbAndNounSuggestion(String Level2Name) {
        Cursor cursor = null;
        String[] result = null;
        try {
            String[] selectionArgs = { Level2Name };
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(
                    "SELECT " +
                    "  Verb, " +
                    "  Noun, " +
                    "  StreakOperatorId " +
                    "FROM HabitCategoryList hcl " +
                    "WHERE hcl.Level2Name = ?;", selectionArgs);
            if (cursor.getCount() != 1) {
                Log.d("DBAccess", "Problem: verb and noun suggestion count: " + cursor.getCount() + " != 1");
            }
            else {
                while(cursor.moveToNext()) {
                    result = new String[]{
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2)
                    };
                }
                Log.d("DBAccess", "Verb and noun retrieved.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    //   gets level 2 habit category names by given limit
    //   except those containing 'Other' in their names
    public ArrayList<String> getTopCategories(final int limit) {
        Cursor cursor = null;
        ArrayList<String> topCategories = new ArrayList<String>();
        try {
            String[] selectionArgs = { String.valueOf(limit) };
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(
                    "SELECT Level2Name " +
                    "FROM HabitCategoryList hcl " +
                    "WHERE Level2Name NOT LIKE '%Other%' " +
                    "ORDER BY HabitCount DESC, Level2Name ASC " +
                    "LIMIT ?;",
                    selectionArgs
            );
            if (cursor.getCount() < 1) {
                Log.e("DBAccess", "No top categories.");
            }
            else {
                while(cursor.moveToNext()) {
                    topCategories.add(cursor.getString(0));
                }
                Log.d("DBAccess", "Top categories retrieved.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return topCategories;
    }

    //   inactivates a Habit
    public void inactivateHabit(Habit habit) {
        habit.setIsActive(false);
        String[] bindArgs = {habit.getName()};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("UPDATE Habit " +
                    "SET IsActive = 0 " +
                    "WHERE HabitName = ?;", bindArgs);
            Log.v("DBAccess", "Habit inactivated: " + bindArgs[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit cannot be inactivated.");
            e.printStackTrace();
        }

        initStreakCache();
    }

    //   activates a Habit
    public void activateHabit(Habit habit) {
        habit.setIsActive(true);
        String[] bindArgs = { habit.getName() };

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("UPDATE Habit " +
                    "SET IsActive = 1 " +
                    "WHERE HabitName = ?;", bindArgs);
            Log.v("DBAccess", "Habit activated: " + bindArgs[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit cannot be activated.");
            e.printStackTrace();
        }

        initStreakCache();
    }

    //   adds/updates the Google Fit Data Type for a habit
    public void addGoogleFitDataType(Habit habit, String GoogleFitDataType) {
        String[] bindArgs = {GoogleFitDataType, habit.getName()};
        try {
            DBHelper.getInstance(context).getDatabase().execSQL("UPDATE Habit " +
                    "SET GoogleFitDataType = ? " +
                    "WHERE HabitName = ?;", bindArgs);

            Log.v("DBAccess", "Google Fit data type updated for habit: " + bindArgs[1]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Google Fit data type cannot be updated for habit:" + bindArgs[1]);
            e.printStackTrace();
        }
    }

    //   gets the Google Fit Data Type for an active habit
    public String getGoogleFitDataType(Habit habit) {
        String googleFitDataType = null;
        Cursor cursor = null;
        String[] selectionArgs = {habit.getName()};
        try {

            cursor = DBHelper.getInstance(context).getDatabase().rawQuery("SELECT COALESCE(GoogleFitDataType, 'Unknown') " +
                    "FROM Habit " +
                    "WHERE IsActive = 1 " +
                    "  AND HabitName = ?;", selectionArgs
            );
            if (cursor.getCount() < 1) {
                Log.d("DBAccess", "No records in Google Fit data type query! - Maybe no such habit..yet.");
            }
            else {
                while(cursor.moveToNext()) {
                    if (cursor.getString(0).equals("Unknown")) {
                        googleFitDataType = null;
                    }
                    else {
                        googleFitDataType = cursor.getString(0);
                    }
                }
                Log.d("DBAccess", "Google Fit data type retrieved.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return googleFitDataType;
    }

    private class TableMetadata {
        private String columnListString;
        private String[] columnList;

        public TableMetadata(String columnsListString, String[] columnList) {
            this.columnListString = columnsListString;
            this.columnList = columnList;
        }

        public String[] getColumnList() {
            return columnList;
        }

        public String getColumnListString() {
            return columnListString;
        }
    }
}
