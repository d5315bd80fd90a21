/*
 * Exercises the data layer through DBAccess.getInstance, on the database DBHelper builds, with
 * each test starting from the empty install AppTestCase provides. Tests make habits with create(),
 * which sets the order and then calls addHabit, addHabitDetail and addGoal. They write values and
 * comments for dates that day() builds relative to today, then check what DBAccess reads back, or
 * count table rows with rows(). The sync tests switch between two per-user databases with
 * LoginUtils.initializeCorrectDB and carry data between them as the bytes getSyncData writes and
 * updateDatabase reads.
 */
package com.teltania.habitbull;

import android.database.DatabaseUtils;
import android.graphics.Color;

import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.db.DBHelper;
import com.teltania.habitbull.helpers.Day;
import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalCertainDaysOfWeek;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.ReturnStreak;
import com.teltania.habitbull.utils.ConnectionUtils.ApiResult;
import com.teltania.habitbull.utils.ExternalMemoryUtils;
import com.teltania.habitbull.utils.LoginUtils;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The data layer: DBAccess as the app calls it, on the database DBHelper creates. */
public class DBAccessTest extends AppTestCase {

    private static final int BLUE = Color.parseColor("#FF49AED0"); // a palette colour, stored as #FF4D94AB

    // ---- a habit of each kind and each goal kind, as GoalDialog.createNewHabitAndGoal stores them

    @Test
    public void habitWithEachGoalKindIsStoredAndReadBack() {
        GoalEveryDay everyOtherDay = new GoalEveryDay(30);
        everyOtherDay.setRecurringIntervalDays(2);
        Goal[] goals = {everyOtherDay, new GoalCertainDaysOfWeek(true, false, true, false, false, false, false, 4),
                new GoalXPerY(3, GoalXPerY.PerY.WEEK, 5), new GoalXPerY(2, GoalXPerY.PerY.YEAR, 6)};
        // Even indexes make number habits (H0, H2) and odd ones bool habits (H1, H3), so both
        // kinds meet more than one goal kind.
        for (int i = 0; i < goals.length; i++) create(i % 2 == 0 ? number("H" + i) : bool("H" + i), "Running", goals[i]);

        Habit run = db().getHabit("H0");
        assertEquals(Habit.HabitType.NUMBER, run.getHabitType());
        assertEquals(Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO, run.getStreakOperator());
        // The bound 5 and the operator come from the number() helper's constructor arguments.
        assertEquals(5, run.getStreakBound(), 0);
        assertEquals(BLUE, run.getColor());
        assertEquals("Running", db().getHabitCategory(run));
        assertEquals(Habit.HabitType.BOOL, db().getHabit("H1").getHabitType());

        GoalEveryDay g0 = (GoalEveryDay) db().getGoal(run);
        assertEquals(2, g0.getRecurringIntervalDays());
        assertEquals(30, g0.getTarget());
        GoalCertainDaysOfWeek g1 = (GoalCertainDaysOfWeek) db().getGoal(db().getHabit("H1"));
        assertTrue(g1.isMonday() && g1.isWednesday() && !g1.isTuesday() && !g1.isSunday());
        assertEquals(4, g1.getTarget());
        for (int i = 2; i < 4; i++) {
            GoalXPerY g = (GoalXPerY) db().getGoal(db().getHabit("H" + i));
            assertEquals(i == 2 ? GoalXPerY.PerY.WEEK : GoalXPerY.PerY.YEAR, g.getPerY());
            assertEquals(i == 2 ? 3 : 2, g.getNumberOfTimesX());
            // Targets were given as 5 for H2 and 6 for H3, which is i + 3.
            assertEquals(i + 3, g.getTarget());
        }
    }

    // ---- values for a day and a range, and the streak and success rate computed from them

    @Test
    public void valuesForRangeAndDayGiveStreakAndSuccessRate() {
        Habit h = create(bool("Floss"), "Other Habit", new GoalEveryDay(0));
        // Writing 1 on today and the two days before gives an unbroken run of three days.
        db().updateValueBetween(h, day(-2), day(0), 1);
        assertEquals(3, db().getCurrentStreak(h));

        db().updateValueInDay(h, day(-1), 0);
        // After yesterday is set to 0, only today counts toward the current streak, so it is 1.
        // Two of the three days succeeded: 2 / 3 = 66.67 percent, compared as 200.0 / 3.
        ReturnStreak streak = db().getStreakAndPossibleStreakCompletionUntilToday(h);
        assertEquals(1, streak.getCurrentStreak());
        assertEquals(200.0 / 3, streak.getPercentSuccessful(), 0.01);
        assertEquals(0, db().getValueInDay(h, day(-1)), 0);
        assertEquals(1, db().getHabitData(h, day(-2)).getValue(), 0);
        // A day that was never written reads back as null, not as a zero value.
        assertNull(db().getHabitData(h, day(-3)));
    }

