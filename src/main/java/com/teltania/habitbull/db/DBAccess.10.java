package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.ReturnStreak;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Database access helper class.
 */
public class DBAccess {

    // Variables---
    private Context context;
    // Variables for Caching---
    private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<>();
    private final ArrayList<Habit> cachedHabits = new ArrayList<>();
    private final ArrayList<Habit> cachedHabitsWithInactive = new ArrayList<>();
    /**
     * Helper class for table metadata.
     */
    private class TableMetadata {
        private String columnListString;
        private String[] columnList;

        /**
         * Constructor.
         * @param columnListString A string containing the columns.
         * @param columnList The list of columns as string array.
         */
        public TableMetadata(String columnListString, String[] columnList ){
            this.columnListString = columnListString;
            this.columnList = columnList;
        }

        /**
         * Returns the list of columns as string array.
         * @return Array of strings.
         */
        public String[] getColumnList(){
            return this.columnList;
        }

        /**
         * Returns a string containing the list of columns.
         * @return String containing column names separated by comma.
         */
        public String getColumnListString(){
            return this.columnListString;
        }
    }

    /**
     * Gets the metadata for a specific table in the database.
     * @param tableName Not null. The name of the table to get the metadata for.
     * @return An object of type TableMetadata with the metadata for the table passed in as parameter.
     */
    private TableMetadata getMetadataForTable(String tableName) {
        String query = "PRAGMA table_info(" + tableName + ");";
        Cursor cursor = null;
        String columnListString = "";
        String[] columnList = null;
        TableMetadata tableMetadata;
        int counterColumns;
        String currentField;

        try {
            // Get the metadata info from the database.
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            // Get the column names and string of column names from the tables.
            if(cursor != null) {
                columnList = new String[cursor.getCount()];
                counterColumns = 0;
                while (cursor.moveToNext()) {
                    // Save the column name in field.
                    currentField = cursor.getString(1);
                    // Save the column name in the column name string.
                    columnList[counterColumns] = currentField;
                    // Add the column name in the string obtained.
                    columnListString = columnListString + currentField + ",";
                    // Increase the column counter.
                    counterColumns++;
                }
                // Remove the last "," of the string obtained.
                columnListString = columnListString.substring(0, columnListString.length() - 1);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        tableMetadata = new TableMetadata(columnListString, columnList);

        return tableMetadata;
    }

    private byte[] getSHA1Hash(String fromString) {
        MessageDigest md;
        byte[] output;

        try {
            md = MessageDigest.getInstance("SHA-256");
            output = md.digest(fromString.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return output;
    }

    private void generateGK_Habit(String habitName) {
        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA1Hash(habitName)).longValue());
        valueToInsert[1] = habitName;

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Habit_GK (HabitId, HabitName) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "Habit_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit_GK cannot be added.");
            e.printStackTrace();
        }
    }

    private long getHabitId(String habitName) {
        long id = 0;
        Cursor cursor = null;

        String query = "SELECT HabitId FROM Habit WHERE HabitName = ?;";
        String[] selectionArguments = {habitName};

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            if(cursor != null) {
                int counterColumn1 = cursor.getColumnIndex("HabitId");

                if(cursor.getCount() != 1) {
                    Log.v("DBAccess", "Not one id for habit. HabitId could not be retrieved.");
                }

                if(cursor.moveToNext()) {
                    id = cursor.getLong(counterColumn1);
                }
                else
                    Log.v("DBAccess", "HabitId retrieved.");
            }
            else {
                Log.v("DBAccess", "HabitId could not be retrieved.");
            }
        } catch (SQLException e) {
            id = 0;
            Log.e("DBAccess", "HabitId could not be retrieved.");
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return id;

    }

