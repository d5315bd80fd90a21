package com.teltania.habitbull.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import com.teltania.habitbull.helpers.Habit;

public class DBAccess {
    private Context context;

    /**
     * Saves changes to the HabitDetail table, if any were made, and recalculates possible streak completion and
     * streaks.
     * @param habit The Habit to update
     */
    public void updateHabitDetail(final Habit habit) {
        String streakOperatorId = habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN ||
                habit.getStreakOperator() == Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO ?
                "1": "0";
        String isRangeBound = habit.getStreakOperator() == Habit.StreakOperator.EQUAL_TO
                || habit.getStreakOperator() == Habit.StreakOperator.NOT_EQUAL_TO ?
                "1": "0";

        // Format reminder time.
        String reminderHour = ("0" + String.valueOf(habit.getReminderHour()));
        reminderHour = reminderHour.substring(reminderHour.length() - 2, reminderHour.length());
        String reminderMinute = ("0" + String.valueOf(habit.getReminderMinute()));
        reminderMinute = reminderMinute.substring(reminderMinute.length() - 2, reminderMinute.length());
        String reminderTime = reminderHour + ":" + reminderMinute + ":00";

        // Execute SQL Query.
        final String UPDATE_HABIT_DETAIL =
                "UPDATE HabitDetail "
                + "SET StreakOperatorId = ("
                        + "SELECT StreakOperatorId "
                        + "FROM StreakOperator "
                        + "WHERE StreakOperatorName = ?"
                + ")   ,Grain = ?   "
                + ",MaxThreshold = ?   "
                + ",MinThreshold = ?   "
                + ",StreakBound = ?   "
                + ",IsIncreasePositive = ?   "
                + ",IsRangeBound = ?   "
                + ",ReminderTime = ?   "
                + ",IsReminderEnabled = ?   "
                + ",DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now')"
                + "  ,Verb = ?  "
                + "  ,Noun = ? "
                + "WHERE EXISTS ("
                + "  SELECT 1"
                + "  FROM Habit AS h"
                + "  WHERE HabitDetail.HabitId = h.HabitId"
                + "     AND h.IsActive = 1"
                + "     AND h.HabitName = ?"
                + ");";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(UPDATE_HABIT_DETAIL,
                    new String[]{
                        habit.getStreakOperator().name(),
                        String.valueOf(habit.getGrain()),
                        String.valueOf(habit.getMaxBound()),
                        String.valueOf(habit.getMinBound()),
                        String.valueOf(habit.getStreakBound()),
                        streakOperatorId,
                        isRangeBound,
                        reminderTime,
                        String.valueOf(habit.isDoRemind() ? 1 : 0),
                        habit.getVerb(),
                        habit.getNoun(),
                        habit.getName()});
            Log.v("DBAccess", "Habit Detail updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit Detail could not be updated.");
            e.printStackTrace();
        }