    /**
     * Sao Paulo skipped midnight on that date, so stepping a Day must not land on the same or a
     * doubled date.
     */
    @Test
    public void dayStepsOverTheMidnightThatDaylightSavingSkips() {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo")); // 2016-10-16 began at 1:00
        DateTimeZone.setDefault(DateTimeZone.forID("America/Sao_Paulo"));
        try {
            Habit h = create(bool("Floss"), "Other Habit", new GoalEveryDay(0));
            db().updateValueInDay(h, "2016-10-16", 1);
            Day d = db().getHabitData(h, "2016-10-16");
            d.plusOne();
            assertEquals("2016-10-17", d.getDate());
            d.minusOne();
            d.minusOne();
            assertEquals("2016-10-15", d.getDate());
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    // ---- a comment kept per habit and day: NumberPickerDialogFragment's updateComment / deleteComment(null)

    @Test
    public void commentIsKeptReplacedAndDeletedPerDay() {
        Habit h = create(bool("Walk"), "Walking", new GoalEveryDay(0));
        db().updateComment(day(-1), day(0), h, "rain");
        db().updateComment(day(0), day(0), h, "sun");
        // getComment returns one entry per day of the range, oldest first.
        assertArrayEquals(new String[]{"rain", "sun"}, db().getComment(day(-1), day(0), h));

        // A null text removes that day's comment: the range then reads "" for it, and only today's
        // row is left in Comment.
        db().deleteComment(day(-1), day(-1), h, null);
        assertArrayEquals(new String[]{"", "sun"}, db().getComment(day(-1), day(0), h));
        assertEquals(1, rows("Comment"));
    }

    // ---- J31: export the data as CSV

    @Test
    public void exportCsvWritesValuesWithCommentsQuoted() throws Exception {
        Habit h = create(number("Run"), "Running", new GoalXPerY(3, GoalXPerY.PerY.WEEK, 0));
        db().updateValueBetween(h, day(-1), day(0), 5);
        // The comment holds a comma and quotes, so the CSV must wrap it in quotes and double the
        // inner ones.
        db().updateComment(day(0), day(0), h, "fast, \"new\" shoes");
        // This habit has a null description, where the others use ""; both export as an empty
        // field.
        Habit w = create(new Habit(context, "Walk", null, 0, BLUE, 0, false, 0, 0, true, null), "Walking", new GoalEveryDay(0));
        db().updateValueInDay(w, day(0), 1);

        assertTrue(db().exportCSVData());
        assertTrue(db().exportCSVData()); // a second export replaces the file
        List<String> lines = FileUtils.readLines(ExternalMemoryUtils.getExtractFile(), StandardCharsets.UTF_8);
        // One row per stored value: Run has two days at 5, and only the row for today carries the
        // comment. Walk follows with its single value, and the header appears once even after two
        // exports.
        assertEquals(Arrays.asList("HabitName,HabitDescription,HabitCategory,CalendarDate,Value,CommentText",
                "Run,,Running," + day(-1) + ",5,",
                "Run,,Running," + day(0) + ",5,\"fast, \"\"new\"\" shoes\"",
                "Walk,,Walking," + day(0) + ",1,"), lines);
    }

    // ---- sync: getSyncData, then updateDatabase into another user's database

    @Test
    public void syncDataCarriesHabitsAndValuesIntoFreshDatabase() throws Exception {
        // Opens the database for the given id; later calls switch to another id's database and
        // back.
        LoginUtils.initializeCorrectDB(context, "device-a");
        Habit h = create(number("Run"), "Running", new GoalXPerY(3, GoalXPerY.PerY.MONTH, 10));
        db().updateValueBetween(h, day(-1), day(0), 7);
        db().updateComment(day(0), day(0), h, "hill");
        byte[] data = syncData();

        LoginUtils.initializeCorrectDB(context, "device-b");
        assertTrue(db().getAllHabits().isEmpty());
        // updateDatabase reports its outcome as the ApiResult name, SUCCESS here.
        assertEquals(ApiResult.SUCCESS.toString(), db().updateDatabase(context, new ByteArrayInputStream(data)));

        assertEquals(Arrays.asList("Run"), names(db().getAllHabitsFromCache(false)));
        Habit b = db().getHabit("Run");
        assertEquals(GoalXPerY.PerY.MONTH, ((GoalXPerY) db().getGoal(b)).getPerY());
        assertEquals(7, db().getHabitData(b, day(-1)).getValue(), 0);
        assertEquals("hill", db().getComment(day(0), b)[0]);
        // A table name the schema does not have makes the whole import report ERROR.
        assertEquals(ApiResult.ERROR.toString(), db().updateDatabase(context,
                new ByteArrayInputStream("{\"NoSuchTable\":[]}".getBytes())));
    }

    @Test
    public void rowsDeletedOnEitherDeviceStayDeletedAfterSync() throws Exception {
        LoginUtils.initializeCorrectDB(context, "device-a");
        Habit h = create(bool("Floss"), "Other Habit", new GoalEveryDay(0));
        db().updateValueBetween(h, day(-2), day(0), 1);
        byte[] first = syncData();
        LoginUtils.initializeCorrectDB(context, "device-b");
        // device-b now holds the three days of value 1 from device-a.
        db().updateDatabase(context, new ByteArrayInputStream(first));

        db().deleteHabitData(h, day(-2), day(-2)); // deleted here: the older sync data does not bring it back
        // Applying the same older data again must not bring back the day deleted locally on
        // device-b.
        db().updateDatabase(context, new ByteArrayInputStream(first));
        assertNull(db().getHabitData(h, day(-2)));

        LoginUtils.initializeCorrectDB(context, "device-a");
        db().deleteHabitData(h, day(0), day(0)); // deleted there: recorded, and applied here by the next sync
        // The deletion on device-a is recorded as a row so the next sync can carry it.
        assertEquals(1, rows("DataCollectDeletedRows"));
        byte[] second = syncData();
        LoginUtils.initializeCorrectDB(context, "device-b");
        db().updateDatabase(context, new ByteArrayInputStream(second));
        // After the second sync: today is deleted through the recorded row, day -2 stays deleted
        // from the local delete, and day -1 keeps its value 1.
        assertNull(db().getHabitData(h, day(0)));
        assertNull(db().getHabitData(h, day(-2)));
        assertEquals(1, db().getHabitData(h, day(-1)).getValue(), 0);
    }

    // ---- deleting a habit removes its data and reminders, and no other habit's

    @Test
    public void deleteHabitRemovesItsDataCommentsAndReminders() {
        Habit h = create(number("Run"), "Running", new GoalCertainDaysOfWeek(true, true, false, false, false, false, false, 0));
        db().updateValueBetween(h, day(-2), day(0), 7);
        db().updateComment(day(0), day(0), h, "tired");
        db().addReminder(new Reminder(h, Calendar.MONDAY, false, true, true, false, true, 8, 0, 23, 59, 1, 1, null, false, false));
        Habit other = create(bool("Walk"), "Walking", new GoalEveryDay(0));
        db().updateValueInDay(other, day(0), 1);

        db().deleteHabit(h);
        assertNull(db().getHabit("Run"));
        assertEquals(Arrays.asList("Walk"), names(db().getAllHabitsFromCache(true)));
        String[] tables = {"HabitDetail", "Goal", "GoalWeekday", "HabitData", "Comment", "CommentMapping", "Reminder"};
        // Counts left per table, in the order of tables. HabitData keeps Walk's single value;
        // Comment, CommentMapping and Reminder drop to 0 because only Run had any.
        long[] left = {1, 1, 7, 1, 0, 0, 0};
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i], left[i], rows(tables[i]));
        assertEquals(1, db().getHabitData(other, day(0)).getValue(), 0);
    }