    private void generateGK_HabitData(String habitName, String startDate, String endDate) {
        String[] rawQueryList;
        long habitId = this.getHabitId(habitName);

        DateTimeFormatter datePattern = DateTimeFormat.forPattern("yyyy-MM-dd");

        LocalDateTime startingDate = datePattern.parseLocalDateTime(startDate);
        LocalDateTime endingDate = datePattern.parseLocalDateTime(endDate);

        int daysBetween = Days.daysBetween(startingDate, endingDate.plusDays(1)).getDays();

        rawQueryList = new String[daysBetween];

        for(int counterDay = 0; counterDay < daysBetween; counterDay++) {
            rawQueryList[counterDay] =
                    "INSERT OR IGNORE INTO HabitData_GK(" +
                            "   HabitDataId," +
                            "   HabitId," +
                            "   CalendarDateId" +
                            " ) SELECT " +
                            "   " + String.valueOf(new BigInteger(this.getSHA1Hash(String.valueOf(habitId) + startingDate.plusDays(counterDay).toString("yyyy-MM-dd"))).longValue()) +
                            "   ," + String.valueOf(habitId) +
                            "   ,cd.CalendarDateId " +
                            "FROM CalendarDate cd " +
                            "WHERE cd.CalendarDate = '" + startingDate.plusDays(counterDay).toString("yyyy-MM-dd") + "';";
        }

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            for(String insertStatement : rawQueryList) {
                DBHelper.getInstance(context).getDatabase().execSQL(insertStatement);
            }

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            Log.v("DBAccess", "HabitData_GK added.");
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitData_GK could not be added.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    private void generateGK_Comment(String commentToSave) {
        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA1Hash(commentToSave)).longValue());
        valueToInsert[1] = commentToSave;

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Comment_GK (CommentId, CommentText) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "Comment_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Comment_GK cannot be added.");
            e.printStackTrace();
        }
    }

    private void generateGK_CommentMapping(String habitName, String startDate, String endDate) {
        String[] rawQueryList;
        long habitId = this.getHabitId(habitName);

        DateMidnight startingDate = new DateMidnight(startDate);
        DateMidnight endingDate = new DateMidnight(endDate);

        int daysBetween = Days.daysBetween(startingDate, endingDate.plusDays(1)).getDays();

        rawQueryList = new String[daysBetween];

        for(int counterDay = 0; counterDay < daysBetween; counterDay++) {
            rawQueryList[counterDay] =
                    "INSERT OR IGNORE INTO CommentMapping_GK(" +
                            "   CommentMappingId," +
                            "   HabitId," +
                            "   CalendarDateId" +
                            " ) SELECT " +
                            "   " + String.valueOf(new BigInteger(this.getSHA1Hash(String.valueOf(habitId) + startingDate.plusDays(counterDay).toString("yyyy-MM-dd"))).longValue()) +
                            "   ," + String.valueOf(habitId) +
                            "   ,cd.CalendarDateId " +
                            "FROM CalendarDate cd " +
                            "WHERE cd.CalendarDate = '" + startingDate.plusDays(counterDay).toString("yyyy-MM-dd") + "';";
        }

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            for(String insertStatement : rawQueryList) {
                DBHelper.getInstance(context).getDatabase().execSQL(insertStatement);
            }

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            Log.v("DBAccess", "CommentMapping_GK added.");
        } catch (SQLException e) {
            Log.e("DBAccess", "CommentMapping_GK could not be added.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    private void generateGK_GoalWeekday(String habitName, GoalCertainDaysOfWeek goal) {
        String[] rawQueryList;
        long goalId = this.getGoalId(habitName);

        int counterDay = 0;
        int daysOfWeek = 0;
        GoalCertainDaysOfWeek goalCertainDaysOfWeek = goal;
        int[] certainDays = new int[7];
        String[] weekDayNames = new String[7];

        weekDayNames[0] = "Monday";
        weekDayNames[1] = "Tuesday";
        weekDayNames[2] = "Wednesday";
        weekDayNames[3] = "Thursday";
        weekDayNames[4] = "Friday";
        weekDayNames[5] = "Saturday";
        weekDayNames[6] = "Sunday";


        if(goalCertainDaysOfWeek.isMonday()) {
            daysOfWeek++;
            certainDays[0] = 1;
        }
        if(goalCertainDaysOfWeek.isTuesday()) {
            daysOfWeek++;
            certainDays[1] = 1;
        }
        if(goalCertainDaysOfWeek.isWednesday()) {
            daysOfWeek++;
            certainDays[2] = 1;
        }
        if(goalCertainDaysOfWeek.isThursday()) {
            daysOfWeek++;
            certainDays[3] = 1;
        }
        if(goalCertainDaysOfWeek.isFriday()) {
            daysOfWeek++;
            certainDays[4] = 1;
        }
        if(goalCertainDaysOfWeek.isSaturday()) {
            daysOfWeek++;
            certainDays[5] = 1;
        }
        if(goalCertainDaysOfWeek.isSunday()) {
            daysOfWeek++;
            certainDays[6] = 1;
        }

        rawQueryList = new String[daysOfWeek];

        int counterDaysBuiltUp = 0;
        for(counterDay = 0; counterDay < 7; counterDay++) {
            if(certainDays[counterDay] == 1) {
                rawQueryList[counterDaysBuiltUp] =
                        "INSERT OR IGNORE INTO GoalWeekday_GK(" +
                                "   GoalWeekdayId," +
                                "   GoalId," +
                                "   CalendarWeekdayId" +
                                " ) SELECT " +
                                "   " + String.valueOf(new BigInteger(this.getSHA1Hash(String.valueOf(goalId) + weekDayNames[counterDay])).longValue()) +
                                "   ," + String.valueOf(goalId) +
                                "   ,cwd.CalendarWeekdayId " +
                                "FROM CalendarWeekday cwd " +
                                "WHERE cwd.CalendarWeekdayName = '" + weekDayNames[counterDay] + "';";
                counterDaysBuiltUp++;
            }
        }

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            for(String insertStatement : rawQueryList) {
                DBHelper.getInstance(context).getDatabase().execSQL(insertStatement);
            }

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            Log.v("DBAccess", "GoalWeekday_GK added.");
        } catch (SQLException e) {
            Log.e("DBAccess", "GoalWeekday_GK could not be added.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    private long getGoalId(String habitName){
        long id = 0;
        Cursor cursor = null;
        long habitId = this.getHabitId(habitName);

        String query = "SELECT GoalId FROM Goal WHERE HabitId = ?;";
        String[] selectionArguments = {String.valueOf(habitId)};

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            if(cursor != null) {
                int counterColumn1 = cursor.getColumnIndex("GoalId");

                if(cursor.getCount() != 1) {
                    Log.v("DBAccess", "Not one id for goal. GoalId could not be retrieved.");
                }

                if(cursor.moveToNext()) {
                    id = cursor.getLong(counterColumn1);
                }
                else
                    Log.v("DBAccess", "GoalId retrieved.");
            }
            else {
                Log.v("DBAccess", "GoalId could not be retrieved.");
            }
        } catch (SQLException e) {
            id = 0;
            Log.e("DBAccess", "GoalId could not be retrieved.");
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return id;
    }

    private void generateGK_Goal(String habitName) {
        long habitId = this.getHabitId(habitName);

        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA1Hash(String.valueOf(habitId))).longValue());
        valueToInsert[1] = String.valueOf(habitId);

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Goal_GK (GoalId, HabitId) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "Goal_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Goal_GK cannot be added.");
            e.printStackTrace();
        }
    }

    private void generateGK_HabitDetail(String habitName) {
        long habitId = this.getHabitId(habitName);

        String[] valueToInsert = new String[2];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA1Hash(String.valueOf(habitId))).longValue());
        valueToInsert[1] = String.valueOf(habitId);

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO HabitDetail_GK (HabitDetailId, HabitId) VALUES (?, ?);", valueToInsert);
            Log.v("DBAccess", "HabitDetail_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitDetail_GK cannot be added.");
            e.printStackTrace();
        }
    }

    private void generateGK_Reminder(String habitName, String calendarWeekday, String isRecurring, String startTime, String endTime, String recurringDayString, String recurringTimeInterval) {
        long habitId = this.getHabitId(habitName);
        int calendarWeekdayId = this.getCalendarWeekdayId(calendarWeekday);

        String[] valueToInsert = new String[8];
        valueToInsert[0] = String.valueOf(new BigInteger(this.getSHA1Hash(String.valueOf(habitId) + String.valueOf(calendarWeekdayId) + isRecurring + startTime + endTime + recurringDayString + recurringTimeInterval)).longValue());
        valueToInsert[1] = String.valueOf(habitId);
        valueToInsert[2] = String.valueOf(calendarWeekdayId);
        valueToInsert[3] = isRecurring;
        valueToInsert[4] = startTime;
        valueToInsert[5] = endTime;
        valueToInsert[6] = recurringDayString;
        valueToInsert[7] = recurringTimeInterval;

        try {
            DBHelper.getInstance(context).getDatabase().execSQL("INSERT OR IGNORE INTO Reminder_GK (ReminderId, HabitId, CalendarWeekdayId, IsRecurring, StartTime, EndTime, DailyRecurringInterval, IntraDayRecurringInterval) VALUES (?, ?, ?, ?, ?, ?, ?, ?);", valueToInsert);
            Log.v("DBAccess", "Reminder_GK added: " + valueToInsert[0]);
        } catch (SQLException e) {
            Log.e("DBAccess", "Reminder_GK cannot be added.");
            e.printStackTrace();
        }
    }

    private int getCalendarWeekdayId(String weekdayName){
        int id = 0;
        Cursor cursor = null;

        String query = "SELECT CalendarWeekdayId FROM CalendarWeekday WHERE CalendarWeekdayName = ?;";
        String[] selectionArguments = {weekdayName};

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            if(cursor != null) {
                int counterColumn1 = cursor.getColumnIndex("CalendarWeekdayId");

                if(cursor.getCount() != 1) {
                    Log.v("DBAccess", "Not one id for calendar weekday. CalendarWeekdayId could not be retrieved.");
                }

                if(cursor.moveToNext()) {
                    id = cursor.getInt(counterColumn1);
                }
                else
                    Log.v("DBAccess", "CalendarWeekdayId retrieved.");
            }
            else {
                Log.v("DBAccess", "CalendarWeekdayId could not be retrieved.");
            }
        } catch (SQLException e) {
            id = 0;
            Log.e("DBAccess", "CalendarWeekdayId could not be retrieved.");
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return id;

    }

    /**
     * Clears the cached habit lists, refreshes the streaks of active habits and
     * drops cached streaks of habits that no longer exist.
     */
    public void initStreakCache() {
        ArrayList<Habit> habits;
        Set<String> streakNames;

        cachedHabits.clear();
        cachedHabitsWithInactive.clear();

        habits = this.getAllHabits(true);

        for(Habit habit : habits) {
            if(habit.getIsActive()) {
                // Habit is active. Also compute streak for possible completion.
                this.getStreakAndPossibleStreakCompletion(habit);
            }

            cachedHabitsWithInactive.add(habit);
        }

        HashMap<String, ReturnStreak> cachedStreakBackup = new HashMap<>();
        cachedStreakBackup.putAll(cachedStreaks);

        streakNames = cachedStreakBackup.keySet();

        // Remove previous streak names if not used anymore.
        boolean streakNameExists;
        for(String streakName : streakNames) {
            streakNameExists = false;
            for(Habit h : habits) {
                if(h.getName().equals(streakName)) {
                    streakNameExists = true;
                }
            }

            if(!streakNameExists) {
                // Streak not existing anymore. Remove from cache.
                cachedStreaks.remove(streakName);
            }
        }
    }

    /**
     * Gets the min and the max date for a habit, the first element of the string array being the min date and the second element of the string array being the max date.
     * @param habit The habit to get the data for
     * @param upToCurrentDay Determines if the dataset required goes up until today, even if there is no data entered yet for today.
     * @return The min/max date for the habit.
     */
    public String[] getMinMaxDataDates(Habit habit, boolean upToCurrentDay) {
        String[] minMaxDate = new String[2];
        minMaxDate[0] = "1900-01-01";   // Min wide date
        minMaxDate[1] = "1900-01-01";   // Max wide date

        String query;
        String queryToday = "    AND cd.CalendarDate <= date(strftime('%Y-%m-%d %H:%M:%f', 'now'), 'localtime') ";
        String queryPart1 =
                "SELECT" +
                "    MIN(cd.CalendarDate) AS MinCalendarDate" +
                "   ,MAX(cd.CalendarDate) AS MaxCalendarDate " +
                "FROM HabitData AS hd" +
                "   INNER JOIN Habit AS h" +
                "      ON hd.HabitId = h.HabitId" +
                "   INNER JOIN CalendarDate AS cd" +
                "      ON hd.CalendarDateId = cd.CalendarDateId " +
                "WHERE h.HabitName = ?" +
                "   AND h.IsActive = 1 ";
        String queryPart2 =
                "GROUP BY h.HabitId " +
                "HAVING MIN(cd.CalendarDate) NOT NULL;";

        Cursor cursor = null;

        if(upToCurrentDay) {
            // Build query to date until today, even if no data has been entered (yet) for current date.
            query = queryPart1 + queryToday + queryPart2;
        }
        else {
            // Build query only from dates with data.
            query = queryPart1 + queryPart2;
        }
        String[] selectionArguments = new String[1];
        selectionArguments[0] = habit.getName();
        // Get the min and max dates from the database.
        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArguments);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    minMaxDate[0] = cursor.getString(cursor.getColumnIndex("MinCalendarDate"));
                    minMaxDate[1] = cursor.getString(cursor.getColumnIndex("MaxCalendarDate"));
                }

                Log.v("DBAccess", "Min and Max dates for habit data retrieved.");
            }
            else {
                Log.v("DBAccess", "Min and Max dates for habit data could not be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Min and Max dates for habit data could not be retrieved; " + "or Goal type could not be retrieved.");
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if(cursor != null) {
                cursor.close();
            }
        }

        return minMaxDate;
    }


}
