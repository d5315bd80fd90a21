package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.util.Log;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnBoolAndValue;
import com.teltania.habitbull.utils.HabitUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.utils.TestUtils;
import java.util.ArrayList;

public class DBAccess {
    private Context context;
    private final ArrayList<Habit> cachedHabits = new ArrayList<>();
    private final ArrayList<Habit> cachedHabitsWithInactive = new ArrayList<>();

    /* Primary database access methods */
    // Delete
    public void deleteComment(String dateFrom, String dateTo, Habit habit, String comment) {
        String query = "DELETE FROM CommentMapping " +
                "WHERE " +
                "   EXISTS( " +
                "      SELECT 1 " +
                "      FROM Comment AS c " +
                "      WHERE c.CommentId = CommentMapping.CommentId " +
                "         AND c.CommentText = COALESCE(?, c.CommentText) " +
                "   ) " +
                "   AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM Habit AS h " +
                "      WHERE h.HabitId = CommentMapping.HabitId " +
                "         AND h.HabitName = ? " +
                "   ) " +
                "   AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM CalendarDate AS cd " +
                "      WHERE cd.CalendarDateId = CommentMapping.CalendarDateId " +
                "         AND cd.CalendarDate >= ? " +
                "         AND cd.CalendarDate <= ? " +
                "   );";

        String selectionArgs[]   = {comment, habit.getName(), dateFrom, dateTo};

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            // Delete comment entry from Comment if not mapped to any date anymore
            query = "DELETE FROM Comment " +
                    "WHERE NOT EXISTS( " +
                    "   SELECT 1 " +
                    "   FROM CommentMapping AS cm " +
                    "   WHERE Comment.CommentId = cm.CommentId " +
                    ");";

            DBHelper.getInstance(context).getDatabase().execSQL(query);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            Log.v("DBAccess", "Comment deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Comment could not be deleted.");
            sqlE.printStackTrace();
        }
        finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    public void deleteGoal(Habit habit) {
        deleteGoal(habit, null, "1900-01-01", "9999-12-31");
    }