    // ---- inactive habits: out of the calendar, widgets and compare (getAllHabits()), still in the drawer

    @Test
    public void inactiveHabitLeavesActiveListsButStaysInDrawerUntilActivated() {
        Habit a = create(bool("A"), "Walking", new GoalEveryDay(0));
        create(bool("B"), "Walking", new GoalEveryDay(0));
        db().inactivateHabit(a);

        // getAllHabits, the cache without inactive habits, and getHabitCount all leave out A.
        assertEquals(Arrays.asList("B"), names(db().getAllHabits()));
        assertEquals(Arrays.asList("B"), names(db().getAllHabitsFromCache(false)));
        // With inactive habits included, they come after the active ones, so A follows B despite
        // its lower order.
        assertEquals(Arrays.asList("B", "A"), names(db().getAllHabitsFromCache(true)));
        assertFalse(db().getAllHabitsFromCache(true).get(1).getIsActive());
        assertEquals(1, db().getHabitCount());
        // An inactive habit yields no goal.
        assertNull(db().getGoal(a));

        db().activateHabit(a);
        // Once activated, A returns to its place by order: 0 for A before 1 for B.
        assertEquals(Arrays.asList("A", "B"), names(db().getAllHabitsFromCache(false)));
        assertEquals(2, db().getHabitCount());
    }

    // ---- habit order: by the user's order, or by score (current streak)

