package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.helpers.User;
import com.teltania.habitbull.utils.HabitUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DBAccess {


    private Context context;

    private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<>();



    public String[] getTablesWithColumn(boolean ascendingOrder) {

        String ascendingOrderString = ascendingOrder ? "ASC;" : "DESC;";

        String query = "SELECT TableName FROM CTL_BulkInsertTableOrder ORDER BY TableOrder " +
                            ascendingOrderString;

        Cursor cursor = null;
        String[] tables = null;

        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery(query, null);

            if (cursor != null) {
                tables = new String[cursor.getCount()];

                int i = 0;
                while (cursor.moveToNext()) {
                    tables[i] = cursor.getString(cursor.getColumnIndex("TableName"));
                    i++;
                }

                Log.v("DBAccess", "Tables retrieved.");

            } else {
                Log.v("DBAccess", "Tables cannot be retrieved.");
            }

        } catch (SQLException e) {
            Log.e("DBAccess", "Tables cannot be retrieved.");
            e.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
        }

        return tables;
    }

    public User getUser() {

        User result = null;
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance(context).getDatabase().rawQuery("SELECT    UserGUID FROM User;", null);

            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    while (cursor.moveToNext()) {
                        result = new User(UUID.fromString(cursor.getString(cursor.getColumnIndex("UserGUID"))));
                    }
                    Log.v("DBAccess", "User retrieved.");
                } else {
                    Log.v("DBAccess", "No user, or more than one user.");
                    result = null;
                }
            } else {
                Log.v("DBAccess", "User could not be retrieved.");
            }

        } catch (SQLException e) {
            Log.e("DBAccess", "User could not be retrieved.");
            e.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public double getValueInDay(Habit habit, String date) {
        ReturnStreak returnStreak = cachedStreaks.get(habit.getName());

        if (returnStreak == null) {
            getStreakAndPossibleStreakCompletion(habit);
            returnStreak = cachedStreaks.get(habit.getName());
        }

        return returnStreak.getReturnStreakFor(date, date).getValues()[0];
    }

    public void updateHabitCategory(Habit habit, String newCategory) {

        String insertCommand = "INSERT OR IGNORE INTO HabitCategory(   " +
                                    "HabitCategoryId,   " +
                                    "HabitCategoryLevel1Name,   " +
                                    "HabitCategoryLevel2Name " +
                                ") " +
                                "SELECT   " +
                                    "HabitCategoryListId,   " +
                                    "Level1Name,   " +
                                    "Level2Name " +
                                "FROM HabitCategoryList hcl " +
                                "WHERE hcl.Level2Name = ?;";

        String updateCommand = "UPDATE Habit " +
                                    "SET " +
                                    "   HabitCategoryId = (" +
                                        "     SELECT HabitCategoryId" +
                                        "     FROM HabitCategory" +
                                        "     WHERE HabitCategoryLevel2Name = ?" +
                                        "   )" +
                                    "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                                "WHERE HabitName = ?;";

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(insertCommand, new String[] {newCategory});
            DBHelper.getInstance(context).getDatabase().execSQL(updateCommand, new String[] {newCategory, habit.getName()});
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

            Log.v("DBAccess", "Habit category updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit category could not be updated for specified parameters.");
            e.printStackTrace();

        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }
    }

    public void setHabitOrder(Habit habit, int num, boolean refreshStreak)
    {
        String command = "UPDATE Habit " +
                            "SET    HabitOrder = ?   " +
                            ",DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                            "WHERE HabitName = ?;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[]{String.valueOf(num), habit.getName()});

            Log.v("DBAccess", "Habit order updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit order could not be updated.");
            e.printStackTrace();
        }

        if (refreshStreak) initStreakCache();
    }

    public void setHabitOrderSetting(String orderTypeName) {
        String command = "UPDATE AppSetting " +
                            "SET    SettingValue = ? " +
                            "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                         "WHERE SettingName = 'Habit Order Type';";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {orderTypeName});

            Log.v("DBAccess", "AppSetting Habit Order Type updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "AppSetting Habit Order Type could not be updated for specified parameters.");
            e.printStackTrace();
        }

        initStreakCache();
    }

    public void setLastDataCollectionDateTime(Timestamp ts) {
        String command;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = df.format(ts);

        command = "UPDATE AppInfo SET AppInfoValue = '" + date + "' WHERE AppInfoName = 'Last Data Collection';";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command);
            Log.v("DBAccess", "Last Data Collection value updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Last Data Collection value could not be updated.");
            e.printStackTrace();
        }
    }

    public void setUser(User user) {
        // Only one user is kept: existing users are removed before the new one is inserted.

        String guid = user.getGUID().toString();
        String command;

        command = "DELETE FROM User;";
        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command);

            // Create new user
            command = "INSERT INTO User(    UserGUID ) VALUES (?);";
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {guid});
            if (DBHelper.getInstance(context).getDatabase().getPath().contains(guid)) {
                Log.v("DBAccess","All cool! " + "User created with GUID: " + guid + ". " +
                              "This happened for the database in " +
                              DBHelper.getInstance(context).getDatabase().getPath() + ".");
            } else {
                Log.v("DBAccess","OUR AI HAS DETECTED A PROBLEM: " + "User created with GUID: " + guid + ". " +
                              "This happened for the database in " +
                            DBHelper.getInstance(context).getDatabase().getPath() + ".");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "User could not be created.");
            e.printStackTrace();
        }
    }

    public void updateComment(String fromDate,
                              String toDate,
                              Habit habit,
                              String updatedComment) {

        deleteComment(fromDate, toDate, habit, null);
        addComment(fromDate, toDate, habit, updatedComment);
    }

    public void updateGoal(Habit habit, Goal goal) {
        String command;

        String goalTypeName = null;
        String numberOfOccurrences = null;
        String goalRecurrentIntervalDays = null;

        if (goal.getClass() == GoalEveryDay.class) {
            goalTypeName = "Per Day";
            numberOfOccurrences = "1";
            goalRecurrentIntervalDays = String.valueOf(((GoalEveryDay) goal).getRecurringIntervalDays());
        } else if (goal.getClass() == GoalXPerY.class) {
            GoalXPerY g = (GoalXPerY) goal;

            if (g.getPerY().name().equals("WEEK")) {
                goalTypeName = "Per Week";
                numberOfOccurrences = String.valueOf(g.getNumberOfTimesX());
            } else if (g.getPerY().name().equals("MONTH")) {
                goalTypeName = "Per Month";
                numberOfOccurrences = String.valueOf(g.getNumberOfTimesX());
            } else if (g.getPerY().name().equals("YEAR")) {
                goalTypeName = "Per Year";
                numberOfOccurrences = String.valueOf(g.getNumberOfTimesX());
            }
            goalRecurrentIntervalDays = "1";
        } else if (goal.getClass() == GoalCertainDaysOfWeek.class) {
            goalTypeName = "Per Day";
            numberOfOccurrences = "1";
            goalRecurrentIntervalDays = "1";
        }

        // Update goal
        command =
                    "UPDATE Goal " +
                    "SET    GoalTypeId = " +
                    "(SELECT GoalTypeId FROM GoalType WHERE GoalTypeName = ?) " +
                    "   ,GoalOccurrenceValue = ? " +
                    "   ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                    "   ,GoalRecurrenceIntervalDays = ? " +
                    "   " +
                    "   ,Target = ? " +
                    "WHERE EXISTS( " +
                    "   SELECT 1 " +
                    "   FROM Habit AS h " +
                    "   WHERE Goal.HabitId = h.HabitId " +
                    "     AND h.IsActive = 1 " +
                    "     AND h.HabitName = ? " +
                    "   )" +
                    "  AND IsCurrent = 1;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    goalTypeName,
                    numberOfOccurrences,
                    goalRecurrentIntervalDays,
                    String.valueOf(goal.getTarget()),
                    habit.getName()
            });

            Log.v("DBAccess", "Goal updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Goal could not be updated.");
            e.printStackTrace();
        }

        if (goal.getClass() == GoalCertainDaysOfWeek.class) {
            deleteGoalWeekday(habit);
            addGoalWeekday(habit, (GoalCertainDaysOfWeek) goal, "1900-01-01", "9999-12-31");
        } else {
            deleteGoalWeekday(habit);
            addGoalWeekday(habit, new GoalCertainDaysOfWeek(true, true,
                                                            true, true, true, true,
                                                            true, goal.getTarget()),
                                  "1900-01-01",
                                  "9999-12-31");
        }

        getStreakAndPossibleStreakCompletion(habit);
    }

    public void updateHabitName(Habit habit, String newName) {

        if (habit.getName().equals(newName)) return;

        Habit newHabit = new Habit(habit);
        newHabit.setName(newName);

        addHabit(newHabit, getHabitCategory(habit));
        addHabitDetail(newHabit);
        addGoal(newHabit, getGoal(habit));

        String minDate = getMinMaxDataDates(habit, false)[0];
        String maxDate = getMinMaxDataDates(habit, false)[1];

        generateGK_HabitData(newName, minDate, maxDate);
        generateGK_CommentMapping(newName, minDate, maxDate);

        String command;

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            command = "INSERT INTO HabitData(HabitDataId,HabitId,CalendarDateId,Value) " +
                        "SELECT hdgk.HabitDataId,h.HabitId,hd.CalendarDateId,hd.Value " +
                        "FROM HabitData hd " +
                        "   INNER JOIN Habit hold " +
                        "      ON  hold.HabitId = hd.HabitId " +
                        "   CROSS JOIN Habit h " +
                        "   INNER JOIN HabitData_GK hdgk " +
                        "      ON  h.HabitId = hdgk.HabitId " +
                        "      AND hdgk.CalendarDateId = hd.CalendarDateId " +
                        "WHERE hold.HabitName = ? AND h.HabitName = ?;";

            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {habit.getName(), newName});

            command = "INSERT INTO CommentMapping(CommentMappingId,CalendarDateId,HabitId,CommentId) " +
                        "SELECT cmgk.CommentMappingId,cm.CalendarDateId,h.HabitId,cm.CommentId " +
                        "FROM CommentMapping cm " +
                        "   INNER JOIN Habit hold " +
                        "      ON  hold.HabitId = cm.HabitId " +
                        "   CROSS JOIN Habit h " +
                        "   INNER JOIN CommentMapping_GK cmgk " +
                        "      ON cmgk.HabitId = h.HabitId " +
                        "      AND cmgk.CalendarDateId = cm.CalendarDateId " +
                        "WHERE hold.HabitName = ? AND h.HabitName = ?;";

            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {habit.getName(), newName});

            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
        }

        // Migrate reminders
        for (Reminder r : getAllReminders(habit).getAllReminders()) {
            r.setHabit(newHabit);
            addReminder(r);
        }

        deleteHabit(habit);
    }

    public void updateHabit(Habit habit) {
        String command;

        String habitDetail = habit.getDescription();
        String habitOrder = String.valueOf(habit.getOrder());

        double defaultValue = habit.getDefaultValue();

        Integer androidColourInteger = HabitUtils.colorDictReverse.get(habit.getColor());
        if (androidColourInteger == null) {
            androidColourInteger = habit.getColor();
        }

        String hexColour = String.format("#%8X", (androidColourInteger & ~0));

        // Update habit
        command =   "UPDATE Habit " +
                    "SET    HabitDescription = ? " +
                    "   ,HabitOrder = ? " +
                    "   ,HabitDefaultValue = ? " +
                    "   ,ColourId = (SELECT ColourId FROM Colour WHERE ColourValue = ?) " +
                    "   ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                    "   ,GoogleFitDataType = ? " +
                    "WHERE HabitName = ?;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    habitDetail,
                    habitOrder,
                    String.valueOf(defaultValue),
                    hexColour,
                    habit.getGoogleFitDataType(),
                    habit.getName()
            });

            Log.v("DBAccess", "Habit updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit could not be updated.");
            e.printStackTrace();
        }
    }

    private void updateHabitCurrentStreak(Habit habit, int currentStreak) {
        String command = "UPDATE Habit " +
                            "SET CurrentStreakValue = ? " +
                            "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                            "WHERE HabitName = ? " +
                            "  AND IsActive = 1;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    String.valueOf(currentStreak),
                    habit.getName()
            });

            Log.v("DBAccess", "Habit streak updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "Habit streak could not be updated.");
            e.printStackTrace();
        }
    }

    public void updateHabitData(Habit habit, String fromDate, String toDate, double value) {
        updateHabitData(habit, fromDate, toDate, value, true);
    }

    public void updateHabitData(Habit habit, String fromDate, String toDate, double value, boolean updateStreak) {
        generateGK_HabitData(habit.getName(), fromDate, toDate);

        String command;

        command =   "UPDATE HabitData" +
                    "   SET Value = ? " +
                    "   ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') " +
                    "WHERE HabitDataId IN ( " +
                    "   SELECT HabitDataId " +
                    "   FROM HabitData hd " +
                    "      INNER JOIN CalendarDate AS cd " +
                    "         ON hd.CalendarDateId = cd.CalendarDateId " +
                    "      INNER JOIN Habit AS h " +
                    "         ON hd.HabitId = h.HabitId " +
                    "      WHERE cd.CalendarDate >= ? " +
                    "         AND cd.CalendarDate <= ? " +
                    "         AND h.HabitName = ? " +
                    "         AND h.IsActive = 1 " +
                    ");";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    String.valueOf(value),
                    fromDate, toDate,
                    habit.getName()
            });

            command =   "INSERT OR IGNORE INTO HabitData( " +
                        "   HabitDataId " +
                        "   ,HabitId " +
                        "   ,CalendarDateId " +
                        "   ,Value " +
                        ") " +
                        "SELECT     " +
                        "   hdgk.HabitDataId " +
                        "   ,h.HabitId " +
                        "   ,cd.CalendarDateId " +
                        "   ,? " +
                        "FROM Habit h " +
                        "   CROSS JOIN CalendarDate cd " +
                        "   INNER JOIN HabitData_GK hdgk " +
                        "      ON h.HabitId = hdgk.HabitId " +
                        "      AND hdgk.CalendarDateId = cd.CalendarDateId " +
                        "WHERE cd.CalendarDate >= ? " +
                        "   AND cd.CalendarDate <= ? " +
                        "   AND h.HabitName = ?;";

            DBHelper.getInstance(context).getDatabase().execSQL(command, new String[] {
                    String.valueOf(value),
                    fromDate, toDate,
                    habit.getName()
                    }
            );

            Log.v("DBAccess", "HabitData updated.");

        } catch (SQLException e) {
            Log.e("DBAccess", "HabitData could not be updated.");
            e.printStackTrace();
        }

        if (updateStreak) getStreakAndPossibleStreakCompletion(habit);
    }

}
