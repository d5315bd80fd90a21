package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.MutableString;
import com.teltania.habitbull.helpers.ReturnStreak;
import java.util.HashMap;

/** Database access layer for Habit details, Goals, Streaks
 * and Comments.
 */
public class DBAccess {

    private Context context;
    private final HashMap<String, ReturnStreak> cachedStreaks = new HashMap<>();

    /** Will return null if there's no value(s) for the
     * given date and Habit. */
    public String[][] getComment(String startDate, String endDate, Habit habit, boolean forceGet)
    {
        String query =
                        "SELECT " +
                        "  cd.CalendarDate AS CalendarDate," +
                        "   COALESCE(c.CommentText, '') AS CommentText " +
                        "FROM CalendarDate cd " +
                        "  CROSS JOIN ( " +
                        "    SELECT HabitId " +
                        "     FROM Habit " +
                        "     WHERE HabitName = ? " +
                        "  ) AS h " +
                        "  LEFT JOIN CommentMapping AS cm " +
                        "     ON cm.CalendarDateId = cd.CalendarDateId " +
                        "        AND cm.HabitId = h.HabitId " +
                        "  LEFT JOIN Comment AS c " +
                        "     ON c.CommentId = cm.CommentId " +
                        "WHERE cd.CalendarDate >= ? " +
                        "  AND cd.CalendarDate <= ? " +
                        "ORDER BY " +
                        "   cd.CalendarDate ASC " +
                        "  ,c.CommentText ASC;";
        Cursor dataCursor = null;
        String[][] returnComment=null;
        try
        {
            String wherecluase[] = {habit.getName(), startDate, endDate};
            SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
            dataCursor = db.rawQuery(query, wherecluase);

            if (dataCursor == null) {
                Log.v("DBAccess", "Comments cannot be retrieved.");
                return null;
            }

            int dateIndex = dataCursor.getColumnIndex("CalendarDate");
            int commentIndex = dataCursor.getColumnIndex("CommentText");

            if (dataCursor.getCount() < 1) {
                Log.e("DBAccess", "Dates (for comments) do not exist for specified parameters.");
                return null;
            }
            returnComment = new String[2][dataCursor.getCount()];

            for (int x =0; x < dataCursor.getCount(); x++)
            {
                dataCursor.moveToNext();
                returnComment[0][x] = dataCursor.getString(dateIndex);
                returnComment[1][x] = dataCursor.getString(commentIndex);
            }
            Log.v("DBAccess", "Comments retrieved.");
        }
        catch (SQLException dbl) {
            Log.e("DBAccess", "Comments cannot be retrieved.");
            dbl.printStackTrace();
        }
        finally
        {
            if(dataCursor!=null)
                dataCursor.close();
        }
        return returnComment;
    }

     /** Will return 0 if there has been no streak for this
     * Habit. */
    public int getCurrentStreak(Habit habit)
    {
        ReturnStreak rS = cachedStreaks.get(habit.getName());
        if (rS == null)
        {
            getStreakAndPossibleStreakCompletion(habit);
            rS = cachedStreaks.get(habit.getName());
        }
        if (rS == null)
            return 0;
        else
            return rS.getCurrentStreak();
    }