    @Test
    public void habitsOrderedByUserOrByScore() {
        Habit a = create(bool("A"), "Walking", new GoalEveryDay(0));
        Habit b = create(bool("B"), "Walking", new GoalEveryDay(0));
        db().updateValueBetween(b, day(-1), day(0), 1);
        // By user order, A (order 0) comes before B (order 1).
        assertEquals(Arrays.asList("A", "B"), names(db().getAllHabits()));

        db().setHabitOrderSetting("by_score");
        // By score, B's two-day streak beats A's empty one.
        assertEquals(Arrays.asList("B", "A"), names(db().getAllHabitsFromCache(true)));

        db().setHabitOrderSetting("by_user");
        // Moving A to position 2 under user order puts it after B.
        db().setHabitOrder(a, 2, true);
        assertEquals(Arrays.asList("B", "A"), names(db().getAllHabits()));
    }

    // ---- quotes: the next one is one of those shown least; false gives the current one again

    @Test
    public void nextQuoteRotatesThroughLeastShown() {
        Habit h = create(bool("Read"), "Read", new GoalEveryDay(0));
        long quotes = rows("Quote");
        Set<String> shown = new HashSet<>();
        // One call per Quote row; all results being distinct means each quote is shown once before
        // any repeats.
        for (int i = 0; i < quotes; i++) shown.add(db().getNextQuote(h, true)[0]);
        assertEquals(quotes, shown.size());

        String[] again = db().getNextQuote(h, true);
        assertTrue(shown.contains(again[0]));
        assertFalse(again[1].isEmpty());
        // Passing false returns the current quote again rather than advancing.
        assertArrayEquals(again, db().getNextQuote(h, false));
    }

    // ---- the category list from the server replaces the local one; an empty or broken list changes nothing

    @Test
    public void categoryListReplacedFromJsonAndKeptOnEmptyOrBrokenList() {
        db().updateHabitCategoryList("[{\"HabitCategoryListId\":1,\"Level1Name\":\"Sport\",\"Level2Name\":\"Tennis\","
                + "\"Verb\":\"play\",\"Noun\":\"sets\",\"StreakOperatorId\":3,\"HabitCount\":9},"
                + "{\"HabitCategoryListId\":2,\"Level1Name\":\"Sport\",\"Level2Name\":\"Golf\","
                + "\"Verb\":null,\"Noun\":\"holes\",\"StreakOperatorId\":3,\"HabitCount\":4}]");
        String[] expected = {"Golf", "Tennis"};
        // The categories are the Level2Name values, sorted: Golf before Tennis.
        assertArrayEquals(expected, db().getAllHabitCategories());
        // The suggestion is verb, noun and StreakOperatorId as text; Golf's null verb comes back
        // as null.
        assertArrayEquals(new String[]{"play", "sets", "3"}, db().getVerbAndNounSuggestion("Tennis"));
        assertNull(db().getVerbAndNounSuggestion("Golf")[0]);

        // An empty list, or an entry missing its fields, leaves the stored list as it was.
        db().updateHabitCategoryList("[]");
        assertArrayEquals(expected, db().getAllHabitCategories());
        db().updateHabitCategoryList("[{\"HabitCategoryListId\":3}]");
        assertArrayEquals(expected, db().getAllHabitCategories());
    }

    // ---- helpers

    private DBAccess db() {
        return DBAccess.getInstance(context);
    }

    private Habit bool(String name) {
        return new Habit(context, name, "", 0, BLUE, 0, false, 0, 0, true, null);
    }

    private Habit number(String name) {
        return new Habit(context, name, "", 0, 100, 0, 1, 5, Habit.StreakOperator.GREATER_THAN_OR_EQUAL_TO,
                BLUE, 0, false, 0, 0, true, null);
    }

    private Habit create(Habit habit, String category, Goal goal) {
        // The current habit count is used as the order, so the first habit gets 0 and the second
        // gets 1.
        habit.setOrder((int) rows("Habit")); // HabitCreator puts a new habit last
        db().addHabit(habit, category);
        db().addHabitDetail(habit);
        db().addGoal(habit, goal);
        return habit;
    }

    private static String day(int offset) {
        // ISO yyyy-MM-dd in the default zone; for example day(-1) is yesterday's date.
        return LocalDate.now().plusDays(offset).toString();
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(DBHelper.getInstance(context).getDatabase(), table);
    }

    private byte[] syncData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A failed export fails the test at the call, instead of passing empty bytes on to
        // updateDatabase.
        assertEquals(ApiResult.SUCCESS.toString(), db().getSyncData(out));
        return out.toByteArray();
    }

    /**
     * Keeps the list's order so the assertions also check how habits are sorted.
     */
    private static List<String> names(List<Habit> habits) {
        List<String> names = new ArrayList<>();
        for (Habit h : habits) names.add(h.getName());
        return names;
    }
}