    public void deleteGoal(Habit habit, Goal goal, String dateFrom, String dateTo) {
        deleteGoalWeekday(habit);

        String query = "DELETE FROM Goal " +
                "WHERE " +
                "   EXISTS( " +
                "     SELECT 1 " +
                "      FROM Habit AS h " +
                "      WHERE h.HabitId = Goal.HabitId " +
                "         AND h.HabitName = COALESCE(?, h.HabitName) " +
                "  ) " +
                "  AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM CalendarDate AS cd " +
                "      WHERE cd.CalendarDate >= ? " +
                "         AND cd.CalendarDate <= ? " +
                "   ) " +
                "   AND EXISTS( " +
                "      SELECT 1 " +
                "      FROM GoalType AS gt " +
                "      WHERE gt.GoalTypeId = Goal.GoalTypeId " +
                "         AND gt.GoalTypeName = COALESCE(?, gt.GoalTypeName) " +
                "   );";

        String[] selectionArgs = {habit.getName(), dateFrom, dateTo, null};
        if (goal == null) {
            selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, null};
        }
        else {
            if (goal.getClass() == GoalEveryDay.class) {
                selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Day"};
            }
            else if (goal.getClass() == GoalCertainDaysOfWeek.class) {
                selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Day"};
            }
            else if (goal.getClass() == GoalXPerY.class) {
                GoalXPerY goalXPerY = (GoalXPerY) goal;
                if (goalXPerY.getPerY().equals(GoalXPerY.PerY.WEEK)) {
                    selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Week"};
                }
                else if (goalXPerY.getPerY().equals(GoalXPerY.PerY.MONTH)) {
                    selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Month"};
                }
                else if (goalXPerY.getPerY().equals(GoalXPerY.PerY.YEAR)) {
                    selectionArgs = new String[] {habit.getName(), dateFrom, dateTo, "Per Year"};
                }
            }
        }

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "Goal deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Goal could not be deleted.");
            sqlE.printStackTrace();
        }
    }

    public void deleteGoalWeekday(Habit habit) {
        String query = "DELETE FROM GoalWeekday " +
                "WHERE EXISTS( " +
                "   SELECT 1 " +
                "   FROM Goal AS g " +
                "      INNER JOIN Habit AS h " +
                "         ON g.HabitId = h.HabitId " +
                "   WHERE GoalWeekday.GoalId = g.GoalId " +
                "      AND h.HabitName = ? " +
                "   );";

        String selectionArgs[]   = {habit.getName()};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "Goal Weekdays deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Goal Weekdays could not be deleted.");
            sqlE.printStackTrace();
        }
    }

    public void deleteHabit(Habit habitToDelete) {
        String deleteHabitQuery = "DELETE FROM Habit WHERE HabitName = ?;";
        String habitToDeleteName[] = {habitToDelete.getName()};

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            // Delete HabitDetail
            deleteHabitDetail(habitToDelete, "1900-01-01", "9999-12-31");
            // Delete Goal
            deleteGoal(habitToDelete);
            // Delete Comment(s)
            deleteComment(habitToDelete);
            // Delete HabitData
            deleteHabitData(habitToDelete, "1900-01-01", "9999-12-31");

            // Delete Reminder(s)
            ArrayList<Reminder> reminders = getAllReminders(habitToDelete).getAllReminders();
            for (Reminder r : reminders) {
                deleteReminder(r);
            }

            // Delete Habit
            DBHelper.getInstance(context).getDatabase().execSQL(deleteHabitQuery, habitToDeleteName);

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            Log.v("DBAccess", "Habit deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Habit cannot be deleted.");
            sqlE.printStackTrace();
        }
        finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }

        initStreakCache();
    }

    public void deleteHabitData(Habit habit, String dateFrom, String dateTo) {
        deleteHabitData(habit, dateFrom, dateTo, false);
    }

    private void deleteHabitData(Habit habit, String dateFrom, String dateTo, boolean calledFromDateUpdate) {
        String query = "DELETE FROM HabitData " +
                "WHERE EXISTS( " +
                "   SELECT 1 " +
                "   FROM HabitData AS hd " +
                "      INNER JOIN Habit AS h " +
                "         ON hd.HabitId = h.HabitId " +
                "      INNER JOIN CalendarDate AS cd " +
                "         ON hd.CalendarDateId = cd.CalendarDateId " +
                "   WHERE HabitData.HabitDataId = hd.HabitDataId " +
                "      AND h.HabitName = ? " +
                "      AND cd.CalendarDate >= ? " +
                "      AND cd.CalendarDate <= ?" +
                ");";

        String selectionArgs[]   = {habit.getName(), dateFrom, dateTo};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "HabitData deleted for specified parameters");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "HabitData could not be deleted for specified parameters.");
            sqlE.printStackTrace();
        }

        // Refresh streaks while the habit still exists
        if (getHabit(habit.getName()) != null) {
            getStreakAndPossibleStreakCompletion(habit);
        }
    }

    private void deleteHabitDetail(Habit habit, String dateFrom, String dateTo) {
        String query = "DELETE FROM HabitDetail " +
                "WHERE EXISTS( " +
                " SELECT 1 " +
                " FROM HabitDetail AS hd " +
                "    INNER JOIN Habit AS h " +
                "       ON hd.HabitId = h.HabitId " +
                " WHERE HabitDetail.HabitDetailId = hd.HabitDetailId " +
                "    AND h.HabitName = ?" +
                ");";

        String selectionArgs[]   = {habit.getName()};

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(query, selectionArgs);

            Log.v("DBAccess", "HabitDetail deleted.");
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "HabitDetail cannot be deleted.");
            sqlE.printStackTrace();
        }
    }

    // Read
    public String[] getAllHabitCategories() {
        String query = "SELECT Level2Name " +
                "FROM HabitCategoryList " +
                "ORDER BY Level2Name ASC;";

        String categories[] = null;
        Cursor c = null;

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (c == null) {
                Log.v("DBAccess", "All Habit Categories could not be retrieved.");
            }
            else {
                int catNameColInd = c.getColumnIndex("Level2Name");

                if (c.getCount() < 1) {
                    Log.v("DBAccess", "All Habit Categories could not be retrieved.");
                }
                else {
                    categories = new String[c.getCount()];
                    int i = 0;
                    while (c.moveToNext()) {
                        categories[i] = c.getString(catNameColInd);
                        i++;
                    }

                    Log.v("DBAccess", "All Habit Categories retrieved.");
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "All Habit Categories could not be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return categories;
    }

    public int[] getAllHabitColours() {
        int colorValues[] = new int[0];

        String query = "SELECT ColourValue " +
                "FROM Colour " +
                "WHERE ColourGroup = ";

        if (SharedPrefsUtils.getIntSharedPrefsPermissions(context, "test_id", 0) == TestUtils.TEST_ID_03_BETTER_COLOURS) {
            query += "2 ";
        }
        else {
            query += "1 ";
        }
        query += "ORDER BY ColourId ASC;";

        Cursor c = null;

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (c == null) {
                Log.v("DBAccess", "All Habit Colours could not be retrieved.");
            }
            else {
                int colorValueColInd = c.getColumnIndex("ColourValue");

                if (c.getCount() < 1) {
                    Log.v("DBAccess", "All Habit Colours could not be retrieved.");
                }
                else {
                    colorValues = new int[c.getCount()];
                    int i = 0;
                    while (c.moveToNext()) {
                        Integer tempColValInt = Color.parseColor(c.getString(colorValueColInd));
                        // Use the mapped colour if one is defined
                        Integer match = HabitUtils.colorDict.get(tempColValInt);
                        if (match != null) {
                            colorValues[i] = match;
                        }
                        else {
                            colorValues[i] = tempColValInt;
                        }
                        i++;
                    }

                    Log.v("DBAccess", "All Habit Colours retrieved.");
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "All Habit Colours could not be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return colorValues;
    }

    public ArrayList<Habit> getAllHabits() {
        return getAllHabits(false);
    }

    public ArrayList<Habit> getAllHabits(boolean onlyRetrieveActive) {
        ArrayList<Habit> allHabits = new ArrayList<>();
        String query = "";

        if (getHabitOrderSetting().equals("by_score")) {
            query = "SELECT HabitName " +
                    "FROM Habit AS h " +
                    "   INNER JOIN HabitDetail hd " +
                    "        ON h.HabitId = hd.HabitId " +
                    "    INNER JOIN Goal g " +
                    "        ON h.HabitId = g.HabitId " +
                    (onlyRetrieveActive ? "" : "WHERE h.IsActive = 1 ") +
                    "ORDER BY IsActive DESC, CurrentStreakValue DESC;";
        }
        else {
            query = "SELECT HabitName " +
                    "FROM Habit AS h " +
                    "   INNER JOIN HabitDetail hd " +
                    "        ON h.HabitId = hd.HabitId " +
                    "    INNER JOIN Goal g " +
                    "        ON h.HabitId = g.HabitId " +
                    (onlyRetrieveActive ? "" : "WHERE h.IsActive = 1 ") +
                    "ORDER BY IsActive DESC, HabitOrder ASC;";
        }

        Cursor c = null;

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (c == null) {
                Log.v("DBAccess", "All Habits could not be retrieved.");
            }
            else {
                int habitNameColInd = c.getColumnIndex("HabitName");

                if (c.getCount() < 1) {
                    Log.v("DBAccess", "All Habits could not be retrieved.");
                }
                else {
                    while (c.moveToNext()) {
                        allHabits.add(getHabit(c.getString(habitNameColInd)));
                    }

                    Log.v("DBAccess", "All Habits retrieved.");
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "All Habits could not be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return allHabits;
    }

    public ArrayList<Habit> getAllHabitsFromCache(boolean onlyRetrieveActive) {
        return onlyRetrieveActive ? cachedHabitsWithInactive : cachedHabits;
    }

    // Returns boolean based on goal for Habit with specified target for HabitData input for each day
    public ReturnBoolAndValue getBoolAndValueBetween(Habit habit, String dateFrom, String dateTo) {
        String query = "SELECT " +
                "   CASE " +
                "      WHEN hd.HabitDataId IS NULL THEN 'Unknown' " +
                "      ELSE " +
                "         CASE " +
                "            WHEN sop.StreakOperatorName = 'EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value = hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'GREATER_THAN_OR_EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value >= hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            WHEN sop.StreakOperatorName = 'SMALLER_THAN_OR_EQUAL_TO' THEN " +
                "               CASE " +
                "                  WHEN hd.Value <= hdet.StreakBound THEN 'true' " +
                "                  ELSE 'false' " +
                "               END " +
                "            ELSE 'Unknown' " +
                "         END " +
                "   END AS boolResult " +
                "   ,hd.Value AS Value " +
                "FROM CalendarDate AS cd " +
                "   CROSS JOIN ( " +
                "      SELECT HabitId " +
                "      FROM Habit " +
                "      WHERE HabitName = ? " +
                "   ) AS h " +
                "   LEFT JOIN HabitDetail AS hdet " +
                "      ON h.HabitId = hdet.HabitId " +
                "   LEFT JOIN StreakOperator AS sop " +
                "      ON hdet.StreakOperatorId = sop.StreakOperatorId " +
                "   LEFT JOIN HabitData AS hd " +
                "      ON cd.CalendarDateId = hd.CalendarDateId " +
                "         AND h.HabitId = hd.HabitId " +
                "WHERE cd.CalendarDate >= ? " +
                "   AND cd.CalendarDate <= ? " +
                "ORDER BY cd.CalendarDate ASC";

        Cursor c = null;
        ReturnBoolAndValue results = new ReturnBoolAndValue(null, null);

        String selectionArgs[]   = {habit.getName(), dateFrom, dateTo};

        try {
            c = DBHelper.getInstance(context).getDatabase().rawQuery(query, selectionArgs);

            if (c == null) {
                Log.v("DBAccess", "Boolean and value results cannot be retrieved.");
            }
            else {
                int boolResultColInd = c.getColumnIndex("boolResult");
                int intValColInd = c.getColumnIndex("Value");

                int p = c.getCount();
                boolean boolResults[] = new boolean[p];
                double intValue[] = new double[p];

                if (p < 1) {
                    Log.v("DBAccess", "No bool and value for specified dates: " + dateFrom + " to " + dateTo + " and Habit: " + habit.getName());
                    results = new ReturnBoolAndValue(intValue, boolResults);
                }
                else {
                    while (c.moveToNext()) {
                        int pos = c.getPosition();
                        if (c.getString(boolResultColInd).equals("Unknown")) {
                            boolResults[pos] = false;
                            intValue[pos] = Habit.getBlankValue();
                        }
                        else {
                            boolResults[pos] = Boolean.valueOf(c.getString(boolResultColInd));
                            intValue[pos] = c.getDouble(intValColInd);
                        }
                    }

                    results = new ReturnBoolAndValue(intValue, boolResults);

                    Log.v("DBAccess", "Boolean and value results retrieved for specified dates: " + dateFrom + " to " + dateTo + " and Habit: " + habit.getName());
                }
            }
        }
        catch (SQLException sqlE) {
            Log.e("DBAccess", "Boolean and value results cannot be retrieved.");
            sqlE.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return results;
    }

    // Fetch comment for specified habit and calendar date
    public String[] getComment(String currentDate, Habit habit) {
        return getComment(currentDate, currentDate, habit);
    }

    // Fetch comment for specified habit and calendar dates
    public String[] getComment(String startDate, String endDate, Habit habit) {
        return getComment(startDate, endDate, habit, true)[1];
    }
}