        getStreakAndPossibleStreakCompletion(habit);
    }

    /**
     * Insert or update the value the user has between two dates.
     * @param habit The Habit to update
     * @param startDate The start date of the range of values to update
     * @param endDate The end date of the range of values to update
     * @param value The value to store
     */
    public void updateValueBetween(Habit habit, String startDate, String endDate, double value) {
        updateHabitData(habit, startDate, endDate, value);
    }

    /**
     * Insert or update the value the user has for a given day.
     * @param habit The Habit to update
     * @param day The day that the value applies to
     * @param value The value to store
     */
    public void updateValueInDay(Habit habit, String day, double value) {
        updateHabitData(habit, day, day, value);
    }

    /**
     * Gets the current habit min max values.
     * @param habit The habit to get the min max values for
     * @return An array with minBound at [0], and maxBound at [1]
     */
    public double[] getHabitMinAndMaxValues(Habit habit) {
        final String GET_HABIT_MIN_MAX_VALUES_QUERY =
                "SELECT "
                + "   hd.MinThreshold "
                + "  ,hd.MaxThreshold "
                + "FROM HabitDetail hd "
                + "  INNER JOIN Habit h "
                + "     ON h.HabitId = hd.HabitId "
                + "WHERE h.HabitName = ? "
                + "  AND h.IsActive = 1 "
                + "  AND hd.IsCurrent = 1;";

        double[] minAndMaxThresholds = new double[2];
        String[] params = new String[]{habit.getName()};

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase()
                .rawQuery(GET_HABIT_MIN_MAX_VALUES_QUERY, params)) {
            if (dbCursor != null) {
                if (dbCursor.getCount() < 1) {
                    Log.wtf("DBAccess", "Habit min and max values could not be retrieved.");
                    return minAndMaxThresholds;
                }

                while (dbCursor.moveToNext()) {
                    minAndMaxThresholds[0] = dbCursor.getDouble(dbCursor.getColumnIndex("MinThreshold"));
                    minAndMaxThresholds[1] = dbCursor.getDouble(dbCursor.getColumnIndex("MaxThreshold"));
                }
                Log.v("DBAccess", "Habit min and max values retrieved.");
            } else {
                Log.v("DBAccess", "Habit min and max values could not be retrieved.");
                return minAndMaxThresholds;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Habit min and max values could not be retrieved.");
            e.printStackTrace();
            return minAndMaxThresholds;
        }

        return minAndMaxThresholds;
    }

    public boolean isAppReminderEnabled() {
        final String GET_APP_REMINDER_ENABLED_QUERY =
                "SELECT "
                + "  SettingValue "
                + "FROM AppSetting "
                + "WHERE SettingName = 'App Reminder Enabled';";

        boolean isAppReminderEnabled = false;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase()
                .rawQuery(GET_APP_REMINDER_ENABLED_QUERY, null)) {
            if (dbCursor != null) {
                if (dbCursor.getCount() != 1) {
                    Log.e("DBAccess", "App Reminder Enabled setting could not be retrieved.");
                    return isAppReminderEnabled;
                }

                while (dbCursor.moveToNext()) {
                    isAppReminderEnabled = Boolean.parseBoolean(dbCursor.getString(dbCursor.getColumnIndex("SettingValue")));
                }
                Log.v("DBAccess", "App Reminder Enabled setting retrieved.");
            } else {
                Log.e("DBAccess", "App Reminder Enabled setting could not be retrieved.");
                return isAppReminderEnabled;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "App Reminder Enabled setting could not be retrieved.");
            e.printStackTrace();
            return isAppReminderEnabled;
        }

        return isAppReminderEnabled;
    }

    public void setAppReminderEnabled(boolean isAppReminderEnabled) {
        final String UPDATE_APP_REMINDER_ENABLED_QUERY =
                "UPDATE AppSetting "
                + "SET SettingValue = ? "
                + "  ,DateModified = strftime('%Y-%m-%d %H:%M:%f', 'now') "
                + "WHERE SettingName = 'App Reminder Enabled'";

        try {
            DBHelper.getInstance(context).getDatabase()
                    .execSQL(UPDATE_APP_REMINDER_ENABLED_QUERY, new String[]{String.valueOf(isAppReminderEnabled)});
            Log.v("DBAccess", "App Reminder Enabled setting updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "App Reminder Enabled setting could not be updated.");
            e.printStackTrace();
        }
    }

    public String[] getLevel2Categories(String level1Category) {
        final String GET_L2_FOR_L1_QUERY =
                "SELECT "
                + " Level2Name"
                + ", CASE "
                    + "WHEN Level2Name LIKE '%Other%' THEN 'zzzzzz' "    // This is to make Other values appear last.
                    + "ELSE Level2Name "
                + "END AS L2Order, "
                  + "    CASE "
                      + "WHEN Level2Name LIKE '%Other%' THEN -1 "
                      + "ELSE HabitCount "
                  + "END HCOrder "
                + "FROM HabitCategoryList "
                + "WHERE Level1Name = ? "
                + "ORDER BY HCOrder DESC, L2Order ASC, Level2Name ASC;";

        String[] params = new String[]{ level1Category };
        String[] level2Categories = null;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase().rawQuery(GET_L2_FOR_L1_QUERY, params)) {
            if (dbCursor != null) {
                int level2CategoryNameIndex = dbCursor.getColumnIndex("Level2Name");
                if (dbCursor.getCount() < 1) {
                    Log.e("DBAccess", "HabitCategoryLevel2Name cannot be retrieved - no values.");
                    return null;
                }

                level2Categories = new String[dbCursor.getCount()];
                for (int i = 0; i < level2Categories.length; i++) {
                    dbCursor.moveToNext();
                    level2Categories[i] = dbCursor.getString(level2CategoryNameIndex);
                }
                Log.v("DBAccess", "HabitCategoryLevel2Name retrieved.");
            } else {
                Log.v("DBAccess", "HabitCategoryLevel2Name cannot be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitCategoryLevel2Name cannot be retrieved.");
            e.printStackTrace();
        }

        return level2Categories;
    }

    public String[] getAllLevel1Categories() {
        final String GET_ALL_L1_QUERY =
                "SELECT DISTINCT "
                + " Level1Name"
                + ", CASE "
                    + "WHEN Level1Name LIKE '%Other%' THEN 'zzzzzz' "    // This is to make Other values appear last.
                    + "ELSE Level1Name "
                + "END AS L1Order "
                + "FROM HabitCategoryList "
                + "ORDER BY L1Order ASC, Level1Name ASC;";

        String[] level1Categories = null;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase().rawQuery(GET_ALL_L1_QUERY, null)) {
            if (dbCursor != null) {
                int level1CategoryNameIndex = dbCursor.getColumnIndex("Level1Name");
                if (dbCursor.getCount() < 1) {
                    Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved - no values.");
                    return null;
                }

                level1Categories = new String[dbCursor.getCount()];
                for (int i = 0; i < level1Categories.length; i++) {
                    dbCursor.moveToNext();
                    level1Categories[i] = dbCursor.getString(level1CategoryNameIndex);
                }
                Log.v("DBAccess", "HabitCategoryLevel1Name retrieved.");
            } else {
                Log.v("DBAccess", "HabitCategoryLevel1Name cannot be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved.");
            e.printStackTrace();
        }

        return level1Categories;
    }

    public String getLevel1Category(String level2Category) {
        final String GET_L1_FOR_L2_QUERY =
        "SELECT HabitCategoryLevel1Name "
                + "FROM HabitCategory "
                + "WHERE HabitCategoryLevel2Name = ?;";

        String[] params = new String[]{ level2Category };
        String level1Category = null;

        try (Cursor dbCursor = DBHelper.getInstance(context).getDatabase().rawQuery(GET_L1_FOR_L2_QUERY, params)) {
            if (dbCursor != null) {
                int level1CategoryNameIndex = dbCursor.getColumnIndex("HabitCategoryLevel1Name");
                if (dbCursor.getCount() < 1) {
                    Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved for L2 Name - no values.");
                    return null;
                }

                while (dbCursor.moveToNext()) {
                    level1Category = dbCursor.getString(level1CategoryNameIndex);
                }
                Log.v("DBAccess", "HabitCategoryLevel1Name retrieved for L2 Name.");
            } else {
                Log.v("DBAccess", "HabitCategoryLevel1Name cannot be retrieved for L2 Name.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "HabitCategoryLevel1Name cannot be retrieved for L2 Name.");
            e.printStackTrace();
        }

        return level1Category;
    }

    private int getMinQuotesTimesDisplayed(Habit habit) {
        final String GET_MIN_TIMES_DISPLAYED_QUOTES_QUERY =
                "SELECT  "
                + " MIN(TimesDisplayed) AS minTimesDisplayed "
                + "FROM Quote q "
                + "  INNER JOIN QuoteToPack qtp "
                + "     ON q.QuoteId = qtp.QuoteId "
                + "  INNER JOIN QuotePackToHabitCategory qptlc "
                + "     ON qtp.QuotePackId = qptlc.QuotePackId "
                + "  INNER JOIN HabitCategory hc "
                + "     ON qptlc.HabitCategoryId = hc.HabitCategoryId "
                + "  INNER JOIN Habit h "
                + "     ON hc.HabitCategoryId = h.HabitCategoryId "
                + "WHERE h.HabitName = ?;";

        int minTimesDisplayedQuotes = 0;
        String[] params = new String[]{habit.getName()};

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        Cursor dbCursor = null;
        try {
            dbCursor = DBHelper.getInstance(context).getDatabase()
                    .rawQuery(GET_MIN_TIMES_DISPLAYED_QUOTES_QUERY, params);
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (dbCursor != null) {
                dbCursor.moveToFirst();
                minTimesDisplayedQuotes =
                        dbCursor.getInt(dbCursor.getColumnIndex("minTimesDisplayed"));
                Log.v("DBAccess", "Min Times Displayed for habit quotes retrieved.");
            } else {
                Log.v("DBAccess", "Min Times Displayed for habit quotes could not be retrieved.");
                return minTimesDisplayedQuotes;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Min Times Displayed for habit quotes could not be retrieved.");
            e.printStackTrace();
            return minTimesDisplayedQuotes;
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return minTimesDisplayedQuotes;
    }

    private void incrementQuoteTimesDisplayed(int quoteId) {
        final String UPDATE_QUOTE_TIMES_DISPLAYED_QUERY =
                "UPDATE Quote "
                + "SET TimesDisplayed = TimesDisplayed + 1  "
                + " ,RandomRowNumber = random() "
                + "WHERE QuoteId = ?;";

        try {
            DBHelper.getInstance(context).getDatabase()
                    .execSQL(UPDATE_QUOTE_TIMES_DISPLAYED_QUERY, new String[]{String.valueOf(quoteId)});
            Log.v("DBAccess", "Quote Time Displayed incremented.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Quote Time Displayed could not be incremented.");
            e.printStackTrace();
        }
    }

    private void updateCurrentHabitQuote(Habit habit, int quoteId) {
        final String UPDATE_CURRENT_QUOTE_FOR_HABIT_QUERY =
                "UPDATE Habit "
                + "SET CurrentQuoteId = ? "
                + "WHERE HabitName = ?;";

        try {
            DBHelper.getInstance(context).getDatabase().execSQL(
                    UPDATE_CURRENT_QUOTE_FOR_HABIT_QUERY,
                    new String[]{
                            String.valueOf(quoteId),
                            habit.getName()
                    });
            Log.v("DBAccess", "Current quote for habit updated.");
        } catch (SQLException e) {
            Log.e("DBAccess", "Current quote for habit could not be updated.");
            e.printStackTrace();
        }
    }

    private String[] getCurrentHabitQuote(Habit habit) {
        final String GET_CURRENT_QUOTE_FOR_HABIT_QUERY =
                "SELECT "
                + "  QuoteText "
                + " ,QuoteAuthorName "
                + "FROM Quote q "
                + "  INNER JOIN QuoteAuthor qa "
                + "     ON q.QuoteAuthorId = qa.QuoteAuthorId "
                + "  INNER JOIN Habit h "
                + "     ON q.QuoteId = h.CurrentQuoteId "
                + "WHERE h.HabitName = ?;";

        String[] newQuoteWithAuthor = {"", ""};
        String[] params = new String[]{habit.getName()};

        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        Cursor dbCursor = null;
        try {
            dbCursor = DBHelper.getInstance(context).getDatabase()
                    .rawQuery(GET_CURRENT_QUOTE_FOR_HABIT_QUERY, params);
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (dbCursor != null) {
                if (dbCursor.getCount() > 0) {
                    dbCursor.moveToFirst();
                    newQuoteWithAuthor[0] = dbCursor.getString(dbCursor.getColumnIndex("QuoteText"));
                    newQuoteWithAuthor[1] = dbCursor.getString(dbCursor.getColumnIndex("QuoteAuthorName"));
                }
                Log.v("DBAccess", "Current quote for habit retrieved.");
            } else {
                Log.v("DBAccess", "Current quote for habit could not be retrieved, returning empty string.");
                return newQuoteWithAuthor;
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Current quote for habit could not be retrieved.");
            e.printStackTrace();
            return newQuoteWithAuthor;
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return newQuoteWithAuthor;
    }

    public String[] getNextQuote(Habit habit, boolean getRandomQuote) {
        if (!getRandomQuote) {
            return getCurrentHabitQuote(habit);
        }

        final String GET_RANDOM_QUOTE_FOR_HABIT_AND_TIMES_DISPLAYED_QUERY =
                "SELECT  "
                + "  QuoteText "
                + " ,QuoteAuthorName "
                + " ,q.QuoteId AS QuoteId "
                + "FROM Quote q "
                + "  INNER JOIN QuoteToPack qtp "
                + "     ON q.QuoteId = qtp.QuoteId "
                + "  INNER JOIN QuotePackToHabitCategory qptlc "
                + "     ON qtp.QuotePackId = qptlc.QuotePackId "
                + "  INNER JOIN Habit h "
                + "     ON qptlc.HabitCategoryId = h.HabitCategoryId "
                + "  INNER JOIN QuoteAuthor qa "
                + "     ON q.QuoteAuthorId = qa.QuoteAuthorId "
                + "WHERE h.HabitName = ? "
                + "  AND q.TimesDisplayed = ? "
                + "  AND RandomRowNumber = ( "
                + "     SELECT MIN(RandomRowNumber) "
                + "     FROM Quote q_i "
                + "        INNER JOIN QuoteToPack qtp_i "
                + "           ON q_i.QuoteId = qtp_i.QuoteId "
                + "        INNER JOIN QuotePackToHabitCategory qptlc_i "
                + "           ON qtp_i.QuotePackId = qptlc_i.QuotePackId "
                + "        INNER JOIN Habit h_i "
                + "           ON qptlc_i.HabitCategoryId = h_i.HabitCategoryId "
                + "     WHERE h_i.HabitName = ? "
                + "        AND q_i.TimesDisplayed = ? "
                + "  ) "
                + "LIMIT 1;";

        int timesDisplayedQuotes = getMinQuotesTimesDisplayed(habit);
        String[] newQuoteWithAuthor = {"", ""};
        String[] params = new String[]{
                habit.getName(),
                String.valueOf(timesDisplayedQuotes),
                habit.getName(),
                String.valueOf(timesDisplayedQuotes)
        };
        int newQuoteId = 0;

        Cursor dbCursor = null;
        DBHelper.getInstance(context).getDatabase().beginTransactionNonExclusive();
        try {
            dbCursor = DBHelper.getInstance(context).getDatabase()
                    .rawQuery(GET_RANDOM_QUOTE_FOR_HABIT_AND_TIMES_DISPLAYED_QUERY, params);
            DBHelper.getInstance(context).getDatabase().setTransactionSuccessful();
            if (dbCursor != null) {
                if (dbCursor.getCount() > 0) {
                    dbCursor.moveToFirst();
                    newQuoteId = dbCursor.getInt(dbCursor.getColumnIndex("QuoteId"));
                    newQuoteWithAuthor[0] = dbCursor.getString(dbCursor.getColumnIndex("QuoteText"));
                    newQuoteWithAuthor[1] = dbCursor.getString(dbCursor.getColumnIndex("QuoteAuthorName"));
                }
                Log.v("DBAccess", "Quote Text and Author retrieved.");
            } else {
                Log.v("DBAccess", "Quote Text and Author could not be retrieved.");
            }
        } catch (SQLException e) {
            Log.e("DBAccess", "Quote Text and Author could not be retrieved.");
            e.printStackTrace();
            return newQuoteWithAuthor;
        } finally {
            DBHelper.getInstance(context).getDatabase().endTransaction();
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        incrementQuoteTimesDisplayed(newQuoteId);
        updateCurrentHabitQuote(habit, newQuoteId);

        return newQuoteWithAuthor;
    }
}