    public Goal getGoal(Habit habit)
    {
        String query =
                "SELECT " +
                        "   gt.GoalTypeName AS GoalTypeName " +
                        "  ,g.GoalOccurrenceValue AS GoalOccurrenceValue " +
                        "  ,cwd.CalendarWeekdayName AS CalendarWeekdayName " +
                        "  ,g.GoalRecurrenceIntervalDays as GoalRecurrenceIntervalDays " +
                        "  ,g.Target as Target " +
                        "FROM Goal AS g " +
                        "  INNER JOIN GoalType AS gt " +
                        "     ON g.GoalTypeId = gt.GoalTypeId " +
                        "  INNER JOIN GoalWeekday AS gwd " +
                        "     ON g.GoalId = gwd.GoalId " +
                        "  INNER JOIN CalendarWeekday AS cwd " +
                        "     ON gwd.CalendarWeekdayId = cwd.CalendarWeekdayId " +
                        "  INNER JOIN Habit AS h " +
                        "     ON g.HabitId = h.HabitId " +
                        "WHERE g.IsCurrent = 1 " +
                        "  AND h.IsActive = 1 " +
                        "  AND h.HabitName = ?;";
        Cursor dataCursor = null;
        Goal returnGoal = null;
        try {
            String wherecluase[] = {habit.getName()};
            SQLiteDatabase db = DBHelper.getInstance(context).getDatabase();
            dataCursor = db.rawQuery(query, wherecluase);

            if ((dataCursor != null) && (dataCursor.getCount() >= 1))
            {
                int calendarWeekdayNameIndex = dataCursor.getColumnIndex("CalendarWeekdayName");
                int goalOccurrenceValueIndex = dataCursor.getColumnIndex("GoalOccurrenceValue");
                int goalTypeNameIndex = dataCursor.getColumnIndex("GoalTypeName");
                int targetIndex = dataCursor.getColumnIndex("Target");

                boolean isMonday = false;
                boolean isTuesday = false;
                boolean isWednesday = false;
                boolean isThursday = false;
                boolean isFriday = false;
                boolean isSaturday = false;
                boolean isSunday = false;

                while(dataCursor.moveToNext())
                {
                    String goalTypeName =
                            dataCursor.getString(goalTypeNameIndex);
                    int goalOccurrenceValue =
                            dataCursor.getInt(goalOccurrenceValueIndex);
                    String calendarWeekdayName =
                            dataCursor.getString(calendarWeekdayNameIndex);
                    int target =
                        dataCursor.getInt(targetIndex);

                    // Fewer than seven weekday rows means the Goal is on certain days only.
                    if (dataCursor.getCount() < 7)
                     {
                         if (calendarWeekdayName.equals("Monday"))
                             isMonday = true;
                         else if (calendarWeekdayName.equals("Tuesday"))
                             isTuesday = true;
                         else if (calendarWeekdayName.equals("Wednesday"))
                             isWednesday = true;
                         else if (calendarWeekdayName.equals("Thursday"))
                             isThursday = true;
                         else if (calendarWeekdayName.equals("Friday"))
                             isFriday = true;
                         else if (calendarWeekdayName.equals("Saturday"))
                             isSaturday = true;
                         else if (calendarWeekdayName.equals("Sunday"))
                             isSunday = true;

                         if (returnGoal == null)
                             returnGoal = new GoalCertainDaysOfWeek(isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday, isSunday, target);
                         else
                         {
                             ((GoalCertainDaysOfWeek)returnGoal).setMonday(isMonday);
                             ((GoalCertainDaysOfWeek)returnGoal).setTuesday(isTuesday);
                             ((GoalCertainDaysOfWeek)returnGoal).setWednesday(isWednesday);
                             ((GoalCertainDaysOfWeek)returnGoal).setThursday(isThursday);
                             ((GoalCertainDaysOfWeek)returnGoal).setFriday(isFriday);
                             ((GoalCertainDaysOfWeek)returnGoal).setSaturday(isSaturday);
                             ((GoalCertainDaysOfWeek)returnGoal).setSunday(isSunday);
                         }
                     }
                    else if (goalTypeName.equals("Per Day"))
                     {
                         returnGoal = new GoalEveryDay(target);
                         int goalRecurrenceIntervalDaysIndex = dataCursor.getColumnIndex("GoalRecurrenceIntervalDays");
                         ((GoalEveryDay)returnGoal).setRecurringIntervalDays((int)dataCursor.getInt(goalRecurrenceIntervalDaysIndex));
                     }
                    else if (goalTypeName.equals("Per Week"))
                         returnGoal = new GoalXPerY(goalOccurrenceValue, GoalXPerY.PerY.WEEK, target);
                    else if (goalTypeName.equals("Per Month"))
                         returnGoal = new GoalXPerY(goalOccurrenceValue, GoalXPerY.PerY.MONTH, target);
                    else if (goalTypeName.equals("Per Year"))
                         returnGoal = new GoalXPerY(goalOccurrenceValue, GoalXPerY.PerY.YEAR, target);
                 }
                Log.v("DBAccess", "Goal retrieved.");
            }
            else
            {
                Log.v("DBAccess", "No goals for habit.");
            }
        }
        catch (SQLException dbl) {
            Log.e("DBAccess", "Goal could not be retrieved.");
            dbl.printStackTrace();
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }
        return returnGoal;
    }

