/*
 * Keeps one SQLiteOpenHelper for the current user's database file and builds and seeds a new file
 * on first open. getInstance picks the file from the guid saved in shared preferences, the guid
 * overload switches files by closing the old helper, and close clears the shared instance so the
 * next lookup opens afresh; the static accessors and close all touch mInstance under the class
 * lock. onCreate runs the table and index statements, then registers each synced table in
 * CTL_BulkInsertTableOrder with a delete trigger for all but the log table, then inserts the
 * lookup, calendar, category, quote and setting rows.
 */
package com.teltania.habitbull.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltania.habitbull.utils.SharedPrefsUtils;

/**
 * Opens the habit database of the current user, one file per user (<guid>.db). Before a user
 * exists the database is habitbull.db, which LoginUtils renames after the new user's guid.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Used while no guid is saved; every user file is instead named guid + ".db", so a guid "abc"
     * gives "abc.db".
     */
    private static final String DATABASE_NAME_BEFORE_LOGIN = "habitbull.db";
    /**
     * SQLiteOpenHelper calls onCreate when it opens a file that has no schema version yet, so each
     * new user file is built and seeded once.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The single open helper, shared by both getInstance overloads, getInstanceOrNull and close,
     * all of which hold the DBHelper class lock while touching it; close resets it to null.
     */
    private static DBHelper mInstance = null;

    // Tables that are synchronized with the server, in the order their rows are inserted.
    private static final String[] SYNC_TABLES = {
            "HabitCategory", "Habit", "HabitDetail", "Goal", "GoalWeekday", "HabitData",
            "Comment", "CommentMapping", "Reminder", "AppSetting", "DataCollectDeletedRows"
    };

    /**
     * Column fragment for every synced table: on insert SQLite fills the current UTC time as text,
     * %f being seconds with three decimals, so values share the layout of the seeded '...
     * 00:00:00.000' timestamps and compare in time order as plain strings.
     */
    private static final String DATE_MODIFIED = "DateModified TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))";

    /**
     * Run in array order by onCreate, so each CREATE INDEX follows its table. Every table in
     * SYNC_TABLES has DATE_MODIFIED and a key named after the table plus Id, which the delete
     * triggers read; the _GK tables hold only key columns of their namesakes. UNIQUE columns
     * reject a second row with an equal value, such as a repeated HabitName, SettingName or
     * CalendarDate. Quote.RandomRowNumber receives a random integer per inserted row.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE HabitType (HabitTypeId INTEGER PRIMARY KEY, HabitTypeName TEXT NOT NULL UNIQUE);",
            "CREATE TABLE GoalType (GoalTypeId INTEGER PRIMARY KEY, GoalTypeName TEXT NOT NULL UNIQUE);",
            "CREATE TABLE StreakOperator (StreakOperatorId INTEGER PRIMARY KEY, StreakOperatorName TEXT NOT NULL UNIQUE);",
            "CREATE TABLE Colour (ColourId INTEGER PRIMARY KEY, ColourValue TEXT NOT NULL UNIQUE, ColourGroup INTEGER NOT NULL);",
            "CREATE TABLE HabitCategoryList (HabitCategoryListId INTEGER PRIMARY KEY, Level1Name TEXT, Level2Name TEXT, "
                    + "Verb TEXT, Noun TEXT, StreakOperatorId INTEGER, HabitCount INTEGER, tstamp TEXT);",
            "CREATE TABLE HabitCategory (HabitCategoryId INTEGER PRIMARY KEY, HabitCategoryLevel1Name TEXT, "
                    + "HabitCategoryLevel2Name TEXT, " + DATE_MODIFIED + ");",
            "CREATE TABLE Habit (HabitId INTEGER PRIMARY KEY, HabitTypeId INTEGER, HabitCategoryId INTEGER, ColourId INTEGER, "
                    + "HabitName TEXT NOT NULL UNIQUE, HabitDescription TEXT, HabitOrder INTEGER, HabitDefaultValue REAL, "
                    + "IsActive INTEGER DEFAULT 1, GoogleFitDataType TEXT, CurrentStreakValue INTEGER DEFAULT 0, "
                    + "CurrentQuoteId INTEGER, " + DATE_MODIFIED + ");",
            "CREATE TABLE HabitDetail (HabitDetailId INTEGER PRIMARY KEY, HabitId INTEGER, StreakOperatorId INTEGER, "
                    + "Grain REAL, MaxThreshold REAL, MinThreshold REAL, StreakBound REAL, IsIncreasePositive INTEGER, "
                    + "IsRangeBound INTEGER, IsCurrent INTEGER, EffectiveFrom TEXT, EffectiveTo TEXT, ReminderTime TEXT, "
                    + "IsReminderEnabled INTEGER, Verb TEXT, Noun TEXT, " + DATE_MODIFIED + ");",
            "CREATE TABLE Goal (GoalId INTEGER PRIMARY KEY, HabitId INTEGER, GoalTypeId INTEGER, GoalOccurrenceValue INTEGER, "
                    + "IsCurrent INTEGER, EffectiveFrom TEXT, EffectiveTo TEXT, GoalRecurrenceIntervalDays INTEGER DEFAULT 1, "
                    + "Target INTEGER, " + DATE_MODIFIED + ");",
            "CREATE TABLE GoalWeekday (GoalWeekdayId INTEGER PRIMARY KEY, GoalId INTEGER, CalendarWeekdayId INTEGER, "
                    + DATE_MODIFIED + ");",
            "CREATE TABLE HabitData (HabitDataId INTEGER PRIMARY KEY, HabitId INTEGER, CalendarDateId INTEGER, Value REAL, "
                    + DATE_MODIFIED + ");",
            "CREATE TABLE Comment (CommentId INTEGER PRIMARY KEY, CommentText TEXT, " + DATE_MODIFIED + ");",
            "CREATE TABLE CommentMapping (CommentMappingId INTEGER PRIMARY KEY, CalendarDateId INTEGER, HabitId INTEGER, "
                    + "CommentId INTEGER, " + DATE_MODIFIED + ");",
            "CREATE TABLE Reminder (ReminderId INTEGER PRIMARY KEY, HabitId INTEGER, CalendarWeekdayId INTEGER, "
                    + "IsRecurring INTEGER, StartTime INTEGER, EndTime INTEGER, DailyRecurringInterval INTEGER, "
                    + "IntraDayRecurringInterval INTEGER, IsSoundEnabled INTEGER, IsVibrateEnabled INTEGER, "
                    + "IsDisabledOnSuccessfulDay INTEGER, IsActive INTEGER, SoundURI TEXT, "
                    + "IsShownOnXPerYSuccessfulPeriods INTEGER, IsShownOnRepeatingOffDays INTEGER, " + DATE_MODIFIED + ");",
            "CREATE TABLE Habit_GK (HabitId INTEGER PRIMARY KEY, HabitName TEXT);",
            "CREATE TABLE HabitDetail_GK (HabitDetailId INTEGER PRIMARY KEY, HabitId INTEGER);",
            "CREATE TABLE HabitData_GK (HabitDataId INTEGER PRIMARY KEY, HabitId INTEGER, CalendarDateId INTEGER);",
            "CREATE TABLE Goal_GK (GoalId INTEGER PRIMARY KEY, HabitId INTEGER);",
            "CREATE TABLE GoalWeekday_GK (GoalWeekdayId INTEGER PRIMARY KEY, GoalId INTEGER, CalendarWeekdayId INTEGER);",
            "CREATE TABLE Comment_GK (CommentId INTEGER PRIMARY KEY, CommentText TEXT);",
            "CREATE TABLE CommentMapping_GK (CommentMappingId INTEGER PRIMARY KEY, HabitId INTEGER, CalendarDateId INTEGER);",
            "CREATE TABLE Reminder_GK (ReminderId INTEGER PRIMARY KEY, HabitId INTEGER, CalendarWeekdayId INTEGER, "
                    + "IsRecurring INTEGER, StartTime INTEGER, EndTime INTEGER, DailyRecurringInterval INTEGER, "
                    + "IntraDayRecurringInterval INTEGER);",
            "CREATE TABLE CalendarDate (CalendarDateId INTEGER PRIMARY KEY, CalendarDate TEXT NOT NULL UNIQUE, "
                    + "CalendarWeekdayId INTEGER, CalendarWeekId INTEGER, CalendarWeekSundayId INTEGER, CalendarMonthId INTEGER);",
            "CREATE TABLE CalendarWeekday (CalendarWeekdayId INTEGER PRIMARY KEY, CalendarWeekdayName TEXT NOT NULL UNIQUE);",
            "CREATE TABLE CalendarWeek (CalendarWeekId INTEGER PRIMARY KEY, CountOfDays INTEGER);",
            "CREATE TABLE CalendarWeekSunday (CalendarWeekSundayId INTEGER PRIMARY KEY, CountOfDays INTEGER);",
            "CREATE TABLE CalendarMonth (CalendarMonthId INTEGER PRIMARY KEY, CalendarYearId INTEGER, CountOfDays INTEGER);",
            "CREATE TABLE CalendarYear (CalendarYearId INTEGER PRIMARY KEY, CountOfDays INTEGER);",
            "CREATE TABLE QuoteAuthor (QuoteAuthorId INTEGER PRIMARY KEY, QuoteAuthorName TEXT);",
            "CREATE TABLE Quote (QuoteId INTEGER PRIMARY KEY, QuoteText TEXT, QuoteAuthorId INTEGER, "
                    + "TimesDisplayed INTEGER DEFAULT 0, RandomRowNumber INTEGER DEFAULT (random()));",
            "CREATE TABLE QuoteToPack (QuoteToPackId INTEGER PRIMARY KEY, QuoteId INTEGER, QuotePackId INTEGER);",
            "CREATE TABLE QuotePackToHabitCategory (QuotePackToHabitCategoryId INTEGER PRIMARY KEY, QuotePackId INTEGER, "
                    + "HabitCategoryId INTEGER);",
            "CREATE TABLE AppSetting (AppSettingId INTEGER PRIMARY KEY, SettingName TEXT NOT NULL UNIQUE, SettingValue TEXT, "
                    + DATE_MODIFIED + ");",
            "CREATE TABLE AppInfo (AppInfoId INTEGER PRIMARY KEY, AppInfoName TEXT NOT NULL UNIQUE, AppInfoValue TEXT);",
            "CREATE TABLE User (UserId INTEGER PRIMARY KEY, UserGUID TEXT);",
            "CREATE TABLE DataCollectDeletedRows (DataCollectDeletedRowsId INTEGER PRIMARY KEY, TableName TEXT, "
                    + "RowIdDeleted INTEGER, " + DATE_MODIFIED + ");",
            "CREATE TABLE CTL_BulkInsertTableOrder (TableName TEXT PRIMARY KEY, TableOrder INTEGER);",

            "CREATE INDEX IX_Habit_HabitCategoryId ON Habit (HabitCategoryId);",
            "CREATE INDEX IX_HabitDetail_HabitId ON HabitDetail (HabitId);",
            "CREATE INDEX IX_Goal_HabitId ON Goal (HabitId);",
            "CREATE INDEX IX_GoalWeekday_GoalId ON GoalWeekday (GoalId);",
            "CREATE INDEX IX_HabitData_HabitId_CalendarDateId ON HabitData (HabitId, CalendarDateId);",
            "CREATE INDEX IX_CommentMapping_HabitId_CalendarDateId ON CommentMapping (HabitId, CalendarDateId);",
            "CREATE INDEX IX_Reminder_HabitId ON Reminder (HabitId);",
            "CREATE INDEX IX_Habit_GK_HabitName ON Habit_GK (HabitName);",
            "CREATE INDEX IX_Comment_GK_CommentText ON Comment_GK (CommentText);",
            "CREATE INDEX IX_HabitData_GK_HabitId_CalendarDateId ON HabitData_GK (HabitId, CalendarDateId);",
            "CREATE INDEX IX_CommentMapping_GK_HabitId_CalendarDateId ON CommentMapping_GK (HabitId, CalendarDateId);",
            "CREATE INDEX IX_GoalWeekday_GK_GoalId ON GoalWeekday_GK (GoalId);",
            "CREATE INDEX IX_HabitCategoryList_Level2Name ON HabitCategoryList (Level2Name);",
            "CREATE INDEX IX_DataCollectDeletedRows_TableName ON DataCollectDeletedRows (TableName, RowIdDeleted);"
    };

    /**
     * HabitCategoryList rows use StreakOperatorId 3 (GREATER_THAN_OR_EQUAL_TO) for habits to do
     * more of and 1 (SMALLER_THAN_OR_EQUAL_TO) for habits to cut down, as in Quit Smoking; the
     * doubled quote in o''clock is SQL's escape for one apostrophe. QuoteToPack puts every seeded
     * quote into pack 1, and QuotePackToHabitCategory links pack 1 to each of the 45 category list
     * ids. Last Data Collection starts at a timestamp earlier than any calendar row.
     */
    private static final String[] SEED_DATA = {
            "INSERT INTO HabitType (HabitTypeId, HabitTypeName) VALUES (0, 'Real'), (1, 'Boolean');",
            "INSERT INTO GoalType (GoalTypeId, GoalTypeName) VALUES (1, 'Per Day'), (2, 'Per Week'), (3, 'Per Month'), (4, 'Per Year');",
            // Ids are the values of Habit.StreakOperator
            "INSERT INTO StreakOperator (StreakOperatorId, StreakOperatorName) VALUES (0, 'SMALLER_THAN'), "
                    + "(1, 'SMALLER_THAN_OR_EQUAL_TO'), (2, 'GREATER_THAN'), (3, 'GREATER_THAN_OR_EQUAL_TO'), "
                    + "(4, 'EQUAL_TO'), (5, 'NOT_EQUAL_TO');",
            // Group 1 are the stored colours of HabitUtils.colorDict, group 2 the colours of the better colours test
            "INSERT INTO Colour (ColourId, ColourValue, ColourGroup) VALUES "
                    + "(1, '#FF4D94AB', 1), (2, '#FFAF4D5A', 1), (3, '#FF7EA160', 1), (4, '#FF499C88', 1), "
                    + "(5, '#FFBA9C54', 1), (6, '#FF567BAC', 1), (7, '#FF8775AD', 1), (8, '#FFAE6E91', 1), "
                    + "(9, '#FF2196F3', 2), (10, '#FFF44336', 2), (11, '#FF4CAF50', 2), (12, '#FF009688', 2), "
                    + "(13, '#FFFF9800', 2), (14, '#FF3F51B5', 2), (15, '#FF9C27B0', 2), (16, '#FFE91E63', 2);",
            "INSERT INTO CalendarWeekday (CalendarWeekdayId, CalendarWeekdayName) VALUES (1, 'Monday'), (2, 'Tuesday'), "
                    + "(3, 'Wednesday'), (4, 'Thursday'), (5, 'Friday'), (6, 'Saturday'), (7, 'Sunday');",
            // Weeks are numbered from Monday 2009-12-28 (CalendarWeek) and from Sunday 2009-12-27 (CalendarWeekSunday)
            "WITH RECURSIVE d(x) AS (SELECT '2010-01-01' UNION ALL SELECT date(x, '+1 day') FROM d WHERE x < '2035-12-31') "
                    + "INSERT INTO CalendarDate (CalendarDateId, CalendarDate, CalendarWeekdayId, CalendarWeekId, "
                    + "CalendarWeekSundayId, CalendarMonthId) "
                    + "SELECT CAST(strftime('%Y%m%d', x) AS INTEGER), x, (CAST(strftime('%w', x) AS INTEGER) + 6) % 7 + 1, "
                    + "CAST((julianday(x) - julianday('2009-12-28')) / 7 AS INTEGER) + 1, "
                    + "CAST((julianday(x) - julianday('2009-12-27')) / 7 AS INTEGER) + 1, "
                    + "CAST(strftime('%Y%m', x) AS INTEGER) FROM d;",
            "INSERT INTO CalendarWeek (CalendarWeekId, CountOfDays) "
                    + "SELECT CalendarWeekId, COUNT(1) FROM CalendarDate GROUP BY CalendarWeekId;",
            "INSERT INTO CalendarWeekSunday (CalendarWeekSundayId, CountOfDays) "
                    + "SELECT CalendarWeekSundayId, COUNT(1) FROM CalendarDate GROUP BY CalendarWeekSundayId;",
            "INSERT INTO CalendarMonth (CalendarMonthId, CalendarYearId, CountOfDays) "
                    + "SELECT CalendarMonthId, CalendarMonthId / 100, COUNT(1) FROM CalendarDate GROUP BY CalendarMonthId;",
            "INSERT INTO CalendarYear (CalendarYearId, CountOfDays) "
                    + "SELECT CalendarMonthId / 100, COUNT(1) FROM CalendarDate GROUP BY CalendarMonthId / 100;",
            "INSERT INTO HabitCategoryList (HabitCategoryListId, Level1Name, Level2Name, Verb, Noun, StreakOperatorId, "
                    + "HabitCount, tstamp) VALUES "
                    + "(1, 'Health & Fitness', 'Exercise', 'exercise', 'minutes', 3, 120, '2016-01-01 00:00:00.000'), "
                    + "(2, 'Health & Fitness', 'Running', 'run', 'km', 3, 95, '2016-01-01 00:00:00.000'), "
                    + "(3, 'Health & Fitness', 'Walking', 'walk', 'steps', 3, 90, '2016-01-01 00:00:00.000'), "
                    + "(4, 'Health & Fitness', 'Cycling', 'cycle', 'km', 3, 40, '2016-01-01 00:00:00.000'), "
                    + "(5, 'Health & Fitness', 'Swimming', 'swim', 'laps', 3, 30, '2016-01-01 00:00:00.000'), "
                    + "(6, 'Health & Fitness', 'Yoga', 'do yoga for', 'minutes', 3, 45, '2016-01-01 00:00:00.000'), "
                    + "(7, 'Health & Fitness', 'Stretching', 'stretch for', 'minutes', 3, 25, '2016-01-01 00:00:00.000'), "
                    + "(8, 'Health & Fitness', 'Gym', 'go to the gym', 'times', 3, 70, '2016-01-01 00:00:00.000'), "
                    + "(9, 'Food & Drink', 'Eat Healthy', 'eat', 'healthy meals', 3, 60, '2016-01-01 00:00:00.000'), "
                    + "(10, 'Food & Drink', 'Drink Water', 'drink', 'glasses of water', 3, 100, '2016-01-01 00:00:00.000'), "
                    + "(11, 'Food & Drink', 'Eat Fruit & Vegetables', 'eat', 'portions of fruit and vegetables', 3, 50, '2016-01-01 00:00:00.000'), "
                    + "(12, 'Food & Drink', 'No Sugar', 'eat', 'sweets', 1, 55, '2016-01-01 00:00:00.000'), "
                    + "(13, 'Food & Drink', 'No Snacking', 'have', 'snacks', 1, 35, '2016-01-01 00:00:00.000'), "
                    + "(14, 'Food & Drink', 'Cook At Home', 'cook', 'meals at home', 3, 20, '2016-01-01 00:00:00.000'), "
                    + "(15, 'Quit Bad Habits', 'Quit Smoking', 'smoke', 'cigarettes', 1, 75, '2016-01-01 00:00:00.000'), "
                    + "(16, 'Quit Bad Habits', 'Drink Less Alcohol', 'drink', 'alcoholic drinks', 1, 45, '2016-01-01 00:00:00.000'), "
                    + "(17, 'Quit Bad Habits', 'No Fast Food', 'eat', 'fast food meals', 1, 30, '2016-01-01 00:00:00.000'), "
                    + "(18, 'Quit Bad Habits', 'Less Social Media', 'spend', 'minutes on social media', 1, 40, '2016-01-01 00:00:00.000'), "
                    + "(19, 'Quit Bad Habits', 'Less TV', 'watch', 'hours of TV', 1, 25, '2016-01-01 00:00:00.000'), "
                    + "(20, 'Quit Bad Habits', 'Stop Nail Biting', 'bite', 'nails', 1, 15, '2016-01-01 00:00:00.000'), "
                    + "(21, 'Mind & Wellbeing', 'Meditate', 'meditate for', 'minutes', 3, 80, '2016-01-01 00:00:00.000'), "
                    + "(22, 'Mind & Wellbeing', 'Gratitude', 'write down', 'things I am grateful for', 3, 35, '2016-01-01 00:00:00.000'), "
                    + "(23, 'Mind & Wellbeing', 'Journal', 'write', 'journal entries', 3, 30, '2016-01-01 00:00:00.000'), "
                    + "(24, 'Mind & Wellbeing', 'Sleep Early', 'go to bed at', 'o''clock', 1, 50, '2016-01-01 00:00:00.000'), "
                    + "(25, 'Mind & Wellbeing', 'Go Outside', 'spend', 'minutes outside', 3, 20, '2016-01-01 00:00:00.000'), "
                    + "(26, 'Learning & Skills', 'Read', 'read', 'pages', 3, 85, '2016-01-01 00:00:00.000'), "
                    + "(27, 'Learning & Skills', 'Learn A Language', 'practise', 'minutes', 3, 40, '2016-01-01 00:00:00.000'), "
                    + "(28, 'Learning & Skills', 'Practice An Instrument', 'practise', 'minutes', 3, 25, '2016-01-01 00:00:00.000'), "
                    + "(29, 'Learning & Skills', 'Study', 'study', 'hours', 3, 60, '2016-01-01 00:00:00.000'), "
                    + "(30, 'Learning & Skills', 'Write', 'write', 'words', 3, 30, '2016-01-01 00:00:00.000'), "
                    + "(31, 'Work & Productivity', 'Wake Up Early', 'wake up at', 'o''clock', 1, 65, '2016-01-01 00:00:00.000'), "
                    + "(32, 'Work & Productivity', 'Plan The Day', 'plan', 'tasks', 3, 20, '2016-01-01 00:00:00.000'), "
                    + "(33, 'Work & Productivity', 'Inbox Zero', 'have', 'unread emails', 1, 15, '2016-01-01 00:00:00.000'), "
                    + "(34, 'Work & Productivity', 'Deep Work', 'work for', 'hours', 3, 20, '2016-01-01 00:00:00.000'), "
                    + "(35, 'Work & Productivity', 'No Procrastination', 'procrastinate for', 'minutes', 1, 25, '2016-01-01 00:00:00.000'), "
                    + "(36, 'Family & Friends', 'Call Family', 'call', 'family members', 3, 20, '2016-01-01 00:00:00.000'), "
                    + "(37, 'Family & Friends', 'Meet Friends', 'meet', 'friends', 3, 15, '2016-01-01 00:00:00.000'), "
                    + "(38, 'Family & Friends', 'Quality Time', 'spend', 'hours with loved ones', 3, 15, '2016-01-01 00:00:00.000'), "
                    + "(39, 'Family & Friends', 'Random Act Of Kindness', 'do', 'acts of kindness', 3, 10, '2016-01-01 00:00:00.000'), "
                    + "(40, 'Home & Money', 'Clean Up', 'clean for', 'minutes', 3, 25, '2016-01-01 00:00:00.000'), "
                    + "(41, 'Home & Money', 'Make The Bed', 'make', 'the bed', 3, 20, '2016-01-01 00:00:00.000'), "
                    + "(42, 'Home & Money', 'Save Money', 'save', 'dollars', 3, 30, '2016-01-01 00:00:00.000'), "
                    + "(43, 'Home & Money', 'Track Expenses', 'track', 'expenses', 3, 15, '2016-01-01 00:00:00.000'), "
                    + "(44, 'Home & Money', 'No Impulse Buying', 'make', 'impulse buys', 1, 15, '2016-01-01 00:00:00.000'), "
                    + "(45, 'Other', 'Other Habit', 'do', 'times', 3, 5, '2016-01-01 00:00:00.000');",
            "INSERT INTO QuoteAuthor (QuoteAuthorId, QuoteAuthorName) VALUES (1, 'Will Durant'), (2, 'Confucius'), "
                    + "(3, 'Jim Ryun'), (4, 'Benjamin Franklin'), (5, 'Lao Tzu'), (6, 'Mark Twain');",
            "INSERT INTO Quote (QuoteId, QuoteText, QuoteAuthorId) VALUES "
                    + "(1, 'We are what we repeatedly do. Excellence, then, is not an act, but a habit.', 1), "
                    + "(2, 'It does not matter how slowly you go as long as you do not stop.', 2), "
                    + "(3, 'Motivation is what gets you started. Habit is what keeps you going.', 3), "
                    + "(4, 'Well done is better than well said.', 4), "
                    + "(5, 'A journey of a thousand miles begins with a single step.', 5), "
                    + "(6, 'The secret of getting ahead is getting started.', 6);",
            "INSERT INTO QuoteToPack (QuoteId, QuotePackId) SELECT QuoteId, 1 FROM Quote;",
            "INSERT INTO QuotePackToHabitCategory (QuotePackId, HabitCategoryId) SELECT 1, HabitCategoryListId FROM HabitCategoryList;",
            "INSERT INTO AppSetting (AppSettingId, SettingName, SettingValue) VALUES (1, 'Habit Order Type', 'by_user'), "
                    + "(2, 'App Reminder Enabled', 'false');",
            "INSERT INTO AppInfo (AppInfoId, AppInfoName, AppInfoValue) VALUES (1, 'Last Data Collection', '2000-01-01 00:00:00.000');"
    };

    /**
     * Keeps the application context, so the static instance holds no reference to the activity or
     * service that first asked for it.
     */
    private DBHelper(Context context, String databaseName) {
        super(context.getApplicationContext(), databaseName, null, DATABASE_VERSION);
    }

    /** The database of the current user; before a user exists, the pre-login database. */
    public static synchronized DBHelper getInstance(Context context) {
        // Once an instance exists it is returned as is, even if the saved guid changed since, so
        // switching users has to go through close or the guid overload. With no saved guid the
        // pre-login file is opened.
        if (mInstance == null) {
            String guid = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
            mInstance = new DBHelper(context, guid.equals("") ? DATABASE_NAME_BEFORE_LOGIN : guid + ".db");
        }
        return mInstance;
    }

    /** Switches to the database of the user with the given guid. */
    public static synchronized DBHelper getInstance(Context context, String guid) {
        String databaseName = guid + ".db";
        // Only a different file is closed; asking again for the current file returns the open
        // helper. Closing relies on the overridden close setting mInstance to null, which is what
        // lets the next check build the helper for the new guid; the class lock is reentrant, so
        // the synchronized block inside close runs here without blocking.
        if (mInstance != null && !mInstance.getDatabaseName().equals(databaseName)) {
            mInstance.close();
        }
        if (mInstance == null) {
            mInstance = new DBHelper(context, databaseName);
        }
        return mInstance;
    }

    public static synchronized DBHelper getInstanceOrNull() {
        // Never creates a helper: null before the first getInstance call and after close.
        return mInstance;
    }

    public SQLiteDatabase getDatabase() {
        // getWritableDatabase opens the file on the first call, running onCreate for a new file,
        // and returns the same open database afterwards until close.
        return getWritableDatabase();
    }

    @Override
    public void close() {
        super.close();
        // Only the current instance clears the shared field, so closing an older helper that was
        // already replaced leaves the newer one in place.
        synchronized (DBHelper.class) {
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables and indexes come first, since the control rows, triggers and seed rows below need
        // them.
        for (String statement : CREATE_TABLES) {
            db.execSQL(statement);
        }
        // TableOrder is the position in SYNC_TABLES plus one: HabitCategory gets 1, Habit 2,
        // HabitData 6 and DataCollectDeletedRows 11.
        for (int i = 0; i < SYNC_TABLES.length; i++) {
            String table = SYNC_TABLES[i];
            db.execSQL("INSERT INTO CTL_BulkInsertTableOrder (TableName, TableOrder) VALUES ('" + table + "', " + (i + 1) + ");");
            // The log table gets no trigger, as one would log deletions of its own log rows. Each
            // trigger reads the key as the table name plus Id, e.g. OLD.HabitDataId for HabitData,
            // so every synced table must keep that key name; the log row gets a random() id rather
            // than the next rowid.
            if (!table.equals("DataCollectDeletedRows")) {
                // Record deleted rows, so that the deletion reaches the server and other devices
                db.execSQL("CREATE TRIGGER TR_" + table + "_Delete AFTER DELETE ON " + table + " BEGIN "
                        + "INSERT INTO DataCollectDeletedRows (DataCollectDeletedRowsId, TableName, RowIdDeleted) "
                        + "VALUES (random(), '" + table + "', OLD." + table + "Id); END;");
            }
        }
        // Seeds run after the triggers exist; inserts fire none of them, so DataCollectDeletedRows
        // starts empty. Array order matters: CalendarDate is filled before the week, month and
        // year tables, which are grouped counts over it, so periods at either end can be partial.
        // The first day is a Friday four days after the Monday anchor, giving CalendarWeekId 4 / 7
        // = 0, plus 1 = 1, and that week holds Friday to Sunday, CountOfDays 3. CalendarYearId is
        // CalendarMonthId / 100 in integer division, e.g. 201001 / 100 = 2010.
        for (String statement : SEED_DATA) {
            // Weekday ids turn SQLite's %w (0 = Sunday to 6 = Saturday) into 1 = Monday to 7 =
            // Sunday through (w + 6) % 7 + 1: Friday gives (5 + 6) % 7 + 1 = 5 and Sunday (0 + 6)
            // % 7 + 1 = 7, matching CalendarWeekday. CalendarDateId is the day's digits as an
            // integer (yyyyMMdd), so ids sort like dates. The first day lies five days after the
            // Sunday anchor, in Sunday-week 1, and the Sunday after it, seven days on, starts
            // Sunday-week 2. ISO strings compare in date order, so the recursion ends with the end
            // bound itself as the last row.
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