    /** Returns the Habit, or null if it cannot be retrieved. */
    public Habit getHabit(String habitName)
    {
        return getHabit(habitName, new MutableString());
    }

    public Habit getHabit(String habitName, MutableString message)
    {
        String query =
                "SELECT " +
                        "   col.ColourValue AS ColourValue " +
                        "  ,h.HabitDescription AS HabitDescription " +
                        "  ,h.HabitOrder AS HabitOrder " +
                        "  ,h.HabitDefaultValue AS HabitDefaultValue " +
                        "  ,hdet.Grain AS Grain " +
                        "  ,hdet.MaxThreshold AS MaxThreshold " +
                        "  ,hdet.MinThreshold AS MinThreshold " +
                        "  ,hdet.StreakBound AS StreakBound " +
                        "  ,hdet.IsIncreasePositive AS IsIncreasePositive " +
                        "  ,hdet.IsRangeBound AS IsRangeBound " +
                        "  ,so.StreakOperatorName AS StreakOperatorName " +
                        "  ,hcat.HabitCategoryLevel2Name AS HabitCategoryLevel2Name " +
                        "  ,ht.HabitTypeName AS HabitTypeName " +
                        "  ,hdet.ReminderTime AS ReminderTime " +
                        "  ,hdet.IsReminderEnabled AS IsReminderEnabled " +
                        "   ,hdet.Verb AS Verb " +
                        "   ,hdet.Noun AS Noun " +
                        "   ,h.isActive AS IsActive " +
                        "   ,COALESCE(h.GoogleFitDataType, 'Unknown') AS GoogleFitDataType " +
                        "FROM Habit AS h " +
                        "  INNER JOIN HabitDetail AS hdet " +
                        "     ON h.HabitId = hdet.HabitId " +
                        "  INNER JOIN HabitCategory AS hcat " +
                        "     ON h.HabitCategoryId = hcat.HabitCategoryId " +
                        "  INNER JOIN StreakOperator so " +
                        "     ON hdet.StreakOperatorId = so.StreakOperatorId " +
                        "  INNER JOIN HabitType AS ht " +
                        "     ON h.HabitTypeId = ht.HabitTypeId " +
                        "  INNER JOIN Colour col " +
                        "     ON h.ColourId = col.ColourId " +
                        "WHERE h.HabitName = ? " +
                        "  AND hdet.IsCurrent = 1;";
        Cursor dataCursor = null;
        Habit returnHabit = null;

        try {
            String wherecluase[] = {habitName};
            SQLiteDatabase db = DBHelper.getInstance(this.context).getDatabase();
            dataCursor = db.rawQuery(query, wherecluase);

            if (dataCursor == null) {
                Log.v("DBAccess", "Habit cannot be retrieved.");
                return null;
            }

            int colourIndex = dataCursor.getColumnIndex("ColourValue");
            int habitDescriptionIndex = dataCursor.getColumnIndex("HabitDescription");
            int habitOrderIndex = dataCursor.getColumnIndex("HabitOrder");
            int habitDefaultValueIndex = dataCursor.getColumnIndex("HabitDefaultValue");

            int grainIndex = dataCursor.getColumnIndex("Grain");
            int maxThresholdIndex = dataCursor.getColumnIndex("MaxThreshold");
            int minThresholdIndex = dataCursor.getColumnIndex("MinThreshold");
            int streakBoundIndex = dataCursor.getColumnIndex("StreakBound");

            int streakOperatorNameIndex = dataCursor.getColumnIndex("StreakOperatorName");
            int habitTypeNameIndex = dataCursor.getColumnIndex("HabitTypeName");

            int reminderTimeIndex = dataCursor.getColumnIndex("ReminderTime");
            int isReminderEnabledIndex = dataCursor.getColumnIndex("IsReminderEnabled");
            int isActiveIndex = dataCursor.getColumnIndex("IsActive");
            int googleFitDataTypeIndex = dataCursor.getColumnIndex("GoogleFitDataType");

            if (dataCursor.getCount() < 1) {
                message.setMessage("Habit does not exist for specified name.");
                Log.e("DBAccess", "Habit does not exist for specified name.");
                return null;
            } else if (dataCursor.getCount() > 1) {
                message.setMessage("More than one Habits exist for specified name.");
                Log.wtf("DBAccess", "More than one Habits exist for specified name.");
                return null;
            }
            // Can only be one.
            dataCursor.moveToFirst();

            if (dataCursor.getString(habitTypeNameIndex).equals("Real")) {
                returnHabit = new Habit(this.context, habitName, dataCursor.getString(habitDescriptionIndex),
                        dataCursor.getDouble(minThresholdIndex), dataCursor.getDouble(maxThresholdIndex),
                        dataCursor.getDouble(habitDefaultValueIndex), dataCursor.getDouble(grainIndex),
                        dataCursor.getDouble(streakBoundIndex), Habit.StreakOperator.valueOf(dataCursor.getString(streakOperatorNameIndex)),
                        Color.parseColor(dataCursor.getString(colourIndex)), dataCursor.getInt(habitOrderIndex),
                        Integer.parseInt(dataCursor.getString(isReminderEnabledIndex)) == 1,
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(0, 2)),
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(3, 5)),
                        dataCursor.getString(isActiveIndex).equals("1"),
                        dataCursor.getString(googleFitDataTypeIndex).equals("Unknown") ? null :
                                dataCursor.getString(googleFitDataTypeIndex));
                returnHabit.setOrder(dataCursor.getInt(habitOrderIndex));
                returnHabit.setVerb(dataCursor.getString(dataCursor.getColumnIndex("Verb")));
                returnHabit.setNoun(dataCursor.getString(dataCursor.getColumnIndex("Noun")));
            } else if (dataCursor.getString(habitTypeNameIndex).equals("Boolean")) {
                returnHabit = new Habit(this.context, habitName, dataCursor.getString(habitDescriptionIndex),
                        dataCursor.getDouble(habitDefaultValueIndex), Color.parseColor(dataCursor.getString(colourIndex)),
                        dataCursor.getInt(habitOrderIndex), Integer.parseInt(dataCursor.getString(isReminderEnabledIndex)) == 1,
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(0, 2)),
                        Integer.parseInt(dataCursor.getString(reminderTimeIndex).substring(3, 5)),
                        dataCursor.getString(isActiveIndex).equals("1"),
                        dataCursor.getString(googleFitDataTypeIndex).equals("Unknown") ? null :
                                dataCursor.getString(googleFitDataTypeIndex));
                returnHabit.setOrder(dataCursor.getInt(habitOrderIndex));
                returnHabit.setVerb(dataCursor.getString(dataCursor.getColumnIndex("Verb")));
                returnHabit.setNoun(dataCursor.getString(dataCursor.getColumnIndex("Noun")));
            } else {
                Log.wtf("DBAccess", "Invalid Habit Type.");
                return null;
            }
            Log.v("DBAccess", "Habit retrieved.");
        } catch (SQLException dbl) {
            Log.e("DBAccess", "Habit cannot be retrieved.");
            dbl.printStackTrace();
            return null;
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }
        return returnHabit;
    }
}
